/*
 * Builds the form for /m/ls-alive. It sends the token, host id and platform value, plus the
 * process id, which is added as an int under "pid".
 */
package com.alvero.ag.requests;

import com.alvero.identity.Identity;
import com.alvero.ag.params.LsDetachParams;
import com.alvero.util.http.UrlBuilder;

import org.jetbrains.annotations.NotNull;

public final class LsAliveRequest implements FormRequest {
  private final @NotNull UrlBuilder form;

  public static final @NotNull String lsAlivePath = "/m/ls-alive";

  public LsAliveRequest(
      @NotNull UrlBuilder base,
      @NotNull String token,
      @NotNull String hostId,
      @NotNull Identity platformId,
      int pid) {
    form = new UrlBuilder(base).withPath(lsAlivePath);

    LsDetachParams keys = new LsDetachParams();
    form.addParam(keys.getTokenKey(), token);
    form.addParam(keys.getHostId(), hostId);
    form.addParam(keys.getPlatformKey(), platformId.getValue());
    form.addParam(keys.getPidKey(), pid);
  }

  @Override
  public @NotNull UrlBuilder getForm() {
    return form;
  }
}
