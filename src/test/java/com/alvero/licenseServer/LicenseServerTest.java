/*
 * Runs LicenseServer end to end with an empty or keyless license directory. main reads a config
 * file, checks each setting, and refuses to start when no floating license is found, logging each
 * file that is not a key. To reach a running server, main is first allowed to store its settings
 * and fail; then listen is called on a new instance in a daemon thread, and the test polls until a
 * port is bound. Requests built by the client request classes go over HTTP, and the legacy
 * protocol goes over a raw socket through MessageCodec, each checked for the answers given without
 * keys.
 */
package com.alvero.licenseServer;

import com.alvero.ag.requests.ActivateRequest;
import com.alvero.ag.requests.LsAliveRequest;
import com.alvero.ag.requests.LsDetachRequest;
import com.alvero.ag.requests.PingRequest;
import com.alvero.ag.requests.UpdateRequest;
import com.alvero.license.Product;
import com.alvero.util.http.UrlBuilder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class LicenseServerTest {
  @TempDir
  Path dir;

  /** Runs main with these settings over a license directory of its own; with no key it must refuse. */
  private String mainFails(String settings) throws IOException {
    // Logs and licenses both point into the temporary directory, and the caller's settings are
    // appended after these two lines.
    Files.createDirectories(dir.resolve("licenses"));
    Path config = dir.resolve("server.config");
    Files.writeString(config, "LOG_DIR=" + dir.resolve("logs") + "\nLICENSE_DIR=" + dir.resolve("licenses") + "\n" + settings);
    // main reports each startup problem as a RuntimeException, and its message is returned so
    // callers can match the exact text.
    return assertThrows(RuntimeException.class, () -> LicenseServer.main(new String[]{config.toString()})).getMessage();
  }

  /** Sets the pool mode as main does, then serves with no keys on a free port. */
  private static String serveInPoolMode(LicenseServerTest test, String mode) throws Exception {
    // With PORT=0 and no keys, main passes every settings check and fails only on the missing
    // licenses, leaving the pool mode set for the server created below.
    assertTrue(test.mainFails("PORT=0\nLICENSE_POOL_MODE=" + mode).startsWith("No valid floating licenses found in "));
    LicenseServer server = new LicenseServer();
    Thread thread = new Thread(server::listen);
    thread.setDaemon(true);
    thread.start();
    // getPort stays 0 until listen has bound a socket, so the loop waits up to 500 times 10 ms,
    // about five seconds, before the assertion gives up.
    for (int i = 0; i < 500 && server.getPort() == 0; i++) {
      Thread.sleep(10);
    }
    assertNotEquals(0, server.getPort());
    return "http://127.0.0.1:" + server.getPort();
  }

  /**
   * Takes any object whose toString is a URL, such as a UrlBuilder or a request form.
   */
  private static String get(Object url) throws IOException {
    try (InputStream in = URI.create(url.toString()).toURL().openStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  private static String error(String message) {
    // The JSON body the server returns for a refused activation; the message is inserted
    // unescaped.
    return "{\"result\":\"activation_error\",\"payload\":\"" + message + "\"}";
  }

  @Test
  void startRefusesWithoutValidKeysAndCountsFilesThatAreNotKeys() throws Exception {
    Path licenses = Files.createDirectories(dir.resolve("licenses"));
    // Four entries that are not keys: a plain text file, a .key file with framing but no valid
    // body, a lock file and a subdirectory. Only the first two are counted and logged, so lock
    // files and directories are passed over.
    Files.writeString(licenses.resolve("notes.txt"), "hello world");
    Files.writeString(licenses.resolve("marker.key"), "# not a key\nAMabcdef\nMA\n");
    Files.writeString(licenses.resolve("locked_T1"), "linux:a YJP alice host_name=a\n");
    Files.createDirectories(licenses.resolve("old"));

    String message = mainFails("PORT=0\n");
    assertEquals("No valid floating licenses found in " + licenses, message);
    // The log lands in LOG_DIR under the fixed name license_server.log.
    String log = Files.readString(dir.resolve("logs/license_server.log"));
    assertTrue(log.contains("notes.txt is not a license key: License key is invalid"), log);
    // The marker is decoded as one, so it fails in decoding rather than as a legacy key.
    assertTrue(log.contains("marker.key is not a license key: java.lang."), log);

    LicenseServer server = new LicenseServer();
    server.setLicenseDir(licenses.toFile());
    server.reloadLicenses();
    // reloadLicenses on a fresh instance reaches the same verdict without going through main: two
    // files counted as not keys, zero capacity, and no key groups.
    assertEquals(2, server.getNotAKeyCount());
    assertEquals(0, server.getTotalCapacity());
    assertTrue(server.getKeyGroups().isEmpty());
  }

  @Test
  void badSettingsStopStartup() throws Exception {
    // A missing PORT is reported with the text "null". Each later case supplies PORT=0, so the
    // setting under test is what fails. LICENSE_DIR appears twice in the last config, and the
    // reported directory shows that the later value wins.
    assertEquals("Usage: license_server.config",
        assertThrows(RuntimeException.class, () -> LicenseServer.main(new String[0])).getMessage());
    Path missing = dir.resolve("missing.config");
    assertEquals("Config file not found at: " + missing,
        assertThrows(RuntimeException.class, () -> LicenseServer.main(new String[]{missing.toString()})).getMessage());
    assertEquals("Bad PORT value: null", mainFails(""));
    assertEquals("Bad PORT value: x", mainFails("PORT=x\n"));
    assertEquals("Bad TIMEOUT value: soon", mainFails("PORT=0\nTIMEOUT=soon\n"));
    assertEquals("Bad license pool mode: 3", mainFails("PORT=0\nLICENSE_POOL_MODE=3\n"));
    assertEquals("Directory " + dir.resolve("none") + " does not exist", mainFails("PORT=0\nLICENSE_DIR=" + dir.resolve("none") + "\n"));
  }

  @Test
  void httpApiReadsTheRequestsThatClientsBuild() throws Exception {
    // Pool mode 2 accepts the wildcard key, so the "*" request below gets as far as the key lookup
    // and fails as an unknown key; in pool mode 0 it is refused outright.
    UrlBuilder base = new UrlBuilder(serveInPoolMode(this, "2"));
    Instant now = Instant.now();

    assertTrue(get(base).contains("AlveRo License Server 2023.5-b227 is running"));
    assertTrue(get(new UrlBuilder(base).withPath("/status")).contains("<title>AlveRo License Server Status</title>"));

    // Each request names a key the server lacks, so every answer is activation_error. An empty
    // user info is reported instead of the unknown key, so that check comes before the lookup.
    assertEquals(error("Unknown license key K1"),
        get(new ActivateRequest(base, "K1", "linux:box", "n", Product.YJP, now, 1, false, "box", "alice").getForm()));
    assertEquals(error("Unknown license key *"),
        get(new ActivateRequest(base, "*", "linux:box", "n", Product.YJP, now, 1, true, "box", "alice").getForm()));
    assertEquals(error("Empty user info parameter"),
        get(new ActivateRequest(base, "K1", "linux:box", "n", Product.YJP, now, 1, false, "box", "").getForm()));
    assertEquals(error("Unknown license key K2"), get(new UpdateRequest(base, "K2", "linux:box", Product.YNP).getForm()));
    assertEquals(error("Unknown license key K3"), get(new LsAliveRequest(base, "K3", "linux:box", Product.YM, 42).getForm()));
    assertEquals(error("Unknown license key K4"), get(new LsDetachRequest(base, "K4", "linux:box", Product.YJP).getForm()));
    // The ping request's path has no HTTP handler and gets internal_error naming the path.
    assertEquals("{\"result\":\"internal_error\",\"payload\":\"Unknown license server request: /m/ping\"}",
        get(new PingRequest(base).getForm()));
    // A request line that arrives in two chunks is still read as HTTP.
    URI uri = URI.create(base.toString());
    try (Socket socket = new Socket(uri.getHost(), uri.getPort())) {
      socket.getOutputStream().write("GE".getBytes(StandardCharsets.US_ASCII));
      // The pause makes "GE" arrive as a separate read, so the server has to keep reading until
      // the request line is complete. readAllBytes returns only because the server closes the
      // connection after replying.
      Thread.sleep(200);
      socket.getOutputStream().write("T /status HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
      assertTrue(new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<title>AlveRo License Server Status</title>"));
    }
  }

  @Test
  void wildcardKeyIsRefusedOutsidePoolMode2() throws Exception {
    // Outside pool mode 2 the wildcard is refused before any key lookup, with its own message.
    UrlBuilder base = new UrlBuilder(serveInPoolMode(this, "0"));
    assertEquals(error("The license server is not configured to accept a wildcard key '*'"),
        get(new ActivateRequest(base, "*", "linux:box", "n", Product.YJP, Instant.now(), 1, false, "box", "alice").getForm()));
  }

  /**
   * One round trip of the legacy protocol: a single framed string array is written, and a single
   * one is read back on the same connection.
   */
  private static String[] legacy(String url, String... request) throws IOException {
    URI uri = URI.create(url);
    try (Socket socket = new Socket(uri.getHost(), uri.getPort())) {
      MessageCodec.writeMessage(request, socket.getOutputStream());
      return MessageCodec.readMessage(new BufferedInputStream(socket.getInputStream()));
    }
  }

  @Test
  void legacyProtocolAnswersWithoutKeys() throws Exception {
    String url = serveInPoolMode(this, "2");
    // alive? answers "yep!" both before and after the dropped connections below, so a failed
    // command leaves the server serving. Both attach forms find no licenses, and detaching an
    // unknown session returns an empty array.
    assertArrayEquals(new String[]{"yep!"}, legacy(url, "alive?"));
    assertArrayEquals(new String[]{null, "No licenses for this product or version are available"},
        legacy(url, "attach", "alice"));
    assertArrayEquals(new String[]{null, "No licenses for this product or version are available"},
        legacy(url, "attach_20131021", "alice", "20230601", "4050", "W2023,W2024"));
    assertArrayEquals(new String[0], legacy(url, "detach", "no-such-session"));
    // An unknown session's ping and an unknown command end the connection without an answer.
    assertThrows(IOException.class, () -> legacy(url, "ping", "no-such-session"));
    // attach with two arguments is treated as an unknown command, even though attach with one
    // argument is answered.
    assertThrows(IOException.class, () -> legacy(url, "attach", "a", "b"));
    assertArrayEquals(new String[]{"yep!"}, legacy(url, "alive?"));
  }
}
