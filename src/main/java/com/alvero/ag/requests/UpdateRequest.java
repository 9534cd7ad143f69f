/*
 * Builds the form for /m/update from the token, host id and platform value, using the field names
 * from AuthParams.
 */
package com.alvero.ag.requests;

import com.alvero.identity.Identity;
import com.alvero.ag.params.AuthParams;
import com.alvero.util.http.UrlBuilder;

import org.jetbrains.annotations.NotNull;

public final class UpdateRequest implements FormRequest {
  public static final @NotNull String updatePath = "/m/update";

  private final @NotNull UrlBuilder form;

  public UpdateRequest(
      @NotNull UrlBuilder base,
      @NotNull String token,
      @NotNull String hostId,
      @NotNull Identity platformId) {
    form = new UrlBuilder(base).withPath(updatePath);

    AuthParams keys = new AuthParams();
    form.addParam(keys.getTokenKey(), token);
    form.addParam(keys.getHostId(), hostId);
    form.addParam(keys.getPlatformKey(), platformId.getValue());
  }

  @Override
  public @NotNull UrlBuilder getForm() {
    return form;
  }
}
