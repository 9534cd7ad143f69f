/*
 * Builds the form for /m/ls-detach from the token, host id and platform value, using the same
 * field names as LsAliveRequest but without a pid.
 */
package com.alvero.ag.requests;

import com.alvero.identity.Identity;
import com.alvero.ag.params.LsDetachParams;
import com.alvero.util.http.UrlBuilder;

import org.jetbrains.annotations.NotNull;

public final class LsDetachRequest implements FormRequest {
  private final @NotNull UrlBuilder form;

  public static final @NotNull String lsDetachPath = "/m/ls-detach";

  public LsDetachRequest(
      @NotNull UrlBuilder base,
      @NotNull String token,
      @NotNull String hostId,
      @NotNull Identity platformId) {
    form = new UrlBuilder(base).withPath(lsDetachPath);

    LsDetachParams keys = new LsDetachParams();
    form.addParam(keys.getTokenKey(), token);
    form.addParam(keys.getHostId(), hostId);
    form.addParam(keys.getPlatformKey(), platformId.getValue());
  }

  @Override
  public @NotNull UrlBuilder getForm() {
    return form;
  }
}
