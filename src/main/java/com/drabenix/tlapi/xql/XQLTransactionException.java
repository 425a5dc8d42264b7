package com.drabenix.tlapi.xql;

import javax.resource.ResourceException;

/**
 * <p> A base exception for all errors involving transactions.
 **/
public class XQLTransactionException extends XQLException
{

  /**
   *  Constructor
   *  <p/>
   *  @param reason  Information describing the exception
   */
  public  XQLTransactionException (String reason)
  {
    // This constructor sets only a message; no cause is attached.
    super(reason);
  }

  /**
   *  Constructor
   *  <p/>
   *  @param reason  Information describing the exception
   *  @param code    Code describing the exception.
   */
  public  XQLTransactionException (String reason, final String code)
  {
    // The code is passed to the parent as its error code.
    super(reason, code);
  }


  /**
   *  ResourceException based constructor
   *  <p/>
   *  @param cEx  ResourceException(unchecked)
   */
  public  XQLTransactionException (ResourceException cEx)
  {
    // The ResourceException becomes the cause, so getNextXQLException can unwrap it.
    super(cEx);
  }

}
