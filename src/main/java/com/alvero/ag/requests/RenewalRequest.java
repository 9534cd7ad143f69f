/*
 * Builds the form for /purchase/renewal. The form carries the token as its only field.
 */
package com.alvero.ag.requests;

import com.alvero.ag.params.RenewalParams;
import com.alvero.util.http.UrlBuilder;

import org.jetbrains.annotations.NotNull;

public final class RenewalRequest implements FormRequest {
  public static final @NotNull String renewalPath = "/purchase/renewal";

  private final @NotNull UrlBuilder form;

  public RenewalRequest(@NotNull UrlBuilder base, @NotNull String token) {
    form = new UrlBuilder(base).withPath(renewalPath);

    RenewalParams keys = new RenewalParams();
    form.addParam(keys.getTokenKey(), token);
  }

  @Override
  public @NotNull UrlBuilder getForm() {
    return form;
  }
}
