package com.alvero.ao.args;

import org.jetbrains.annotations.NotNull;

/**
 * Creates the exception to throw for a given error message.
 */
public interface ExceptionFactory {
  /**
   * Lets callers choose the exception type for an error message.
   */
  @NotNull RuntimeException createException(@NotNull String message);
}
