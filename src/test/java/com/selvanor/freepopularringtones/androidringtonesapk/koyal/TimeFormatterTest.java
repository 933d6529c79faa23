/*
 * Pins down TimeFormatter.format on milliseconds: m:ss below an hour, h:mm:ss from 3600000 on,
 * with leftover milliseconds dropped, so 65999 gives 1:05, not 1:06.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest
{
    @Test
    public void formatsMinutesUnderAnHourAndHoursFromOneHour()
    {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("10:02:03", TimeFormatter.format(36123000));
    }
}
