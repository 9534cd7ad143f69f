package com.alvero.licensing;

import org.jetbrains.annotations.NotNull;

/**
 * A key that was read but fails a check; a numbered check names only its number.
 */
public final class LicenseCheckException extends LicenseException {
  public LicenseCheckException(int check) {
    super("License key check " + check + " failed");
  }

  public LicenseCheckException(@NotNull String message) {
    super(message);
  }
}
