package com.drabenix.tlapi.handler;

import com.drabenix.util.ByteArrayReference;

import java.io.UnsupportedEncodingException;

/**
 * The <code>AbstractHandler</code> is an abstract implementation of a result handler.
 * It turns stored errors into <code>ServerException</code>s and passes stored
 * warnings on to a <code>WarningHandler</code>.
 *
 */
public abstract class AbstractHandler implements ResultHandler {
    /**
     * An interface class that can be used to report warnings
     * to a listener.
     */
    protected WarningHandler m_warningHandler;

    /**
     * Sets the warning handler which receives the stored warnings.
     *
     * @param warningHandler The warning listener.
     */
    public void setWarningHandler(WarningHandler warningHandler) {
        m_warningHandler = warningHandler;
    }

    /**
     * Stores an error that has occurred.
     *
     * @param codeKey  The error code key.
     * @param codeKeyText The text for the codeKey.
     * @throws Exception Always.  This function will throw a <code>ServerException</code>.
     */
    public void storeError(ByteArrayReference codeKey, ByteArrayReference codeKeyText)
    throws Exception {
        // Either part may be null. The exception then receives null for whichever part is missing.
        String keyText = null;
        String textField = null;

        if (codeKey != null) {
            keyText = codeKey.toString("UTF-8");
        }

        if (codeKeyText != null) {
            textField = codeKeyText.toString("UTF-8");
        }
        // This throws on every call, even when both parts are null. Nothing is kept on the
        // handler.
        throw new ServerException(keyText, textField);
    }

    /**
     * Stores a warning that has occurred.
     *
     * @param codeKey            The warning code key.
     * @param codeKeyText The text for the codeKey.
     */
    public void storeWarning(ByteArrayReference codeKey, ByteArrayReference codeKeyText) {
        // If a conversion throws UnsupportedEncodingException, the warning is dropped without
        // being reported.
        try {
            final String keyText;
            if (codeKey != null) {
                keyText = codeKey.toString("UTF-8"); }
            else {
                keyText = null;
            }
            final String textField;
            if (codeKeyText != null) {
                textField = codeKeyText.toString("UTF-8");
            } else {
                textField = null;
            }

            if (m_warningHandler != null) {
                // Text is passed before key here, the reverse of the ServerException arguments.
                // With no warning handler set, the warning is discarded.
                m_warningHandler.addWarning(textField, keyText);
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
        }
    }
}
