package com.drabenix.tlapi.xql;

/**
 * <p> XQLAuthenticationException is thrown , if the authentication failed during
 * initialization of the Connection to TeraNode.
 **/
public class XQLAuthenticationException extends XQLException
{
  /**
   *  Constructor
   *  <p/>
   *
   *  @param cEx  ResourceException(unchecked)
   */
  public  XQLAuthenticationException (Exception cEx)
  {
    // The wrapped exception becomes the cause, so getNextXQLException can reach it if it is a
    // ResourceException.
    super(cEx);
  }
}
