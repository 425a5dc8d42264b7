package com.drabenix.tlapi.handler;

import com.drabenix.util.ByteArrayReference;

/**
 * A class representing the whitespace markup of a doctype declaration.
 *
 * */
public class DocTypeMarkup
{
    /** Whitespace characters found before the name value of the dtd */
    private ByteArrayReference m_whiteSpaceBeforeName;

    /** Whitespace characters found between the dtd name and externalID.  */
    private ByteArrayReference m_whiteSpaceBeforeExternalId;

    /** Whitespace characters found before the markup */
    private ByteArrayReference m_whiteSpaceBeforeMarkup;

    /** Whitespace characters found between markup and the dtd closing tag */
    private ByteArrayReference m_whiteSpaceBeforeClosingTag;


    /**
     * Any argument may be null. Unlike AttributeMarkup, nothing here is asserted.
     */
    public DocTypeMarkup(ByteArrayReference whiteSpaceBeforeName,
                         ByteArrayReference whiteSpaceBeforeExternalId,
                         ByteArrayReference whiteSpaceBeforeMarkup,
                         ByteArrayReference whiteSpaceBeforeClosingTag
    ) {
        // The references are kept as given. clear() later releases these same objects, which
        // affects any other holder of them.
        this.m_whiteSpaceBeforeName = whiteSpaceBeforeName;
        this.m_whiteSpaceBeforeExternalId = whiteSpaceBeforeExternalId;
        this.m_whiteSpaceBeforeMarkup = whiteSpaceBeforeMarkup;
        this.m_whiteSpaceBeforeClosingTag = whiteSpaceBeforeClosingTag;
    }

    /**
     * Gets the whiteSpaceBeforeName instance.
     *
     * @return The whiteSpaceBeforeName instance.
     */
    public final ByteArrayReference getWhiteSpaceBeforeName()
    {
        return m_whiteSpaceBeforeName;
    }

    /**
     * Sets the whiteSpaceBeforeName instance.
     *
     * @param newWhiteSpaceBeforeName  The new whiteSpaceBeforeName.
     */
    public final void setWhiteSpaceBeforeName(ByteArrayReference newWhiteSpaceBeforeName)
    {
        // Replacing a reference does not release the previous one. Only clear() releases
        // references.
        m_whiteSpaceBeforeName = newWhiteSpaceBeforeName;
    }

    /**
     * Gets the whiteSpaceBeforeExternalId instance.
     *
     * @return The whiteSpaceBeforeExternalId instance.
     */
    public ByteArrayReference getWhiteSpaceBeforeExternalId()
    {
        return m_whiteSpaceBeforeExternalId;
    }

    /**
     * Sets the whiteSpaceBeforeExternalId instance.
     *
     * @param newWhiteSpaceBeforeExternalId  The new whiteSpaceBeforeExternalId.
     */
    public void setWhiteSpaceBeforeExternalId(ByteArrayReference newWhiteSpaceBeforeExternalId)
    {
        m_whiteSpaceBeforeExternalId = newWhiteSpaceBeforeExternalId;
    }

    /**
     * Gets the whiteSpaceBeforeClosingTag instance.
     *
     * @return The whiteSpaceBeforeClosingTag instance.
     */
    public ByteArrayReference getWhiteSpaceBeforeClosingtag()
    {
        return m_whiteSpaceBeforeClosingTag;
    }

    /**
     * Sets the whiteSpaceBeforeClosingTag instance.
     *
     * @param newWhiteSpaceBeforeClosingTag  The new whiteSpaceBeforeClosingTag.
     */
    public void setWhiteSpaceBeforeClosingTag(ByteArrayReference newWhiteSpaceBeforeClosingTag)
    {
        m_whiteSpaceBeforeClosingTag = newWhiteSpaceBeforeClosingTag;
    }

    /**
     * Gets the whiteSpaceBeforeMarkup instance.
     *
     * @return The whiteSpaceBeforeMarkup instance.
     */
    public ByteArrayReference getWhiteSpaceBeforeMarkup()
    {
        return m_whiteSpaceBeforeMarkup;
    }

    /**
     * Sets the whiteSpaceBeforeMarkup instance.
     *
     * @param newWhiteSpaceBeforeMarkup  The new whiteSpaceBeforeMarkup.
     */
    public void setWhiteSpaceBeforeMarkup(ByteArrayReference newWhiteSpaceBeforeMarkup)
    {
        m_whiteSpaceBeforeMarkup = newWhiteSpaceBeforeMarkup;
    }

    /**
     * Releases all of the whitespace buffers and removes any reference to them.
     *
     */
    public void clear()
    {
        // The null checks let clear() run on a partly set instance. A second call does nothing,
        // because every field is already null.
        if (m_whiteSpaceBeforeMarkup != null) {
            // Each reference is released before it is dropped, so the shared object is marked
            // stale for any other holder as well.
            m_whiteSpaceBeforeMarkup.release();
            m_whiteSpaceBeforeMarkup = null;
        }
        if (m_whiteSpaceBeforeClosingTag != null) {
            m_whiteSpaceBeforeClosingTag.release();
            m_whiteSpaceBeforeClosingTag = null;
        }
        if (m_whiteSpaceBeforeExternalId != null) {
            m_whiteSpaceBeforeExternalId.release();
            m_whiteSpaceBeforeExternalId = null;
        }
        if (m_whiteSpaceBeforeName != null) {
            m_whiteSpaceBeforeName.release();
            m_whiteSpaceBeforeName = null;
        }
    }
}
