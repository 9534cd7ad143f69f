/*
 * Checks the shared utilities. DateUtils parses and formats times and can pin the clock. Arch
 * detects the architecture from a system-property dump, an OS name or a JDK release file. The
 * CRC-32 hasher and the MD5 and SHA-256 helpers return hex digests.
 */
package com.alvero.util;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class UtilTest {
  @Test
  void dateUtilsParsesTimesAndFormatsDurations() throws Exception {
    // The leading number is read as milliseconds and any text after it is ignored. A "!" prefix
    // reads format output back, so a full day round-trips. A negative number or unparseable "!"
    // text raises TimeParseException.
    assertEquals(1500, DateUtils.parseTime("1500 ms since start"));
    assertEquals(86_400_000L, DateUtils.parseTime("!" + DateUtils.format(86_400_000L)));
    assertThrows(TimeParseException.class, () -> DateUtils.parseTime("-5"));
    assertThrows(TimeParseException.class, () -> DateUtils.parseTime("!yesterday"));

    // Durations are cut to whole seconds, so 3,723,999 ms is 3723 s, shown as 1h 2m 3s. With days
    // present, the text stops at minutes. Under a second shows "0s", and a negative value shows
    // "unknown".
    assertEquals("1d 0h 0m", DateUtils.formatDuration(86_400_000L));
    assertEquals("1h 2m 3s", DateUtils.formatDuration(3_723_999L));
    assertEquals("0s", DateUtils.formatDuration(999));
    assertEquals("unknown", DateUtils.formatDuration(-1));
    // One and a half days in milliseconds converts back to 2 days, so the half is rounded up.
    assertEquals(2, DateUtils.millisToDays(DateUtils.daysToMillis(1) * 3 / 2));

    Instant at = Instant.parse("2020-02-29T10:00:00Z");
    // now() returns the pinned instant only inside the block and the real clock afterwards; an
    // exception thrown from the block comes out as a RuntimeException.
    DateUtils.runAt(at, () -> assertEquals(at, DateUtils.now()));
    assertNotEquals(at, DateUtils.now());
    assertThrows(RuntimeException.class, () -> DateUtils.runAt(at, () -> { throw new IllegalStateException(); }));
  }

  @Test
  void archIsReadFromNamesDumpsAndReleaseFiles(@TempDir Path dir) throws Exception {
    // The first os.arch line wins, and leading spaces are allowed, so aarch64 gives ARM_64 despite
    // the later x86 line. An unlisted name ending in 64 gives UNKNOWN_64, and no os.arch line
    // gives UNKNOWN. fromOsName reads the 64-bit width from free text.
    assertEquals(Arch.ARM_64, Arch.fromDumpOutput("java.vendor = x\n  os.arch = aarch64\nos.arch = x86"));
    assertEquals(Arch.UNKNOWN_64, Arch.fromDumpOutput("os.arch = riscv64"));
    assertEquals(Arch.UNKNOWN, Arch.fromDumpOutput("nothing"));
    assertEquals(Arch.UNKNOWN_64, Arch.fromOsName("Windows 10 64-Bit"));
    assertEquals(Arch.UNKNOWN, Arch.fromOsName(""));

    // fromReleaseFile is given the java executable path and reads the release file in the
    // directory above bin. OS_ARCH amd64 maps to X86_64, and a missing file gives UNKNOWN.
    Files.createDirectories(dir.resolve("jdk/bin"));
    Files.writeString(dir.resolve("jdk/release"), "JAVA_VERSION=\"17\"\nOS_ARCH=\"amd64\"\n");
    assertEquals(Arch.X86_64, Arch.fromReleaseFile(dir.resolve("jdk/bin/java").toString()));
    assertEquals(Arch.UNKNOWN, Arch.fromReleaseFile(dir.resolve("none/bin/java").toString()));

    // A known architecture returns itself without calling the supplier. UNKNOWN_32 takes the
    // supplier's value only when that value is more specific than plain UNKNOWN. UNKNOWN counts as
    // neither 64-bit nor 32-bit.
    assertEquals(Arch.UNKNOWN_32, Arch.UNKNOWN_32.orElse(() -> Arch.UNKNOWN));
    assertEquals(Arch.ARM_32, Arch.UNKNOWN_32.orElse(() -> Arch.ARM_32));
    assertEquals(Arch.X86_64, Arch.X86_64.orElse(() -> { throw new AssertionError(); }));
    assertFalse(Arch.UNKNOWN.is64Bit() || Arch.UNKNOWN.is32Bit());
  }

  @Test
  void checksumsAndHashes(@TempDir Path dir) throws Exception {
    Crc32Hasher crc = new Crc32Hasher();
    crc.update("123456789".getBytes(StandardCharsets.US_ASCII));
    // 0xCBF43926 is the well-known CRC-32 check value for the ASCII digits 1 to 9.
    assertEquals(0xCBF43926, crc.value());
    crc.reset();
    crc.updateInt(1);
    Crc32Hasher bytes = new Crc32Hasher();
    bytes.update(new byte[]{9, 1, 0, 0, 0, 9}, 1, 5);
    // The slice starting at index 1 begins with the bytes 1, 0, 0, 0, so updateInt(1) feeds its
    // int low byte first.
    assertEquals(bytes.value(), crc.value());

    assertEquals("900150983cd24fb0d6963f7d28e17f72", Hashes.md5("abc"));
    Path file = Files.writeString(dir.resolve("abc.txt"), "abc");
    // Digests are lowercase hex, and hashing the file's bytes matches hashing the same string
    // directly.
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Hashes.sha256OfFile(file.toFile()));
    assertEquals(Hashes.sha256("abc"), Hashes.sha256OfFile(file.toFile()));
  }
}
