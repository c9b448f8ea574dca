// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.core.iapi.math;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

/**
 * Model dates are numbers of days since 30 December 1899, with the time of day as the fraction,
 * in local time.
 */
public final class SubxDateTime
{
    private static final LocalDateTime cDayZero = LocalDateTime.of(1899, 12, 30, 0, 0);
    private static final long cMillisPerDay = 24L * 60 * 60 * 1000;

    private SubxDateTime()
    {
    }

    public static long convertSytalinDateToMillis(double date)
    {
        long millis = Math.round(date * cMillisPerDay);
        LocalDateTime time = cDayZero.plusDays(Math.floorDiv(millis, cMillisPerDay))
            .plusNanos(Math.floorMod(millis, cMillisPerDay) * 1_000_000L);
        return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public static double convertMillisToSytalinDate(long millis)
    {
        LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
        return cDayZero.until(time, ChronoUnit.MILLIS) / (double)cMillisPerDay;
    }
}
