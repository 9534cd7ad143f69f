package com.alvero.util;

import org.jetbrains.annotations.NotNull;

/** Failures of conditions that the code relies on. */
public final class Preconditions {
  public static void fail() {
    throw new IllegalStateException("Precondition failed");
  }

  /** Fails when any element is null. */
  public static void validate(@NotNull Object[] values) {
    for (Object value : values) {
      if (value == null) {
        fail();
      }
    }
  }
}
