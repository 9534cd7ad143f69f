/*
 * Gives the token, host-id and platform form-field names that UpdateRequest adds to its form.
 */
package com.alvero.ag.params;

import org.jetbrains.annotations.NotNull;

public final class AuthParams {
  public @NotNull String getTokenKey() {
    return "t";
  }

  public @NotNull String getHostId() {
    return "h";
  }

  public @NotNull String getPlatformKey() {
    return "p";
  }
}
