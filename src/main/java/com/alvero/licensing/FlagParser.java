package com.alvero.licensing;

import com.alvero.util.Strings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads numbers from key flags such as "shls_license_count_5".
 */
public final class FlagParser {
  /** The number after the prefix in the first flag that has it, or null when no flag has one. */
  @Nullable
  public static Integer findInt(@NotNull String[] flags, @NotNull String prefix) {
    for (String flag : flags) {
      if (flag.startsWith(prefix)) {
        Integer value = Strings.parseInteger(flag.substring(prefix.length()));
        if (value != null) {
          return value;
        }
      }
    }
    return null;
  }
}
