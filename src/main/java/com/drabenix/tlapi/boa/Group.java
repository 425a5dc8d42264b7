package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

import java.util.List;

/**
 * A Group holds Users, and User declares addToGroup and removeFromGroup for the same membership
 * from its side. The bulk methods take raw Lists, so the compiler does not check that their
 * elements are Users.
 */
public interface Group extends BusinessObject
{
    
    /**
     * Returns all Users that are members of this Group.
     * @return - A TypedArrayList of all Users that are members of this Group
     */
    TypedArrayList getUsers() throws BusinessObjectException;
    
    /**
     * Adds a user to this Group.
     * @param userToAdd - The User to add to this Group
     */
    void addUser(User userToAdd) throws BusinessObjectException;
    
    /**
     * Adds multiple users as a List to this Group.
     * @param usersToAdd - A List of Users to add to this Group
     */
    void addUsers(List usersToAdd) throws BusinessObjectException;
    
    /**
     * Removes a user from this Group.
     * @param userToRemove - The User to remove from this Group
     */
    void removeUser(User userToRemove) throws BusinessObjectException;
    
    /**
     * Removes multiple users as a List from this Group
     * @param usersToRemove - A List of Users to remove from this Group
     */
    void removeAllUsers(List usersToRemove) throws BusinessObjectException;
    
}
