/*
 * Represents one connected session, such as the one Server.connect returns: it reports its user,
 * timing figures as longs and its transaction id, and can begin, commit or roll back a transaction
 * or terminate itself.
 */
package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

public interface Session extends BusinessObject
{
    public String getUserId() throws BusinessObjectException;
    public void beginTransaction() throws BusinessObjectException;
    public void commitTransaction() throws BusinessObjectException;
    public void rollbackTransaction() throws BusinessObjectException;
    public void terminateSession() throws BusinessObjectException;
    public long getStartTime() throws BusinessObjectException;
    public long getIdleTime() throws BusinessObjectException;
    public long getLastActivityTime() throws BusinessObjectException;
    public String getTransactionId() throws BusinessObjectException;
}
