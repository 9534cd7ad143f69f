/*
 * Encodes an array of at most 15 nullable strings as a binary frame and decodes it back. Every
 * 16-bit field is two bytes, low byte first: first the count, then for each string its UTF-8 byte
 * length and bytes, with 0xFFFF standing for null. Before the count, readMessage also accepts
 * progress values sent as negated 16-bit percentages, which must rise strictly within 1 to 99;
 * writeMessage emits none.
 */
package com.alvero.licenseServer;

import com.alvero.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MessageCodec {
    /**
     * Both writeMessage and readMessage reject counts of 16 or more.
     */
    private static final int MAX_MESSAGE_COUNT = 0x10;

    public static void writeMessage(@NotNull final String[] messages, @NotNull final OutputStream os) throws IOException {
        if (messages == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        if (os == null) throw new IllegalArgumentException("Parameter 2 must not be null");

        if (messages.length >= MAX_MESSAGE_COUNT)
            throw new IOException("not supported message array length: " + messages.length);

        for (int i = 0; i < messages.length; i++) {
            final String s = messages[i];
            if (s != null) {
                // 4095 chars encode to at most 12285 UTF-8 bytes, three per char, which keeps
                // every length below 0xFFFF, the null marker.
                if (s.length() > 0xFFF)
                    throw new IOException("not supported message length: " + s.length() + " (at " + i + ")");
            }
        }

        // A count of 3 is written as the bytes 03 00.
        os.write(messages.length & 0xFF);
        os.write((messages.length >> 8) & 0xFF);

        for (final String s : messages) {
            if (s == null) {
                os.write(0xFF);
                os.write(0xFF);
            } else {
                final byte[] bytes = Strings.encodeUtf8(s);
                os.write(bytes.length & 0xFF);
                os.write((bytes.length >> 8) & 0xFF);
                os.write(bytes);
            }
        }
    }

    @Nullable
    private static String readString(@NotNull final InputStream is) throws IOException {
        if (is == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        final int a = is.read();
        final int b = is.read();
        if ((a == -1) || (b == -1))
            throw new IOException("unexpected end of stream");
        final int n = a | (b << 8);
        if (n != 0xFFFF) {
            final byte[] bytes = new byte[n];
            // Reads until the buffer is full; only the end of the stream leaves it short.
            final int read = is.readNBytes(bytes, 0, n);
            if (read != bytes.length)
                throw new IllegalStateException("read = " + read + "; length = " + n);
            return Strings.decodeUtf8(bytes);
        }
        return null;
    }

    @NotNull
    public static String[] readMessage(@NotNull final InputStream is) throws IOException {
        if (is == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        int progress = 0;
        int length;
        // negative values before the array length carry increasing progress percentages
        while (true) {
            final int a = is.read();
            final int b = is.read();
            if ((a == -1) || (b == -1))
                throw new IOException("unexpected end of stream");
            length = a | (b << 8);
            if ((length & 0x8000) == 0)
                break;
            // Two's complement negation: 0xFFFB, sent for -5, gives p = 5, while 0x8000 gives
            // 32768 and is rejected.
            final int p = (~length + 1) & 0xFFFF;
            if ((p <= 0) || (p >= 100))
                throw new IOException("unexpected value: " + p);
            if (p <= progress)
                throw new IOException("unexpected value: percent is " + p + " after " + progress);
            progress = p;
        }

        // Bit 15 is clear here, so length is non-negative and only the upper bound needs checking.
        if (length >= MAX_MESSAGE_COUNT)
            throw new IOException("invalid message: array length=" + length);

        final String[] result = new String[length];

        for (int i = 0; i < result.length; i++) {
            result[i] = readString(is);
        }

        return result;
    }

}
