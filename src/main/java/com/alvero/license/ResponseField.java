/*
 * Key names for response maps, kept as shared constants so every reader and writer spells them the
 * same way.
 */
package com.alvero.license;

import org.jetbrains.annotations.NotNull;

public final class ResponseField {
    @NotNull public static final String RESULT_KEY           = "result";
    @NotNull public static final String PAYLOAD_KEY          = "payload";
    @NotNull public static final String MESSAGES_KEY         = "messages";
    @NotNull public static final String OK_KEY               = "ok";
    @NotNull public static final String ACTIVATION_ERROR_KEY = "activation_error";
    @NotNull public static final String INTERNAL_ERROR_KEY   = "internal_error";

}
