package com.drabenix.tlapi.xql;

/**
 * <p> XQLConnectionException is thrown , if some internals error
 * occur in TeraNode.
 **/
public class XQLConnectionException extends XQLException
{
  /**
   *  Constructor
   *  <p/>
   *
   *  @param cEx  ResourceException(unchecked)
   */
  public  XQLConnectionException (Exception cEx)
  {
    // The wrapped exception is kept as the cause of this exception.
    super(cEx);
  }
}
