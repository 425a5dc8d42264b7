package com.drabenix.tlapi.xql;

import javax.resource.cci.ResourceWarning;

/****************************************************************************/
/**
 * <p>This class is used to report problems or suggestions 
 * while processing a request to the XQL Source.</p>
 *
 */
public class XQLWarning extends ResourceWarning {
  /**
   *  Constructor
   *  <p/>
   *  @param reason Information describing the exception
   */
  public  XQLWarning (String reason)
  {
    super(reason);
  }      

  /**
   *  Constructor
   *  <p/>
   *  @param reason  Information describing the exception
   *  @param code    Code describing the exception.
   */
  public  XQLWarning (String reason, final String code)
  {
    super(reason,code);
  }      

  /**
   *  ResourceWarning based constructor
   *  <p/>
   *  @param cEx  ResourceWarning(unchecked)
   */
  public  XQLWarning (ResourceWarning cEx)
  {
    // Message and error code are copied, so a wrapped ResourceWarning keeps both values. The
    // ", error code: " suffix getMessage() adds is taken off, or every wrap would add another.
    super(cEx.getErrorCode() == null ? cEx.getMessage()
        : cEx.getMessage().replace(", error code: " + cEx.getErrorCode(), ""), cEx.getErrorCode());
    // The link is carried over so that getNextWarning can keep walking the original chain past
    // this wrapper.
    setLinkedWarning(cEx.getLinkedWarning());
  }
  
  /**
   * Retrieves the warning chained to this warning object by setLinkedWarning.
   * A null value is returned if there are no additional warnings.
   *
   * @return the next warning or null if none 
   */
  public XQLWarning getNextWarning() {
    XQLWarning ret = null;

    // The chain ends when the linked warning is null.
    ResourceWarning cause = getLinkedWarning();

    // Each call wraps the next link in a new XQLWarning. Callers walk the chain by calling
    // getNextWarning on each returned warning until null comes back.
    if(cause != null)
      ret = new XQLWarning(cause);

    return ret;
  }

}
