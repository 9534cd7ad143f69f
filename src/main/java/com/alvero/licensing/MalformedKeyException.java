package com.alvero.licensing;

/**
 * Decoded key data that does not have the expected layout.
 */
public final class MalformedKeyException extends Exception {
}
