/*
 * Names a CPU architecture and works it out from several sources: a raw os.arch-style name, a
 * descriptive OS or VM string, property dump text, or a Java distribution's release file. Each
 * parser sends recognised names to a named constant and otherwise falls back to UNKNOWN,
 * UNKNOWN_32 or UNKNOWN_64, so unrecognised input still keeps its bitness where the text shows it.
 * The running machine's value is computed once in DETECTED at class initialization, and orElse
 * lets a caller combine a weak guess with a better source.
 */
package com.alvero.util;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/** CPU Architecture. Immutable. */
public enum Arch {

    UNKNOWN("unknown", false), UNKNOWN_32("unknown-32", false), UNKNOWN_64("unknown-64", true),

    X86_32("x86-32", false), X86_64("x86-64", true),

    ARM_32("arm32", false), ARM_64("arm64", true),

    PPC_64("ppc64", true), PPC_64LE("ppc64le", true);

    /**
     * Built once when the enum class initializes, through fromArchName.
     */
    private static final @NotNull Arch DETECTED =
            Arch.fromArchName(Settings.OS_ARCH.getValue(""));
    private final @NotNull String name;
    private final boolean is64;

    private Arch(@NotNull String name, boolean is64) {
        this.name = name;
        this.is64 = is64;
    }

    public boolean is64Bit() {
        return this != UNKNOWN && is64;
    }

    /**
     * UNKNOWN reports neither 32 nor 64 bits, while UNKNOWN_32 and UNKNOWN_64 report their
     * bitness.
     */
    public boolean is32Bit() {
        return this != UNKNOWN && !is64;
    }

    public boolean isArm() {
        return this == ARM_32 || this == ARM_64;
    }

    public boolean isX86() {
        return this == X86_32 || this == X86_64;
    }

    public static @NotNull Arch detect() {
        return DETECTED;
    }

    /**
     * Leaves out the three unknown constants; a new array is built on each call, so a caller may
     * change it without affecting others.
     */
    public static @NotNull Arch[] supported() {
        return new Arch[] {X86_64, X86_32, ARM_64, ARM_32, PPC_64, PPC_64LE};
    }

    public boolean isUnknown() {
        return this == UNKNOWN || this == UNKNOWN_32 || this == UNKNOWN_64;
    }

    public @NotNull String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getName();
    }

    /** @param name {@link #getName()} */
    public static @NotNull Arch fromName(@NotNull String name) {
        // Matches the names given to the constants, such as "x86-64", not os.arch values such as
        // "amd64", which give UNKNOWN here; the match is exact and case-sensitive.
        for (Arch arch : values()) {
            if (arch.name.equals(name)) {
                return arch;
            }
        }
        return UNKNOWN;
    }

    /** Guesses the architecture from a descriptive OS / VM string. */
    public static @NotNull Arch fromOsName(@NotNull String osName) {
        if (osName.isEmpty()) {
            return UNKNOWN;
        }
        // Tests run in order, so a string containing both "x86_64" and "ppc64-64" gives X86_64;
        // the final "64-Bit" check is case-sensitive.
        if (osName.contains("amd64-64") || osName.contains("x86_64")) {
            return X86_64;
        }
        if (osName.contains("ppc64-64")) {
            return PPC_64;
        }
        return osName.contains("64-Bit") ? UNKNOWN_64 : UNKNOWN_32;
    }

    public static @NotNull Arch fromDumpOutput(@NotNull String dump) {
        final String needle = "os.arch = ";
        // Only the first trimmed line beginning with "os.arch = " counts, e.g. "  os.arch =
        // aarch64" gives ARM_64.
        for (String line : dump.split("\n")) {
            line = line.trim();
            if (line.startsWith(needle)) {
                return Arch.fromArchName(Strings.substringAfter(line, needle));
            }
        }
        return UNKNOWN;
    }

    /**
     * Reads the architecture from the OS_ARCH entry of the "release" file of the Java
     * distribution the given executable belongs to.
     */
    public static @NotNull Arch fromReleaseFile(@NotNull String javaExe) {
        Path binDir =
                Paths.get(javaExe).getParent(); // e.g. /usr/lib/jvm/java-1.8.0-openjdk/jre/bin/java
        if (binDir != null) {
            Path releaseFile = binDir.resolveSibling("release");
            // e.g. /usr/lib/jvm/java-1.8.0-openjdk/release
            if (Files.isRegularFile(releaseFile)) {
                Properties props = new Properties();
                try (InputStream in = Files.newInputStream(releaseFile)) {
                    props.load(in);
                    // A missing OS_ARCH entry is passed on as an empty string rather than null.
                    String arch =
                            Strings.unquote(
                                    Strings.nullToEmpty(props.getProperty("OS_ARCH")));
                    return Arch.fromArchName(arch);
                } catch (Exception e) {
                    // unreadable file: architecture stays unknown
                }
            }
        }
        return Arch.UNKNOWN;
    }

    /** Maps an architecture name such as the value of {@code os.arch} to a constant. */
    private static @NotNull Arch fromArchName(@NotNull String archName) {
        if (Strings.isBlank(archName)) {
            return Arch.UNKNOWN;
        }

        // Comparisons are exact and case-sensitive, so "AMD64" falls through to the bitness rule
        // below and gives UNKNOWN_64.
        if ("x86_64".equals(archName) || "amd64".equals(archName)) {
            return X86_64;
        } else if ("i386".equals(archName) || "i586".equals(archName) || "x86".equals(archName)) {
            return X86_32;
        } else if ("ppc64".equals(archName)) {
            return PPC_64;
        } else if ("ppc64le".equals(archName)) {
            return PPC_64LE; // Little Endian
        } else if ("arm".equals(archName)) {
            return ARM_32;
        } else if ("aarch64".equals(archName) || "arm64".equals(archName)) {
            return ARM_64;
        }
        // Unrecognised names keep only bitness, e.g. "riscv64" is UNKNOWN_64 and "mips" is
        // UNKNOWN_32.
        return archName.contains("64") ? UNKNOWN_64 : UNKNOWN_32;
    }

    /**
     * Returns this if known, otherwise the supplied architecture; an unknown architecture with
     * known bitness is kept when the supplier knows nothing either.
     */
    public @NotNull Arch orElse(@NotNull Supplier<Arch> fallback) {
        // The fallback runs only for the unknown constants. Plain UNKNOWN returns whatever the
        // fallback gives, even UNKNOWN_32, while UNKNOWN_64.orElse(() -> X86_64) gives X86_64 and
        // UNKNOWN_64.orElse(() -> UNKNOWN) stays UNKNOWN_64.
        switch (this) {
            case UNKNOWN:
                return fallback.get();
            case UNKNOWN_32:
            case UNKNOWN_64:
                final @NotNull Arch detected = fallback.get();
                return detected != UNKNOWN ? detected : this;
            default:
                return this;
        }
    }
}
