package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.xql.XQLWarning;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * A non-fatal exception for Business Object Operations.
 */
public final class BusinessObjectWarning {

    /**
     * Every accessor delegates to this field. A null passed to the constructor makes each of them
     * throw NullPointerException.
     */
    private final XQLWarning m_xqlWarning;

    /**
     * Create a wrapper around an XQLWarning.
     * @param warning XQLWarning to wrap
     */
    public BusinessObjectWarning( XQLWarning warning ) {
        m_xqlWarning = warning;
    }

    /**
     * Returns a pointer to the next wrapped <code>XQLWarning</code>.
     * @return the next warning, or null if there is none
     */
    public BusinessObjectWarning getNextWarning() {
        // Each call wraps the next warning in a new object, so two calls give distinct but
        // equivalent wrappers. Compare them by content, not identity.
        final XQLWarning next = m_xqlWarning.getNextWarning();
        if (next != null) {
            return new BusinessObjectWarning( next );
        }
        // A null return ends the warning chain.
        return null;
    }

    /**
     * Gets the error code associated with the wrapped <code>XQLWarning</code>.
     */
    public final String getErrorCode() {
        return m_xqlWarning.getErrorCode();
    }

    /**
     * Gets the error message associated with the wrapped <code>XQLWarning</code>.
     */
    public final String getMessage() {
       return m_xqlWarning.getMessage();
    }

    /**
     * Gets the localized-error message associated with the wrapped <code>XQLWarning</code>.
     */
    public final String getLocalizedMessage() {
        return m_xqlWarning.getLocalizedMessage();
    }

    /**
     * Print the stack trace to standard err
     */
    public final void printStaceTrace() {
        m_xqlWarning.printStackTrace();
    }

    /**
     * Print the stack trace to a PrintWriter.
     * @param writer
     */
    public final void printStackTrace( PrintWriter writer) {
        m_xqlWarning.printStackTrace( writer );
    }

    /**
     * Print the stack trace to a PrintStream.
     * @param stream
     */
    public final void printStackTrace( PrintStream stream) {
        m_xqlWarning.printStackTrace( stream );
    }

    /**
     * Return a string representation of the wrapped <code> XQLWarning</code>.
     */
    public final String toString() {
        return "<com.drabenix.tlapi.boa.BusinessObjectException>: " + m_xqlWarning.toString();
    }
}
