package com.drabenix.util;

/**
 * Fills the placeholders <code>{0}</code>, <code>{1}</code>, ... of a pattern with arguments.
 * <p>
 * Unlike {@link java.text.MessageFormat}, nothing else in the pattern is special: apostrophes,
 * and braces that do not enclose only a decimal argument index, are copied as they are, so the
 * pattern may be program text such as an XQuery. A placeholder whose index has no argument is
 * also copied as it is. Arguments are inserted as their text, without escaping.
 */
public final class MessageFormat
{
    private MessageFormat()
    {
    }

    /**
     * Returns the pattern with each placeholder <code>{n}</code> replaced by
     * <code>arguments[n]</code>.
     * @param pattern The pattern.
     * @param arguments The arguments.
     * @return The formatted text.
     */
    public static String format(String pattern, Object[] arguments)
    {
        StringBuilder result = new StringBuilder(pattern.length() + 64);
        int length = pattern.length();
        int i = 0;
        while (i < length)
        {
            char c = pattern.charAt(i);
            if (c == '{')
            {
                int end = i + 1;
                while ((end < length) && (pattern.charAt(end) >= '0') && (pattern.charAt(end) <= '9'))
                {
                    end++;
                }
                if ((end > i + 1) && (end < length) && (pattern.charAt(end) == '}') && (end - i < 10))
                {
                    int index = Integer.parseInt(pattern.substring(i + 1, end));
                    if ((arguments != null) && (index < arguments.length))
                    {
                        result.append(String.valueOf(arguments[index]));
                        i = end + 1;
                        continue;
                    }
                }
            }
            result.append(c);
            i++;
        }
        return result.toString();
    }
}
