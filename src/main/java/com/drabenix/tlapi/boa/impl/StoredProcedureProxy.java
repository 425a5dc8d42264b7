package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Server;
import com.drabenix.tlapi.boa.StoredProcedure;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

import java.util.Properties;

public class StoredProcedureProxy extends AbstractProxy implements
    StoredProcedure {

  public StoredProcedureProxy(String spId, Server aServer) {
  
    super(spId);
    // The Server sets this proxy's DataManager through provideDataManager, so a later loadImpl can
    // build the impl with it.
    aServer.provideDataManager(this);
  }
  
  

  @Override
  public String getDescription() throws BusinessObjectException {
    return null;
  }

  @Override
  public void setDescription(String desc) throws BusinessObjectException {

  }

  @Override
  public void refresh() throws BusinessObjectException {

  }

  public void update() throws BusinessObjectException {

  }

  public void delete() throws BusinessObjectException {

  }

  public Properties getPermissionsByGroup(String groupId) throws BusinessObjectException {
    return null;
  }

  public void updatePermissionsByGroup(String groupId, Properties props) throws BusinessObjectException {
    // This is the one call that reaches StoredProcedureImpl, which does the save and wraps any
    // failure.
    getSPImpl().updatePermissionsByGroup(groupId, props);
  }


  @Override
  protected void loadImpl() throws BusinessObjectException {
    if ( m_impl == null) {
      m_impl = new StoredProcedureImpl(getId(), getDataManager());
    }
  }

  private StoredProcedureImpl getSPImpl() throws BusinessObjectException {
    // loadImpl itself checks for null too, so the check here only skips a redundant call.
    if (m_impl == null)
      loadImpl();
    
    return (StoredProcedureImpl)getImpl();
  }
  
  public String getURI() {
    // Builds the same address as StoredProcedureImpl.getURI, so proxy and impl agree for a given
    // id.
    return( "xquery://procedures/" + getId());
  }
}
