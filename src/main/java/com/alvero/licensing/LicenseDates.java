package com.alvero.licensing;

import com.alvero.util.DateUtils;

import java.time.Instant;

import org.jetbrains.annotations.NotNull;

/**
 * Date checks of license keys.
 */
public final class LicenseDates {
  /** True when now is before the start or after the expiration. */
  public static boolean isExpired(@NotNull Instant start, @NotNull Instant expiration) {
    Instant now = DateUtils.now();
    return now.isBefore(start) || now.isAfter(expiration);
  }
}
