package com.alvero.licenseServer;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A loaded license paired with the file it came from. label, timestamp and sessionId are mutable
 * and set after construction.
 */
public final class LicenseRecord {
  @NotNull public final License license;
  @NotNull public final File file;
  @Nullable public String label;
  public long timestamp;

  @Nullable public String sessionId;

  public LicenseRecord(@NotNull License license, @NotNull File file) {
    if (license == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (file == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }

    this.license = license;
    this.file = file;
  }

  /**
   * Tests label, not sessionId.
   */
  public boolean hasUserInfo() {
    return label != null;
  }
}
