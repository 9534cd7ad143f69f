/*
 * Static checks on input: whether a component starts with Y, whether a host or host:port string is
 * acceptable, and whether a request looks clock-skewed.
 */
package com.alvero.license;

import com.alvero.util.DateUtils;
import com.alvero.util.Strings;

import java.time.Instant;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public final class Validator {
    public static boolean hasYPrefix(@NotNull final String licenseComponent) {
        assert licenseComponent != null;

        return licenseComponent.startsWith("Y");
    }

    public static boolean isValidHost(@NotNull final String str) {
        assert str != null;

        if (str.isEmpty()) {
            return false;
        }

        if (str.length() > 128) {
            return false;
        }

        // split drops trailing empty parts, so 'host:' passes as a bare host, while ':80' leaves
        // an empty host that fails the final pattern.
        final String[] hostAndPort = str.split(":");
        if (hostAndPort.length > 2) {
            return false;
        }

        if (hostAndPort.length == 2) {
            if (! Strings.isNumeric(hostAndPort[1])) {
                return false;
            }
        }

        final String host = hostAndPort[0];
        // AM is the prefix License.encodeWith adds and Y is the prefix hasYPrefix tests, so text
        // starting like those is refused.
        if (host.startsWith("AM") || host.startsWith("Y")) {
            return false;
        }

        return Pattern.compile("[a-zA-Z0-9\\-\\.]+").matcher(host).matches();
    }

    public static boolean isClockSkewed(@NotNull final Instant clientTime, @NotNull final Instant requestDateUtc) {
        assert clientTime != null;
        assert requestDateUtc != null;

        final Instant serverTime = DateUtils.now();

        if (requestDateUtc.isBefore(serverTime)) {
            return true;
        }

        // The difference is client minus server time, so the 60-minute limit applies to a client
        // running ahead.
        final long milliseconds = clientTime.toEpochMilli() - serverTime.toEpochMilli();
        final long minutes = DateUtils.millisToMinutes(milliseconds);
        if (60 < minutes) {
            return true;
        }

        return false;
    }

}
