package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

/**
 *  The interface that separates the concerns an application and the
 *  business logic of the API itself.
 *
 */
public interface BusinessObject {

    /**
     * Retrieves the object's id.
     * If the object is a newly created but unpersisted object, will return null.
     * @return id
     */
    public String getId();

    /**
     * Returns the objects description.
     * @return desription
     * @throws BusinessObjectException if communication with the
     *  management console fails
     */
    public String getDescription() throws BusinessObjectException;


    /**
     * Sets the objects description.
     * Changes take effect when the entity is saved.
     * @param desc The new description for the object
     * @throws BusinessObjectException if communication with the
     *  management console fails
     */
    public void setDescription(String desc) throws BusinessObjectException;

    /**
     * Reloads the data for this object from the server.
     * Changes made locally will be reverted.
     * @throws BusinessObjectException if there is a problem communicating with the management console
     */
    public void refresh() throws BusinessObjectException;

    /**
     * Attempts to save the data for this object on the server.
     * @throws BusinessObjectException if there is a communications problem.
     */
    public void update() throws BusinessObjectException;

    /**
     * Attempts to delete the entity on the server.
     * If the entity is successfully deleted, all further nvocations are undefined.
     * @throws BusinessObjectException
     */
    public void delete() throws BusinessObjectException;

    /**
     * Warnings that can be set if particular data is not available while other data is correct.
     */
    public BusinessObjectWarning getFirstWarning();


    /**
     * Returns an indicator of whether the object contains warnings.
     * @return <code>true</code> if the object contains warnings
     */
    public boolean hasWarnings();

    /**
     * Add a new warning indicator to the object.
     * @param warn Warning to add
     */
    public void setWarning(BusinessObjectWarning warn);
}
