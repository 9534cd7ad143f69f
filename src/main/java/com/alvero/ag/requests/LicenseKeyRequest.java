/*
 * Builds the form for /youmonitor/getLicenseKey. The host id, host name, name, secret and URL are
 * all added in the constructor, and no token is sent.
 */
package com.alvero.ag.requests;

import com.alvero.ag.params.LicenseKeyParams;
import com.alvero.util.http.UrlBuilder;

import org.jetbrains.annotations.NotNull;

public final class LicenseKeyRequest implements FormRequest {
  public static final @NotNull String licenseKeyPath = "/youmonitor/getLicenseKey";

  private final @NotNull UrlBuilder form;

  public LicenseKeyRequest(
      @NotNull UrlBuilder base,
      @NotNull String hostId,
      @NotNull String hostName,
      @NotNull String name,
      @NotNull String secret,
      @NotNull String url) {
    form = new UrlBuilder(base).withPath(licenseKeyPath);

    LicenseKeyParams keys = new LicenseKeyParams();
    form.addParam(keys.getHostId(), hostId);
    form.addParam(keys.getHostName(), hostName);
    form.addParam(keys.getNameKey(), name);
    form.addParam(keys.getSecretKey(), secret);
    form.addParam(keys.getUrlKey(), url);
  }

  @Override
  public @NotNull UrlBuilder getForm() {
    return form;
  }
}
