package com.alvero.util.format;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.jetbrains.annotations.NotNull;

/** Text of failures for log lines. */
public final class Printer {
  /** The throwable with its stack trace. */
  public static @NotNull String format(@NotNull Throwable t) {
    StringWriter out = new StringWriter();
    t.printStackTrace(new PrintWriter(out));
    return out.toString().trim();
  }

  public static @NotNull String formatWithMessage(@NotNull String message, @NotNull Throwable t) {
    return message + ": " + format(t);
  }
}
