/*
 * Computes lowercase hex MD5 or SHA-256 digests of a string's UTF-8 bytes or of a file's contents.
 * Each call gets a fresh MessageDigest, so no digest state is shared between calls; file digests
 * are taken while the stream is read to its end, and toHex turns the digest bytes into text.
 */
package com.alvero.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jetbrains.annotations.NotNull;

/**
 * Utilities for computing hexadecimal MD5 and SHA-256 hashes of strings and files.
 */
public final class Hashes {
    private static final @NotNull char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private @NotNull static MessageDigest md5Digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5 and SHA-256, so this path is not expected
            // to run.
            throw new RuntimeException(e);
        }
    }

    public static @NotNull String md5(@NotNull String s) {
        return toHex(md5Digest().digest(Strings.encodeUtf8(s)));
    }

    /**
     * Hex MD5 of the file contents, read as a stream.
     */
    public static @NotNull String md5OfFile(@NotNull File file) throws IOException {
        MessageDigest digest = md5Digest();
        return digestFile(file, digest);
    }

    private @NotNull static MessageDigest sha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static @NotNull String sha256(@NotNull String s) {
        return toHex(sha256Digest().digest(Strings.encodeUtf8(s)));
    }

    /**
     * Hex SHA-256 of the file contents, read as a stream.
     */
    public static @NotNull String sha256OfFile(@NotNull File file) throws IOException {
        MessageDigest digest = sha256Digest();
        return digestFile(file, digest);
    }

    private static @NotNull String toHex(byte[] digest) {
        char[] hex = new char[2 * digest.length];
        for (int i = 0; i < digest.length; i++) {
            // The byte is sign-extended before the shift and the 0xF mask keeps one nibble, high
            // nibble first, e.g. byte -1 (0xFF) becomes "ff".
            hex[2 * i] = HEX_DIGITS[0xF & (digest[i] >>> 4)];
            hex[2 * i + 1] = HEX_DIGITS[0xF & digest[i]];
        }
        return new String(hex);
    }

    private static @NotNull String digestFile(@NotNull File file, @NotNull MessageDigest digest) throws IOException {
        try (BufferedInputStream in = new BufferedInputStream(new DigestInputStream(new FileInputStream(file), digest))) {
            // Reading byte by byte to end of stream is enough: the buffered stream pulls chunks
            // through the DigestInputStream, which updates the digest with every byte it passes
            // on.
            do {
            } while (in.read() >= 0);
        }
        return toHex(digest.digest());
    }
}
