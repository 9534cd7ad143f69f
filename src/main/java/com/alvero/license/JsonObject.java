package com.alvero.license;

import org.jetbrains.annotations.NotNull;

/**
 * A JSON object of text fields, written by Gson in the order they were put.
 */
public final class JsonObject {
    @NotNull
    private final com.google.gson.JsonObject json = new com.google.gson.JsonObject();

    public void put(@NotNull final String key, @NotNull final String value) {
        json.addProperty(key, value);
    }

    @NotNull
    public String serialize() {
        return json.toString();
    }
}
