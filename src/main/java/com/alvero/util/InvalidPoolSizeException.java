package com.alvero.util;

import org.jetbrains.annotations.NotNull;

/** A size or kind that the code cannot work with, such as a thread pool of no threads. */
public final class InvalidPoolSizeException extends IllegalArgumentException {
  public InvalidPoolSizeException(@NotNull Object value) {
    super("Invalid value: " + value);
  }
}
