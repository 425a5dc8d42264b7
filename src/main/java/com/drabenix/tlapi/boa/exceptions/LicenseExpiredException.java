/*
 * Final subtype of BusinessObjectException for expired licences, with the same message and cause
 * constructors, all of them public here.
 */
package com.drabenix.tlapi.boa.exceptions;

public final class LicenseExpiredException extends BusinessObjectException {

    public LicenseExpiredException(Exception e) {
        super(e);
    }

    public LicenseExpiredException(String s) {
        super(s);
    }

    public LicenseExpiredException(String s, Exception e) {
        super(s, e);
    }
}
