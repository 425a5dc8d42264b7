package com.drabenix.tlapi.xql;

import com.drabenix.connector.jca.EISResourceException;

import javax.resource.ResourceException;

/****************************************************************************/
/**
 * <p>This is the root class of all exceptions.</p>
 *
 */
public class XQLException extends EISResourceException {

  /**
   * Creates a new <code>XQLException</code> Object.
   *
   * @p.section Constructors
   *
   **/
  public XQLException(Throwable wrappedException) {
    // The wrapped throwable is kept as the cause. getNextXQLException only unwraps it when it is a
    // ResourceException.
    super(wrappedException);
  }

  /**
   * Creates a new <code>XQLException</code> Object.
   *
   * @p.section Constructors
   *
   **/
  public XQLException(String reason) {
    // A message-only exception has no cause set here, so getNextXQLException has nothing of its
    // own to unwrap.
    super(reason);
  }

  /**
   * Creates a new <code>XQLException</code> Object.
   *
   * @p.section Constructors
   *
   **/
  public XQLException(String reason, String SQLState) {
    // The SQLState string is handed to the parent as its error code.
    super(reason,SQLState);
  }

  /**
   * Retrieves the exception chained to this XQLException object as its cause,
   * wrapped in a new XQLException.
   * A null value is returned if the cause is not a ResourceException.
   *
   * @return the next exception or null if none 
   */
  public final XQLException getNextXQLException() {
    XQLException ret = null;
    // The cause is re-wrapped in a new XQLException on every call, so repeated calls return
    // distinct objects.
    Throwable cause = getCause();
    try {
      // A cause that is not a ResourceException fails this cast. That lands in the catch below,
      // which returns null.
      ret = (cause == null) ? null : new XQLException((ResourceException) cause);
    }
    catch(ClassCastException e)
    {
      ret = null;
    }

    return ret;
  }

}
