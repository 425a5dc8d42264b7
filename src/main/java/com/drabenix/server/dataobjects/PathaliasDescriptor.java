package com.drabenix.server.dataobjects;

import java.io.Reader;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * A server path alias.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class PathaliasDescriptor
{
	private String m_path;

	private String m_description;

	public String getPath()
	{
		return m_path;
	}

	public void setPath(String path)
	{
		m_path = path;
	}

	public String getDescription()
	{
		return m_description;
	}

	public void setDescription(String description)
	{
		m_description = description;
	}

	/**
	 * Reads a PathaliasDescriptor from XML.
	 */
	public static PathaliasDescriptor unmarshalPathaliasDescriptor(Reader reader)
		throws MarshalException, ValidationException
	{
		return (PathaliasDescriptor)Unmarshaller.unmarshal(PathaliasDescriptor.class, reader);
	}
}
