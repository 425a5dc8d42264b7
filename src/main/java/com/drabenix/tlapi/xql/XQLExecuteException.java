package com.drabenix.tlapi.xql;

/**
 * <p> XQLExecuteException is thrown , if it cannot process query internally.
 **/
public class XQLExecuteException extends XQLException
{
  /**
   *  Constructor
   *  <p/>
   *
   *  @param cEx  ResourceException(unchecked)
   */
  public  XQLExecuteException (Exception cEx)
  {
    // The wrapped exception is kept as the cause of this exception.
    super(cEx);
  }
}
