package com.drabenix.util;

import java.text.ParseException;
import java.util.Calendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Converts between calendars and the ISO 8601 date/time text the server uses
 * (<code>yyyy-MM-dd'T'HH:mm:ss[.fraction][Z|&#177;hh:mm]</code>, or a date alone,
 * with a four-digit year).
 */
public final class ISODateParser
{
    private static final ISODateParser INSTANCE = new ISODateParser();

    private ISODateParser()
    {
    }

    /**
     * Returns the shared parser; it holds no state.
     * @return The parser.
     */
    public static ISODateParser getInstance()
    {
        return INSTANCE;
    }

    /**
     * Writes a calendar as ISO text, <code>yyyy-MM-ddTHH:mm:ss.SSS</code> followed by the
     * calendar's zone offset (<code>Z</code> for UTC). The date and time are those of the calendar
     * in its own time zone, so the first 10 characters are its date.
     * @param calendar The calendar.
     * @return The ISO text.
     */
    public String parse(Calendar calendar)
    {
        StringBuilder text = new StringBuilder(29);
        pad(text, calendar.get(Calendar.YEAR), 4).append('-');
        pad(text, calendar.get(Calendar.MONTH) + 1, 2).append('-');
        pad(text, calendar.get(Calendar.DAY_OF_MONTH), 2).append('T');
        pad(text, calendar.get(Calendar.HOUR_OF_DAY), 2).append(':');
        pad(text, calendar.get(Calendar.MINUTE), 2).append(':');
        pad(text, calendar.get(Calendar.SECOND), 2).append('.');
        pad(text, calendar.get(Calendar.MILLISECOND), 3);
        int offsetMinutes = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60000;
        if (offsetMinutes == 0)
        {
            text.append('Z');
        }
        else
        {
            text.append(offsetMinutes < 0 ? '-' : '+');
            offsetMinutes = Math.abs(offsetMinutes);
            pad(text, offsetMinutes / 60, 2).append(':');
            pad(text, offsetMinutes % 60, 2);
        }
        return text.toString();
    }

    /**
     * Reads ISO text (an xs:dateTime or an xs:date) into a calendar. A date alone means midnight;
     * text without a zone is in the default time zone. Fractions of a second beyond milliseconds
     * are dropped.
     * @param text The ISO text.
     * @return The calendar, in the zone the text names.
     * @throws ParseException When the text is not an ISO date/time or names an impossible one.
     */
    public Calendar toCalendar(String text) throws ParseException
    {
        try
        {
            XMLGregorianCalendar value = DatatypeFactory.newInstance().newXMLGregorianCalendar(text.trim());
            if ((value.getXMLSchemaType() == DatatypeConstants.DATETIME)
                || (value.getXMLSchemaType() == DatatypeConstants.DATE))
            {
                return value.toGregorianCalendar();
            }
        }
        catch (DatatypeConfigurationException | RuntimeException e)
        {
            // reported below
        }
        throw new ParseException("Not an ISO date/time: " + text, 0);
    }

    private static StringBuilder pad(StringBuilder text, int value, int width)
    {
        String digits = Integer.toString(value);
        for (int i = digits.length(); i < width; i++)
        {
            text.append('0');
        }
        return text.append(digits);
    }
}
