package com.alvero.util;

import org.jetbrains.annotations.NotNull;

/** Settings of the running JVM, read from its system properties. */
public enum Settings {
  HOME_DIR("user.home"),
  PLATFORM("os.name"),
  JAVA_VERSION("java.version"),
  VM_NAME("java.vm.name"),
  OS_ARCH("os.arch");

  private final @NotNull String property;

  Settings(@NotNull String property) {
    this.property = property;
  }

  /** The value, or "" when the property is not set. */
  public @NotNull String getValue() {
    return getValue("");
  }

  public @NotNull String getValue(@NotNull String fallback) {
    return System.getProperty(property, fallback);
  }

  /** An integer system property, or the fallback when it is not set or not a number. */
  public static int getInt(@NotNull String name, int fallback) {
    return Strings.parseInt(System.getProperty(name), fallback);
  }
}
