/*
 * Checks how Arguments reads name=value tokens into options, which lookups fall back or fail, and
 * that usage text is printed only once it has been set.
 */
package com.alvero.ao.args;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ArgumentsTest {
  @Test
  void optionsAreReadFromNameValueTokens() {
    // Tokens split at the first '=': hasOption finds "a" but not "a=b", the first "x" wins over
    // the second, and a bare token such as "verbose" is an option with no value.
    Arguments args = new Arguments("verbose", "x=1", "x=2", "empty=", "a=b=c", "out=/tmp/r.txt", "n=abc");
    assertTrue(args.hasOption("verbose"));
    assertTrue(args.hasOption("a"));
    assertFalse(args.hasOption("a=b"));
    assertEquals("1", args.getOptionOrDefault("x", "d"));
    assertEquals("d", args.getOptionOrDefault("verbose", "d"));
    assertEquals("", args.findOptionValue("empty"));
    assertNull(args.findOptionValue("missing"));
    assertEquals(new File("/tmp/r.txt"), args.getRequiredFile("out"));
    assertNull(args.getFileOption("in"));
    assertEquals(1, args.getRequiredInt("x"));
    assertEquals(5, args.getIntOrDefault("missing", 5));
  }

  @Test
  void badOrMissingOptionsFail() {
    Arguments args = new Arguments("n=abc");
    assertEquals("Parameter \"n\" must be integer number.",
        assertThrows(Arguments.InvalidArgumentException.class, () -> args.getIntOption("n")).getMessage());
    assertEquals("Parameter \"m\" must be specified.",
        assertThrows(Arguments.MissingArgumentException.class, () -> args.getRequiredInt("m")).getMessage());

    // printUsage writes nothing before setUsage, and afterwards writes "Usage: " with the text and
    // the platform line separator. The same stream is reused, so the second assertion shows that
    // the first call added nothing.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    args.printUsage(new PrintStream(out, true));
    assertEquals("", out.toString());
    args.setUsage("tool n=<count>");
    args.printUsage(new PrintStream(out, true));
    assertEquals("Usage: tool n=<count>" + System.lineSeparator(), out.toString());
  }
}
