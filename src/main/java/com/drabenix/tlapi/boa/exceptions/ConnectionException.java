/*
 * Another final BusinessObjectException subtype; its constructor just passes the wrapped exception
 * upward.
 */
package com.drabenix.tlapi.boa.exceptions;

public final class ConnectionException extends BusinessObjectException {

    public ConnectionException(Exception e) {
        super(e);
    }
}
