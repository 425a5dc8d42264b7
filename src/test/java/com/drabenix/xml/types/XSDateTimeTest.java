/*
 * Checks that XSDateTime reads an xs:dateTime with a zone as epoch milliseconds and ignores
 * surrounding whitespace.
 */
package com.drabenix.xml.types;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XSDateTimeTest
{
    @Test
    public void readsServerTimeWithZoneAsEpochMillis()
    {
        // 12:30:00.250 at +01:00 is 11:30:00.250 UTC.
        assertEquals(1709292600250L, new XSDateTime("2024-03-01T12:30:00.250+01:00").getDateTime());
        // The same instant written in UTC with no fraction gives 250 ms less, despite the leading
        // space and trailing newline.
        assertEquals(1709292600000L, new XSDateTime(" 2024-03-01T11:30:00Z\n").getDateTime());
    }
}
