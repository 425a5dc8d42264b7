/*
 * A path alias backed by a PathaliasDescriptor. setDataObject caches the path and description from
 * the descriptor, the setters write through to both the cache and the descriptor, and update and
 * delete pass this object to the DataManager.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.error.boa.RuntimeOccurredException;
import com.drabenix.server.dataobjects.PathaliasDescriptor;
import com.drabenix.tlapi.boa.PathAlias;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

public final class PathAliasImpl
	extends AbstractImpl
	implements PathAlias
{
	private String m_path;
	private PathaliasDescriptor m_descriptor;

	public PathAliasImpl(String id, DataManager dm)
	{

		super(id, dm);
	}

	public final void setDataObject(Object dataObject)
	{

		if (dataObject == null)
		{
			// If the factory fails, the error is only printed, and the fields are then read from
			// whatever descriptor is already held.
			try
			{
				m_descriptor =
					DataObjectFactory.createPathaliasDescriptor();
			}
			catch (BusinessObjectException boe)
			{
				boe.printStackTrace();
			}
		}
		else
		{
			m_descriptor = (PathaliasDescriptor) dataObject;
		}

		m_path = m_descriptor.getPath();
		m_description = m_descriptor.getDescription();
	}

	public final void update() throws BusinessObjectException
	{

		try
		{
			// Runtime failures from the DataManager are rewrapped so that callers deal only with
			// BusinessObjectException.
			getDataManager().savePathAlias(this, true);
		}
		catch (RuntimeException re)
		{
			throw new BusinessObjectException(new RuntimeOccurredException(re));
		}
	}

	public final void delete() throws BusinessObjectException
	{

		try
		{
			getDataManager().deletePathAlias(this);
		}
		catch (RuntimeException re)
		{
			throw new BusinessObjectException(new RuntimeOccurredException(re));
		}
	}

	public final String getPath()
	{

		return m_path;
	}

	public final void setPath(String path)
	{

		m_path = path;
		// Writing to the descriptor as well keeps what gets saved in step with what getPath
		// returns.
		m_descriptor.setPath(m_path);
	}

	public final void setDescription(String description)
	{
		m_description = description;
		m_descriptor.setDescription(m_description);
	}
}
