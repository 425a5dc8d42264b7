package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

/**
 * Membership can be changed from either side, through addToGroup here or through addUser on Group.
 */
public interface User extends BusinessObject
{
    
    /**
     * A TypedArrayList of Groups that this User belongs to.
     * @return TypedArrayList of Groups that this User belongs to.
     */
    TypedArrayList getGroups() throws BusinessObjectException;
    
    /**
     * Adds this User to the given group's membership.
     * @param theGroup - The Group to add this User to
     */
    void addToGroup(Group theGroup) throws BusinessObjectException;
    
    /**
     * Removes this User from the given group's membership.
     * @param theGroup - The Group that this User will be removed from.
     */
    void removeFromGroup(Group theGroup) throws BusinessObjectException;
    
    /**
     * The default database is held as a URI String, not as a Database object.
     */
    String getDefaultDatabaseURI() throws BusinessObjectException;
    
    void setDefaultDatabaseURI(String theUri) throws BusinessObjectException;
    
    /**
     * The password is passed and returned as a plain String.
     */
    String getPassword() throws BusinessObjectException;
    
    void setPassword(String password) throws BusinessObjectException;
    
    String getName() throws BusinessObjectException;
    
    /**
     * Set the name of the User.
     * @param name - The name of the User.
     */
    void setName(String name) throws BusinessObjectException;
    
    /**
     * isEnabled and setEnabled declare BusinessObjectException like the other accessors.
     */
    boolean isEnabled() throws BusinessObjectException;
    
    void setEnabled(boolean isEnabled) throws BusinessObjectException;
    
    
}
