package com.alvero.util;

import java.time.Instant;

import org.jetbrains.annotations.NotNull;

/** A plain text report: one "name: value" line a field, in the order added. */
public final class ReportBuilder {
  private final @NotNull StringBuilder text = new StringBuilder();

  public void add(@NotNull String name, @NotNull String value) {
    text.append(name).append(": ").append(value).append('\n');
  }

  public void addInstant(@NotNull String name, @NotNull Instant value) {
    add(name, DateUtils.DATE.format(value));
  }

  public @NotNull String build() {
    return text.toString();
  }
}
