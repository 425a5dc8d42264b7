package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

import java.util.Map;

/**
 *<p>
 * A CacheService instance represents a single web service to register for a CacheDataSource
 */
public interface CacheService extends BusinessObject {

  /**
   * Returns service name
   * 
   * @return name
   *
   * @throws BusinessObjectException
   */
  public String getName() throws BusinessObjectException;
  
  /**
   * Returns service namespace
   * 
   * @return namespace
   *
   * @throws BusinessObjectException
   */
  public String getNamespace() throws BusinessObjectException;
  
  /**
   * Returns service prefix
   * 
   * @return prefix
   *
   * @throws BusinessObjectException
   */
  public String getPrefix() throws BusinessObjectException;
  
  /**
   * Returns service function
   * 
   * @return function
   *
   * @throws BusinessObjectException
   */
  public String getFunction() throws BusinessObjectException;
  
  /**
   * Returns service function namespace
   * 
   * @return function namespace
   *
   * @throws BusinessObjectException
   */
  public String getFunctionNamespace() throws BusinessObjectException;
  
  /**
   * Returns service function prefix
   * 
   * @return function prefix
   *
   * @throws BusinessObjectException
   */
  public String getFunctionPrefix() throws BusinessObjectException;
  
  /**
   * Returns web service URI if used
   * 
   * @return web service URI
   *
   * @throws BusinessObjectException
   */
  public String getWebServiceURI() throws BusinessObjectException;
  
  /**
   * Returns web service port if used
   * 
   * @return web service port
   *
   * @throws BusinessObjectException
   */
  public String getWebServicePort() throws BusinessObjectException;
  
  /**
   * Returns module URI if used
   * 
   * @return module URI
   *
   * @throws BusinessObjectException
   */
  public String getModuleURI() throws BusinessObjectException;
  
  /**
   * Returns the arguments
   * 
   * @return arguments a Map of argument name objects or null
   *
   * @throws BusinessObjectException
   */
  public Map getArguments() throws BusinessObjectException;
    
  /**
   * Returns the TTL for the document within the collection
   * 
   * @return the TTL for the document within the collection
   *
   * @throws BusinessObjectException
   */
  public long getDocumentTTL() throws BusinessObjectException;
      
  /**
   * Returns the TTL for the collection
   * 
   * @return the TTL for the collection
   *
   * @throws BusinessObjectException
   */
  public long getCollectionTTL() throws BusinessObjectException;
  
  /**
   * Sets the service name
   * 
   * @param name service name
   * @param prefix service prefix
   * @param namespace service namespace
   *
   * @throws BusinessObjectException
   */
  public void setName(String name, String prefix, String namespace) throws BusinessObjectException; 
  
  /**
   * Sets the service function
   * 
   * @param function service function
   * @param namespace service function namespace
   *
   * @throws BusinessObjectException
   */
  public void setFunction(String function, String namespace) throws BusinessObjectException; 
  
  /**
   * Sets the web service URI if used
   * 
   * @param webServiceURI web service URI
   * @param webServicePort web service port
   *
   * @throws BusinessObjectException
   */
  public void setWebServiceURI(String webServiceURI, String webServicePort) throws BusinessObjectException;

  /**
   * Sets the module URI if used
   * 
   * @param moduleURI module URI
   *
   * @throws BusinessObjectException
   */
  public void setModuleURI(String moduleURI) throws BusinessObjectException;
  
  /**
   * Sets the arguments
   * 
   * @param arguments a Map of argument name objects or null
   * @param namespace argument namespace
   *
   * @throws BusinessObjectException
   */
  public void setArguments(Map arguments, String namespace) throws BusinessObjectException;
  
  /**
   * Sets the TTL for the document within the collection
   * 
   * @param documentTTL the TTL for the document within the collection
   *
   * @throws BusinessObjectException
   */
  public void setDocumentTTL(long documentTTL) throws BusinessObjectException;
      
  /**
   * Sets the TTL for the collection
   * 
   * @param collectionTTL the TTL for the collection
   *
   * @throws BusinessObjectException
   */
  public void setCollectionTTL(long collectionTTL) throws BusinessObjectException;
  
}
