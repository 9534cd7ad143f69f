/*
 * Checks that AgentSettings takes its values from the running JVM's system properties, and that
 * VersionParser reduces Java version texts to their feature release number.
 */
package com.alvero;

import com.alvero.util.VersionParser;

import java.io.File;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AgentSettingsTest {
  @Test
  void settingsComeFromTheRunningJvm() {
    assertEquals(Runtime.version().feature(), AgentSettings.javaVersion);
    assertEquals(System.getProperty("os.name"), AgentSettings.platformName);
    // The expected separator depends on the os.name prefix: "Windows" gives "\r\n", and any other
    // system gives "\n".
    assertEquals(System.getProperty("os.name").startsWith("Windows") ? "\r\n" : "\n", AgentSettings.lineSeparator);
    assertEquals(new File(System.getProperty("user.home")), AgentSettings.defaultHomeDir);
    assertEquals(new File(AgentSettings.homeDir, ".yjp"), AgentSettings.yjpDir);
    assertEquals(new File(AgentSettings.yjpDir, "tracing_2022.txt"), AgentSettings.tracingFile);
    assertEquals(20, AgentSettings.maxTestedJdk);
    assertEquals("10001-10010", AgentSettings.portRange);
  }

  @Test
  void javaVersionTextsGiveTheFeatureRelease() {
    // The "1." prefix is dropped before the leading digits are read, so "1.8.0_292" gives 8, and
    // text with no leading digits gives 0.
    assertEquals(8, VersionParser.parseVersion("1.8.0_292"));
    assertEquals(11, VersionParser.parseVersion("11.0.2"));
    assertEquals(21, VersionParser.parseVersion("21-ea"));
    assertEquals(0, VersionParser.parseVersion("unknown"));
  }
}
