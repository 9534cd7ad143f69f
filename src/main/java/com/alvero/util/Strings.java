package com.alvero.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Text and number helpers shared by the key, settings and server code. Text is UTF-8 throughout.
 */
public final class Strings {
  public static final @NotNull Charset CHARSET = StandardCharsets.UTF_8;

  public static boolean isEmpty(@Nullable String s) {
    return s == null || s.isEmpty();
  }

  public static boolean isBlank(@Nullable String s) {
    return s == null || s.isBlank();
  }

  public static @NotNull String nullToEmpty(@Nullable String s) {
    return s == null ? "" : s;
  }

  /** The value, or the fallback when the value is null or empty. */
  public static @NotNull String orDefault(@Nullable String value, @NotNull String fallback) {
    return value == null || value.isEmpty() ? fallback : value;
  }

  /** True for a non-empty string of ASCII digits. */
  public static boolean isNumeric(@NotNull String s) {
    return !s.isEmpty() && s.chars().allMatch(c -> c >= '0' && c <= '9');
  }

  /** The text after the first occurrence of needle, or "" when there is none. */
  public static @NotNull String substringAfter(@NotNull String s, @NotNull String needle) {
    int pos = s.indexOf(needle);
    return pos < 0 ? "" : s.substring(pos + needle.length());
  }

  /** Removes one pair of surrounding double quotes, e.g. "\"amd64\"" gives "amd64". */
  public static @NotNull String unquote(@NotNull String s) {
    return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
  }

  public static @NotNull String removePrefix(@NotNull String s, @NotNull String prefix) {
    return s.startsWith(prefix) ? s.substring(prefix.length()) : s;
  }

  public static @NotNull String removeSuffix(@NotNull String s, @NotNull String suffix) {
    return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
  }

  /** Removes every occurrence of each of the given characters. */
  public static @NotNull String stripChars(@NotNull String s, @NotNull String chars) {
    StringBuilder result = new StringBuilder(s.length());
    for (char c : s.toCharArray()) {
      if (chars.indexOf(c) < 0) {
        result.append(c);
      }
    }
    return result.toString();
  }

  /** The count with the word, plural unless the count is 1: "1 key", "2 keys". */
  public static @NotNull String pluralize(int count, @NotNull String word) {
    return count + " " + word + (count == 1 ? "" : "s");
  }

  public static @NotNull byte[] encodeUtf8(@NotNull String s) {
    return s.getBytes(CHARSET);
  }

  public static @NotNull String decodeUtf8(@NotNull byte[] bytes) {
    return new String(bytes, CHARSET);
  }

  /** The number, or the fallback when the text is null or not a number. */
  public static long parseLong(@Nullable String s, long fallback) {
    if (s == null) {
      return fallback;
    }
    try {
      return Long.parseLong(s);
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  public static int parseInt(@Nullable String s, int fallback) {
    Integer result = parseInteger(s);
    return result != null ? result : fallback;
  }

  /** The number, or null when the text is null or not a number. */
  public static @Nullable Integer parseInteger(@Nullable String s) {
    if (s == null) {
      return null;
    }
    try {
      return Integer.valueOf(s);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /** Puts the prefix before each line; every line of the result, the last too, ends with "\n". */
  public static @NotNull String prefixLines(@NotNull String prefix, @NotNull String text) {
    StringBuilder result = new StringBuilder();
    for (String line : text.split("\n")) {
      result.append(prefix).append(line).append('\n');
    }
    return result.toString();
  }

  /** Cuts the text into pieces of the given length; the last piece may be shorter. */
  public static @NotNull List<String> splitByLength(@NotNull String s, int length) {
    List<String> result = new ArrayList<>();
    for (int i = 0; i < s.length(); i += length) {
      result.add(s.substring(i, Math.min(s.length(), i + length)));
    }
    return result;
  }

  /** Joins the parts with the separator, and puts one more after the last part if trailing is set. */
  public static @NotNull String join(@NotNull List<String> parts, @NotNull String separator, boolean trailing) {
    String result = String.join(separator, parts);
    return trailing && !parts.isEmpty() ? result + separator : result;
  }

  /** Appends the text, with the separator before it unless the builder is empty or ends with it. */
  public static void appendWithSeparator(@NotNull StringBuilder builder, @NotNull String text, @NotNull String separator) {
    int length = builder.length();
    if (length > 0 && !builder.substring(Math.max(0, length - separator.length())).equals(separator)) {
      builder.append(separator);
    }
    builder.append(text);
  }
}
