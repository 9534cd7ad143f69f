/*
 * Holds one license's fields and turns them into text and back. serialize writes key=value lines.
 * encodeWith runs those lines through a caller's encoder, wraps the result in AM and MA and breaks
 * it into lines. decode normalizes with LicenseKeyText, strips the markers, decrypts and hands the
 * text to parse. The keyEncoder given to encodeWith and the Decryptor given to decode must undo
 * each other for a round trip to work. All fields are final and set once by the constructor.
 */
package com.alvero.license;

import com.alvero.util.Strings;
import com.alvero.util.enums.EnumNames;

import java.io.InvalidObjectException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"UnconstructableJUnitTestCase", "ALL"})
public final class License {
    // Wire keys shared by serialize and parse; renaming one leaves existing text with a field that
    // parse cannot find.
    @NotNull
    private static final String TOKEN_KEY = "token";

    @NotNull
    private static final String HOST_ID_KEY = "host_id";

    @NotNull
    private static final String LICENSEE_KEY = "licensee";

    @NotNull
    private static final String ACTIVATED_PRODUCT_KEY = "activated_for_product";

    @NotNull
    private static final String FLAGS_KEY = "flags";

    @NotNull
    private static final String START_MS_KEY = "start_ms";

    @NotNull
    private static final String EXPIRATION_MS_KEY = "expiration_ms";

    @NotNull
    private static final String SUPPORT_END_MS_KEY = "support_end_ms";

    @NotNull
    private static final String TS_KEY = "ts";

    @NotNull
    private static final String CI_SERVER_KEY = "ci_server";

    @NotNull
    private static final String CI_REPOSITORY_COUNT_KEY = "ci_repository_count";

    @NotNull
    private static final String UPGRADE_LIMIT_MS_KEY = "upgrade_limit_ms";


    // Fields are public and final, so other code reads them directly and no instance changes after
    // construction.
    @NotNull
    public final String token;

    @NotNull
    public final String hostId;

    @NotNull
    public final String licensee;

    @NotNull
    public final String activatedForProduct;

    @NotNull
    public final String flags;

    public final long startMs;

    public final long expirationMs;

    public final long supportEndMs;

    public final long ts;

    @Nullable
    public final CiServer ciServer;

    public final int ciRepositoryCount;

    public final long upgradeLimitMs;


    // The five string checks run only with assertions enabled; numeric values are stored as given,
    // with no range checks.
    public License(@NotNull final String token,
                   @NotNull final String hostId,
                   @NotNull final String licensee,
                   @NotNull final String activatedForProduct,
                   @NotNull final String flags,
                   final long startMs,
                   final long expirationMs,
                   final long supportEndMs,
                   final long ts,
                   @Nullable final CiServer ciServer,
                   final int ciRepositoryCount,
                   final long upgradeLimitMs
    ) {
        assert token != null;
        assert hostId != null;
        assert licensee != null;
        assert activatedForProduct != null;
        assert flags != null;

        this.token = token;
        this.hostId = hostId;
        this.licensee = licensee;
        this.activatedForProduct = activatedForProduct;
        this.flags = flags;
        this.startMs = startMs;
        this.expirationMs = expirationMs;
        this.supportEndMs = supportEndMs;
        this.ts = ts;
        this.ciServer = ciServer;
        this.ciRepositoryCount = ciRepositoryCount;
        this.upgradeLimitMs = upgradeLimitMs;
    }


    // String fields are written only when non-null, but all four longs are always written,
    // including 0. ciServer is written only when non-null, ciRepositoryCount and upgradeLimitMs
    // only when non-zero; parse reads their absence back as null and 0, so a round trip keeps them.
    @NotNull
    public String serialize() {
        final StringBuilder builder = new StringBuilder();

        appendString(builder, TOKEN_KEY, token);
        appendString(builder, HOST_ID_KEY, hostId);
        appendString(builder, LICENSEE_KEY, licensee);
        appendString(builder, ACTIVATED_PRODUCT_KEY, activatedForProduct);
        appendString(builder, FLAGS_KEY, flags);

        appendLong(builder, START_MS_KEY, startMs);
        appendLong(builder, EXPIRATION_MS_KEY, expirationMs);
        appendLong(builder, SUPPORT_END_MS_KEY, supportEndMs);

        appendLong(builder, TS_KEY, ts);

        if (ciServer != null) {
            appendString(builder, CI_SERVER_KEY, ciServer.getName());
        }
        if (ciRepositoryCount != 0) {
            appendLong(builder, CI_REPOSITORY_COUNT_KEY, ciRepositoryCount);
        }
        if (upgradeLimitMs != 0) {
            appendLong(builder, UPGRADE_LIMIT_MS_KEY, upgradeLimitMs);
        }

        final String result = builder.toString();
        assert result != null;
        return result;
    }

    @NotNull
    public String encodeWith(@NotNull final Function<String, String> keyEncoder) {
        assert keyEncoder != null;

        // decode strips exactly this AM prefix and MA suffix, so both sides must change together.
        final String data = "AM" + keyEncoder.apply(serialize()) + "MA";
        // The marked text is cut by Strings.splitByLength at 60 and rejoined with newlines, giving
        // a multi-line key.
        final String result = Strings.join(Strings.splitByLength(data, 60), "\n", true);

        assert result != null;
        return result;
    }

    @NotNull
    public static License parse(@NotNull final String str) throws InvalidObjectException {
        assert str != null;

        final Map<String, String> map = new HashMap<>();

        // Both newline and carriage return are delimiters, so LF and CRLF text split alike and
        // empty lines produce no tokens; trimming lets lines be indented.
        final StringTokenizer tokenizer = new StringTokenizer(str, "\n\r");
        while (tokenizer.hasMoreElements()) {
            final String line = tokenizer.nextToken().trim();
            // Lines starting with # are skipped; any other line without '=' fails the whole parse,
            // with the full input in the message.
            if (!line.startsWith("#") && !line.isEmpty()) {
                final int assignPos = line.indexOf('=');
                if (assignPos == -1) {
                    throw new InvalidObjectException("There is no '='; str=" + str);
                }
                // Only the first '=' splits the line, so 'licensee = A=B' stores key licensee with
                // value 'A=B'; a repeated key keeps its last value.
                map.put(line.substring(0, assignPos).trim(), line.substring(assignPos + 1).trim());
            }
        }

        // A missing key among these five throws NullPointerException from requireNonNull, not
        // InvalidObjectException; an empty value such as 'flags=' is accepted.
        final String token = Objects.requireNonNull(map.get(TOKEN_KEY));
        final String hostId = Objects.requireNonNull(map.get(HOST_ID_KEY));
        final String licensee = Objects.requireNonNull(map.get(LICENSEE_KEY));
        final String activatedForProduct = Objects.requireNonNull(map.get(ACTIVATED_PRODUCT_KEY));
        final String flags = Objects.requireNonNull(map.get(FLAGS_KEY));

        final long startMs = Strings.parseLong(map.get(START_MS_KEY), 0L);
        final long expirationMs = Strings.parseLong(map.get(EXPIRATION_MS_KEY), 0L);
        final long supportEndMs = Strings.parseLong(map.get(SUPPORT_END_MS_KEY), 0L);

        final long ts = Strings.parseLong(map.get(TS_KEY), 0L);

        // serialize writes ciServer.getName() and this line reads it back with EnumNames.fromName,
        // so the two must agree on each CiServer name.
        @Nullable final CiServer ciServer = EnumNames.fromName(map.get(CI_SERVER_KEY), CiServer.class);
        final int ciRepositoryCount = Strings.parseInt(map.get(CI_REPOSITORY_COUNT_KEY), 0);
        final long upgradeLimitMs = Strings.parseLong(map.get(UPGRADE_LIMIT_MS_KEY), 0L);

        return new License(
                token, hostId, licensee, activatedForProduct, flags, startMs, expirationMs, supportEndMs, ts, ciServer, ciRepositoryCount,
                upgradeLimitMs);
    }

    @NotNull
    public static License decode(@NotNull final String encoded, @NotNull final Decryptor decryptor) throws InvalidObjectException {
        assert encoded != null;
        assert decryptor != null;

        // Normalization runs before the markers are matched; the text between them goes to the
        // decryptor unchanged.
        final String encrypted = Strings.removeSuffix(
                Strings.removePrefix(LicenseKeyText.normalize(encoded), "AM"), "MA");

        final String decrypted;
        try {
            decrypted = decryptor.decrypt(encrypted);
        } catch (Exception e) {
            throw new InvalidObjectException(e.getMessage());
        }

        final License license = parse(decrypted);
        assert license != null;
        return license;
    }


    // Must reverse the keyEncoder given to encodeWith; anything it throws reaches decode's caller
    // as InvalidObjectException.
    @FunctionalInterface
    public interface Decryptor {

        @NotNull
        String decrypt(@NotNull final String str);

    }

    // Used for all five string fields and for ciServer's name, always with a key from the
    // constants above.
    private static void appendString(
            @NotNull final StringBuilder builder,
            @NotNull final String key,
            @Nullable final String value) {
        assert builder != null;
        assert key != null;

        if (value != null) {
            // A null value writes no line, so parse sees the key as absent; an empty value is
            // still written as 'key='.
            Strings.appendWithSeparator(builder, key + "=" + value, "\n");
        }
    }

    private static void appendLong(@NotNull final StringBuilder builder, @NotNull final String key, final long value) {
        assert builder != null;
        assert key != null;

        // Writes the pair even for zero; ciRepositoryCount arrives here widened from int.
        Strings.appendWithSeparator(builder, key + "=" + value, "\n");
    }

}
