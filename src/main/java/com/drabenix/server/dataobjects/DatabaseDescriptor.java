package com.drabenix.server.dataobjects;

import java.io.Reader;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * A server database.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class DatabaseDescriptor
{
	private String m_description;

	private GrantList m_permissions;

	public String getDescription()
	{
		return m_description;
	}

	public void setDescription(String description)
	{
		m_description = description;
	}

	public GrantList getPermissions()
	{
		return m_permissions;
	}

	public void setPermissions(GrantList permissions)
	{
		m_permissions = permissions;
	}

	/**
	 * Reads a DatabaseDescriptor from XML.
	 */
	public static DatabaseDescriptor unmarshalDatabaseDescriptor(Reader reader)
		throws MarshalException, ValidationException
	{
		return (DatabaseDescriptor)Unmarshaller.unmarshal(DatabaseDescriptor.class, reader);
	}
}
