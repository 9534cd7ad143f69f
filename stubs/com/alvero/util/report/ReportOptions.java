// Stand-in for the host program's report options, which are not part of this code base.
package com.alvero.util.report;

/** Stand-in: only the option that callers here set. */
public final class ReportOptions {
  boolean writeHeader = true;

  public void setWriteHeader(boolean writeHeader) {
    this.writeHeader = writeHeader;
  }
}
