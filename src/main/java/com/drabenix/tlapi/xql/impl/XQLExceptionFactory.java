/*
 * Maps a connector ResourceException to the XQLException subclass matching its wrapped error
 * category, otherwise a plain XQLException; each StatementImpl caller shown logs the result before
 * throwing it.
 */
package com.drabenix.tlapi.xql.impl;

import com.drabenix.error.TLMessageEnabled;
import com.drabenix.error.eis.AuthenticationException;
import com.drabenix.error.eis.ConnectionException;
import com.drabenix.error.eis.ExecutionException;
import com.drabenix.error.eis.TransactionException;
import com.drabenix.tlapi.xql.XQLAuthenticationException;
import com.drabenix.tlapi.xql.XQLConnectionException;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.tlapi.xql.XQLExecuteException;
import com.drabenix.tlapi.xql.XQLTransactionException;

import javax.resource.ResourceException;

/**
 * Converts ResourceExceptions into the matching XQLException subclass.
 *
*/

public final class XQLExceptionFactory {
    public static XQLException generateXQLException(ResourceException ex) {
        assert(ex!= null) : "Error: The paraneter 'resourceException' must not be NULL.";

        if(ex instanceof TLMessageEnabled) {
			// The category comes from the exception returned by getTLException, not from ex's own
			// class.
			TLMessageEnabled tlException = 
		    	((TLMessageEnabled)ex).getTLException();

			// Authentication types from two packages both map here; checks are first-match, so
			// this order decides the result for any type fitting several.
			if(tlException instanceof AuthenticationException || tlException instanceof com.drabenix.error.system.AuthenticationException) {
	            return new XQLAuthenticationException(ex);
			} else if(tlException instanceof ConnectionException) {
		    	return new XQLConnectionException(ex);
            } else if(tlException instanceof TransactionException) {
		    	return new XQLTransactionException(ex);
            } else if(tlException instanceof ExecutionException ) {
		    	return new XQLExecuteException(ex);
			} 
        }

        // Reached when ex is not TLMessageEnabled or its wrapped exception fits none of the four
        // categories.
        return new XQLException(ex);
    }
}
