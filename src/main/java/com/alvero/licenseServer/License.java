/*
 * Parses a normalized license key string into an immutable record, and the constructor picks one
 * of two decoding paths. Legacy keys go through KeyCodec into a byte stream read in a fixed field
 * order by readInt, readString and readInstant, with product flags taken from ProductCodes.
 * Activation markers are decoded by com.alvero.license.License, with KeyCodec.decrypt passed in as
 * the string decoder. The other methods only query the resulting fields: flag tests, expiry
 * through effectiveExpiration, floating-license validation and text formatting that can append the
 * raw key.
 */
package com.alvero.licenseServer;

import com.alvero.codec.KeyCodec;
import com.alvero.license.LicenseKeyText;
import com.alvero.license.Product;
import com.alvero.licensing.FlagParser;
import com.alvero.licensing.LicenseCheckException;
import com.alvero.licensing.LicenseDates;
import com.alvero.licensing.LicenseException;
import com.alvero.licensing.MalformedKeyException;
import com.alvero.util.DateUtils;
import com.alvero.util.Exceptions;
import com.alvero.util.InvalidPoolSizeException;
import com.alvero.util.Preconditions;
import com.alvero.util.ReportBuilder;
import com.alvero.util.Strings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A parsed license key in one of two formats. Legacy keys are RSA-encoded binary records;
 * activation markers are decoded by com.alvero.license.License. Exactly one of expiration and
 * supportEnd is set.
 */
public final class License {

  public enum KeyType { LEGACY_KEY, ACTIVATION_MARKER }

  public static final String UPGRADE_NOT_ALLOWED_MESSAGE =
      "Existing license does not allow a free upgrade to this version of the product";

  @NotNull public final KeyType keyType;
  @NotNull public final String licensee;
  @NotNull public final Instant startDate;
  @Nullable public final Instant expiration;
  /**
   * True only for an activation marker whose upgrade limit is later than its expiration; when set,
   * effectiveExpiration returns the expiration without comparing dates.
   */
  private final boolean freeUpgrade;
  @Nullable public final Instant supportEnd;
  @NotNull public final String flags;
  /**
   * Legacy keys get the fixed value "shls_no_host_id", which is the only value checkFloatingValid
   * accepts.
   */
  @NotNull private final String hostId;
  @NotNull public final String activatedProduct;

  @NotNull
  public String getHostId() {
    String value = hostId;
    if (value == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return value;
  }

  /**
   * Holds the uid for legacy keys and the token for markers; findTaggedValue, isKnownTrialKey and
   * formatLicense all read it.
   */
  @NotNull public final String licenseToken;
  @NotNull public final String rawKey;
  /**
   * Legacy keys get version 0 and licenseCount 1; markers take both from flags, or -1 when the
   * flag is absent.
   */
  public final int version;
  public final int licenseCount;

  @NotNull
  public String getLicenseToken() {
    // Only activation markers are expected here; a legacy key first reaches Preconditions.fail.
    if (keyType != KeyType.ACTIVATION_MARKER) Preconditions.fail();
    @NotNull String l = licenseToken;
    if (l == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return l;
  }

  public boolean supportsProduct(@NotNull Product p) {
    if (p == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    // A plain substring test over the whole flags string, not a comparison against the
    // comma-separated entries.
    return flags.contains(p.getValue());
  }

  public boolean isFloating() {
    return flags.contains("floating");
  }

  public boolean isLocked() {
    return flags.contains("locked");
  }

  public boolean isLegacyKey() {
    return keyType == KeyType.LEGACY_KEY;
  }

  public boolean isActivationMarker() {
    return keyType == KeyType.ACTIVATION_MARKER;
  }

  @NotNull
  private static KeyType detectKeyType(@NotNull String key) {
    if (key == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    // Any text LicenseKeyText does not recognize as a marker is treated as legacy and decoded as
    // hex.
    KeyType keyType = LicenseKeyText.isActivationMarker(key) ? KeyType.ACTIVATION_MARKER : KeyType.LEGACY_KEY;
    if (keyType == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return keyType;
  }

  public License(@NotNull String lic) throws LicenseException {
    if (lic == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    // Normalization comes first so that both type detection and decoding see the same text; rawKey
    // is also what formatLicense prints.
    rawKey = LicenseKeyText.normalize(lic);
    keyType = detectKeyType(rawKey);
    if (keyType == KeyType.LEGACY_KEY) {
      String uid = null;
      try {
        // Field order is licensee, an ignored int, product code, uid, start, expiration, two
        // ignored strings, then an optional key-value block; reordering any read breaks decoding.
        // The payload length bounds every string length.
        byte[] bytes = KeyCodec.inflateKey(KeyCodec.hexToBytes(rawKey));
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        int size = bytes.length;
        licensee = readString(in, size);

        //noinspection ResultOfMethodCallIgnored
        readInt(in);

        int code = readInt(in);
        // E.g. code 4050 yields "yjp,floating,shls,shls_no_host_id,_id_4050".
        flags = ProductCodes.featuresFor(code);
        activatedProduct = "";

        // uid is kept outside the try so that a failure in any later field can still report the ID
        // in the exception message.
        uid = readString(in, size);

        Instant start = readInstant(in, size);
        expiration = readInstant(in, size); // may be null

        //noinspection ResultOfMethodCallIgnored
        readString(in, size);

        //noinspection ResultOfMethodCallIgnored
        readString(in, size);

        // A start date is required, while an empty expiration is allowed and stays null.
        if (start == null) {
          throw new MalformedKeyException();
        }

        // The block is optional: any exception while reading it, including running out of input,
        // leaves extra null.
        String extra = null;
        try {
          extra = readString(in, size);
        } catch (Exception ignored) {
        }
        if (extra != null) {
          HashMap<String, String> map = new HashMap<String, String>();
          // Each trimmed line fills map through Exceptions.parseKeyValue; start_ms and
          // support_days must both be present, otherwise getStringField throws and the whole key
          // is rejected. With support_days=365, support ends 365 days after the start_ms instant.
          for (String line : extra.split("\n")) {
            Exceptions.parseKeyValue(map, line.trim());
          }
          startDate = Instant.ofEpochMilli(getLongField(map, "start_ms"));
          supportEnd = startDate.plus(getIntField(map, "support_days"), ChronoUnit.DAYS);
        } else {
          // Without the block, start comes from the encoded date and support runs one year from
          // it.
          startDate = start;
          supportEnd = DateUtils.addYears(startDate, 1);
        }

        licenseToken = uid;
      }
      catch (Exception e) {
        // Every legacy decoding failure becomes this one LicenseException, and the original
        // exception is not attached.
        throw new LicenseException(
            "License key is invalid" + (uid != null ? " (ID=" + uid + ')' : ""));
      }

      hostId = "shls_no_host_id";
      freeUpgrade = false;
      version = 0;
      licenseCount = 1;
    }
    else if (keyType == KeyType.ACTIVATION_MARKER) {
      com.alvero.license.License data;
      try {
        // Any decoding failure becomes a LicenseCheckException carrying the message, or the
        // exception's toString when the message is null.
        data = com.alvero.license.License.decode(rawKey, KeyCodec::decrypt);
      } catch (Exception e) {
        throw new LicenseCheckException(Strings.orDefault(e.getMessage(), e.toString()));
      }
      licenseToken = data.token;
      hostId = data.hostId;
      licensee = data.licensee;
      flags = data.flags;
      activatedProduct = data.activatedForProduct;
      startDate = Instant.ofEpochMilli(data.startMs);
      long expire = data.expirationMs;
      long support = data.supportEndMs;
      // A positive expiration together with a non-zero support end is code 5. A positive
      // expiration alone is an expiring license, and a zero expiration with a positive support end
      // is support-based. Everything else, e.g. a negative expiration or both values zero, is code
      // 6.
      if (expire > 0 && support != 0) {
        throw new LicenseCheckException(5);
      }
      else if (expire > 0) {
        expiration = Instant.ofEpochMilli(expire);
        supportEnd = null;
        freeUpgrade = data.upgradeLimitMs > expire;
      }
      else if (expire == 0 && support > 0) {
        expiration = null;
        supportEnd = Instant.ofEpochMilli(support);
        freeUpgrade = false;
      }
      else {
        throw new LicenseCheckException(6);
      }

      // FlagParser.findInt looks up numeric values by these prefixes; a null result gives -1,
      // which checkFloatingValid rejects.
      String[] flagsArray = flags.split(",");

      Integer c = FlagParser.findInt(flagsArray, "shls_license_count_");
      licenseCount = c != null ? c : -1;

      Integer v = FlagParser.findInt(flagsArray, "license_version_");
      version = v != null ? v : -1;
    }
    else {
      throw new InvalidPoolSizeException(keyType);
    }
  }

  /**
   * Checks run in this order and the first failure throws: floating flag, an exact "shls" entry,
   * host id, positive count, positive version for markers, and not expired.
   */
  public void checkFloatingValid() throws LicenseException {
    if (!isFloating()) {
      throw new LicenseException("Not a floating license key");
    }

    String[] flagsArray = flags.split(",");

    // This is an exact element match after splitting, unlike isFloating, so "shls_no_host_id"
    // alone does not satisfy it.
    if (!Arrays.asList(flagsArray).contains("shls")) {
      throw new LicenseException("Not a self-hosted license key");
    }

    if (!hostId.equals("shls_no_host_id")) {
      throw new LicenseCheckException(8);
    }

    if (licenseCount <= 0) {
      throw new LicenseCheckException(9);
    }

    if (isActivationMarker() && version <= 0) {
      throw new LicenseCheckException(10);
    }

    // Any non-null result from effectiveExpiration is reported as an expiry.
    Instant exp = effectiveExpiration();
    if (exp != null) {
      throw new LicenseException("Expired on " + DateUtils.DATE_LONG.format(exp));
    }
  }

  /**
   * Returns the expiration when the license counts as expired, and null otherwise, including when
   * there is no expiration.
   */
  @Nullable
  public Instant effectiveExpiration() {
    Instant result;
    Instant expiration = this.expiration;
    if (expiration == null) return null;

    DateUtils.DateFormat compactDf = DateUtils.DATE_COMPACT;
    String expirationDateStr = compactDf.format(expiration);
    // Compared as strings against the compact form "20190217"; expirations before it are always
    // returned as expired.
    if (expirationDateStr.compareTo("20190217") < 0) {
      return expiration;
    }

    if (freeUpgrade) {
      return expiration;
    }

    Instant now = DateUtils.now();
    String nowDateStr;

    // Compares compact date strings, so the check works per day; the comparisons are strict, so
    // the start day and the expiration day both still count as valid.
    if (keyType == KeyType.LEGACY_KEY) {
      nowDateStr = compactDf.format(now);

      // legacy keys count as expired only outside [start .. expiration]
      result = compactDf.format(startDate).compareTo(nowDateStr) > 0 ||
               compactDf.format(expiration).compareTo(nowDateStr) < 0 ? expiration : null;
    } else {
      // Markers defer entirely to LicenseDates.isExpired.
      result = LicenseDates.isExpired(startDate, expiration) ? expiration : null;
    }
    return result;
  }

  private static int getIntField(@NotNull HashMap<String, String> map, @NotNull String name) {
    if (map == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (name == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    // A missing key throws IllegalStateException and a non-numeric value throws
    // NumberFormatException; the legacy constructor turns both into LicenseException.
    return Integer.parseInt(getStringField(map, name));
  }

  private static long getLongField(@NotNull HashMap<String, String> map, @NotNull String name) {
    if (map == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (name == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    return Long.parseLong(getStringField(map, name));
  }

  @NotNull
  private static String getStringField(@NotNull HashMap<String, String> map, @NotNull String name) {
    if (map == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (name == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    String value = map.get(name);
    if (value == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return value;
  }

  @NotNull
  public String formatSignedLicense() {
    String result = formatLicense(true);
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  /**
   * Non-floating or locked keys in signed form get each report line prefixed with "# ", followed
   * by the raw key and a "# key end" line; unlocked floating keys get only the plain report.
   */
  @NotNull
  public String formatLicense(boolean withSignature) {
    ReportBuilder v = new ReportBuilder();
    boolean isMarker = (keyType == KeyType.ACTIVATION_MARKER);

    if (isMarker) {
      v.add("token", licenseToken);
    } else {
      v.add("uid", licenseToken);
    }
    v.add("licensee", licensee);
    if (!isMarker) {
      // The TS value from the legacy uid is parsed as epoch milliseconds, and a non-numeric value
      // throws NumberFormatException here.
      String tm = findTaggedValue("TS");
      if (tm != null) {
        v.add("generation date", new Date(Long.parseLong(tm)).toString());
      }
    }
    if (keyType == KeyType.ACTIVATION_MARKER) {
      v.add("activated_for_product", activatedProduct);
    }
    v.add("flags", flags);
    v.addInstant("start", startDate);

    Instant expiration = this.expiration;
    if (expiration == null) {
      // This branch runs only when expiration is null, which is what getSupportEnd requires.
      v.addInstant("support end", getSupportEnd());
    } else {
      v.add("expiration", (effectiveExpiration() != null ? "(***** EXPIRED *****) " : "") + expiration);
    }

    String result = v.build();
    if (withSignature && (!isFloating() || isLocked())) {
      StringBuilder builder = new StringBuilder();
      builder.append(Strings.prefixLines("# ", result));
      // The key is wrapped at 60 characters, e.g. a 130-character key becomes lines of 60, 60 and
      // 10.
      Strings.appendWithSeparator(builder, Strings.join(Strings.splitByLength(rawKey, 60), "\n", true), "\n");
      builder.append("# key end\n");
      result = builder.toString();
    }

    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  @NotNull
  public Instant getSupportEnd() {
    // Valid only for support-based licenses, where expiration is null and supportEnd is set.
    if (expiration != null) {
      Preconditions.fail();
    }
    if (supportEnd == null) {
      Preconditions.fail();
    }

    Instant value = supportEnd;
    if (value == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return value;
  }

  @NotNull
  public Instant getEffectiveEnd() {
    // Returns the expiration when one is set, otherwise the support end.
    if (expiration != null) {
      Instant value = expiration;
      if (value != null) return value;
    } else {
      if (supportEnd == null) {
        Preconditions.fail();
      }
      Instant value = supportEnd;
      if (value != null) return value;
    }

    throw new IllegalStateException("Method must not return null");
  }

  @Nullable
  private String findTaggedValue(@NotNull String tag) {
    if (tag == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // The first dash-separated part that starts with tag wins, e.g. token "A1-TS123-B" with tag
    // "TS" gives "123".
    for (String p : licenseToken.split("-")) {
      if (p.startsWith(tag)) {
        return p.substring(tag.length());
      }
    }
    return null;
  }

  private static int readInt(@NotNull InputStream in) throws IOException {
    if (in == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // Little-endian; at end of stream each read returns -1, and -1 ORed with anything stays -1.
    return in.read() | (in.read() << 8) | (in.read() << 16) | (in.read() << 24);
  }

  @NotNull
  private static String readString(@NotNull InputStream in, int maxSize) throws MalformedKeyException, IOException {
    if (in == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    int length = readInt(in);
    // invalid or modified key => exception
    if (length > maxSize) {
      throw new MalformedKeyException();
    }
    byte[] b = new byte[length];
    //noinspection ResultOfMethodCallIgnored
    in.read(b);

    String s = Strings.decodeUtf8(b);
    if (s == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return s;
  }

  @Nullable
  private static Instant readInstant(@NotNull InputStream in, int maxSize) throws MalformedKeyException, IOException {
    if (in == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    String s = readString(in, maxSize);
    // An empty string means the date is absent; any other text must parse as DATE_COMPACT or the
    // key is malformed.
    if (s.isEmpty()) {
      return null;
    }
    try {
      return DateUtils.DATE_COMPACT.parse(s);
    } catch (Exception e) {
      throw new MalformedKeyException();
    }
  }

  public boolean isKnownTrialKey() {
    // Only legacy keys are compared against this fixed list of token prefixes.
    if (keyType != KeyType.LEGACY_KEY) return false;
    return licenseToken.startsWith     ("W20121207-HC1238303904-PR4002-DT20130313-RUN1-") ||
           licenseToken.startsWith     ("token_id_ignored") ||
           licenseToken.startsWith     ("W20130916-HC359638431-PR4002-STD20141217-DAYS0-REF1418808715051");
  }
}
