/*
 * Holds a result label and a payload text and serializes them as a JSON object with the keys
 * result and payload. Instances come only from the static factories, which fix the label to ok,
 * activation_error or internal_error.
 */
package com.alvero.licenseServer;

import com.alvero.license.JsonObject;

import org.jetbrains.annotations.NotNull;

public final class ServerResponse {
    @NotNull
    public final String result;
    @NotNull
    public final String payload;

    private ServerResponse(@NotNull final String result, @NotNull final String payload) {
        if (result == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        if (payload == null) throw new IllegalArgumentException("Parameter 2 must not be null");

        this.result = result;
        this.payload = payload;
    }

    @NotNull
    public String serialize() {
        final JsonObject json = new JsonObject();
        // Both fields are non-null, so each key is always present in the output.
        json.put("result", result);
        json.put("payload", payload);

        return json.serialize();
    }

    /**
     * Only responses built by ok pass this exact-match check.
     */
    public boolean isOk() {
        return result.equals("ok");
    }

    @NotNull
    public static ServerResponse unknownRequest(@NotNull final String message) {
        if (message == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        // An unknown request is reported under internal_error rather than a label of its own.
        return new ServerResponse("internal_error", message);
    }

    @NotNull
    public static ServerResponse error(@NotNull final String message) {
        if (message == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        return new ServerResponse("activation_error", message);
    }

    @NotNull
    public static ServerResponse ok() {
        // Carries an empty payload.
        return ok("");
    }

    @NotNull
    public static ServerResponse ok(@NotNull final String message) {
        if (message == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        return new ServerResponse("ok", message);
    }
}
