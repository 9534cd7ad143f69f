/*
 * Builds a form that contains only the /m/ping path on the given base, with no fields.
 */
package com.alvero.ag.requests;

import com.alvero.util.http.UrlBuilder;

import org.jetbrains.annotations.NotNull;

public final class PingRequest implements FormRequest {
  public static final @NotNull String pingPath = "/m/ping";

  private final @NotNull UrlBuilder form;

  public PingRequest(@NotNull UrlBuilder base) {
    form = new UrlBuilder(base).withPath(pingPath);
  }

  @Override
  public @NotNull UrlBuilder getForm() {
    return form;
  }
}
