package com.drabenix.util;

import java.text.ParseException;
import java.util.Calendar;

/**
 * A date/time read from the ISO 8601 text the server sends (see {@link ISODateParser}).
 */
public final class ISODate
{
    private final Calendar m_calendar;

    /**
     * Reads the ISO text.
     * @param isoText The date/time, for example <code>2024-03-05T14:07:09.25+01:00</code>.
     * @throws ParseException When the text is not an ISO date/time.
     */
    public ISODate(String isoText) throws ParseException
    {
        m_calendar = ISODateParser.getInstance().toCalendar(isoText);
    }

    /**
     * Returns a copy of the calendar, in the zone the text named.
     * @return The calendar.
     */
    public Calendar getCalendar()
    {
        return (Calendar)m_calendar.clone();
    }
}
