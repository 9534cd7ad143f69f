package com.alvero.util;

import org.jetbrains.annotations.NotNull;

/** Reads Java version texts. */
public final class VersionParser {
  /** The feature release: "1.8.0_292" gives 8, "17.0.2" gives 17, "21-ea" gives 21; no number gives 0. */
  public static int parseVersion(@NotNull String version) {
    String s = Strings.removePrefix(version, "1.");
    int end = 0;
    while (end < s.length() && Character.isDigit(s.charAt(end))) {
      end++;
    }
    return Strings.parseInt(s.substring(0, end), 0);
  }
}
