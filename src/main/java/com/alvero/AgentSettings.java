/*
 * Holds the agent's process-wide settings as static fields. Most fields are fixed literals for
 * names, file extensions, ports, record keys and time units. The rest are resolved once, during
 * class initialization, by four static blocks that run in source order. The first block picks the
 * home directory from ALVERO_HOME or the HOME_DIR setting and chooses the snapshot directory. The
 * second derives the files under the .yjp directory, the platform flags and the Java version, and
 * the last two read the VM name and the highest tested JDK. Later blocks read fields set by
 * earlier ones, so the blocks must stay in this order.
 */
package com.alvero;

import com.alvero.util.PlatformInfo;
import com.alvero.util.Settings;
import com.alvero.util.Strings;
import com.alvero.util.VersionParser;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public final class AgentSettings {
  /**
   * Fields initialized with literals, or with concatenations of such constants, are compile-time
   * constants, so Java copies their values into the classes that use them; after changing one,
   * those classes must be recompiled.
   */
  public static final @NotNull String productName = "Acme Insight";

  public static final boolean firstDebugFlag = false;

  public static final boolean secondDebugFlag = false;

  public static final boolean thirdDebugFlag = false;

  public static final boolean fourthDebugFlag = false;

  public static final boolean enabledFlag = true;

  public static final boolean fifthDebugFlag = false;

  public static final @NotNull String productNameWithVersion = "Acme Insight 2023.5";

  /**
   * Concatenates two constants, so it is still a compile-time constant: the product-and-version
   * string followed by "-b227".
   */
  public static final String fullVersion = productNameWithVersion + "-b227";

  public static final String versionString = fullVersion;

  public static final String snapshotExtension = ".snapshot";

  public static final String hprofExtension = ".hprof";

  public static final String phdExtension = ".phd";

  public static final String jfrExtension = ".jfr";

  public static final String heapSnapshotExtension = ".heapsnapshot";

  public static final String logExtension = ".log";

  public static final String errorTitle = "Error - " + fullVersion;

  public static final String warningTitle = "Warning - " + fullVersion;

  public static final String internalErrorTitle = "Internal Error - " + fullVersion;

  public static final int portMin = 10001;

  public static final int portMax = 10010;

  /**
   * Evaluates to "10001-10010" and follows any change made to the two bounds above.
   */
  public static final String portRange = portMin + "-" + portMax;

  public static final String yjpMarker = "$$YJP$$";

  public static final String buildStamp = "202307131419";

  public static final long flagValue1 = 1L;

  public static final long flagValue8 = 8L;

  public static final long flagValue16 = 16L;

  public static final long flagValue32 = 32L;

  public static final long flagValue512 = 512L;

  public static final long flagValue4096 = 4096L;

  public static final long flagValue8192 = 8192L;

  public static final long flagValue16384 = 16384L;

  public static final long flagValue32768 = 32768L;

  public static final String agentThreadPrefix = "YJPAgent-";

  public static final int eventKind0 = 0;

  public static final int eventKind1 = 1;

  public static final int eventKind2 = 2;

  public static final int eventKind3 = 3;

  public static final int eventKind4 = 4;

  public static final int eventKind5 = 5;

  public static final String uptimeKey = "uptime_ns";

  public static final String uptimeEndKey = "uptime_ns.end";

  public static final String exceptionKey = "exception_str";

  public static final String threadKey = "thread";

  public static final String frameKey = "frame";

  public static final String resourceObjectIdKey = "resource_object_id";

  public static final String classKey = "Class";

  /**
   * Divisors for converting nanosecond counts; for example 2_500_000_000 divided by nanosPerSecond
   * gives 2 whole seconds, and divided by nanosPerMilli gives 2500.
   */
  public static final long nanosPerSecond = 1_000_000_000L;

  public static final long nanosPerMilli = 1_000_000;

  public static final long nanosPerMicro = 1_000;

  public static final long hundredNanos = 100L;

  /**
   * 2 to the power 20, that is 1024 times 1024.
   */
  public static final int oneMegabyte = 1_048_576;

  public static final int zeroValue = 0;

  public static final float samplingRatio = 0.03F;

  public static final String allKeyword = "all";

  public static final String localHostName = "localhost";

  public static final int maxTrackedDepth = 8;

  public static final int defaultDepth = 20;

  /**
   * Built from the setting alone, so it ignores ALVERO_HOME, unlike homeDir.
   */
  public static final File defaultHomeDir = new File(Settings.HOME_DIR.getValue());

  /**
   * True only when ALVERO_HOME was read and is non-empty. It decides both the source of homeDir
   * and whether the writability check below can send snapshots to /tmp.
   */
  public static final boolean hasEnvHome;

  public static final File homeDir;

  /**
   * Unlike its neighbours this field is not final, so other code can reassign it after the class
   * is initialized.
   */
  public static File snapshotDir;

  static {
    String alveroHome = null;
    // Reading the environment can throw, for example a SecurityException under a security manager.
    // Any failure leaves the value null, which is handled as unset.
    try {
      alveroHome = System.getenv("ALVERO_HOME");
    } catch (Throwable ignored) {
    }
    // An empty value is handled the same as a missing one, so the HOME_DIR setting is used in both
    // cases.
    hasEnvHome = !Strings.isEmpty(alveroHome);
    if (!hasEnvHome) {
      alveroHome = Settings.HOME_DIR.getValue();
    }

    homeDir = new File(alveroHome);
    // windowsLineEnds is assigned further below, so the platform is queried directly here
    if (!PlatformInfo.getInstance().isWindowsLineEnds()
        && !hasEnvHome
        && (!homeDir.isDirectory() || !homeDir.canWrite())) {
      // Off the Windows-style platform, without ALVERO_HOME and with an unusable home, snapshots
      // go to /tmp so there is still somewhere writable. An explicit ALVERO_HOME is always
      // honoured even if it is not writable.
      snapshotDir = new File("/tmp");
    } else {
      snapshotDir = new File(homeDir, "Snapshots");
    }
  }

  public static final File yjpDir;

  public static final @NotNull File tracingFile;

  public static final @NotNull File samplingFile;

  @NotNull
  public static final File snapshotDirFile;

  public static final @NotNull File deadlockIgnoreFile;

  public static final @NotNull File repositoriesDir;

  public static final @NotNull String platformName;

  public static final boolean firstPlatformFlag;

  public static final boolean secondPlatformFlag;

  public static final boolean thirdPlatformFlag;

  public static final boolean windowsLineEnds;

  public static final @NotNull String javaVersionString;

  public static final int javaVersion;

  public static final String lineSeparator;

  static {
    // This works because homeDir was set by the previous static block. With a home of /opt/app the
    // directory is /opt/app/.yjp, and the tracing file is /opt/app/.yjp/tracing_2022.txt.
    yjpDir = getYjpDirectory(homeDir);
    tracingFile = new File(yjpDir, "tracing_2022.txt");
    samplingFile = new File(yjpDir, "sampling_2022.txt");
    snapshotDirFile = new File(yjpDir, "snapshotdir.txt");
    deadlockIgnoreFile = new File(yjpDir, "deadlock_ignore_list.json");
    repositoriesDir = new File(yjpDir, "repositories");

    platformName = Settings.PLATFORM.getValue();
    firstPlatformFlag = PlatformInfo.getInstance().isFirstPlatformFlag();
    secondPlatformFlag = PlatformInfo.getInstance().isSecondPlatformFlag();
    thirdPlatformFlag = PlatformInfo.getInstance().isThirdPlatformFlag();
    windowsLineEnds = PlatformInfo.getInstance().isWindowsLineEnds();

    javaVersionString = Settings.JAVA_VERSION.getValue();
    javaVersion = VersionParser.parseVersion(javaVersionString);

    // Uses the same platform flag as windowsLineEnds: "\r\n" when the flag is true, "\n"
    // otherwise.
    lineSeparator = windowsLineEnds ? "\r\n" : "\n";
  }

  public static final boolean isIbmOrOpenJ9Jvm;

  static {
    // Passes "" as the fallback value. The checks below are case-sensitive substring matches on
    // "IBM" or "OpenJ9".
    String javaVmName = Settings.VM_NAME.getValue("");
    isIbmOrOpenJ9Jvm = javaVmName.contains("IBM") || javaVmName.contains("OpenJ9");
  }

  public static final int maxTestedJdk;

  static {
    // Reads the yk.max.tested.jdk setting as an int, with 20 passed as the fallback.
    maxTestedJdk = Settings.getInt("yk.max.tested.jdk", 20);
  }

  /**
   * Resolves the .yjp subdirectory of any given home; a home of /opt/app gives /opt/app/.yjp. The
   * second static block calls it with homeDir.
   */
  @NotNull
  public static File getYjpDirectory(@NotNull File homeDir) {
    return new File(homeDir, ".yjp");
  }
}
