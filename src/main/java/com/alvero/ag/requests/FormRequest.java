/*
 * Common contract for the request classes: each one exposes the UrlBuilder that holds its path and
 * form fields.
 */
package com.alvero.ag.requests;

import com.alvero.util.http.UrlBuilder;

import org.jetbrains.annotations.NotNull;

public interface FormRequest {
  @NotNull UrlBuilder getForm();
}
