package com.alvero.codec;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class KeyCodecTest {
  @Test
  void hexUsesTheCodecsOwnDigitOrder() {
    byte[] bytes = {0x00, 0x0f, (byte) 0xf0, 0x12, (byte) 0xff};
    assertEquals("aaa00abc00", KeyCodec.bytesToHex(bytes));
    assertArrayEquals(bytes, KeyCodec.hexToBytes(KeyCodec.bytesToHex(bytes)));
    assertThrows(IllegalArgumentException.class, () -> KeyCodec.hexToBytes("abc"));
    assertThrows(IllegalArgumentException.class, () -> KeyCodec.hexToBytes("zz"));
  }

  @Test
  void inflateHonoursSkipGroupsAndRejectsBadLayouts() {
    // Size 3, then one group that skips three bytes: three zero bytes and no RSA block.
    assertArrayEquals(new byte[3], KeyCodec.inflateKey(new byte[]{3, 0, 0, 0, -3}));
    // Skipping past the size, a size over the cap and data that ends early all fail.
    assertThrows(IllegalStateException.class, () -> KeyCodec.inflateKey(new byte[]{3, 0, 0, 0, -4}));
    assertThrows(IllegalStateException.class, () -> KeyCodec.inflateKey(new byte[]{0, 0, 0, 1}));
    assertThrows(IllegalStateException.class, () -> KeyCodec.inflateKey(new byte[]{8, 0, 0, 0, 4, 1}));
    assertThrows(IllegalStateException.class, () -> KeyCodec.decrypt("abcdef"));
  }
}
