/*
 * Supplies the field names EvalRequest uses for its required and optional parameters. The copy-URL
 * name is also a public static constant, so it can be read without an instance.
 */
package com.alvero.ag.params;

import org.jetbrains.annotations.NotNull;

public class CopyUrlParams {
  public static final @NotNull String copyUrlKeyName = "copy_url";

  public @NotNull String getIdKey() {
    return "id";
  }

  public @NotNull String getMethodKey() {
    return "m";
  }

  public @NotNull String getUrlKey() {
    return "u";
  }

  public @NotNull String getAdvancedPlatformKey() {
    return "advancedPlatform";
  }

  public @NotNull String getSecretKey() {
    return "s";
  }

  public @NotNull String getCopyUrlKey() {
    return copyUrlKeyName;
  }
}
