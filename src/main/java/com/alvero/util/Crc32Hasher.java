package com.alvero.util;

import java.util.zip.CRC32;

import org.jetbrains.annotations.NotNull;

public class Crc32Hasher {
    private final @NotNull CRC32 crc = new CRC32();

    /** computed 32-bit CRC */
    public int value() {
        // Narrowing keeps the low 32 bits, so CRCs at or above 2^31 come out negative.
        return (int) crc.getValue();
    }

    /** resets to the initial state */
    public void reset() {
        crc.reset();
    }

    /** updates with the whole buffer */
    public void update(@NotNull byte[] buf) {
        update(buf, buf.length);
    }

    public void update(@NotNull byte[] buf, int len) {
        update(buf, 0, len);
    }

    public void update(@NotNull byte[] buf, int from, int toExclusive) {
        // An empty range returns early; the range is passed as offset and length, so toExclusive
        // must not be below from.
        if (from == toExclusive) {
            return;
        }
        crc.update(buf, from, toExclusive - from);
    }

    /** updates with the four bytes of i, least significant first */
    public void updateInt(int i) {
        // Little-endian order is fixed; switching it changes every CRC that includes ints, e.g. 1
        // feeds bytes 01 00 00 00.
        crc.update(0xFF & i);
        crc.update(0xFF & (i >> 8));
        crc.update(0xFF & (i >> 16));
        crc.update(0xFF & (i >> 24));
    }
}
