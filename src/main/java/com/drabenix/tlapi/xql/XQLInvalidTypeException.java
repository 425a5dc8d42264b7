package com.drabenix.tlapi.xql;

/**
 * <p> XQLInvalidTypeException is thrown when an invalid type is encountered
 * on an XQLObject. </p>
 **/
public class XQLInvalidTypeException extends XQLException
{
  /**
   *  Constructor
   *  <p/>
   *
   *  @param cEx  ResourceException(unchecked)
   */
  public  XQLInvalidTypeException (Throwable cEx)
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
  public  XQLInvalidTypeException (String reason)
  {
    // This constructor sets only a message; no cause is attached.
    super (reason);
  }
}
