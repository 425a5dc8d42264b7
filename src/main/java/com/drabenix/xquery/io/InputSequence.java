package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;

/**
 * A cursor over the items of a sequence, positioned on its first item to begin with.
 */
public interface InputSequence {

	/**
	 * Sends the current item to <code>output</code> as events, without calling
	 * <code>setComplete</code>.
	 *
	 * @param depth the depth of the item's top node.
	 */
	void storeAll(OutputSequence output, int depth) throws TLException;

	/**
	 * @return true when an item follows the current one.
	 */
	boolean hasNext();

	/**
	 * Moves to the next item.
	 *
	 * @return false when there was none.
	 */
	boolean next();
}
