/*
 * Checks the license model. A License built from fixed fields serializes to key=value text that
 * parses back to the same text. encodeWith wraps that text using an encoder the caller supplies,
 * and decode reverses it using a decryptor the caller supplies. The remaining cases fix
 * ReleaseLookup's choice of release by instant, Validator's host syntax and clock-skew window, and
 * the lowercase wire strings of the enums.
 */
package com.alvero.license;

import com.alvero.util.DateUtils;
import com.google.gson.Gson;

import java.io.InvalidObjectException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LicenseTest {
    /**
     * One fully populated license, including a CI server and an upgrade limit, shared by the
     * round-trip and encoding cases; its serialize() output is the reference text both compare
     * against.
     */
    private static final License LICENSE = new License(
            "T-1", "shls_no_host_id", "Acme Ltd", "yjp", "yjp,floating,shls", 1000L, 0L, 2000L, 5L, CiServer.TEAMCITY, 3, 4000L);

    /**
     * encode and decrypt are inverse Base64 transforms over UTF-8, so whatever encodeWith wraps
     * comes back byte for byte through decode.
     */
    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String decrypt(String text) {
        return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
    }

    @Test
    void serializedTextParsesBack() throws Exception {
        final License parsed = License.parse(LICENSE.serialize());
        assertEquals(LICENSE.serialize(), parsed.serialize());
        assertEquals(CiServer.TEAMCITY, parsed.ciServer);
        assertEquals(4000L, parsed.upgradeLimitMs);

        // Lines starting with # are skipped and CRLF endings are accepted. Spaces around the first
        // = are trimmed, and the value keeps any later = signs, as "a=b" shows. A repeated key
        // keeps its last value. Fields absent from the text come back as null or zero.
        final License bare = License.parse(
                "# comment\r\ntoken = a=b\nhost_id=h\nlicensee=l\nactivated_for_product=p\nflags=f\nflags=g\n");
        assertEquals("a=b", bare.token);
        assertEquals("g", bare.flags);
        assertNull(bare.ciServer);
        assertEquals(0, bare.ciRepositoryCount);
        assertEquals(0L, bare.startMs);

        // A line without = raises InvalidObjectException, while a text holding only the token is
        // not accepted either and surfaces as NullPointerException.
        assertThrows(InvalidObjectException.class, () -> License.parse("token"));
        assertThrows(NullPointerException.class, () -> License.parse("token=a"));
    }

    @Test
    void encodedTextDecodesThroughTheCallersDecryptor() throws Exception {
        final String text = LICENSE.encodeWith(LicenseTest::encode);
        // The encoded block opens with AM and ends with MA and a newline, and no line is longer
        // than 60 characters; decode also skips the leading # line added below.
        assertTrue(text.startsWith("AM"));
        assertTrue(text.endsWith("MA\n"));
        for (final String line : text.split("\n")) {
            assertTrue(line.length() <= 60);
        }
        assertEquals(LICENSE.serialize(), License.decode("# key\n" + text, LicenseTest::decrypt).serialize());

        // An exception thrown inside the decryptor comes out of decode as InvalidObjectException
        // carrying the decryptor's message.
        final InvalidObjectException e = assertThrows(InvalidObjectException.class,
                () -> License.decode(text, s -> { throw new IllegalStateException("bad key"); }));
        assertEquals("bad key", e.getMessage());
    }

    @Test
    void releaseLookupTakesTheLastReleaseBeforeTheDate() {
        // The boundary is exclusive: at exactly midnight of a release day the previous release is
        // still reported, and one second later the new one is. An instant before every listed
        // release yields the "older than" text naming the earliest release.
        assertEquals("Norvale Java Profiler 2022.9", ReleaseLookup.profilerVersion(Instant.parse("2023-05-31T00:00:00Z")));
        assertEquals("Norvale Java Profiler 2023.5", ReleaseLookup.profilerVersion(Instant.parse("2023-05-31T00:00:01Z")));
        assertEquals("Norvale .NET Profiler 2020.11", ReleaseLookup.dotNetVersion(Instant.parse("2021-01-01T00:00:00Z")));
        assertEquals("older than Norvale Java Profiler 4.0", ReleaseLookup.profilerVersion(Instant.parse("2001-01-01T00:00:00Z")));
    }

    @Test
    void validatorChecksHostsAndClockSkew() {
        // A host needs a non-empty name and at most one colon, and the port after it must be
        // digits or empty. Names starting with AM or Y are refused, as are names containing an
        // underscore and a name of 129 characters.
        assertTrue(Validator.isValidHost("license.example.com:8080"));
        assertTrue(Validator.isValidHost("host:"));
        for (final String bad : new String[]{"", ":80", "host:http", "a:1:2", "AMhost", "Yhost", "bad_host", "h".repeat(129)}) {
            assertFalse(Validator.isValidHost(bad), bad);
        }
        assertTrue(Validator.hasYPrefix("YJP"));

        final Instant now = Instant.parse("2024-01-01T12:00:00Z");
        // runAt pins the clock to now for the block. A second argument one second behind the
        // pinned clock already counts as skewed. A first argument 61 minutes ahead is skewed,
        // while 59 minutes ahead or a day behind is not.
        DateUtils.runAt(now, () -> {
            assertTrue(Validator.isClockSkewed(now, now.minusSeconds(1)));
            assertTrue(Validator.isClockSkewed(now.plusSeconds(61 * 60), now));
            assertFalse(Validator.isClockSkewed(now.plusSeconds(59 * 60), now));
            assertFalse(Validator.isClockSkewed(now.minusSeconds(24 * 3600), now));
        });
    }

    @Test
    void wireNamesComeFromSerializedName() {
        assertEquals("ynp", Product.YNP.getValue());
        final Notification notification =
                new Gson().fromJson("{\"html\":\"<b>renew</b>\",\"priority\":\"urgent\"}", Notification.class);
        assertEquals(Priority.URGENT, notification.getPriority());
        assertEquals("<b>renew</b>", notification.getHtml());
        assertEquals(Vendor.ALVERO, new Gson().fromJson("\"yk\"", Vendor.class));
    }
}
