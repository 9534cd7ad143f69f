/*
 * Supplies the five form-field names that LicenseKeyRequest fills in. Each getter returns a
 * constant literal.
 */
package com.alvero.ag.params;

import org.jetbrains.annotations.NotNull;

public final class LicenseKeyParams {
  public @NotNull String getSecretKey() {
    return "s";
  }

  public @NotNull String getTokenKey() {
    return "t";
  }

  public @NotNull String getHostId() {
    return "h";
  }

  public @NotNull String getHostName() {
    return "m";
  }

  public @NotNull String getUrlKey() {
    return "u";
  }

  public String getNameKey() {
    return "n";
  }
}
