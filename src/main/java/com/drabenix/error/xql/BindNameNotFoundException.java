package com.drabenix.error.xql;

import com.drabenix.error.TLException;

/**
 * Thrown when a name has no data source bound to it.
 */
@SuppressWarnings("serial")
public class BindNameNotFoundException extends TLException {

	public BindNameNotFoundException(final Exception cause) {
		super("xql-datasource-00001", "No data source is bound to the name {0}.", cause);
	}
}
