/*
 * Checks ISODate parsing and ISODateParser formatting against one fixed UTC instant. Zone offsets
 * and fractions shorter or longer than three digits must give the same epoch millisecond, and
 * impossible or malformed dates must raise ParseException. A calendar must be written in its own
 * zone and read back to the same instant.
 */
package com.drabenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;

public class ISODateParserTest
{
    /** 2024-03-05T14:07:09.250Z */
    private static final long UTC = 1709647629250L;

    @Test
    public void readsServerDateTimesWithZoneAndFraction() throws ParseException
    {
        assertEquals(UTC, new ISODate("2024-03-05T14:07:09.25Z").getCalendar().getTimeInMillis());
        // 15:07 at +01:00 is 14:07 UTC, and .250123 still gives 250 ms, so the extra fraction
        // digits do not change the result.
        assertEquals(UTC, new ISODate("2024-03-05T15:07:09.250123+01:00").getCalendar().getTimeInMillis());
        // A date with no time is midnight: taking 9.25 s, 14 h and 7 min off the instant leaves
        // 2024-03-05T00:00:00Z.
        assertEquals(UTC - 9250 - 14 * 3600000L - 7 * 60000L,
            new ISODate("2024-03-05Z").getCalendar().getTimeInMillis());
    }

    @Test
    public void refusesImpossibleOrMalformedDates()
    {
        // Each string fails for its own reason: 2023 is not a leap year, month 13, hour 25,
        // unpadded month and day, missing seconds, text after the zone, and empty input.
        for (String bad : new String[] {"2023-02-29T00:00:00Z", "2024-13-01", "2024-03-05T25:00:00",
            "2024-3-5", "2024-03-05T14:07", "2024-03-05T14:07:09Zjunk", ""})
        {
            try
            {
                new ISODate(bad);
                fail("accepted " + bad);
            }
            catch (ParseException expected)
            {
            }
        }
    }

    @Test
    public void writesTheCalendarsOwnDateFirst() throws ParseException
    {
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT-05:00"));
        // UTC minus 15 h is 2024-03-04T23:07:09.250Z, which at -05:00 is 18:07 on the 4th, the
        // date the expected text must carry.
        calendar.setTimeInMillis(UTC - 15 * 3600000L);
        String text = ISODateParser.getInstance().parse(calendar);
        assertEquals("2024-03-04T18:07:09.250-05:00", text);
        assertEquals(calendar.getTimeInMillis(), new ISODate(text).getCalendar().getTimeInMillis());
    }

}
