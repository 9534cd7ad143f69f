package com.alvero.util;

import java.net.InetAddress;
import java.util.Map;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Helpers for failures and for the texts that describe them. */
public final class Exceptions {
  /** The address as text for a message, or "unknown" when there is none. */
  public static @NotNull String describeAddress(@Nullable InetAddress address) {
    return address != null ? address.getHostAddress() : "unknown";
  }

  /** Fails because what was asked for does not exist. */
  public static void failNotFound() {
    throw new NoSuchElementException("Not found");
  }

  /** Puts a "key=value" line into the map, split at the first '='; a line without '=' is skipped. */
  public static void parseKeyValue(@NotNull Map<String, String> map, @NotNull String line) {
    int pos = line.indexOf('=');
    if (pos > 0) {
      map.put(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
    }
  }

  /** An unchecked exception as it is, an Error thrown as it is, a checked one wrapped. */
  public static @NotNull RuntimeException toUnchecked(@NotNull Throwable t) {
    if (t instanceof RuntimeException) {
      return (RuntimeException) t;
    }
    if (t instanceof Error) {
      throw (Error) t;
    }
    return new RuntimeException(t);
  }
}
