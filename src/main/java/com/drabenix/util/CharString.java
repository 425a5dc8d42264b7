package com.drabenix.util;

/**
 * An immutable character sequence over the characters of a string, for the utilities that take
 * character sequences (for example the XML encoder).
 */
public final class CharString implements CharSequence
{
    private final String m_value;

    /**
     * Creates a character string holding the characters of <code>value</code>.
     * @param value The characters.
     */
    public CharString(String value)
    {
        m_value = value;
    }

    public int length()
    {
        return m_value.length();
    }

    public char charAt(int index)
    {
        return m_value.charAt(index);
    }

    public CharSequence subSequence(int start, int end)
    {
        return new CharString(m_value.substring(start, end));
    }

    public String toString()
    {
        return m_value;
    }
}
