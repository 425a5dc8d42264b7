/*
 * Gives secured objects an id plus per-group permissions read and written as Properties, along
 * with the string names for access levels and permissions.
 */
package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

import java.util.Properties;

public interface Securable
{
    // Access Level Constants
	static final String ACCESS_LEVEL_NORMAL = "Normal Security";
	/**
	 * Interface fields are implicitly public, static and final, so these access levels are as
	 * visible as the permission names despite their shorter modifiers.
	 */
	static final String ACCESS_LEVEL_READ_ONLY = "Read Only";
	static final String ACCESS_LEVEL_ADMIN_LOCK = "Admin Lock";

    /**
     * Permission names group by target, database, collection, document and procedure, each value
     * in Verb_Target form such as Read_Database.
     */
    public final static String READ_DATABASE_PERMISSION = "Read_Database";
    public final static String UPDATE_DATABASE_PERMISSION = "Update_Database";
    public final static String DELETE_DATABASE_PERMISSION = "Delete_Database";

    public final static String CREATE_COLLECTION_PERMISSION = "Create_Collection";
    public final static String READ_COLLECTION_PERMISSION = "Read_Collection";
    public final static String UPDATE_COLLECTION_PERMISSION = "Update_Collection";
    public final static String DELETE_COLLECTION_PERMISSION = "Delete_Collection";

    public final static String CREATE_DOCUMENT_PERMISSION = "Create_Document";
    public final static String READ_DOCUMENT_PERMISSION = "Read_Document";
    public final static String UPDATE_DOCUMENT_PERMISSION = "Update_Document";
    public final static String DELETE_DOCUMENT_PERMISSION = "Delete_Document";
    
    public final static String UPDATE_PROCEDURE_PERMISSION = "Update_Procedure";
    public final static String DROP_PROCEDURE_PERMISSION = "Drop_Procedure";
    public final static String EXECUTE_PROCEDURE_PERMISSION = "Execute_Procedure";
    public final static String LIST_PROCEDURE_PERMISSION = "List_Procedure";
    
    
    /**
     * Both methods share the group name and Properties shape, so one group's permissions can be
     * read, changed and written back.
     */
    Properties getPermissionsByGroup(String groupName) throws BusinessObjectException;

    void updatePermissionsByGroup(String groupName, Properties permissionsProperties) throws BusinessObjectException;
    String getId();
}
