package com.alvero.license;

import org.jetbrains.annotations.NotNull;

/**
 * Key text as it is stored and sent: lines starting with '#' are comments, and the key itself may
 * be wrapped over several lines.
 */
public final class LicenseKeyText {
    /**
     * The key alone: comment lines dropped and all white space removed.
     */
    @NotNull
    public static String normalize(@NotNull final String text) {
        final StringBuilder key = new StringBuilder();
        for (final String line : text.split("\n")) {
            final String trimmed = line.trim();
            if (!trimmed.startsWith("#")) {
                key.append(trimmed.replaceAll("\\s", ""));
            }
        }
        return key.toString();
    }

    /**
     * True for normalized text within the "AM"…"MA" markers that License.encodeWith writes.
     */
    public static boolean isActivationMarker(@NotNull final String key) {
        return key.length() >= 4 && key.startsWith("AM") && key.endsWith("MA");
    }
}
