/*
 * Gives the single token field name for RenewalRequest.
 */
package com.alvero.ag.params;

import org.jetbrains.annotations.NotNull;

public final class RenewalParams {
  public @NotNull String getTokenKey() {
    return "t";
  }
}
