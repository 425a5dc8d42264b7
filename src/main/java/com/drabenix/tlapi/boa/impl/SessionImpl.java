/*
 * Holds a snapshot of one server session. setDataObject copies a session data object into fields,
 * converting the two ISO timestamps to epoch milliseconds and the idle time from text to a long.
 * Getters read only those fields, while the transaction and termination methods forward to the
 * DataManager with this session or its id. Fields stay at zero or null until setDataObject runs,
 * and the per-query getters index into the array it stored.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Session;
import com.drabenix.tlapi.boa.dataobjects.QueryType;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.ISODate;

import java.text.ParseException;
import java.util.Date;

public final class SessionImpl extends AbstractImpl implements Session {
  /**
   * Set once at construction; setDataObject never changes it.
   */
  private final String m_userId;
  private long m_idleTime;
  private long m_startTime;
  private long m_lastActivityTime;
  private String m_transactionId;
  private QueryType[] m_queryList;

  SessionImpl(String id, DataManager dataManager, String userId) {
    super(id, dataManager);
    m_userId = userId;
  }

  @Override
  public final void setDataObject(Object dataObject)
  {
    com.drabenix.tlapi.boa.dataobjects.Session sdo = (com.drabenix.tlapi.boa.dataobjects.Session)dataObject;
    
    try {
      ISODate sidoStart = new ISODate(sdo.getStartTime());
      ISODate sidoLastActivity = new ISODate(sdo.getLastActivityTime());
      
      // A non-numeric idle time throws NumberFormatException, which is not caught below but is
      // itself an IllegalArgumentException.
      m_idleTime = Long.parseLong(sdo.getIdleTime());

      m_startTime = sidoStart.getCalendar().getTimeInMillis();
      m_lastActivityTime = sidoLastActivity.getCalendar().getTimeInMillis();
      
      m_transactionId = sdo.getTransactionId();
      
      m_queryList = sdo.getQuery();
      
    } catch(ParseException e) {
      // A ParseException is rethrown as an unchecked IllegalArgumentException with the original
      // kept as its cause, since setDataObject declares no checked exceptions.
      IllegalArgumentException iae = new IllegalArgumentException("Invalid date/time format");
      iae.initCause(e);
      throw iae;
    }

  }
  
  public final String getUserId() {
    return(m_userId);
  }
  
  public final void beginTransaction() throws BusinessObjectException {
    // The three transaction methods differ only in the code passed: 0 for begin, 1 for commit, 2
    // for rollback.
    getDataManager().manageTransaction(this, 0);
  }
  
  public final void commitTransaction() throws BusinessObjectException {
    getDataManager().manageTransaction(this, 1);
  }

  public final void rollbackTransaction() throws BusinessObjectException {
    getDataManager().manageTransaction(this, 2);
  }

  public final int queryCount() {
    // Returns 0 when no query array was stored, so callers can loop to queryCount() without a null
    // check.
    if (m_queryList == null)
      return 0;
    return(m_queryList.length);
  }
  
  public final String getQueryContent(int idx){
    
    // idx must lie in 0 to queryCount() minus 1; a null array throws NullPointerException and an
    // index out of range throws ArrayIndexOutOfBoundsException.
    return(m_queryList[idx].getContent());
  }
  
  public final String getQueryTransactionId(int idx){
    return(m_queryList[idx].getTransactionId());
  
  }
  
  
  public final String getQueryRequestId(int idx){
    return(m_queryList[idx].getRequestId());
  
  }
  
  public final Date getQueryStartTime(int idx){
    return(m_queryList[idx].getStartTime());
  
  }
  
  public final Date getQueryEndTime(int idx){
    return(m_queryList[idx].getEndTime());  
  }

  public final void terminateSession() throws BusinessObjectException {
    // Uses the same DataManager call as ServerProxy.terminateSession, passing this session's own
    // id.
    getDataManager().killActiveSession( getId() );
    
  }

  public final long getStartTime() { 
    return (m_startTime);
  }
  
  public final long getIdleTime() {
    return (m_idleTime);
  }

  public final long getLastActivityTime() {
    return (m_lastActivityTime);
  }
  
  public final String getTransactionId() {
    // can be null, so don't allow this to be used client side without testing
    return (m_transactionId);
  }
  
  public final void update() throws BusinessObjectException {}
  public final void delete() throws BusinessObjectException {}
}
