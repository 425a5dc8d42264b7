package com.drabenix.tlapi.handler;

/**
 * A mechanism for informing the user that warnings occurred during parsing.
 */
public interface WarningHandler {
    /**
     * Adds a warning to the end of the warning list.
     */
    public void addWarning(String message, String typeErrorLocator);
}
