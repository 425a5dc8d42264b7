/*
 * Checked exception for business-object failures, built from a message, a cause, or both; the
 * two-argument form is package-private.
 */
package com.drabenix.tlapi.boa.exceptions;

import com.drabenix.error.TLException;

public class BusinessObjectException extends TLException {

    public BusinessObjectException(Exception e) {
        super(e);
    }

    public BusinessObjectException(String s) {
        super(s);
    }

    /* default */ BusinessObjectException(String s, Exception e) {
        super(s, e);
    }
}
