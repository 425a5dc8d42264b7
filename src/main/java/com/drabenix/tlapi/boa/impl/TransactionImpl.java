/*
 * Holds a read-only snapshot of one server transaction, filled by setDataObject from a
 * TransactionDescriptor. Until that call every field is null or zero. abort is the only method
 * that reaches the DataManager, passing this object to terminateTransaction.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Transaction;
import com.drabenix.tlapi.boa.dataobjects.TransactionDescriptor;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

public final class TransactionImpl extends AbstractImpl implements Transaction {
  private String m_userId;
  private String m_status;
  private String m_startTime;
  private long m_duration;
  private String m_sessionId;

  TransactionImpl(String id, DataManager dataManager) {
    super(id, dataManager);
  }

  @Override
  public final void setDataObject(Object dataObject) 
  {
    TransactionDescriptor tdo = (TransactionDescriptor)dataObject;
    m_userId = tdo.getUser();
    m_status = tdo.getStatus();
    // Unlike SessionImpl, the start time is kept as the descriptor's string and is not converted
    // to milliseconds.
    m_startTime = tdo.getStartTime();
    m_duration = tdo.getDuration();
    m_sessionId = tdo.getSessionId();
  }

  public final long getDuration() {
    return(m_duration);
  }

  public final String getSessionId() {
    return(m_sessionId);
  }

  public final String getStartTime() {
    return(m_startTime);
  }

  public final String getStatus() {
    return(m_status);
  }

  public final String getUserId() {
    return(m_userId);
  }

  public final void abort() throws BusinessObjectException {
    // The transaction is passed as a whole, so the DataManager reads its id and other values from
    // this object.
    getDataManager().terminateTransaction(this);
  }

  public final void update() throws BusinessObjectException {}

  public final void delete() throws BusinessObjectException {}
}
