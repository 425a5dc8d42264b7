/*
 * Reports a transaction's session, user, status and timing; only abort can throw
 * BusinessObjectException.
 */
package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

public interface Transaction extends BusinessObject{
	
	public long getDuration();
	public String getSessionId();
	public String getStartTime();
	public String getStatus();
	public String getUserId();
	
	public void abort() throws BusinessObjectException;
}
