/*
 * Serves floating license keys on one TCP port, and each connection is either an HTTP request or a
 * framed legacy message. reloadLicenses reads every file in the license directory. It keeps legacy
 * keys as records that serve one user each, and keeps activation-marker keys as key groups,
 * indexed by token, with counted seats and sessions; then it restores locked sessions from the
 * LockStore. listen handles one connection at a time on its own thread. HTTP paths either render
 * the root or status page or go to dispatchRequest; other messages go to handleApiRequest.
 * Unlocked sessions lapse after 90 seconds without renewal, checked only when requests arrive. The
 * pool mode is a static field set only by main, and selectKeyGroup switches on it.
 */
package com.alvero.licenseServer;

import com.alvero.ag.params.ActivationParams;
import com.alvero.ag.params.AliveParams;
import com.alvero.ag.params.AuthParams;
import com.alvero.ag.params.LsDetachParams;
import com.alvero.common.HostId;
import com.alvero.license.Product;
import com.alvero.licensing.LicenseException;
import com.alvero.util.DateUtils;
import com.alvero.util.Exceptions;
import com.alvero.util.PathUtils;
import com.alvero.util.Preconditions;
import com.alvero.util.Strings;
import com.alvero.util.enums.EnumNames;
import com.alvero.util.format.Printer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.security.SecureRandom;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LicenseServer {
  /**
   * Port to bind. With 0 the operating system picks a free port, and listen writes the bound port
   * back here.
   */
  private int myPort;
  /**
   * Read timeout in milliseconds, applied to every accepted socket. main defaults it to 30000, and
   * 0 means reads wait without limit.
   */
  private int socketTimeout;

  /**
   * When null, writeLog prints to standard output only and writes no log file.
   */
  @Nullable
  private File logDir;

  /**
   * reloadLicenses requires this to be an existing directory and otherwise throws ServerException.
   */
  @NotNull
  private File licenseDir = new File(".");

  /**
   * Legacy keys, one record per key file, each serving at most one user. A record counts as used
   * while hasUserInfo is true; releaseFloatingLicense clears its session id, timestamp and label.
   */
  @NotNull
  private final ArrayList<LicenseRecord> floatingLicenses = new ArrayList<>();

  /**
   * Activation-marker keys keyed by license token. Each group holds one License and its sessions.
   * For each token only the highest version is kept, and on equal versions the larger licenseCount
   * wins.
   */
  @NotNull
  public final HashMap<String, KeyGroup> keyGroups = new HashMap<>();

  /**
   * Sum of licenseCount over all key groups after a reload. logSessionEvent reports it as the "of"
   * figure for licenses in use.
   */
  private int totalCapacity;
  /**
   * Counts invalid legacy keys found by the last reload, while badKeyCount counts invalid
   * activation markers and notAKeyCount counts files that did not parse at all.
   */
  private int expiredKeyCount;
  private int badKeyCount;
  private int notAKeyCount;

  /**
   * A session or legacy record whose last renewal is older than this is dropped by expireSessions
   * or expireLegacySessions. Locked sessions are exempt from expireSessions.
   */
  private static final int SESSION_TIMEOUT_MS = 90 * 1000;

  /**
   * Recreated on every reload over licenseDir. Locked sessions are read back from it into their
   * groups on the next reload.
   */
  public LockStore lockStore;

  /**
   * Token that stands for "any key". It is accepted only in NO_KEY mode.
   */
  private static final String WILDCARD_KEY = "*";

  /**
   * EXACT_KEY uses only the named group. ANY_KEY needs a known token but may hand out any group.
   * NO_KEY also accepts the wildcard token.
   */
  enum KeyPoolMode {EXACT_KEY, ANY_KEY, NO_KEY}

  /**
   * Set only by main, from LICENSE_POOL_MODE values 0, 1 and 2.
   */
  private static KeyPoolMode keyPoolMode;

  public LicenseServer() {
  }

  public int getPort() {
    return myPort;
  }

  public void setPort(int port) {
    myPort = port;
  }

  @Nullable
  public File getLogDir() {
    return logDir;
  }

  public void setLogDir(@Nullable File logDir) {
    this.logDir = logDir;
  }

  @NotNull
  public File getLicenseDir() {
    assert this.licenseDir != null;
    return licenseDir;
  }

  public void setLicenseDir(@NotNull File licenseDir) {
    assert licenseDir != null;
    this.licenseDir = licenseDir;
  }

  public int getSocketTimeout() {
    return socketTimeout;
  }

  public void setSocketTimeout(int socketTimeout) {
    this.socketTimeout = socketTimeout;
  }

  @NotNull
  public List<? extends LicenseRecord> getFloatingLicenses() {
    assert this.floatingLicenses != null;
    return floatingLicenses;
  }

  @NotNull
  public List<? extends KeyGroup> getKeyGroups() {
    // A snapshot copy; groups added or replaced later do not show up in it.
    return new ArrayList<>(keyGroups.values());
  }

  public int getExpiredKeyCount() {
    return expiredKeyCount;
  }

  public int getBadKeyCount() {
    return badKeyCount;
  }

  public int getNotAKeyCount() {
    return notAKeyCount;
  }

  public int getTotalCapacity() {
    return totalCapacity;
  }

  /**
   * Refuses to run when the reload found neither legacy keys nor key groups. listen then blocks
   * for the life of the process.
   */
  public void start() {
    reloadLicenses();
    if (floatingLicenses.isEmpty() && keyGroups.isEmpty()) {
      throw new ServerException("No valid floating licenses found in " + describePath(licenseDir));
    }
    listen();
  }

  /**
   * Never returns normally. Only a failure to bind escapes, as a ServerException; every error
   * inside the loop is logged instead.
   */
  public void listen() {
    ServerSocket serverSocket;
    try {
      serverSocket = new ServerSocket(myPort);
      // Reads back the real port so the log lines below show it even when port 0 was configured.
      myPort = serverSocket.getLocalPort();
    } catch (IOException e) {
      throw new ServerException("License server cannot start: cannot listen on port " + myPort);
    }

    log("Listening on port " + myPort + " ...");
    log("To monitor the server status, visit http://<license server host name>:" + myPort + "/status");

    // Each iteration accepts and fully serves one connection on this thread, so a slow client
    // holds up the others until socketTimeout runs out.
    while (true) {
      InetAddress requestInetAddress = null;
      try {
        // try-with-resources closes the socket after a single exchange, so every connection
        // carries exactly one request and one response.
        try (
                Socket socket = serverSocket.accept()
        ) {
          socket.setSoTimeout(socketTimeout);
          requestInetAddress = socket.getInetAddress();
          try (
                  OutputStream out = socket.getOutputStream();
                  BufferedInputStream in = new BufferedInputStream(socket.getInputStream())) {
            // Peeks at the first bytes to choose the protocol. isHttpRequest resets the stream, so
            // both readers see the request from its first byte.
            if (isHttpRequest(in)) {
              HashMap<String, String> query = new HashMap<>();
              String path = readHttpRequest(in, query);
              // Only "/" and "/status" render HTML. Any other path yields null and is served as
              // plain text by dispatchRequest.
              @Nullable String html = renderPage(path);
              if (html != null) {
                writeResponse(html, ResponseType.HTML, out);
              } else {
                ServerResponse response = dispatchRequest(path, query);
                writeResponse(response.serialize(), ResponseType.PLAIN_TEXT, out);
              }
            } else {
              String[] splitRequest = MessageCodec.readMessage(in);
              String[] response = handleApiRequest(splitRequest, requestInetAddress);
              MessageCodec.writeMessage(response, out);
            }
          }
        }
      } catch (Throwable e) {
        log("Cannot process request from " + Exceptions.describeAddress(requestInetAddress) + ": " +
                Printer.format(e));
      }
    }
  }

  /**
   * Takes the path of a properties file. PORT is required: when it is missing, parseInt receives
   * null, throws NumberFormatException, and the server reports "Bad PORT value: null".
   */
  public static void main(@NotNull String[] args) throws IOException {
    assert args != null;
    if (args.length != 1) {
      throw new ServerException("Usage: license_server.config");
    }
    Properties prop = new Properties();
    try (FileInputStream in = new FileInputStream(args[0])) {
      prop.load(in);
    } catch (FileNotFoundException e) {
      throw new ServerException("Config file not found at: " + describePath(new File(args[0])));
    }
    LicenseServer licenseServer = new LicenseServer();
    // The log directory is set before anything else, so even the startup lines reach the log file.
    licenseServer.setLogDir(new File(prop.getProperty("LOG_DIR", "../logs")));
    licenseServer.log("Starting AlveRo License Server 2023.5-b227 ...");
    String portValue = prop.getProperty("PORT");
    try {
      int port = Integer.parseInt(portValue);
      licenseServer.setPort(port);
      licenseServer.log("Using PORT=" + port);
    } catch (NumberFormatException e) {
      throw new ServerException("Bad PORT value: " + portValue);
    }
    String timeoutValue = prop.getProperty("TIMEOUT", "30000");
    try {
      int timeout = Integer.parseInt(timeoutValue);
      licenseServer.setSocketTimeout(timeout);
      licenseServer.log("Using TIMEOUT=" + timeout);
    } catch (NumberFormatException e) {
      throw new ServerException("Bad TIMEOUT value: " + timeoutValue);
    }
    String licenseDirValue = prop.getProperty("LICENSE_DIR", "../licenses");
    File licenseDir = new File(licenseDirValue);
    licenseServer.setLicenseDir(licenseDir);
    licenseServer.log("Using LICENSE_DIR=" + licenseDirValue + " -> " + describePath(licenseDir));
    // Maps "0", "1" and "2" to EXACT_KEY, ANY_KEY and NO_KEY, with NO_KEY as the default; any
    // other text stops startup.
    String licensePoolMode = prop.getProperty("LICENSE_POOL_MODE", "2");
    if ("0".equals(licensePoolMode)) {
      keyPoolMode = KeyPoolMode.EXACT_KEY;
    } else if ("1".equals(licensePoolMode)) {
      keyPoolMode = KeyPoolMode.ANY_KEY;
    } else if ("2".equals(licensePoolMode)) {
      keyPoolMode = KeyPoolMode.NO_KEY;
    } else {
      throw new ServerException("Bad license pool mode: " + licensePoolMode);
    }
    licenseServer.log("LICENSE_POOL_MODE = " + licensePoolMode);
    licenseServer.start();
  }

  /**
   * Rebuilds all license state from scratch: it resets the counters, parses every key file,
   * resolves key groups that share a token, and then merges in the locked sessions from the lock
   * store. Any ServerException thrown here aborts the whole reload.
   */
  public void reloadLicenses() {
    this.floatingLicenses.clear();
    this.keyGroups.clear();
    this.expiredKeyCount = 0;
    this.badKeyCount = 0;
    this.notAKeyCount = 0;
    this.totalCapacity = 0;
    String absolutePath = PathUtils.describe(this.licenseDir);
    log("Reading license keys in " + absolutePath + " ...");
    if (!this.licenseDir.isDirectory()) {
      throw new ServerException("Directory " + absolutePath + " does not exist");
    }
    // Must be created before the key files are read, because the loop after them reads locks
    // through it.
    this.lockStore = new LockStore(licenseDir);
    File[] files = this.licenseDir.listFiles();
    if (files == null) {
      throw new ServerException("Cannot list files in " + absolutePath);
    }
    HashSet<String> readKeys = new HashSet<>();
    // Sorting by name makes the reading order stable. Ties between same-version, same-count
    // markers and duplicate legacy keys are therefore always settled in favour of the file that
    // sorts first.
    Arrays.sort(files, Comparator.comparing(File::getName));
    for (File _file : files) {
      File file = _file.getAbsoluteFile();
      // Directories and files whose names start with "locked_" are skipped, so they are never
      // parsed as keys.
      if (file.isDirectory() || file.getName().startsWith("locked_")) {
        continue;
      }
      String fileContent = null;
      try {
        fileContent = PathUtils.readFile(file);
        License license;
        try {
          // Text that does not parse as a key is counted in notAKeyCount, and the loop moves on to
          // the next file.
          license = new License(fileContent);
        } catch (LicenseException e) {
          log(file.getName() + " is not a license key: " + e.getMessage());
          this.notAKeyCount++;
          continue;
        }
        try {
          // A key that parses but is not valid for floating use adds to expiredKeyCount if it is a
          // legacy key, or to badKeyCount if it is an activation marker.
          license.checkFloatingValid();
        } catch (LicenseException e) {
          log(file.getName() + " is not a valid key: " + e.getMessage() + "; flags=" + license.flags);
          if (license.isLegacyKey()) {
            this.expiredKeyCount++;
          }
          if (license.isActivationMarker()) {
            this.badKeyCount++;
          }
          continue;
        }
        String rawKey = license.rawKey;
        // Markers that share a token compete for one group. Between versions 3 and 5, version 5
        // wins. With equal versions, a count of 20 beats 10, and equal counts keep the group read
        // first.
        if (license.keyType == License.KeyType.ACTIVATION_MARKER) {
          String licenseToken = license.getLicenseToken();
          KeyGroup prev = keyGroups.get(licenseToken);
          String comment;
          if (prev == null) {
            keyGroups.put(licenseToken, new KeyGroup(license));
            comment = "";
          } else {
            if (prev.license.version > license.version) {
              comment = " (ignoring - a newer key has already been read)";
            } else if (prev.license.version < license.version) {
              keyGroups.put(licenseToken, new KeyGroup(license));
              comment = " (overriding previously added older key)";
            } else { // prev.license.version == license.version
              if (prev.license.licenseCount >= license.licenseCount) {
                comment = " (warning: multiple split key files detected, ignoring in favor of previously added key with larger capacity)";
              } else {
                keyGroups.put(licenseToken, new KeyGroup(license));
                comment = " (warning: multiple split key files detected, overriding previously added key with smaller capacity)";
              }
            }
          }
          log("\t" + file.getName() + " -> " + licenseToken + comment + " count: " + license.licenseCount + " flags: " + license.flags + " start: " + license.startDate + (license.expiration != null ? " expires: " + license.expiration : ""));
        } else {
          // Every other key must be legacy. Preconditions.fail is caught by the Throwable handler
          // below and logged as a per-file error.
          if (license.keyType != License.KeyType.LEGACY_KEY) {
            Preconditions.fail();
          }
          // A duplicate check on the raw key text, so a key copied under a second file name is
          // loaded only once.
          if (readKeys.contains(rawKey)) {
            log("\t" + file.getName() + " ... duplicate, skipping");
          } else if (license.isKnownTrialKey()) {
            log("\t" + file.getName() + " ... invalid UID, skipping");
          } else {
            readKeys.add(rawKey);
            floatingLicenses.add(new LicenseRecord(license, file));
            log("\t" + file.getName() + " -> " + license.licenseToken + " flags: " + license.flags + " start: " + license.startDate + (license.expiration != null ? " expires: " + license.expiration : ""));
          }
        }
      } catch (Throwable e) {
        log("\t" + file.getName() + " ... error: " + Printer.format(e));
        if (fileContent != null) {
          log("Content of " + file.getAbsolutePath() + ":\n" + fileContent);
        }
      }
    }
    // Runs after all files are read, so every group is final before its locks are counted against
    // its capacity.
    for (KeyGroup keyGroup : keyGroups.values()) {
      License license = keyGroup.license;
      String licenseToken = license.getLicenseToken();
      ArrayList<UserSession> locked;
      try {
        locked = this.lockStore.readLocks(licenseToken);
      } catch (Throwable e) {
        log(Printer.format(e));
        throw new ServerException("Cannot read locked licenses: " + e.getMessage());
      }
      int licenseCount = license.licenseCount;
      int lockedCount = locked.size();
      // For example, a key with licenseCount 5 and six stored locks aborts the reload and so stops
      // the server.
      if (lockedCount > licenseCount) {
        throw new ServerException("Locked license count " + lockedCount + " for " + licenseToken + " exceeds the limit " + licenseCount);
      }
      totalCapacity += licenseCount;
      // Restored locked sessions take seats just like live sessions do.
      keyGroup.sessions.addAll(locked);
    }
    log("Legacy floating licenses loaded: " + this.floatingLicenses.size());
    log("Floating licenses loaded: total " + this.totalCapacity + " in " + Strings.pluralize(keyGroups.size(), "key"));
  }

  @NotNull
  private String[] handleApiRequest(@NotNull String[] splitRequest, @NotNull InetAddress remoteAddress) throws IOException {
    assert splitRequest != null;
    assert remoteAddress != null;
    String[] ret = null;
    // Attach parts are laid out as [command, user, date, product code, allowed tokens]. The plain
    // attach takes 1, 2 or 4 parts, and the dated form takes exactly 5.
    if (((splitRequest.length == 1 || splitRequest.length == 2 || splitRequest.length == 4) && "attach"
            .equals(splitRequest[0])) || (splitRequest.length == 5 && "attach_20131021".equals(splitRequest[0]))) {
      logLegacy("[attach request] " + Strings.join(Arrays.asList(splitRequest), "/", false));
      // Expired records are freed first, so stale users do not block this attach.
      expireLegacySessions();
      // The label is "name @ address". A one-part attach has no name, so only the address is used.
      String user = (splitRequest.length >= 2 ? splitRequest[1] + " @ " : "") +
              Exceptions.describeAddress(remoteAddress);
      DateUtils.DateFormat dateFormat = DateUtils.DATE_COMPACT;
      String optionalLatestUpgradeKey = "";
      String optionalLatestUpgradeProductKey = null;
      // Part 2 is a compact date, checked against key support below. Part 3 picks the product
      // flag.
      if (splitRequest.length >= 4) {
        optionalLatestUpgradeProductKey = splitRequest[2];
        try {
          // A numeric code picks the product id a key's flags must contain; any other code or
          // text becomes "unknown_" plus the raw value.
          int productCode = Integer.parseInt(splitRequest[3]);
          if (4050 == productCode) {
            optionalLatestUpgradeKey = Product.YJP.getValue();
          } else if (5050 == productCode) {
            optionalLatestUpgradeKey = Product.YNP.getValue();
          } else if (6050 == productCode) {
            // 6050 keeps the empty product flag
          } else {
            optionalLatestUpgradeKey = "unknown_" + splitRequest[3];
          }
        } catch (Exception e) {
          optionalLatestUpgradeKey = "unknown_" + splitRequest[3];
        }
      }
      // The fifth part is a comma-separated list of token fragments; an empty value allows none.
      ArrayList<String> allowedLicenses = new ArrayList<>();
      if (splitRequest.length == 5) {
        String flags = splitRequest[4];
        if (flags != null && !flags.isEmpty()) {
          Collections.addAll(allowedLicenses, flags.split(","));
        }
      }
      ArrayList<LicenseRecord> freeLicenses = new ArrayList<>();
      ArrayList<LicenseRecord> usedLicenses = new ArrayList<>();
      LicenseRecord lastLicense = null; // latest/greatest license, doesn't matter used or free
      // A record is eligible if its flags contain the product flag or its token contains any
      // allowed fragment. When the flag is empty, with fewer than four parts or code 6050,
      // contains("") is true and every record passes.
      for (LicenseRecord record : floatingLicenses) {
        License license = record.license;
        if (!license.flags.contains(optionalLatestUpgradeKey)) {
          boolean match = false;
          for (String flag : allowedLicenses) {
            if (license.licenseToken.contains(flag)) {
              match = true;
              break;
            }
          }
          if (!match) {
            continue;
          }
        }
        // Tracks the eligible key with the latest start, used or free, and before the date check.
        // This lets a key that fails only on date still produce the upgrade message.
        if (lastLicense == null || lastLicense.license.startDate.isBefore(license.startDate)) {
          lastLicense = record;
        }
        // For a key without expiration, support must last until the given date plus one year and
        // two days. With date D, a key whose support ends one day before D + 1 year + 2 days is
        // skipped.
        if (optionalLatestUpgradeProductKey != null) {
          Instant instant = dateFormat.parse(optionalLatestUpgradeProductKey);
          if (license.expiration == null) {
            Instant floatingKeeAfterRenewal = DateUtils.addYears(instant, 1).plus(2, ChronoUnit.DAYS);
            if (license.getSupportEnd().isBefore(floatingKeeAfterRenewal)) {
              continue;
            }
          }
        }
        // Records still holding a user go into the busy list; the rest can be handed out.
        if (record.hasUserInfo()) {
          usedLicenses.add(record);
        } else {
          freeLicenses.add(record);
        }
      }
      // The free key with the earliest start date is handed out first.
      freeLicenses.sort((r1, r2) -> r1.license.startDate.compareTo(r2.license.startDate));
      // Three outcomes: if some matching keys are busy, list their users; if keys matched but none
      // passed the date test, show the latest key for an upgrade request; otherwise report that no
      // key fits.
      if (freeLicenses.isEmpty()) {
        StringBuilder usedMsg = new StringBuilder();
        logLegacy("User " + user + " FAILED to acquire a license - no licenses for the product are available at the moment (" + optionalLatestUpgradeKey + ")");
        logUsageSummary();
        if (!usedLicenses.isEmpty()) {
          for (int i = 0; i < usedLicenses.size(); i++) {
            // At most ten labels are listed; from the eleventh on, a single "<and others...>" line
            // replaces them.
            if (i == 10) {
              usedMsg.append("<and others...>\n");
              break;
            }
            LicenseRecord usedLicense = usedLicenses.get(i);
            usedMsg.append(usedLicense.label);
            usedMsg.append("\n");
          }
          ret = new String[]{null, "No licenses for this product are available at this moment.\n\nThe licenses are currently in use by:\n\n" + usedMsg};
        } else if (lastLicense != null) {
          ret = new String[]{null, "Existing license does not allow a free upgrade to this version of the product\n\nTo request upgrade conditions, contact AlveRo and provide the following license key\n(make a screenshot if copying as text is not available):\n\n" + lastLicense.license.formatSignedLicense()};
        } else {
          ret = new String[]{null, "No licenses for this product or version are available"};
        }
      } else {
        // The id is the per-run prefix, the current milliseconds, the counter digits, "_" and a
        // random part. The prefix differs on each run, so ids from an earlier run never match.
        LicenseRecord selectedLicense = freeLicenses.get(0);
        String key = SessionIdHolder.sessionIdPrefix + System.currentTimeMillis() + sessionCounter++ + "_" +
                SessionIdHolder.randomPart();
        logLegacy("User " + user + " acquired a license");
        // Marking the record is what makes it used. The timestamp starts the 90-second window that
        // ping renews.
        selectedLicense.sessionId = key;
        selectedLicense.timestamp = System.currentTimeMillis();
        selectedLicense.label = user;
        logUsageSummary();
        // Returns the session id first and the raw key second.
        ret = new String[]{key, selectedLicense.license.rawKey};
      }
    } else if (splitRequest.length == 1 && "alive?".equals(splitRequest[0])) {
      // A liveness probe with a fixed reply.
      ret = new String[]{"yep!"};
    } else if (splitRequest.length == 2 && "ping".equals(splitRequest[0])) {
      // A ping renews the record's timestamp. An unknown or released id is reported through
      // Exceptions.failNotFound.
      LicenseRecord record = findFloatingBySession(splitRequest[1]);
      if (record == null) {
        Exceptions.failNotFound();
      } else {
        record.timestamp = System.currentTimeMillis();
      }
      ret = new String[]{};
    } else if (splitRequest.length == 2 && "detach".equals(splitRequest[0])) {
      // Detaching an unknown id still succeeds with an empty reply, so repeating a detach is
      // harmless.
      LicenseRecord record = findFloatingBySession(splitRequest[1]);
      if (record == null) {
        ret = new String[]{};
      } else {
        String userText = record.label;
        releaseFloatingLicense(record);
        logLegacy("User " + userText + " logged off. License released.");
        logUsageSummary();
        ret = new String[]{};
      }
    } else {
      throw new IOException("bad request");
    }
    return ret;
  }

  @Nullable
  private String renderPage(@NotNull String path) {
    assert path != null;
    // The root path serves a fixed page, which works as a simple check that the server is up.
    if (path.equals("/")) {
      return "<!doctype html><html><head><title>AlveRo License Server</title></head><body><p>AlveRo License Server 2023.5-b227 is running</p></body></html>";
    }
    if (path.equals("/status")) {
      // Expired sessions of both kinds are dropped first, so the page counts only live usage.
      expireSessions();
      expireLegacySessions();
      StringBuilder result = new StringBuilder();
      result.append("<!doctype html>");
      result.append("<html>");
      result.append("<head>");
      result.append("<title>AlveRo License Server Status</title>");
      appendStyles(result);
      result.append("</head>");
      result.append("<body>");
      result.append("<h3>AlveRo License Server 2023.5-b227</h3>");
      result.append("<hr/>");
      for (KeyGroup keyGroup : keyGroups.values()) {
        License license = keyGroup.license;
        ArrayList<UserSession> sessions = keyGroup.sessions;
        StringBuilder productsMsg = new StringBuilder();
        // Lists the display names of the three products the key supports, separated by commas.
        for (Product alveroProduct : new Product[]{Product.YJP, Product.YNP, Product.YM}) {
          if (license.supportsProduct(alveroProduct)) {
            Strings.appendWithSeparator(productsMsg, alveroProduct.getDisplayName(), ", ");
          }
        }
        // Keys that expire show their expiry date; keys without expiration show their support end
        // instead.
        result.append(String.format("<p>Key %s (product: %s; %s: %s): %d of %d licenses in use</p>", license.getLicenseToken(), productsMsg, license.expiration != null ? "license expires" : "support until", DateUtils.DATE_LONG.format(license.getEffectiveEnd()), sessions.size(), license.licenseCount));
        if (sessions.isEmpty()) {
          result.append("<hr/>");
          continue;
        }
        result.append("<table>");
        result.append("<tr>");
        result.append("<th>User</th>");
        result.append("<th>OS</th>");
        result.append("<th>Host</th>");
        result.append("<th>Product</th>");
        result.append("<th>Locked</th>");
        result.append("</tr>");
        for (UserSession session : sessions) {
          result.append("<tr>");
          // User, OS and host come from clients and are escaped before they go into the table.
          result.append(String.format("<td>%s</td><td>%s</td><td>%s</td><td>%s</td>", escapeHtml(session.user), escapeHtml(session.os.getOsName()), escapeHtml(Strings.orDefault(session.host, "unknown")), session.product.getDisplayName()));
          if (session.locked) {
            result.append("<td>LOCKED</td>");
          } else {
            result.append("<td>not locked (lease renewed ");
            // Seconds since the last renewal, clamped at 0 in case the clock has moved backwards.
            result.append(Math.max(System.currentTimeMillis() - session.timestamp, 0L) / 1000);
            result.append(" seconds ago)</td>");
          }
          result.append("</tr>");
        }
        result.append("</table>");
        result.append("<hr/>");
      }
      int total = this.floatingLicenses.size();
      // The legacy section appears only when legacy keys are loaded. Its table lists only the
      // records that are in use.
      if (total > 0) {
        int used = 0;
        for (LicenseRecord floatingLicense : floatingLicenses) {
          if (floatingLicense.hasUserInfo()) {
            used++;
          }
        }
        result.append(String.format("<p>Legacy license keys: %d of %d in use</p>", used, total));
        if (used > 0) {
          result.append("<table>");
          result.append("<tr>");
          result.append("<th>User</th>");
          result.append("<th>Key file</th>");
          result.append("</tr>");
          for (LicenseRecord floatingLicense : floatingLicenses) {
            if (!floatingLicense.hasUserInfo()) {
              continue;
            }
            result.append("<tr>");
            result.append(String.format("<td>%s</td><td>%s</td>", escapeHtml(floatingLicense.label),
                    floatingLicense.file.getName()));
            result.append("</tr>");
          }
          result.append("</table>");
        }
      }
      result.append("</body>");
      result.append("</html>");
      return result.toString();
    }
    return null;
  }

  // Client-supplied text is escaped before it is put into the status page
  @NotNull
  private static String escapeHtml(@Nullable String text) {
    // A null value is shown as the literal text "null".
    if (text == null) {
      return "null";
    }
    // "&" is replaced first so that the entities added by the later replacements are not escaped a
    // second time.
    return text.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;");
  }

  /**
   * Inline CSS for the status tables, so the page needs no separate stylesheet request.
   */
  private static void appendStyles(@NotNull StringBuilder result) {
    assert result != null;
    result.append("<style type=\"text/css\">");
    result.append("table {");
    result.append("font: 12px verdana;");
    result.append("color:#333;");
    result.append("border-width: 1px;");
    result.append("border-color: #666;");
    result.append("border-collapse: collapse;");
    result.append('}');
    result.append("table th {");
    result.append("padding: 8px;");
    result.append("border: 1px solid #666;");
    result.append("background-color: #ddd;");
    result.append("text-align: left;");
    result.append('}');
    result.append("table td {");
    result.append("padding: 8px;");
    result.append("border: 1px solid #666;");
    result.append("background-color: #fff;");
    result.append('}');
    result.append("</style>");
  }

  @NotNull
  private ServerResponse dispatchRequest(@NotNull String path, @NotNull Map<String, String> params) {
    assert path != null;
    assert params != null;
    ServerResponse ret = null;
    if (path.equals("/m/activate")) {
      ActivationParams keys = new ActivationParams();
      ret = acquireFloatingLicense(getParam(params, keys.getTokenKey()),
              new HostId(getParam(params, keys.getHostId())),
              EnumNames.fromName(getParam(params, keys.getPlatformKey()), Product.class),
              getLongParam(params, keys.getTimeKey()),
              getParam(params, keys.getUrlKey()),
              getParam(params, keys.getHostName()),
              getParam(params, keys.getLimitKey()).equals("1"));
    } else if (path.equals("/m/update")) {
      AuthParams keys = new AuthParams();
      ret = fetchLicenseKey(getParam(params, keys.getTokenKey()),
              new HostId(getParam(params, keys.getHostId())),
              EnumNames.fromName(getParam(params, keys.getPlatformKey()), Product.class));
    } else if (path.equals("/m/ls-alive")) {
      AliveParams keys = new AliveParams();
      ret = checkAlive(getParam(params, keys.getTokenKey()),
              new HostId(getParam(params, keys.getHostId())),
              EnumNames.fromName(getParam(params, keys.getPlatformKey()), Product.class));
    } else if (path.equals("/m/ls-detach")) {
      LsDetachParams keys = new LsDetachParams();
      ret = detachLicense(getParam(params, keys.getTokenKey()),
              new HostId(getParam(params, keys.getHostId())),
              EnumNames.fromName(getParam(params, keys.getPlatformKey()), Product.class));
    } else {
      // An unknown path still gets HTTP 200; the error is carried in the serialized response body.
      ret = ServerResponse.unknownRequest("Unknown license server request: " + path);
    }
    assert ret != null;
    return ret;
  }

  @Nullable
  private KeyGroup selectKeyGroup(@NotNull String licenseKeyToken,
                                  @NotNull HostId hostId,
                                  @NotNull Product product,
                                  long requestTime,
                                  @NotNull ArrayList<KeyGroup> groupsWithFreeLicenses) {
    assert licenseKeyToken != null;
    assert hostId != null;
    assert product != null;
    assert groupsWithFreeLicenses != null;
    KeyGroup keyGroup = keyGroups.get(licenseKeyToken);
    Collection<KeyGroup> groups;
    // Decides which groups compete. It returns null when the mode rejects the token, for example
    // an unknown token in EXACT_KEY or ANY_KEY mode.
    switch (keyPoolMode) {
      case EXACT_KEY:
        if (keyGroup == null) {
          return null;
        }
        groups = Collections.singletonList(keyGroup);
        break;
      case ANY_KEY:
        if (keyGroup == null) {
          return null;
        }
        groups = keyGroups.values();
        break;
      case NO_KEY:
        if (keyGroup == null && !licenseKeyToken.equals(WILDCARD_KEY)) {
          return null;
        }
        groups = keyGroups.values();
        break;
      default:
        throw new RuntimeException("unexpected " + keyPoolMode);
    }
    KeyCandidate candidate = new KeyCandidate();
    for (KeyGroup group : groups) {
      License _k = group.license;
      boolean expiredLicense;
      // A key without expiration has expired once its support end is earlier than the
      // client-supplied request time. Any other key has expired when effectiveExpiration returns a
      // non-null value.
      if (_k.expiration == null) {
        expiredLicense = _k.getSupportEnd().toEpochMilli() < requestTime;
      } else {
        expiredLicense = _k.effectiveExpiration() != null;
      }
      // An existing session wins at once, so a host that re-activates keeps its current seat.
      if (!expiredLicense && group.findSession(hostId, product) != null) {
        return group;
      }
      // Every group is offered at the lowest rank. A full, expired or wrong-product group can
      // therefore still be returned, and the caller checks those cases.
      candidate.offer(group, 1);
      if (!group.license.supportsProduct(product)) {
        continue;
      }
      candidate.offer(group, 2);
      if (expiredLicense) {
        continue;
      }
      candidate.offer(group, 3);
      groupsWithFreeLicenses.add(group);
      if (group.sessions.size() >= group.license.licenseCount) {
        continue;
      }
      candidate.offer(group, 4);
    }
    // For example, two groups both at rank 4 with ends E1 earlier than E2 give E1. Best is null
    // only when no group was offered at all.
    return candidate.best;
  }

  @NotNull
  private ServerResponse acquireFloatingLicense(@NotNull String licenseKeyToken,
                                                @NotNull HostId hostId,
                                                @NotNull Product product,
                                                long requestTime,
                                                @NotNull String user,
                                                @NotNull String siteName,
                                                boolean wantsLock) {
    assert licenseKeyToken != null;
    assert hostId != null;
    assert product != null;
    assert user != null;
    assert siteName != null;
    // Expired sessions are removed before the seat count is checked, so seats they held are free
    // again.
    expireSessions();
    if (user.isEmpty()) {
      return ServerResponse.error(Messages.emptyUserInfoMessage());
    }
    // The wildcard is accepted only in NO_KEY mode, matching selectKeyGroup.
    if (licenseKeyToken.equals(WILDCARD_KEY) && keyPoolMode != KeyPoolMode.NO_KEY) {
      return ServerResponse.error("The license server is not configured to accept a wildcard key '*'");
    }
    ArrayList<KeyGroup> groupsWithFreeLicenses = new ArrayList<>();
    KeyGroup group = selectKeyGroup(licenseKeyToken, hostId, product, requestTime, groupsWithFreeLicenses);
    if (group == null) {
      return ServerResponse.error(Messages.unknownKeyMessage(licenseKeyToken));
    }
    License key = group.license;
    // A group offered only at rank 1 does not support the product and ends up here.
    if (!key.supportsProduct(product)) {
      String error = Messages.notForProductMessage(licenseKeyToken, product);
      logModern(error);
      return ServerResponse.error(error);
    }
    UserSession session = group.findSession(hostId, product);
    // A repeated activation from the same host and product reuses its session and takes no second
    // seat.
    if (session != null) {
      session.renewLease();
    } else {
      // An expired key without expiration still returns its raw key when no lock is requested, and
      // no session is created for it.
      if (!wantsLock && key.expiration == null && key.getSupportEnd().toEpochMilli() < requestTime) {
        //using this branch to return expired key info back
        logModern("No free upgrade (key " + licenseKeyToken + ", product " + product + ")");
        return ServerResponse.ok(key.rawKey);
      }
      // With the group full, up to four current users from the rank-3 groups are listed in the
      // busy message.
      if (group.sessions.size() >= key.licenseCount) {
        logModern("No floating licenses are available at this moment (key " + licenseKeyToken + ")");
        String users = describeUsers(groupsWithFreeLicenses);
        return ServerResponse.error(Messages.floatingBusyMessage(licenseKeyToken, users));
      }
      session = new UserSession(user, siteName, product, hostId, false);
      group.sessions.add(session);
    }

    // A lock is taken only on request and only once. If it fails, an error is returned.
    if (wantsLock && !session.locked) {
      try {
        lockStore.lock(group, session);
      } catch (Exception e) {
        logModern(Printer.formatWithMessage("License locking failed", e));
        return ServerResponse.error("License locking failed. Please contact your license administrator.");
      }
    }
    String keyToReturn = key.rawKey;
    // Locked sessions get their key prefixed by a marker line, as fetchLicenseKey also does.
    if (session.locked) {
      keyToReturn = "#shls_lock\n" + keyToReturn;
    }

    //cleanup orphan locks
    for (Map.Entry<String, KeyGroup> entry : keyGroups.entrySet()) {
      KeyGroup keyGroup = entry.getValue();
      if (keyGroup.equals(group)) {
        continue;
      }
      UserSession otherSession = keyGroup.findSession(hostId, product);
      if (otherSession != null && otherSession.locked) {
        releaseSession(entry.getKey(),
                keyGroup,
                otherSession,
                "Unlocked orphan session");
      }
    }
    logSessionEvent(key.getLicenseToken(), session.locked ? "Locked" : "Acquired", session);
    return ServerResponse.ok(keyToReturn);
  }

  /**
   * Collects user names across the given groups for the busy message. The counter starts at 1 and
   * is tested before each append, so at most four names are listed. For example, six sessions give
   * four names and then "<and others...>".
   */
  @NotNull
  private static String describeUsers(@NotNull ArrayList<KeyGroup> groupsWithFreeLicenses) {
    assert groupsWithFreeLicenses != null;
    StringBuilder users = new StringBuilder();
    int ctr = 1;
    outer:
    for (KeyGroup group : groupsWithFreeLicenses) {
      for (UserSession session : group.sessions) {
        if (ctr++ == 5) {
          users.append("<and others...>\n");
          break outer;
        }
        users.append(session.user);
        users.append("\n");
      }
    }
    String s = users.toString();
    assert s != null;
    return s;
  }

  @NotNull
  private ServerResponse fetchLicenseKey(@NotNull String licenseKeyToken, @NotNull HostId hostId, @NotNull Product product) {
    assert licenseKeyToken != null;
    assert hostId != null;
    assert product != null;
    KeyGroup keyGroup = keyGroups.get(licenseKeyToken);
    if (keyGroup == null) {
      return ServerResponse.error(Messages.unknownKeyMessage(licenseKeyToken));
    }
    License key = keyGroup.license;
    if (!key.supportsProduct(product)) {
      return ServerResponse.error(Messages.notForProductMessage(licenseKeyToken, product));
    }
    UserSession session = keyGroup.findSession(hostId, product);
    if (session == null) {
      return ServerResponse.error(
              Messages.lockedSessionMessage(licenseKeyToken,
                      hostId.id,
                      product));
    }
    String keyToReturn = key.rawKey;
    if (session.locked) {
      keyToReturn = "#shls_lock\n" + keyToReturn;
    }
    return ServerResponse.ok(keyToReturn);
  }

  @NotNull
  private ServerResponse checkAlive(@NotNull String licenseKeyToken, @NotNull HostId hostId, @NotNull Product product) {
    assert licenseKeyToken != null;
    assert hostId != null;
    assert product != null;
    KeyGroup keyGroup = keyGroups.get(licenseKeyToken);
    if (keyGroup == null) {
      return ServerResponse.error(Messages.unknownKeyMessage(licenseKeyToken));
    }
    if (!keyGroup.license.supportsProduct(product)) {
      return ServerResponse.error(Messages.notForProductMessage(licenseKeyToken, product));
    }
    UserSession session = keyGroup.findSession(hostId, product);
    if (session != null) {
      session.renewLease();
    }
    return ServerResponse.ok();
  }

  @NotNull
  private ServerResponse detachLicense(@NotNull String licenseKeyToken, @NotNull HostId hostId, @NotNull Product product) {
    assert licenseKeyToken != null;
    assert hostId != null;
    assert product != null;
    KeyGroup keyGroup = keyGroups.get(licenseKeyToken);
    if (keyGroup == null) {
      return ServerResponse.error(Messages.unknownKeyMessage(licenseKeyToken));
    }
    if (!keyGroup.license.supportsProduct(product)) {
      return ServerResponse.error(Messages.notForProductMessage(licenseKeyToken, product));
    }
    UserSession session = keyGroup.findSession(hostId, product);
    if (session == null) {
      return ServerResponse.ok();
    }

    return releaseSession(licenseKeyToken,
            keyGroup,
            session,
            session.locked ? "Unlocked and released" : "Released");
  }

  @NotNull
  private ServerResponse releaseSession(@NotNull String licenseKeyToken,
                                        @NotNull KeyGroup keyGroup,
                                        @NotNull UserSession session,
                                        @NotNull String eventName) {
    assert licenseKeyToken != null;
    assert keyGroup != null;
    assert session != null;
    assert eventName != null;
    if (session.locked) {
      try {
        lockStore.unlock(keyGroup, session);
      } catch (Exception e) {
        logModern(Printer.formatWithMessage("License unlocking failed", e));
        return ServerResponse.error("License unlocking failed. Please contact your license administrator.");
      }
    }
    keyGroup.sessions.remove(session);
    logSessionEvent(licenseKeyToken, eventName, session);
    return ServerResponse.ok();
  }

  /**
   * The token is shown only when more than one group exists. The in-use figure sums the sessions
   * of every group and is compared with totalCapacity.
   */
  private void logSessionEvent(@NotNull String licenseKeyToken, @NotNull String eventKind, @NotNull UserSession session) {
    assert licenseKeyToken != null;
    assert eventKind != null;
    assert session != null;
    StringBuilder message = new StringBuilder();
    message.append(eventKind);
    message.append(": ");
    message.append(session.user);
    message.append(" @ ");
    message.append(session.host);
    message.append(", ").append(session.product.getDisplayName());
    if (keyGroups.size() > 1) {
      message.append(", ");
      message.append(licenseKeyToken);
    }
    message.append('.');
    message.append(" Licenses in use: ");
    message.append(keyGroups.values().stream().mapToInt(p -> p.sessions.size()).sum());
    message.append(" of ");
    message.append(totalCapacity);
    logModern(message.toString());
  }

  private static boolean isHttpRequest(@NotNull BufferedInputStream bufferedInputStream) throws IOException {
    assert bufferedInputStream != null;
    // The mark limit must cover the bytes read before reset; 1024 is well above the five read
    // here.
    bufferedInputStream.mark(1024);
    byte[] buffer = new byte[5];
    int read = bufferedInputStream.readNBytes(buffer, 0, buffer.length);
    if (read == 0) {
      throw new IOException("unexpected end of stream");
    }
    bufferedInputStream.reset();
    // The bytes may arrive in several chunks, so the read waits for all five; only a stream that
    // ends sooner is handed to the legacy protocol.
    if (read != buffer.length) {
      return false;
    }
    String prefix = new String(buffer, Strings.CHARSET);
    // The five bytes are matched against the request-line prefixes for GET and POST.
    return prefix.startsWith("GET ") || prefix.startsWith("POST ");
  }

  @NotNull
  private static String readHttpRequest(@NotNull InputStream in, @NotNull Map<String, String> query) throws Exception {
    assert in != null;
    assert query != null;
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, Strings.CHARSET));
    String line = reader.readLine();
    if (line == null) {
      throw new Exception("End of stream");
    }
    if (!line.startsWith("GET ") && !line.startsWith("POST ")) {
      throw new Exception("Unsupported request method: " + line);
    }
    String[] words = line.split(" ");
    // The request line must split into exactly method, target and version on single spaces.
    if (words.length != 3) {
      throw new Exception("Invalid HTTP request");
    }
    String path = words[1];
    URI uri = new URI(path);
    parseQuery(uri.getQuery(), query);
    HashMap<String, String> header = new HashMap<>();
    line = reader.readLine();
    while (!Strings.isEmpty(line)) {
      int colonPos = line.indexOf(':');
      // A header line without a colon, or with one at position 0, becomes a key with an empty
      // value. Header keys are lowercased for lookup.
      String key = colonPos > 0 ? line.substring(0, colonPos) : line;
      String value = colonPos > 0 && line.length() > colonPos + 1 ? line.substring(colonPos + 1) : "";
      header.put(key.trim().toLowerCase(), value.trim());
      line = reader.readLine();
    }
    // A missing content-length reads as 0, so the body is skipped.
    long length = getLongParam(header, "content-length");
    String contentType = getParam(header, "content-type");
    // A body is read only when it is shorter than 100000 characters and the content type equals
    // the form type exactly; a content type with parameters appended is not read.
    if (length > 0 && length < 100 * 1000 && contentType.equals("application/x-www-form-urlencoded")) {
      char[] body = new char[(int) length];
      PathUtils.readFully(reader, body);
      String stringBody = new String(body);
      parseQuery(stringBody, query);
    }
    String ret = uri.getPath();
    assert ret != null;
    return ret;
  }

  /**
   * Splits on "&" and skips empty pieces. A piece without "=", or with "=" at position 0, becomes
   * an undecoded key with an empty value. Later duplicates overwrite earlier ones. "a=1&&b=&c"
   * gives a="1", b="" and c="".
   */
  private static void parseQuery(@Nullable String query, @NotNull Map<String, String> params) throws UnsupportedEncodingException {
    assert params != null;
    if (Strings.isEmpty(query)) {
      return;
    }
    for (String s : query.split("&")) {
      if (s.isEmpty()) {
        continue;
      }
      int equalPos = s.indexOf('=');
      String key = equalPos > 0 ? URLDecoder.decode(s.substring(0, equalPos), Strings.CHARSET.name()) : s;
      String value = equalPos > 0 && s.length() > equalPos + 1 ? URLDecoder.decode(s.substring(equalPos + 1),
              Strings.CHARSET.name()) : "";
      params.put(key.trim(), value.trim());
    }
  }

  /**
   * Always answers 200 with connection close, matching the one-request-per-connection loop. The
   * content-length counts UTF-8 bytes, and the type and length headers are sent only for a
   * non-empty body.
   */
  private static void writeResponse(@NotNull String httpResponseBody, @NotNull ResponseType responseType,
                                    @NotNull OutputStream out) throws IOException {
    assert httpResponseBody != null;
    assert responseType != null;
    assert out != null;
    byte[] bodyBytes = Strings.encodeUtf8(httpResponseBody);
    StringBuilder result = new StringBuilder();
    appendLine(result, "HTTP/1.1 200 OK");
    appendLine(result, "server: AlveRo license server");
    appendLine(result, "cache-control: no-cache, must-revalidate");
    appendLine(result, "connection: close");
    if (bodyBytes.length > 0) {
      appendLine(result, "content-type: " + responseType.mimeType + "; charset=UTF-8");
      appendLine(result, "content-length: " + bodyBytes.length);
    }
    appendLine(result, "");
    out.write(Strings.encodeUtf8(result.toString()));
    out.write(bodyBytes);
  }

  /**
   * The MIME type sent in the content-type header for each kind of body.
   */
  private enum ResponseType {
    HTML("text/html"),
    PLAIN_TEXT("text/plain");

    final String mimeType;

    ResponseType(@NotNull String mimeType) {
      assert mimeType != null;
      this.mimeType = mimeType;
    }
  }

  private static void appendLine(@NotNull StringBuilder result, @NotNull String line) {
    assert result != null;
    assert line != null;
    // HTTP header lines end in CRLF; the empty line added by writeResponse ends the header block.
    result.append(line).append("\r\n");
  }

  /**
   * A missing value becomes the empty string from getParam, and the 0 passed as the default is
   * what Strings.parseLong falls back on.
   */
  public static long getLongParam(@NotNull Map<String, String> map, @NotNull String key) {
    assert map != null;
    assert key != null;
    return Strings.parseLong(getParam(map, key), 0L);
  }

  @NotNull
  private static String getParam(@NotNull Map<String, String> map, @NotNull String key) {
    assert map != null;
    assert key != null;
    // A missing key yields an empty string, so callers can call equals on the result without a
    // null check.
    @NotNull final String res = Strings.nullToEmpty(map.get(key));
    assert res != null;
    return res;
  }

  /**
   * The JVM initializes a nested class on first use, so the SecureRandom and prefix are created at
   * the first legacy attach.
   */
  static final class SessionIdHolder {
    @NotNull
    private static final SecureRandom random = new SecureRandom();

    /**
     * Fixed for the process: start milliseconds plus a random long with its minus sign stripped,
     * followed by "_".
     */
    @NotNull
    private static final String sessionIdPrefix = System.currentTimeMillis() +
            Strings.stripChars(Long.toString(random.nextLong()), "-") +
            "_";

    @NotNull
    private static String randomPart() {
      // Two more random longs, signs stripped, for each session id.
      return Strings.stripChars(Long.toString(random.nextLong()), "-") +
              Strings.stripChars(Long.toString(random.nextLong()), "-");
    }
  }

  /**
   * Incremented on each legacy attach and embedded in the session id.
   */
  private static int sessionCounter;

  // Keeps the group with the highest priority; ties go to the earliest effective end
  static class KeyCandidate {
    @Nullable
    KeyGroup best;

    /**
     * The rank of the group currently kept in best.
     */
    int priority;

    /**
     * For example, if best holds rank 3 with end E5, a rank-3 offer ending E2 replaces it, while a
     * rank-2 offer is ignored.
     */
    void offer(@NotNull KeyGroup keyGroup, int curPriority) {
      assert keyGroup != null;
      if (best == null) {
        best = keyGroup;
        priority = curPriority;
      } else if (priority < curPriority) {
        best = keyGroup;
        priority = curPriority;
      } else if (priority == curPriority &&
              keyGroup.license.getEffectiveEnd().isBefore(best.license.getEffectiveEnd())) {
        best = keyGroup;
      }
    }
  }

  /**
   * Unchecked, and used for startup and reload failures. Outside listen's request loop nothing
   * catches it, so it ends the server.
   */
  private static final class ServerException extends RuntimeException {
    public ServerException(@NotNull String msg) {
      super(msg);
    }
  }

  /**
   * Logs one line per legacy key file, showing its user or "free", after a header line that counts
   * used against loaded.
   */
  private void logUsageSummary() {
    int used = 0;
    StringBuilder sb = new StringBuilder();
    for (LicenseRecord record : this.floatingLicenses) {
      sb.append("  ").append(record.file.getName()).append(" -> ");
      if (record.hasUserInfo()) {
        used++;
        sb.append("used by ").append(record.label);
      } else {
        sb.append("free");
      }
      sb.append('\n');
    }
    logLegacy("License usage " + used + " of " + this.floatingLicenses.size() + ":\n" + sb);
  }

  /**
   * Releases every used record that has not been renewed for more than 90 seconds. A record
   * attached at time t with no ping is freed by the first attach or status request after t + 90 s.
   */
  private void expireLegacySessions() {
    long now = System.currentTimeMillis();
    for (LicenseRecord record : this.floatingLicenses) {
      if (record.hasUserInfo() && ((now - record.timestamp) > SESSION_TIMEOUT_MS)) {
        logLegacy("Session expired and will be closed: " + describeLicense(record));
        releaseFloatingLicense(record);
      }
    }
  }

  /**
   * Locked sessions are skipped. Removal goes through the iterator because a list must not be
   * changed by other means while it is being iterated.
   */
  private void expireSessions() {
    long now = System.currentTimeMillis();
    for (KeyGroup keyGroup : keyGroups.values()) {
      Iterator<UserSession> iterator = keyGroup.sessions.iterator();
      while (iterator.hasNext()) {
        UserSession next = iterator.next();
        if (next.locked) {
          continue;
        }
        if (((now - next.timestamp) > SESSION_TIMEOUT_MS)) {
          logModern("Session expired and will be closed: " + describeSession(next));
          iterator.remove();
        }
      }
    }
  }

  @NotNull
  private static String describeSession(@NotNull UserSession session) {
    assert session != null;
    final String res = "user: " + session.user +
            " OS: " + session.os.getOsName() +
            (session.host.isEmpty() ? "" : " host: " + session.host) +
            " product: " + session.product.getDisplayName();
    assert res != null;
    return res;
  }

  @NotNull
  private static String describeLicense(@NotNull LicenseRecord record) {
    assert record != null;
    final String res = "user: " + record.label +
            " " + record.file.getName();
    assert res != null;
    return res;
  }

  /**
   * Clearing these three fields marks the record free. Its session id becomes null, so
   * findFloatingBySession no longer finds it.
   */
  private static void releaseFloatingLicense(@NotNull LicenseRecord record) {
    assert record != null;
    record.sessionId = null;
    record.timestamp = 0;
    record.label = null;
  }

  /**
   * Lines from the legacy protocol carry the "[Legacy] " prefix, so they can be told apart in the
   * shared log.
   */
  private void logLegacy(@NotNull String message) {
    assert message != null;
    writeLog(message, "[Legacy] ");
  }

  /**
   * Lines from the HTTP client endpoints carry the "[Modern] " prefix.
   */
  private void logModern(@NotNull String message) {
    assert message != null;
    writeLog(message, "[Modern] ");
  }

  /**
   * Startup and general lines get no prefix.
   */
  private void log(@NotNull String message) {
    assert message != null;
    writeLog(message, "");
  }

  /**
   * Prints each line to standard output and appends it to license_server.log, creating the
   * directory if needed and reopening the file per message. IOException is swallowed, so a logging
   * failure never interrupts request handling.
   */
  private void writeLog(@NotNull String message, @NotNull String prefix) {
    assert message != null;
    assert prefix != null;
    try {
      String msg = "[" + new Date() + "] " + prefix + message + "\n";
      System.out.print(msg);
      System.out.flush();
      if (logDir != null) {
        PathUtils.mkdirs(logDir);
        File logFile = new File(logDir, "license_server.log");
        try (FileOutputStream fout = new FileOutputStream(logFile, true)) {
          fout.write(Strings.encodeUtf8(msg));
        }
      }
    } catch (IOException e) {
      // ignore
    }
  }

  @Nullable
  private LicenseRecord findFloatingBySession(@Nullable String sessionId) {
    if (sessionId == null) {
      return null;
    }
    for (LicenseRecord record : this.floatingLicenses) {
      if (sessionId.equals(record.sessionId)) {
        return record;
      }
    }
    return null;
  }

  /**
   * Delegates to PathUtils.describe so startup errors show the directory the same way
   * reloadLicenses does.
   */
  private static String describePath(@NotNull File file) {
    assert file != null;
    return PathUtils.describe(file);
  }
}
