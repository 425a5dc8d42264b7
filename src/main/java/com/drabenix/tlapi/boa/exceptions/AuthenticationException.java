/*
 * A final BusinessObjectException subtype that only hands its causing exception to the superclass.
 */
package com.drabenix.tlapi.boa.exceptions;

public final class AuthenticationException extends BusinessObjectException {

    public AuthenticationException(Exception e) {
        super(e);
    }
}
