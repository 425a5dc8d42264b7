package com.drabenix.tlapi.xql;

/**
 * <p> XQLInvalidEncodingException is thrown when manipulating a document's
 * encoding. </p>
 **/
public class XQLInvalidEncodingException extends XQLException
{
  /**
   *  Constructor
   *  <p/>
   *
   *  @param cEx  ResourceException(unchecked)
   */
  public  XQLInvalidEncodingException (Throwable cEx)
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
  public  XQLInvalidEncodingException (String reason)
  {
    // This constructor sets only a message; no cause is attached.
    super (reason);
  }
}
