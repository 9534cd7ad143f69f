/*
 * Signals time text that parseTime cannot read, as an IOException.
 */
package com.alvero.util;

import java.io.IOException;

public final class TimeParseException extends IOException {

    public TimeParseException(String message) {
        super(message);
    }
}
