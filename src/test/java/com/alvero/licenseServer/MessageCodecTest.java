/*
 * Checks MessageCodec's framing of string arrays. A frame from writeMessage reads back through
 * readMessage with nulls and non-ASCII text intact, even when negative progress values come first
 * or the stream delivers only two bytes per read. Frames with falling progress, truncated data or
 * sizes over the limits are refused.
 */
package com.alvero.licenseServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MessageCodecTest {
  private static byte[] frame(String... messages) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    MessageCodec.writeMessage(messages, out);
    return out.toByteArray();
  }

  /**
   * Joins the parts into one stream, as if the bytes arrived back to back on a connection.
   */
  private static String[] read(byte[]... parts) throws IOException {
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    for (byte[] part : parts) {
      all.write(part);
    }
    return MessageCodec.readMessage(new ByteArrayInputStream(all.toByteArray()));
  }

  @Test
  void framesCarryNullsAndUtf8AndSkipRisingProgress() throws IOException {
    String[] message = {"attach", null, "Grüße"};
    assertArrayEquals(message, read(frame(message)));
    // -10% and -50% come before the length as 16-bit two's complement values.
    byte[] progress = {(byte) 0xF6, (byte) 0xFF, (byte) 0xCE, (byte) 0xFF};
    assertArrayEquals(message, read(progress, frame(message)));
    // A network stream may hand over a string's bytes a few at a time.
    FilterInputStream chunked = new FilterInputStream(new ByteArrayInputStream(frame(message))) {
      @Override
      public int read(byte[] b, int off, int len) throws IOException {
        return super.read(b, off, Math.min(len, 2));
      }
    };
    assertArrayEquals(message, MessageCodec.readMessage(chunked));
  }

  @Test
  void badFramesAreRefused() {
    // The same two progress values in the reverse order, -50 before -10, are refused. A count of
    // 0x0010 with no strings after it fails, and a lone byte cannot hold the 16-bit count. On the
    // writing side, 16 strings or a 4096-character string exceed what a frame may carry.
    assertThrows(IOException.class, () -> read(new byte[]{(byte) 0xCE, (byte) 0xFF, (byte) 0xF6, (byte) 0xFF}));
    assertThrows(IOException.class, () -> read(new byte[]{0x10, 0x00}));
    assertThrows(IOException.class, () -> read(new byte[]{0x01}));
    assertThrows(IOException.class, () -> frame(new String[16]));
    assertThrows(IOException.class, () -> frame("x".repeat(0x1000)));
  }
}
