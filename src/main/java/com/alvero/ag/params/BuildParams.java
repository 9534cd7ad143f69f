/*
 * Returns the single form-field name "build".
 */
package com.alvero.ag.params;

import org.jetbrains.annotations.NotNull;

public final class BuildParams {
  public @NotNull String getBuildKey() {
    return "build";
  }
}
