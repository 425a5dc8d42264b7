/*
 * Backs a stored procedure by its name. Only updatePermissionsByGroup reaches the DataManager, and
 * getURI builds the procedure's address from its id.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.error.boa.GroupPermissionSaveException;
import com.drabenix.tlapi.boa.StoredProcedure;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

import java.util.Properties;

public class StoredProcedureImpl extends AbstractImpl implements
		StoredProcedure {

  public StoredProcedureImpl(String spName, DataManager dataManager) {
		super(spName, dataManager);
	}

	@Override
	public void setDataObject(Object dataObject) throws BusinessObjectException {
		
	}

	public void update() throws BusinessObjectException {

	}

	public void delete() throws BusinessObjectException {

	}



  public Properties getPermissionsByGroup(String groupId) throws BusinessObjectException {
    return null;
  }




  public void updatePermissionsByGroup(String groupId, Properties props)
      throws BusinessObjectException {

    try {
      // Any exception from the save, checked or not, is wrapped in a GroupPermissionSaveException
      // that carries the group id, which in turn is wrapped in a BusinessObjectException.
      getDataManager().savePermissionsByGroup(this, groupId, props);
    } catch (Exception e) {
      GroupPermissionSaveException gpse = new GroupPermissionSaveException(e);
      gpse.setArguments(groupId);
      throw new BusinessObjectException(gpse);
    }
    
  }

  public String getURI() {
    return( "xquery://procedures/" + getId() );
  }

}
