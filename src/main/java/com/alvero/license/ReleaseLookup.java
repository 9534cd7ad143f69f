/*
 * Maps an instant to the name of the latest listed release before it, for the Java or .NET table,
 * through one shared linear scan.
 */
package com.alvero.license;

import java.time.Instant;

import org.jetbrains.annotations.NotNull;

public final class ReleaseLookup {
    @NotNull
    public static String profilerVersion(@NotNull final Instant releaseDate) {
        assert releaseDate != null;

        final String result = findVersion(releaseDate, Release.PROFILER_RELEASES);

        assert result != null;
        return result;
    }

    @NotNull
    public static String dotNetVersion(@NotNull final Instant releaseDate) {
        assert releaseDate != null;

        final String result = findVersion(releaseDate, Release.DOTNET_RELEASES);

        assert result != null;
        return result;
    }


    @NotNull
    private static String findVersion(@NotNull final Instant releaseDate, @NotNull final Release[] releases) {
        assert releaseDate != null;
        assert releases != null;

        // releases are listed newest first, so the first one released before the date wins
        for (final Release release : releases) {
            // Strict comparison: when the query equals an entry's instant, that entry is skipped
            // and the next older one is returned.
            if (release.getReleaseDate().isBefore(releaseDate)) {
                final String name = release.getName();
                assert name != null;
                return name;
            }
        }

        // Reached only when no entry is earlier; the table must be non-empty, since this line
        // reads its last element.
        final String result = "older than " + releases[releases.length - 1].getName();

        assert result != null;
        return result;
    }

}
