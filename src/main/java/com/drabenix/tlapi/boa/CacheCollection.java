/*
 * Adds cache settings to a native collection: whether entries are cached by query or by URI, a
 * write policy, string options for what happens on cache update and merge, time-to-live values,
 * recurring schedules and a manual refresh. Each getter and setter pair reads or sets one setting,
 * and any of them may fail with BusinessObjectException.
 */
package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

import java.util.List;

public interface CacheCollection extends NativeCollection {

  /**
   * Codes taken by setCacheType and returned by getCacheType.
   */
  public static final int QUERY_CACHE = 0;
  public static final int URI_CACHE = 1;
  /**
   * Codes taken by setWritePolicy and returned by getWritePolicy, from 0 to 2.
   */
  public static final int NONE_WRITE_POLICY = 0;
  public static final int LOCAL_WRITE_POLICY = 1;
  public static final int THROUGH_WRITE_POLICY = 2;
  /**
   * String option values; unlike the int codes above, no method signature here names them, so any
   * setter that takes a String may be meant for them.
   */
  public static final String WAIT = "wait";
  public static final String ERROR = "error";
  public static final String ALLOW = "allow";
  public static final String ORIGINAL = "original";
  public static final String CACHE = "cache";
  
  public int getCacheType() throws BusinessObjectException;
  public void setCacheType(int cacheType) throws BusinessObjectException;
  public String getCacheURI() throws BusinessObjectException;
  public void setCacheURI(String cacheURI) throws BusinessObjectException;
  public String getCriteria() throws BusinessObjectException;
  public void setCriteria(String criteria) throws BusinessObjectException;
  public int getWritePolicy() throws BusinessObjectException;
  public void setWritePolicy(int writePolicy) throws BusinessObjectException;
  public boolean inheritIndexes() throws BusinessObjectException;
  public void setInheritIndexes(boolean inheritIndexes) throws BusinessObjectException;
  public String getOnCacheUpdate() throws BusinessObjectException;
  public void setOnCacheUpdate(String onCacheUpdate) throws BusinessObjectException;
  public String getOnCacheMerge() throws BusinessObjectException;
  public void setOnCacheMerge(String onCacheMerge) throws BusinessObjectException;
  public String getOnUpdateFailureQuery() throws BusinessObjectException;
  public void setOnUpdateFailureQuery(String onUpdateFailureQuery) throws BusinessObjectException;
  public boolean allowTriggering() throws BusinessObjectException;
  public void setAllowTriggering(boolean allowTriggering) throws BusinessObjectException;
  public boolean invalidateCache() throws BusinessObjectException;
  public void setInvalidateCache(boolean invalidateCache) throws BusinessObjectException;
  /**
   * TTL values are strings here, while CacheService holds its TTLs as long.
   */
  public String getCollectionTTL() throws BusinessObjectException;
  public void setCollectionTTL(String collectionTTL) throws BusinessObjectException;
  public String getDocumentTTL() throws BusinessObjectException;
  public void setDocumentTTL(String documentTTL) throws BusinessObjectException;
  /**
   * All eight schedule parts are plain strings, including start and stop times, frequency and
   * unit, so the type system neither parses nor checks them and swapping two arguments still
   * compiles.
   */
  public void addScheduleRecur(String nextStart, String nextStop, String scheduleStart, String scheduleStop, String frequency, String unit, String id, String type) throws BusinessObjectException;
  /**
   * Returns a raw List; its element type is not declared here.
   */
  public List getScheduleRecurs() throws BusinessObjectException;
  public List getCacheStatus() throws BusinessObjectException;
  public void refreshCache() throws BusinessObjectException;

}
