package com.alvero.common;

import org.jetbrains.annotations.NotNull;

/**
 * The id a client sends for its host. Clients write it as "os:machine", so the text before the
 * first ':' names the operating system.
 */
public final class HostId {
  @NotNull
  public final String id;

  public HostId(@NotNull String id) {
    this.id = id;
  }

  /** The operating system named in the id, or "unknown" when it names none. */
  @NotNull
  public String getOsName() {
    int pos = id.indexOf(':');
    return pos > 0 ? id.substring(0, pos) : "unknown";
  }
}
