/*
 * Field names shared by both LsAliveRequest and LsDetachRequest; only LsAliveRequest uses the
 * extra "pid" name.
 */
package com.alvero.ag.params;

import org.jetbrains.annotations.NotNull;

public final class LsDetachParams {
  public @NotNull String getTokenKey() {
    return "t";
  }

  public @NotNull String getHostId() {
    return "h";
  }

  public @NotNull String getPlatformKey() {
    return "p";
  }

  public @NotNull String getPidKey() {
    return "pid";
  }
}
