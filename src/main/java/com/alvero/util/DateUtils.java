/*
 * Collects time helpers around one per-thread clock and a set of pattern formatters.
 * currentTimeMillis, now and nowString read the clock, which runAt overrides for the calling
 * thread only, so code run inside it sees a fixed time. newFormatter picks ZonedFormat or
 * LocalDateFormat from the pattern's letters; both format through the shared DateFormat base, and
 * DATE_TIME_ZONE is the text form used by format, parseTime and addUnit. The remaining methods
 * convert between units and build human-readable durations.
 */
package com.alvero.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import com.alvero.util.task.Action;
import org.jetbrains.annotations.NotNull;

/** Date, time and duration helpers. */
public final class DateUtils {
  /**
   * Read once at class load, so formatters and parsed local dates keep this zone even if the
   * default zone changes later; addUnit reads the default afresh.
   */
  private static @NotNull final ZoneId SYSTEM_ZONE = ZoneId.systemDefault();
  private static @NotNull final ZoneId UTC_ZONE = ZoneId.of("Z");

  public static Instant EPOCH = Instant.ofEpochMilli(0);

  public static @NotNull final DateFormat DATE = newFormatter("yyyy-MM-dd");
  public static @NotNull final DateFormat DATE_COMPACT = newFormatter("yyyyMMdd");
  /** Human-readable date */
  public static @NotNull final DateFormat DATE_LONG = newFormatter("MMMM d, yyyy");

  public static @NotNull final DateFormat DATE_TIME_ZONE = newFormatter("yyyy-MM-dd HH:mm:ss Z");
  /**
   * Fixed to UTC instead of the system zone.
   */
  public static @NotNull final DateFormat ISO_FORMAT =
      newFormatter("yyyy-MM-dd'T'HH:mm:ss.SSSX", UTC_ZONE);

  private static final long DAY_MILLIS = 24 * 60 * 60 * 1000;
  private static final long MINUTE_MILLIS = 60 * 1000;

  // per-thread clock used by runAt
  private static @NotNull final ThreadLocal<Long> clockOverride = new ThreadLocal<>();

  /** overridden inside {@link #runAt(long, Action)} */
  public static long currentTimeMillis() {
    Long n = clockOverride.get();
    return n != null ? n.longValue() : System.currentTimeMillis();
  }

  public static long millisToNanos(long millis) {
    return millis * 1_000_000;
  }

  public static long nanosToMillis(long nanos) {
    return nanos / 1_000_000;
  }

  public static Instant now() {
    return Instant.ofEpochMilli(currentTimeMillis());
  }

  /**
   * Runs a {@code task} while {@link #currentTimeMillis()} and {@link #now()} return the given
   * time on the current thread.
   */
  public static void runAt(Instant clock, @NotNull Action task) {
    runAt(clock.toEpochMilli(), task);
  }

  /** Runs a {@code task} while {@link #currentTimeMillis()} returns {@code clockMillis} on this thread */
  public static void runAt(long clockMillis, @NotNull Action task) {
    // The override applies to the calling thread alone and is cleared in finally even if the task
    // throws, leaving the system clock in force afterwards.
    clockOverride.set(clockMillis);
    try {
      task.runUnchecked();
    } finally {
      clockOverride.set(null);
    }
  }

  /** @return number of milliseconds without day light saving time (DST) */
  public static long daysToMillis(long days) {
    return days * DAY_MILLIS;
  }

  /**
   * @param ms without day light saving time (DST)
   * @return number of days, rounded
   */
  public static int millisToDays(long ms) {
    // Rounds half up for non-negative input, e.g. 43,200,000 ms is 0.5 days and gives 1; the int
    // cast truncates toward zero, so -129,600,000 ms (-1.5 days) gives -1.
    double daysUTC = ms / (double) DAY_MILLIS;
    return (int) (daysUTC + 0.5);
  }

  /** @return number of milliseconds without day light saving time (DST) */
  public static long minutesToMillis(long minutes) {
    return minutes * MINUTE_MILLIS;
  }

  /**
   * @see #millisToDays(long)
   */
  public static int millisToMinutes(long ms) {
    double minutesUTC = ms / (double) MINUTE_MILLIS;
    return (int) (minutesUTC + 0.5);
  }

  public static long addYears(long epochMillis, int year) {
    return addUnit(Instant.ofEpochMilli(epochMillis), year, ChronoUnit.YEARS).toEpochMilli();
  }

  public static Instant addYears(@NotNull Instant t, int year) {
    return addUnit(t, year, ChronoUnit.YEARS);
  }

  // shifts in local calendar terms of the system zone
  public static Instant addUnit(
      @NotNull Instant t, int numberOfUnits, @NotNull ChronoUnit unit) {
    // The instant goes through the DATE_TIME_ZONE text and back, which drops milliseconds and the
    // offset, then the shift is done in local calendar terms, e.g. 2024-02-29 plus one year gives
    // 2025-02-28.
    @NotNull LocalDateTime withShiftedDate =
        LocalDateTime.parse(DateUtils.format(t), DATE_TIME_ZONE.getFormatter())
            .plus(numberOfUnits, unit);
    return withShiftedDate.atZone(ZoneId.systemDefault()).toInstant();
  }

  public static String nowString() {
    return DateUtils.format(currentTimeMillis());
  }

  public static @NotNull String formatNumber(long ms) {
    return ms == 0 ? "0" : Long.toString(ms);
  }

  public static @NotNull String format(@NotNull Instant t) {
    return DateUtils.DATE_TIME_ZONE.format(t);
  }

  public static @NotNull String format(long epochMillis) {
    return DateUtils.DATE_TIME_ZONE.formatMillis(epochMillis);
  }

  /**
   * @return chronologically latest
   */
  public static @NotNull Instant max(@NotNull Instant a, @NotNull Instant b) {
    return a.isAfter(b) ? a : b;
  }

  /**
   * @return chronologically earliest
   */
  public static @NotNull Instant min(@NotNull Instant a, @NotNull Instant b) {
    return a.isBefore(b) ? a : b;
  }

  /** Milliseconds followed by the formatted date, or "0" for zero */
  public static @NotNull String formatWithDuration(long ms) {
    return ms == 0 ? "0" : ms + " " + format(ms);
  }

  /** Parses "!" followed by a formatted date, or milliseconds optionally followed by a space and more text */
  public static long parseTime(@NotNull String s) throws TimeParseException {
    // A "!" prefix selects date text in the DATE_TIME_ZONE pattern, e.g. "!2024-01-02 03:04:05
    // +0000".
    if (s.startsWith("!")) {
      final String noPrefix = s.substring(1);
      try {
        return DATE_TIME_ZONE.parse(noPrefix).toEpochMilli();
      } catch (DateTimeParseException e) {
        throw new TimeParseException("Invalid date format: " + noPrefix);
      }
    }
    // Only the text before the first space is read, so the output of formatWithDuration, such as
    // "1500 " followed by a date, parses back to 1500.
    final int space = s.indexOf(' ');
    final String ms = space != -1 ? s.substring(0, space) : s;
    final long ret = Strings.parseLong(ms, -1L);
    // Any negative result is rejected, including the -1 default passed to Strings.parseLong.
    if (ret < 0) {
      throw new TimeParseException("Invalid ms: " + ms);
    }
    return ret;
  }

  private static void appendSeparator(@NotNull StringBuilder out) {
    if (out.length() != 0) {
      out.append(' ');
    }
  }

  /**
   * Human-readable duration
   *
   * @param ms duration in milliseconds
   * @return compact string like "1d 2h 3m 4s", or "unknown" for a negative duration
   */
  public static @NotNull String formatDuration(long ms) {
    if (ms < 0) {
      return "unknown";
    }
    // Sub-second parts are dropped; e.g. 93,784,000 ms is 93,784 s, which splits into 1 day with
    // 7,384 s left, then 2 h with 184 s left, then 3 m and 4 s, giving "1d 2h 3m 4s".
    long duration = ms / 1000;
    long days = duration / (3600 * 24);
    duration -= days * 3600 * 24;
    long hours = duration / 3600;
    duration -= hours * 3600;
    long minutes = duration / 60;
    duration -= minutes * 60;
    long seconds = duration;

    StringBuilder out = new StringBuilder();
    if (days != 0) {
      out.append(days);
      out.append('d');
    }
    // Once a larger unit is shown, smaller ones are shown even when zero, e.g. 3,600,000 ms gives
    // "1h 0m".
    if (hours != 0 || days != 0) {
      appendSeparator(out);
      out.append(hours);
      out.append('h');
    }
    if (minutes != 0 || hours != 0 || days != 0) {
      appendSeparator(out);
      out.append(minutes);
      out.append('m');
    }
    // Zero seconds are printed only when nothing else was, so 500 ms gives "0s".
    if (seconds > 0 || out.length() == 0) {
      appendSeparator(out);
      out.append(seconds);
      out.append('s');
    }
    return out.toString();
  }

  public static DateFormat newFormatter(@NotNull String pattern) {
    return newFormatter(pattern, SYSTEM_ZONE);
  }

  // patterns without time fields are parsed as local dates
  public static DateFormat newFormatter(@NotNull String pattern, @NotNull ZoneId zone) {
    // Any of these letters, even inside quoted literal text, selects a zoned format; "MMMM d,
    // yyyy" has none and gets a local date format.
    if (pattern.contains("H")
        || pattern.contains("h")
        || pattern.contains("m")
        || pattern.contains("s")
        || pattern.contains("S")
        || pattern.contains("Z")) {
      return new ZonedFormat(pattern, zone);
    }
    return new LocalDateFormat(pattern, zone);
  }

  public static abstract class DateFormat {

    protected final @NotNull DateTimeFormatter formatter;

    protected DateFormat(@NotNull String pattern, @NotNull ZoneId zone) {
      this.formatter = DateTimeFormatter.ofPattern(pattern, Locale.US).withZone(zone);
    }

    public @NotNull String format(@NotNull Instant t) {
      // The formatter's own zone overrides this one when the instant is printed, so ISO_FORMAT
      // still prints UTC.
      ZonedDateTime zonedTime = ZonedDateTime.ofInstant(t, SYSTEM_ZONE);
      return formatter.format(zonedTime);
    }

    public @NotNull String formatMillis(long epochMillis) {
      return format(Instant.ofEpochMilli(epochMillis));
    }

    public abstract @NotNull Instant parse(@NotNull String s);

    public final @NotNull DateTimeFormatter getFormatter() {
      return formatter;
    }
  }

  private static final class ZonedFormat extends DateFormat {

    private ZonedFormat(@NotNull String pattern, @NotNull ZoneId z) {
      super(pattern, z);
    }

    @Override
    public @NotNull Instant parse(@NotNull String s) {
      // The zone set on the formatter lets parsing succeed even when the text carries no offset.
      final ZonedDateTime zoned = formatter.parse(s, ZonedDateTime::from);
      return zoned.toInstant();
    }
  }

  private static final class LocalDateFormat extends DateFormat {

    private LocalDateFormat(@NotNull String pattern, @NotNull ZoneId z) {
      super(pattern, z);
    }

    @Override
    public @NotNull Instant parse(@NotNull String s) {
      final LocalDate localDate = formatter.parse(s, LocalDate::from);
      // The date starts at midnight in the system zone captured at class load, not in the zone
      // given to the formatter.
      return localDate.atStartOfDay(SYSTEM_ZONE).toInstant();
    }
  }
}
