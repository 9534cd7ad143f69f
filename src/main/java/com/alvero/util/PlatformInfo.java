package com.alvero.util;

import org.jetbrains.annotations.NotNull;

/** The kind of operating system this JVM runs on, from its os.name setting. */
public final class PlatformInfo {
  private static final @NotNull PlatformInfo INSTANCE = new PlatformInfo(Settings.PLATFORM.getValue());

  private final @NotNull String osName;

  private PlatformInfo(@NotNull String osName) {
    this.osName = osName;
  }

  public static @NotNull PlatformInfo getInstance() {
    return INSTANCE;
  }

  /** Windows, whose text files end lines with "\r\n". */
  public boolean isWindowsLineEnds() {
    return osName.startsWith("Windows");
  }

  /** macOS. */
  public boolean isFirstPlatformFlag() {
    return osName.startsWith("Mac");
  }

  /** Linux. */
  public boolean isSecondPlatformFlag() {
    return osName.startsWith("Linux");
  }

  /** Any other system: neither Windows, macOS nor Linux. */
  public boolean isThirdPlatformFlag() {
    return !isWindowsLineEnds() && !isFirstPlatformFlag() && !isSecondPlatformFlag();
  }
}
