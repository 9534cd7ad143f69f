/*
 * Builds the form for the activation endpoint. The constructor creates a UrlBuilder from the given
 * base, sets the path to /m/activate and adds every field in one pass, using names from
 * ActivationParams; getForm then returns that builder.
 */
package com.alvero.ag.requests;

import com.alvero.identity.Identity;
import com.alvero.ag.params.ActivationParams;
import com.alvero.util.http.UrlBuilder;

import java.time.Instant;

import org.jetbrains.annotations.NotNull;

public final class ActivateRequest implements FormRequest {
  public static final @NotNull String activatePath = "/m/activate";

  private final @NotNull UrlBuilder form;

  public ActivateRequest(
      @NotNull UrlBuilder base,
      @NotNull String token,
      @NotNull String hostId,
      @NotNull String name,
      @NotNull Identity platformId,
      @NotNull Instant time,
      int count,
      boolean limited,
      @NotNull String hostName,
      @NotNull String url) {
    form = new UrlBuilder(base).withPath(activatePath);

    ActivationParams keys = new ActivationParams();
    form.addParam(keys.getTokenKey(), token);
    // The limit field is added only for limited activations, with the value 1. When limited is
    // false the field is left out entirely rather than being sent as 0.
    if (limited) {
      form.addParam(keys.getLimitKey(), 1L);
    }
    form.addParam(keys.getHostId(), hostId);
    form.addParam(keys.getNameKey(), name);
    form.addParam(keys.getPlatformKey(), platformId.getValue());
    // Sends the time as milliseconds since the epoch; an Instant one second after the epoch is
    // sent as 1000.
    form.addParam(keys.getTimeKey(), time.toEpochMilli());
    form.addParam(keys.getCountKey(), count);
    form.addParam(keys.getHostName(), hostName);
    form.addParam(keys.getUrlKey(), url);
  }

  @Override
  public @NotNull UrlBuilder getForm() {
    return form;
  }
}
