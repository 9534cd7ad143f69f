/*
 * Checks the query forms that request classes build from a shared UrlBuilder base: the parameter
 * names and their order, URL encoding, and that the base is left unchanged.
 */
package com.alvero.ag.requests;

import com.alvero.license.Product;
import com.alvero.util.http.UrlBuilder;

import java.time.Instant;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RequestsTest {
  private final UrlBuilder base = new UrlBuilder("https://api.example");

  @Test
  void requestsBuildTheirFormsFromACopyOfTheBase() {
    // URLEncoder turns the space into '+' and ':' into %3A, and one second since the epoch appears
    // as r=1000.
    assertEquals("https://api.example/m/activate?t=T&l=1&h=linux%3Abox&n=N&p=yjp&r=1000&q=2&m=box&u=a+b",
        new ActivateRequest(base, "T", "linux:box", "N", Product.YJP, Instant.ofEpochSecond(1), 2, true, "box", "a b")
            .getForm().toString());
    // With the flag false, the l parameter is left out rather than sent as 0.
    assertEquals("https://api.example/m/activate?t=T&h=h&n=N&p=ym&r=0&q=0&m=m&u=u",
        new ActivateRequest(base, "T", "h", "N", Product.YM, Instant.EPOCH, 0, false, "m", "u").getForm().toString());
    assertEquals("https://api.example/m/ls-alive?t=T&h=h&p=ynp&pid=7",
        new LsAliveRequest(base, "T", "h", Product.YNP, 7).getForm().toString());
    assertEquals("https://api.example/youmonitor/getLicenseKey?h=h&m=m&n=n&s=s&u=u",
        new LicenseKeyRequest(base, "h", "m", "n", "s", "u").getForm().toString());
    assertEquals("https://api.example/purchase/renewal?t=T", new RenewalRequest(base, "T").getForm().toString());
    // The base still prints with no path or query, so each request must have built its form on a
    // copy.
    assertEquals("https://api.example", base.toString());
  }

  @Test
  void evalRequestLeavesOutFlagsThatAreOff() {
    EvalRequest request = new EvalRequest(base, "1", "GET", "/x");
    // Setting the flag and then clearing it leaves no parameter, so false removes what true added.
    request.setAdvancedPlatform(true);
    request.setAdvancedPlatform(false);
    request.setCopyUrl(true);
    request.setSignature("sig");
    assertEquals("https://api.example/eval?id=1&m=GET&u=%2Fx&copy_url=true&s=sig", request.getForm().toString());
  }
}
