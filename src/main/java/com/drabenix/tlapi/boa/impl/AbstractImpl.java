package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.dataobjects.Grant;
import com.drabenix.server.dataobjects.GrantList;
import com.drabenix.tlapi.boa.BusinessObjectWarning;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

import java.util.Iterator;
import java.util.Properties;

/**
 * Base class for all implementation classes.
 */
public abstract class AbstractImpl extends AbstractBusinessObject {

    String m_id;
    String m_newId;
    /**
     * Initialised to an empty string in the constructor.
     */
    String m_description; // this must not be null

    private BusinessObjectWarning m_firstWarning;

    /**
     * The description starts empty, not null, so getDescription never returns null unless
     * setDescription is given null.
     */
    AbstractImpl(String id, DataManager dataManager) {
        m_id = id;
        m_dataManager = dataManager;

        m_description = "";
    }

    /**
     * Retrieves the ID of this object. An ID is a unique identifier that is used to
     * reference a business object.
     * @return ID of this object
     */
    public final String getId() {
        return m_id;
    }

    /**
     * Retrieves the (optional) description of this object.
     * @return description of this object
     */
    public String getDescription() {
        return m_description;
    }

    /**
     * Sets the data object for this business object.
     * This is for internal use only.
     * @param o data object to be set
     * @throws BusinessObjectException if the data object could not be set
     */
    public abstract void setDataObject(Object o) throws BusinessObjectException;

    /**
     * Retrieves the data object for this business object.
     * This is for internal use only.
     * @return data object
     */
    public Object getDataObject() {
        // Subclasses that expose their data object must override this. The base version always
        // throws.
        throw new UnsupportedOperationException("Data object is not available");
    }

    /**
     * Parses a GrantList and converts it to a Properties object.
     * @param grantList GrantList to be converted
     * @return GrantList parsed as a Properties object
     */
    static Properties convertGrantList(GrantList grantList) {
        // Groups may appear in several grants, and their permissions are joined with single
        // spaces. Grants ({a,b}, "read") and ({a}, "write") give a="read write" and b="read".
        // grantList and each grant's group array must not be null.
        Properties properties = new Properties();

        // parse the GrantList
        for (int i = 0; i < grantList.getGrantCount(); i++) {
            // get the grant from the grantlist
            Grant grant = grantList.getGrant(i);

            // get the groups in a list
            String[] groups = grant.getGroup();
            String perm = grant.getPermission();

            // add the permission to each group
            for (int j = 0; j < groups.length; j++) {
                String group = groups[j];
                String r = properties.getProperty(group);
                String newValue;
                if (r == null) { // add a new permission for this group
                    newValue = perm;
                } else {
                    newValue = r + " " + perm; // append permissions for group
                }
                properties.setProperty(group, newValue);
            }
        }

        return properties;
    }

    /**
     * Joins with single spaces the names of the permissions that props sets to "true", ignoring
     * case.
     * @param props permissions of one group
     * @return the granted permission names
     */
    static String grantedPermissions(Properties props) {
        StringBuffer granted = new StringBuffer();
        for (Iterator keys = props.stringPropertyNames().iterator(); keys.hasNext();) {
            String key = (String) keys.next();
            if (props.getProperty(key).equalsIgnoreCase("true"))
                granted.append(granted.length() > 0 ? " " : "").append(key);
        }
        return granted.toString();
    }

    /**
     * Refreshes this object. Does nothing for implementation objects.
     * @throws BusinessObjectException if the object could not be reloaded
     */
    public void refresh() throws BusinessObjectException {
        // do nothing
    }

    /**
     * Retrieves the warning from this object.
     * This is for internal use only.
     * @return warning from this object
     */
    public final BusinessObjectWarning getFirstWarning() {
        return m_firstWarning;
    }

    /**
     * Checks whether any warnings are present in this object.
     * This is for internal use only.
     * @return true if warnings are present, otherwise false
     */
    public final boolean hasWarnings() {
        return (m_firstWarning != null);
    }

    /**
     * Sets a warning in this object.
     * This is for internal use only.
     * @param firstWarning warning to set
     */
    public final void setWarning(BusinessObjectWarning firstWarning) {
        this.m_firstWarning = firstWarning;
    }

    /**
     * Applies a pending new ID set in m_newId. A null or empty m_newId leaves the current ID in
     * place.
     */
    final void rename() {
        if (m_newId == null || m_newId.length() <= 0) {
            // simply return
            return;
        }

        m_id = m_newId;
    }

    /**
     * Returns the Id of this class.
     * @return Id of this class
     */
    public final String toString() {
        return m_id;
    }

    /**
     * Sets the description of this object.
     * @param description description of this object
     */
    public void setDescription(String description) {
        // Accepts null as given, which breaks the non-null rule on m_description.
        m_description = description;
    }
}
