/*
 * Turns hex key text into bytes and expands those bytes into a payload by running length-prefixed
 * blocks through modular exponentiation. hexToBytes maps each character pair through the
 * HEX_DIGITS ordering and XORs each byte with XOR_KEY by position, and bytesToHex runs the same
 * mapping backwards. inflateKey reads a 4-byte little-endian output size, then a sequence of
 * blocks and skips that fill the output. decrypt chains hexToBytes, inflateKey and UTF-8 decoding,
 * and the static tables are the only shared state.
 */
package com.alvero.codec;

import com.alvero.util.Strings;

import java.math.BigInteger;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class KeyCodec {

  /**
   * A digit's value is its index in this array, not its usual hex value, so 'a' decodes as 0 and
   * '0' as 15; hexDigitValue and bytesToHex both depend on this order, and reordering it changes
   * every encoded key.
   */
  @NotNull
  public static final char[] HEX_DIGITS = {
      'a', 'b', 'c', 'd', 'e', '9', '8', '7', '6', '5', '4', '3', '2', '1', 'f', '0'};

  /**
   * Byte i is XORed with entry i % length in both hexToBytes and bytesToHex, so the two stay
   * inverses of each other.
   */
  @NotNull public static final byte[] XOR_KEY = {0x00, 0x00, 0x00, 0x00, 0x00};

  @NotNull
  public static final BigInteger MODULUS = new BigInteger(
      "f5a796b15b772a5fe1c049c948954845e853be62b678de3505f1a82212fdec3aa79" +
      "fe0f8ecf5c9257d6d1882b4f62cd10f98118f44425d11d049eb819f2344b8d94fee" +
      "b0455eedc3aa8808272c8f9634ba22d5e67c17759bc600628857c23639b9d0822a6" +
      "4b81549086fc92841147e57533f8e76893b304f0eb84d5322cd08e5a6d99a86c358" +
      "d54dadd939da0a6024774e840f32ed473975592d240423f3ae6fb1029bb91fa5b9f" +
      "da5d4476ecdcb0e60ac1bcc7883510a4268eda47651158a7261fdb1d4bac7d97181" +
      "009d5e284254285b54b4a8ae75caf5ba6aed123db90a8b0a1ec2ad50115092d88a4" +
      "470c7baf01029b4c32b98972bec07862d428369a7f5", 16
  );

  @NotNull public static final BigInteger EXPONENT = new BigInteger("10001", 16);

  /**
   * Record layout after the size: a signed length byte, where a negative value skips that many
   * output bytes (left as zeros), zero means a 2-byte little-endian length follows, and a positive
   * value is the block length. Any failure, including reading past the end of data, is rethrown as
   * IllegalStateException.
   */
  @NotNull
  public static byte[] inflateKey(@NotNull byte[] data) {
    if (data == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    byte[] result;
    try {
      // Little-endian, e.g. bytes 10 00 00 00 give a size of 16.
      int size = (data[0] & 0xff) + ((data[1] & 0xff) << 8) + ((data[2] & 0xff) << 16)
          + ((data[3] & 0xff) << 24);
      // Sizes above 5,000,000 fail here and negative sizes fail at the allocation below; the catch
      // wraps both.
      if (size > 5_000_000) throw new Exception();
      result = new byte[size];

      int index = 4;
      int resultIndex = 0;

      ArrayList<byte[]> l = new ArrayList<byte[]>();
      while (resultIndex < size) {
        // Java bytes are signed, so 0x80..0xFF read as -128..-1 and become skips; e.g. 0xFD
        // advances resultIndex by 3 without consuming any block bytes.
        int groupSize = data[index++];
        if (groupSize < 0) {
          resultIndex -= groupSize;
          continue;
        }

        if (groupSize == 0) {
          // Zero introduces a long block: e.g. 00 2C 01 gives 0x012C = 300 bytes.
          groupSize = (data[index++] & 0xff) + ((data[index++] & 0xff) << 8);
        }

        // Searches l, newest first, for a buffer of this length to reuse as scratch; the copy
        // below overwrites it in full, so nothing from an earlier block survives into this one.
        byte[] b = null;
        for (int i = l.size() - 1; i >= 0; i--) {
          byte[] candidate = l.get(i);
          if (candidate.length == groupSize) { b = candidate; break; }
        }
        if (b == null) {
          b = new byte[groupSize];
          l.add(b);
        }

        System.arraycopy(data, index, b, 0, groupSize);
        index += groupSize;

        // The block is read as a two's-complement big-endian number, and toByteArray returns the
        // result in the same minimal form.
        b = new BigInteger(b).modPow(EXPONENT, MODULUS).toByteArray();
        // b contains leading zero for positive numbers
        int copySize = Math.min(b.length - 1, size - resultIndex);
        // At most the remaining output room is copied; e.g. a 129-byte result with 10 bytes left
        // copies result bytes 1..10.
        System.arraycopy(b, 1, result, resultIndex, copySize);


        resultIndex += copySize;
      }

      // Copies never overshoot because of the min above, but a skip can push resultIndex past
      // size, and this check rejects that.
      if (resultIndex != size) {
        throw new IllegalStateException();
      }
    }
    catch (Exception e) {
      throw new IllegalStateException(e);
    }

    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  /**
   * Hex text in, inflated bytes out, read as a UTF-8 string.
   */
  @NotNull
  public static String decrypt(@NotNull String v) {
    if (v == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    // hexToBytes rejects odd-length or unknown-character input with IllegalArgumentException
    // before inflateKey runs.
    byte[] key = inflateKey(hexToBytes(v));
    String s = Strings.decodeUtf8(key);
    if (s == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return s;
  }

  @NotNull
  public static byte[] hexToBytes(@NotNull String v) {
    if (v == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    // An empty string passes and yields an empty array.
    if (v.length() % 2 != 0) throw new IllegalArgumentException("Invalid data");
    byte[] result = new byte[v.length() / 2];
    try {
      for (int i = 0; i < result.length; i++) {
        // E.g. "a0" gives 0 * 16 + 15 = 15 with this digit order; sums up to 255 are narrowed to a
        // signed byte.
        result[i] = (byte) (hexDigitValue(v.charAt(i * 2)) * 16 + hexDigitValue(v.charAt(i * 2 + 1)));
        result[i] ^= XOR_KEY[i % XOR_KEY.length];
      }
    }
    catch (InvalidHexException e) {
      throw new IllegalArgumentException("Invalid data");
    }

    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  @NotNull
  public static String bytesToHex(@NotNull byte[] bytes) {
    if (bytes == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    char[] hexChars = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      // The masks keep only the two nibbles of the low byte, so sign extension of bytes[i] does
      // not matter; each nibble indexes HEX_DIGITS, which inverts hexToBytes.
      int val = bytes[i] ^ XOR_KEY[i % XOR_KEY.length];
      hexChars[i * 2] = HEX_DIGITS[(val >> 4) & 0xf];
      hexChars[i * 2 + 1] = HEX_DIGITS[val & 0xf];
    }
    return new String(hexChars);
  }

  /**
   * Linear search returning the array index; the checked exception is converted to
   * IllegalArgumentException by hexToBytes.
   */
  private static int hexDigitValue(final char hexDigit) throws InvalidHexException {
    for (int i = 0; i < HEX_DIGITS.length; i++) {
      if (hexDigit == HEX_DIGITS[i]) return i;
    }
    throw new InvalidHexException();
  }

  private static class InvalidHexException extends Exception {
  }
}
