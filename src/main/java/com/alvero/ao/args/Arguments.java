/*
 * Wraps a command-line argument array and answers lookups for bare flags and name=value options,
 * returning values as strings, files or ints. Every value getter takes the first argument in array
 * order that starts with "name=", and an argument without "=" never supplies a value. Required
 * getters throw MissingArgumentException when the option is absent, and integer getters throw
 * InvalidArgumentException on text that does not parse.
 */
package com.alvero.ao.args;

import com.alvero.util.PathUtils;
import com.alvero.util.Strings;
import com.alvero.util.report.ReportExporter;
import com.alvero.util.report.ReportOptions;

import java.io.File;
import java.io.PrintStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Arguments {
  /**
   * Common unchecked base, so callers can catch missing and invalid arguments in one handler.
   */
  public static class ArgumentException extends RuntimeException {
    public ArgumentException(@NotNull String message) {
      super(message);
    }
  }

  public static class InvalidArgumentException extends ArgumentException {
    public InvalidArgumentException(@NotNull String message) {
      super(message);
    }
  }

  public static class MissingArgumentException extends ArgumentException {
    public MissingArgumentException(@NotNull String message) {
      super(message);
    }
  }

  private final String @NotNull [] values;
  /**
   * Stays empty until setUsage is called, and printUsage prints nothing while it is empty.
   */
  private @NotNull String usage = "";

  public Arguments(final String @NotNull ... values) {
    this.values = values;
  }

  public void printReportWithoutHeader() {
    final ReportOptions reportOptions = new ReportOptions();
    reportOptions.setWriteHeader(false);
    ReportExporter.getInstance().export(reportOptions);
  }

  public boolean isEmpty() {
    return values.length == 0;
  }

  public int size() {
    return values.length;
  }

  public @NotNull String getValue(final int i) {
    return values[i];
  }

  public @NotNull String getUsage() {
    return usage;
  }

  public void setUsage(@NotNull String usage) {
    this.usage = usage;
  }

  public void printUsage(final @NotNull PrintStream out) {
    String u = getUsage();
    if (!u.isEmpty()) {
      out.println("Usage: " + u);
    }
  }

  /**
   * Matches either an exact argument or the text before the first "=", so for "verbose", both
   * "verbose" and "verbose=1" count, but "verbose2" does not.
   */
  public boolean hasOption(final @NotNull String name) {
    for (String arg : this.values) {
      if (arg.equals(name)) {
        return true;
      }
      int delimiterPos = arg.indexOf('=');
      if (delimiterPos >= 0 && arg.substring(0, delimiterPos).equals(name)) {
        return true;
      }
    }
    return false;
  }

  public @NotNull String getOptionOrDefault(
      final @NotNull String name,
      final @NotNull String defaultVal
  ) {
    // For arguments "n=1" and "n=2" this returns "1". For "n=" it returns the empty string rather
    // than the default.
    final String nameEq = name + "=";
    for (String value : values) {
      if (value.startsWith(nameEq)) {
        return value.substring(nameEq.length());
      }
    }
    return defaultVal;
  }

  /**
   * Returns null rather than a default, which lets the required, file and integer getters tell an
   * absent option apart from a present one.
   */
  public @Nullable String findOptionValue(final @NotNull String name) {
    final String nameEq = name + "=";
    for (final String arg : values) {
      if (arg.startsWith(nameEq)) {
        return arg.substring(nameEq.length());
      }
    }
    return null;
  }

  public @NotNull String getRequiredOption(final @NotNull String name) {
    final String value = findOptionValue(name);
    if (value != null) {
      return value;
    } else {
      throw new MissingArgumentException(
          "Parameter \"" + name + "\" must be specified.");
    }
  }

  public @Nullable File getFileOption(final @NotNull String name) {
    final String value = findOptionValue(name);
    return value != null ? PathUtils.toFile(value) : null;
  }

  public @NotNull File getRequiredFile(final @NotNull String name) {
    return PathUtils.toFile(getRequiredOption(name));
  }

  /**
   * An absent option gives defaultVal, while a present value that Strings.parseInteger rejects
   * throws rather than falling back.
   */
  public int getIntOrDefault(final @NotNull String name, final int defaultVal) {
    final String value = findOptionValue(name);
    if (value != null) {
      final Integer result = Strings.parseInteger(value);
      if (result != null) {
        return result;
      } else {
        throw new InvalidArgumentException(
            "Parameter \"" + name + "\" must be integer number.");
      }
    } else {
      return defaultVal;
    }
  }

  /// Returns integer parameter or default value (0) if parameter is not specified.
  public int getIntOption(final @NotNull String name) {
    return getIntOrDefault(name, 0);
  }

  /**
   * Returns integer parameter; throws {@link MissingArgumentException} if the parameter
   * is not specified.
   */
  public int getRequiredInt(final @NotNull String name) {
    // Called only so that an absent option throws MissingArgumentException; the result is
    // discarded, and the value is then parsed again by getIntOption.
    getRequiredOption(name);
    return getIntOption(name);
  }
}
