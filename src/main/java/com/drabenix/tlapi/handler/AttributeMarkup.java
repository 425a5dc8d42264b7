package com.drabenix.tlapi.handler;

import com.drabenix.util.ByteArrayReference;

/**
 * A class representing the markup around an attribute: its quote style
 * and the whitespace surrounding its name and equals sign.
 *
 * */
public class AttributeMarkup
{
    /** <code>true</code> if the attribute contents is enclosed in double quotes */
    private boolean m_isDoubleQuote;

    /** Whitespace characters found before the attribute name.  */
    private ByteArrayReference m_whiteSpaceBeforeName;

    /** Whitespace characters found between the attribute name and the equals sign.  */
    private ByteArrayReference m_whiteSpaceBeforeEquals;

    /** Whitespace characters found between the equals sign and the opening quote.  */
    private ByteArrayReference m_whiteSpaceAfterEquals;

    /** Constructs an AttributeMarkup instance using double quotes and no whitespace references.
     */
    public AttributeMarkup()
    {
        // Only this constructor leaves the whitespace fields null. The getters may then return
        // null even though the other constructor and the setters assert non-null.
        m_isDoubleQuote = true;
        m_whiteSpaceBeforeName = null;
        m_whiteSpaceBeforeEquals = null;
        m_whiteSpaceAfterEquals = null;
    }

    /** Constructs an AttributeMarkup instance with the given markup info.
     *
     * @param isDoubleQuote  <code>true</code> if the attribute contents is enclosed in double quotes
     * @param whiteSpaceBeforeName Whitespace characters found before the attribute name.
     * @param whiteSpaceBeforeEquals  Whitespace characters found between the attribute name and the equals sign.
     * @param whiteSpaceAfterEquals Whitespace characters found between the equals sign and the opening quote.
     */
    public AttributeMarkup(boolean isDoubleQuote,
                    ByteArrayReference whiteSpaceBeforeName,
                    ByteArrayReference whiteSpaceBeforeEquals,
                    ByteArrayReference whiteSpaceAfterEquals)
    {
        // Null is rejected only when assertions are enabled. With them off, null is stored like
        // any other value.
        assert whiteSpaceBeforeName != null : "AttributeMarkup(): whiteSpaceBeforeName is null.";
        assert whiteSpaceBeforeEquals != null : "AttributeMarkup(): whiteSpaceBeforeEquals is null.";
        assert whiteSpaceAfterEquals != null : "AttributeMarkup(): whiteSpaceAfterEquals is null.";

        // The references are stored as given. Later changes to or release of the caller's buffers
        // show through the getters.
        m_whiteSpaceBeforeName = whiteSpaceBeforeName;
        m_isDoubleQuote = isDoubleQuote;
        m_whiteSpaceBeforeEquals = whiteSpaceBeforeEquals;
        m_whiteSpaceAfterEquals = whiteSpaceAfterEquals;
    }


    /**
     * Gets the whiteSpaceBeforeName instance.
     *
     * @return The whiteSpaceBeforeName instance.
     */
    public final ByteArrayReference getWhiteSpaceBeforeName() { return m_whiteSpaceBeforeName; }

    /**
     * Sets the whiteSpaceBeforeName instance.
     *
     * @param newWhiteSpaceBeforeName  The new whiteSpaceBeforeName.
     */
    public final void setWhiteSpaceBeforeName(ByteArrayReference newWhiteSpaceBeforeName) {
        // Setting null is rejected under assertions, so a field cannot be cleared back to the
        // default constructor's null.
        assert newWhiteSpaceBeforeName != null : "AttributeMarkup(): whiteSpaceBeforeName is null.";
        m_whiteSpaceBeforeName = newWhiteSpaceBeforeName;
    }

    /**
     * Gets the whiteSpaceBeforeEquals instance.
     *
     * @return The whiteSpaceBeforeEquals instance.
     */
    public final ByteArrayReference getWhiteSpaceBeforeEquals()
    {
        return m_whiteSpaceBeforeEquals;
    }

    /**
     * Sets the whiteSpaceBeforeEquals instance.
     *
     * @param newWhiteSpaceBeforeEquals  The new whiteSpaceBeforeEquals.
     */
    public final void setWhiteSpaceBeforeEquals(ByteArrayReference newWhiteSpaceBeforeEquals)
    {
        assert newWhiteSpaceBeforeEquals != null : "AttributeMarkup(): whiteSpaceBeforeEquals is null.";
        m_whiteSpaceBeforeEquals = newWhiteSpaceBeforeEquals;
    }

    /**
     * Gets the whiteSpaceAfterEquals instance.
     *
     * @return The whiteSpaceAfterEquals instance.
     */
    public final ByteArrayReference getWhiteSpaceAfterEquals()
    {
        return m_whiteSpaceAfterEquals;
    }

    /**
     * Sets the whiteSpaceAfterEquals instance.
     *
     * @param newWhiteSpaceAfterEquals  The new whiteSpaceAfterEquals.
     */
    public final void setWhiteSpaceAfterEquals(ByteArrayReference newWhiteSpaceAfterEquals)
    {
        assert newWhiteSpaceAfterEquals !=null : "AttributeMarkup(): whiteSpaceAfterEquals is null.";
        m_whiteSpaceAfterEquals = newWhiteSpaceAfterEquals;

    }
    /**
     * Gets the isDoubleQuote instance.
     *
     * @return The isDoubleQuote instance.
     */
    public final boolean isDoubleQuote()
    {
        return m_isDoubleQuote;
    }

    /**
     * Sets the isDoubleQuote instance.
     *
     * @param newIsDoubleQuote  The new isDoubleQuote.
     */
    public final void setIsDoubleQuote(boolean newIsDoubleQuote)
    {
        // Unlike the whitespace setters, there is no check here; any value is accepted.
        m_isDoubleQuote = newIsDoubleQuote;
    }
}
