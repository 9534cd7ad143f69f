/*
 * Supplies the fixed form-field names used by ActivateRequest. Each getter returns a constant
 * literal, so the field names sent with an activation are defined here.
 */
package com.alvero.ag.params;

import org.jetbrains.annotations.NotNull;

public final class ActivationParams {
  public @NotNull String getTokenKey() {
    return "t";
  }

  public @NotNull String getLimitKey() {
    return "l";
  }

  public @NotNull String getHostId() {
    return "h";
  }

  public @NotNull String getNameKey() {
    return "n";
  }

  public @NotNull String getTimeKey() {
    return "r";
  }

  public @NotNull String getCountKey() {
    return "q";
  }

  public @NotNull String getHostName() {
    return "m";
  }

  public @NotNull String getUrlKey() {
    return "u";
  }

  public @NotNull String getPlatformKey() {
    return "p";
  }
}
