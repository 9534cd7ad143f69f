package com.alvero.util.http;

import com.alvero.util.Strings;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A URL being built: a base address, a path and form parameters in the order they were first
 * added. toString gives the URL with the parameters URL-encoded as its query.
 */
public final class UrlBuilder {
  private final @NotNull String base;
  private @NotNull String path = "";
  private final @NotNull LinkedHashMap<String, String> params = new LinkedHashMap<>();

  /** @param base scheme, host and port, such as "http://localhost:8080" */
  public UrlBuilder(@NotNull String base) {
    this.base = base;
  }

  public UrlBuilder(@NotNull UrlBuilder other) {
    base = other.base;
    path = other.path;
    params.putAll(other.params);
  }

  public @NotNull UrlBuilder withPath(@NotNull String path) {
    this.path = path;
    return this;
  }

  /** Sets a parameter; a null value leaves it out. */
  public void addParam(@NotNull String name, @Nullable String value) {
    if (value == null) {
      params.remove(name);
    } else {
      params.put(name, value);
    }
  }

  public void addParam(@NotNull String name, long value) {
    addParam(name, Long.toString(value));
  }

  @Override
  public String toString() {
    StringBuilder url = new StringBuilder(base).append(path);
    char separator = '?';
    for (Map.Entry<String, String> param : params.entrySet()) {
      url.append(separator).append(URLEncoder.encode(param.getKey(), Strings.CHARSET))
          .append('=').append(URLEncoder.encode(param.getValue(), Strings.CHARSET));
      separator = '&';
    }
    return url.toString();
  }
}
