/*
 * Gives three fixed form-field names: "t", "h" and "p".
 */
package com.alvero.ag.params;

import org.jetbrains.annotations.NotNull;

public final class AliveParams {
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
