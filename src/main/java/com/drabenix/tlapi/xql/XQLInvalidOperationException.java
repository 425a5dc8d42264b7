package com.drabenix.tlapi.xql;

/**
 * <p> XQLInvalidOperationException is thrown when performing an invalid operation
 * on an XQLObject.  For example, calling a ResultSet method on a prepared statement. </p>
 **/
public class XQLInvalidOperationException extends XQLException
{
  /**
   *  Constructor
   *  <p/>
   *
   *  @param cEx  ResourceException(unchecked)
   */
  public  XQLInvalidOperationException (Throwable cEx)
  {
    // The wrapped throwable is kept as the cause of this exception.
    super(cEx);
  }

  /**
   *  Constructor
   *  <p/>
   *
   *  @param reason  information describing the exception
   */
  public  XQLInvalidOperationException (String reason)
  {
    // This constructor sets only a message. CachedResultSet instead wraps an
    // InvalidOperationException through the Throwable constructor.
    super (reason);
  }

}
