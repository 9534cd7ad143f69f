package com.alvero.licensing;

import org.jetbrains.annotations.NotNull;

/**
 * A license key that cannot be used: not a key, not readable, or failing a check.
 */
public class LicenseException extends Exception {
  public LicenseException(@NotNull String message) {
    super(message);
  }
}
