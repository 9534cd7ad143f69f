/*
 * Fixed tables of named releases with their release instants, one table per product line, each
 * listed from newest to oldest. Each entry's date text is parsed into an Instant when the class
 * initializes its tables. ReleaseLookup scans the Java and .NET tables in order and stops at the
 * first entry released before a given instant. The newest-first order is what makes that answer
 * the latest earlier release.
 */
package com.alvero.license;

import com.alvero.util.DateUtils;

import java.time.Instant;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"OverlyCoupledMethod", "WeakerAccess", "OverlyCoupledClass"})
public class Release {
    // Newest entry first, oldest last. findVersion returns the first entry older than the query
    // and uses the last entry's name in its fallback text, so a new release belongs at the top,
    // with an instant later than every entry below it.
    @NotNull public static final Release PROFILER_RELEASES[] = {
            new Release("Norvale Java Profiler 2023.5"  , "2023-05-31 00:00:00 +0000"),
            new Release("Norvale Java Profiler 2022.9"  , "2022-09-30 00:00:00 +0000"),
            new Release("Norvale Java Profiler 2022.3"  , "2022-03-28 00:00:00 +0000"),
            new Release("Norvale Java Profiler 2021.11" , "2021-11-25 00:00:00 +0000"),
            new Release("Norvale Java Profiler 2021.3"  , "2021-03-16 00:00:00 +0000"),
            new Release("Norvale Java Profiler 2020.9"  , "2020-09-15 00:00:00 +0000"),
            new Release("Norvale Java Profiler 2020.7"  , "2020-07-29 00:00:00 +0000"),
            new Release("Norvale Java Profiler 2019.8"  , "2019-08-01 00:00:00 +0000"),
            new Release("Norvale Java Profiler 2019.1"  , "2019-01-31 00:00:00 +0000"),
            new Release("Norvale Java Profiler 2018.04" , "2018-04-30 00:00:00 +0000"),
            new Release("Norvale Java Profiler 2017.02" , "2017-02-10 00:00:00 +0000"),
            new Release("Norvale Java Profiler 2016.02" , "2016-02-26 00:00:00 +0000"),
            new Release("Norvale Java Profiler 2015"    , "2015-04-02 00:00:00 +0000"),
            new Release("Norvale Java Profiler 2014"    , "2014-08-08 00:00:00 +0000"),
            new Release("Norvale Java Profiler 2013"    , "2013-10-17 00:00:00 +0000"),
            new Release("Norvale Java Profiler 12"      , "2012-12-03 00:00:00 +0000"),
            new Release("Norvale Java Profiler 11"      , "2012-04-10 00:00:00 +0000"),
            new Release("Norvale Java Profiler 10"      , "2011-09-12 00:00:00 +0000"),
            new Release("Norvale Java Profiler 9.5"     , "2010-11-02 00:00:00 +0000"),
            new Release("Norvale Java Profiler 9.0"     , "2010-04-30 00:00:00 +0000"),
            new Release("Norvale Java Profiler 8.0"     , "2009-02-13 00:00:00 +0000"),
            new Release("Norvale Java Profiler 7.5"     , "2008-05-23 00:00:00 +0000"),
            new Release("Norvale Java Profiler 7.0"     , "2007-09-05 00:00:00 +0000"),
            new Release("Norvale Java Profiler 6.0"     , "2006-12-01 00:00:00 +0000"),
            new Release("Norvale Java Profiler 5.5"     , "2006-04-19 00:00:00 +0000"),
            new Release("Norvale Java Profiler 5.1"     , "2006-02-10 00:00:00 +0000"),
            new Release("Norvale Java Profiler 5.0"     , "2005-09-27 00:00:00 +0000"),
            new Release("Norvale Java Profiler 4.0"     , "2005-02-14 00:00:00 +0000"),
    };

    // Follows the same ordering rule and is searched by ReleaseLookup.dotNetVersion. Its entries
    // and instants differ from the Java table in places, so the two tables cannot be merged.
    @NotNull public static final Release DOTNET_RELEASES[] = {
        new Release("Norvale .NET Profiler 2023.5"      , "2023-05-31 00:00:00 +0000"),
        new Release("Norvale .NET Profiler 2022.9"      , "2022-09-30 00:00:00 +0000"),
        new Release("Norvale .NET Profiler 2022.3"      , "2022-03-28 00:00:00 +0000"),
        new Release("Norvale .NET Profiler 2021.11"     , "2021-11-25 00:00:00 +0000"),
        new Release("Norvale .NET Profiler 2021.3"      , "2021-03-16 00:00:00 +0000"),
        new Release("Norvale .NET Profiler 2020.11"     , "2020-11-19 00:00:00 +0000"),
        new Release("Norvale .NET Profiler 2020.7"      , "2020-07-29 00:00:00 +0000"),
        new Release("Norvale .NET Profiler 2019.8"      , "2019-08-01 00:00:00 +0000"),
        new Release("Norvale .NET Profiler 2018.04"     , "2018-04-30 00:00:00 +0000"),
        new Release("Norvale .NET Profiler 2017.02"     , "2017-02-10 00:00:00 +0000"),
        new Release("Norvale .NET Profiler 2016.02"     , "2016-02-26 00:00:00 +0000"),
        new Release("Norvale .NET Profiler 2015"        , "2015-04-02 00:00:00 +0000"),
        new Release("Norvale .NET Profiler 2014"        , "2014-08-27 00:00:00 +0000"),
        new Release("Norvale .NET Profiler 2013"        , "2013-10-30 00:00:00 +0000"),
        new Release("Norvale .NET Profiler 8.0"         , "2012-12-10 00:00:00 +0000"),
        new Release("Norvale .NET Profiler 7.0"         , "2012-04-19 00:00:00 +0000"),
        new Release("Norvale .NET Profiler 6.0"         , "2011-10-10 00:00:00 +0000"),
        new Release("Norvale .NET Profiler 5.0"         , "2010-04-30 00:00:00 +0000"),
        new Release("Norvale .NET Profiler 4.5"         , "2009-09-07 00:00:00 +0000"),
        new Release("Norvale .NET Profiler 4.0"         , "2009-05-19 00:00:00 +0000"),
        new Release("Norvale .NET Profiler 3.0"         , "2007-12-28 00:00:00 +0000"),
        new Release("Norvale .NET Profiler 2.0"         , "2007-01-26 00:00:00 +0000"),
        new Release("Norvale .NET Profiler 1.0"         , "2006-04-21 00:00:00 +0000"),
    };

    // Also newest first. Its date strings carry a different UTC offset from the other two tables;
    // because parsing yields Instants, the entries still compare in absolute time.
    @NotNull public static final Release YOUMONITOR_RELEASES[] = {
        new Release("YouMonitor 2021.6" , "2021-06-28 11:00:00 +0100"),
        new Release("YouMonitor 2020.6" , "2020-06-30 11:00:00 +0100"),
        new Release("YouMonitor 2019.1" , "2019-01-15 11:00:00 +0100"),
    };


    // Returned as is by findVersion; the last entry's name also forms the 'older than' fallback
    // text.
    @NotNull private final String  name;
    // An absolute point in time; findVersion compares it with isBefore, so an instant equal to the
    // query does not count as earlier.
    @NotNull private final Instant releaseDate;

    // The constructor is private, so the three tables above hold the only instances. The name is
    // kept verbatim, and the date text must use the date, time and numeric offset layout the
    // entries show so that DateUtils.DATE_TIME_ZONE can read it.
    private Release(@NotNull final String name, @NotNull final String releaseDate) {
        assert name != null;
        assert releaseDate != null;

        this.name        = name;
        // Parsed once while the static tables are built, so lookups never reparse text.
        this.releaseDate = DateUtils.DATE_TIME_ZONE.parse(releaseDate);
    }

    @NotNull
    @Contract(pure = true)
    public String getName() {
        final String result = name;
        assert result != null;
        return result;
    }

    @NotNull
    @Contract(pure = true)
    public Instant getReleaseDate() {
        final Instant result = releaseDate;
        assert result != null;
        return result;
    }

}
