package com.drabenix.util;

import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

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
     * Reads ISO text into a calendar. A date alone means midnight; text without a zone is in the
     * default time zone. Fractions of a second beyond milliseconds are dropped.
     * @param text The ISO text.
     * @return The calendar, in the zone the text names.
     * @throws ParseException When the text is not an ISO date/time or names an impossible one;
     *                        the error offset is where reading stopped.
     */
    public Calendar toCalendar(String text) throws ParseException
    {
        if (text == null)
        {
            throw new ParseException("No date/time given", 0);
        }
        Reader in = new Reader(text.trim());
        int year = in.digits(4, 4);
        in.expect('-');
        int month = in.digits(2, 2);
        in.expect('-');
        int day = in.digits(2, 2);
        int hour = 0;
        int minute = 0;
        int second = 0;
        int millis = 0;
        if (in.accept('T'))
        {
            hour = in.digits(2, 2);
            in.expect(':');
            minute = in.digits(2, 2);
            in.expect(':');
            second = in.digits(2, 2);
            if (in.accept('.'))
            {
                int start = in.m_pos;
                in.digits(1, Integer.MAX_VALUE);
                String fraction = (in.m_text.substring(start, in.m_pos) + "00").substring(0, 3);
                millis = Integer.parseInt(fraction);
            }
        }
        TimeZone zone = TimeZone.getDefault();
        if (in.accept('Z'))
        {
            zone = TimeZone.getTimeZone("UTC");
        }
        else if (in.more() && ((in.peek() == '+') || (in.peek() == '-')))
        {
            char sign = in.next();
            int zoneHours = in.digits(2, 2);
            in.expect(':');
            int zoneMinutes = in.digits(2, 2);
            if ((zoneHours > 14) || (zoneMinutes > 59))
            {
                throw new ParseException("Zone offset out of range: " + text, in.m_pos);
            }
            zone = TimeZone.getTimeZone(String.format("GMT%c%02d:%02d", sign, zoneHours, zoneMinutes));
        }
        if (in.more())
        {
            throw new ParseException("Unexpected text in date/time: " + text, in.m_pos);
        }
        if ((year == 0) || (hour > 23) || (minute > 59) || (second > 59))
        {
            throw new ParseException("Time out of range: " + text, 0);
        }

        GregorianCalendar calendar = new GregorianCalendar(zone);
        calendar.clear();
        calendar.setLenient(false);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, millis);
        try
        {
            // A non-lenient calendar refuses an impossible date (such as February 30) here.
            calendar.getTimeInMillis();
        }
        catch (IllegalArgumentException impossible)
        {
            ParseException pe = new ParseException("Impossible date: " + text, 0);
            pe.initCause(impossible);
            throw pe;
        }
        calendar.setLenient(true);
        return calendar;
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

    /**
     * A cursor over the text being parsed.
     */
    private static final class Reader
    {
        final String m_text;

        int m_pos;

        Reader(String text)
        {
            m_text = text;
        }

        boolean more()
        {
            return m_pos < m_text.length();
        }

        char peek()
        {
            return m_text.charAt(m_pos);
        }

        char next()
        {
            return m_text.charAt(m_pos++);
        }

        boolean accept(char c)
        {
            if (more() && (peek() == c))
            {
                m_pos++;
                return true;
            }
            return false;
        }

        void expect(char c) throws ParseException
        {
            if (!accept(c))
            {
                throw new ParseException("Expected '" + c + "' in date/time: " + m_text, m_pos);
            }
        }

        /**
         * Reads between min and max decimal digits.
         */
        int digits(int min, int max) throws ParseException
        {
            int start = m_pos;
            while (more() && (m_pos - start < max) && (peek() >= '0') && (peek() <= '9'))
            {
                m_pos++;
            }
            if (m_pos - start < min)
            {
                throw new ParseException("Expected " + min + " digits in date/time: " + m_text, m_pos);
            }
            // Only the first 9 digits count, which is all a fraction of a second needs.
            return Integer.parseInt(m_text.substring(start, Math.min(m_pos, start + 9)));
        }
    }
}
