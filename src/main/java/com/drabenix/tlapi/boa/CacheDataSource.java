package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

import java.util.List;

/**
 *<p>
 * CacheDataSource instances represent XQuery Web Service configurations on a LiveCluster server
 */
public interface CacheDataSource extends DataSource {
  
  /**
   * Gets the registered services
   * 
   * @return List of CacheService objects
   *
   * @throws BusinessObjectException
   */
  public List getServices() throws BusinessObjectException;
  
  /**
   * Gets the status retain time
   * 
   * @return status retain time
   *
   * @throws BusinessObjectException
   */
  public String getStatusRetain() throws BusinessObjectException;
  
  /**
   * Sets the status retain time
   * 
   * @param statusRetain status retain time
   *
   * @throws BusinessObjectException
   */
  public void setStatusRetain(String statusRetain) throws BusinessObjectException;
  
  /**
   * Drops a service
   * 
   * @param id service id
   *
   * @throws BusinessObjectException
   */
  public void dropService(String id) throws BusinessObjectException;
  
  /**
   * Adds a service
   * 
   * @param service service
   *
   * @throws BusinessObjectException
   */
  public void createService(CacheService service) throws BusinessObjectException;
  
  /**
   * Finds matching functions in web service
   * 
   * @param webServiceURI web service URI
   * @param webServicePort web service port
   * @param function optional function name
   * 
   * @return List of ServiceInfo objects 
   *
   * @throws BusinessObjectException
   */
  public List findMatchingWebServiceFunctions(String webServiceURI, String webServicePort, String function) throws BusinessObjectException;
  
  /**
   * Finds stored procedures
   * 
   * @return List of ServiceInfo objects 
   *
   * @throws BusinessObjectException
   */
  public List findStoredProcedures() throws BusinessObjectException;
  
  /**
   * Finds modules
   * 
   * @return List of ModuleInfo objects 
   *
   * @throws BusinessObjectException
   */
  public List findModules() throws BusinessObjectException;
  
  /**
   * Find module function names
   *  
   * @param moduleURI module URI
   * 
   * @return List of function names (Strings)
   *
   * @throws BusinessObjectException
   */
  public List findModuleFunctions(String moduleURI) throws BusinessObjectException;
  
  /**
   * Find namespace for prefix
   *  
   * @param prefix the prefix to lookup
   * 
   * @return namespace corresponding to prefix
   *
   * @throws BusinessObjectException
   */
  public String findNamespaceForPrefix(String prefix) throws BusinessObjectException;
  
}
