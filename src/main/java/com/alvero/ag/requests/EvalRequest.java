/*
 * Builds the form for the /eval endpoint. The constructor adds the id, method and URL; the three
 * setters add optional fields afterwards.
 */
package com.alvero.ag.requests;

import com.alvero.ag.params.CopyUrlParams;
import com.alvero.util.http.UrlBuilder;

import org.jetbrains.annotations.NotNull;

public final class EvalRequest implements FormRequest {
  public static final @NotNull String evalPath = "/eval";

  /**
   * Kept as a field because the setters need the key names after construction.
   */
  private final @NotNull CopyUrlParams keys;

  private final @NotNull UrlBuilder form;

  public EvalRequest(
      @NotNull UrlBuilder base, @NotNull String id, @NotNull String method, @NotNull String url) {
    keys = new CopyUrlParams();

    form = new UrlBuilder(base).withPath(evalPath);

    form.addParam(keys.getIdKey(), id);
    form.addParam(keys.getMethodKey(), method);
    form.addParam(keys.getUrlKey(), url);
  }

  public void setAdvancedPlatform(boolean isAdvancedPlatform) {
    // Passes "true" when the flag is set and null otherwise.
    form.addParam(keys.getAdvancedPlatformKey(), isAdvancedPlatform ? "true" : null);
  }

  public void setCopyUrl(boolean isCopyUrl) {
    form.addParam(keys.getCopyUrlKey(), isCopyUrl ? "true" : null);
  }

  public void setSignature(String signature) {
    form.addParam(keys.getSecretKey(), signature);
  }

  /**
   * Returns the same builder the setters modify, so setter calls made after this still change the
   * returned form.
   */
  @Override
  public @NotNull UrlBuilder getForm() {
    return form;
  }
}
