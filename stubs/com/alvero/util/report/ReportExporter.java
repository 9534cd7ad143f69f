// Stand-in for the host program's report exporter, which is not part of this code base.
package com.alvero.util.report;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in: the host program exports its reports here. This one has no report data, so it writes
 * only the header line, and only when the options ask for it.
 */
public final class ReportExporter {
  private static final @NotNull ReportExporter INSTANCE = new ReportExporter();

  public static @NotNull ReportExporter getInstance() {
    return INSTANCE;
  }

  public void export(@NotNull ReportOptions options) {
    if (options.writeHeader) {
      System.out.println("Report");
    }
  }
}
