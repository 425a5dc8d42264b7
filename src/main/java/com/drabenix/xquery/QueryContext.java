package com.drabenix.xquery;

import com.drabenix.xquery.io.InputSourceStream;

import java.util.Iterator;

/**
 * What a caller supplies with a query: the external variable bindings, the input documents, and
 * a log for the warnings the query raises.
 */
public interface QueryContext {

	/**
	 * @return an iterator over the bindings.
	 */
	Iterator<ExternalVariable> getBindings();

	/**
	 * @return the number of input documents.
	 */
	int getStreamCount();

	/**
	 * @param index 0 to <code>getStreamCount() - 1</code>.
	 * @return that input document.
	 */
	InputSourceStream getStream(int index);

	/**
	 * Records a message raised while the query ran.
	 *
	 * @param level how serious it is: 16 for a general system error, 8 for a general system
	 *        warning, 4 for anything else.
	 * @param message the message.
	 */
	void log(int level, String message);
}
