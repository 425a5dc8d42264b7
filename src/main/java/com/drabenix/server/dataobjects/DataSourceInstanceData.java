package com.drabenix.server.dataobjects;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * Base of the settings of a data source. The settings of an adapter with no settings class of its own are kept as the XML elements they came in.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class DataSourceInstanceData
{
	private List m_any = new ArrayList();

	public Object[] getAny()
	{
		return m_any.toArray();
	}

	public void addAny(Object any)
	{
		m_any.add(any);
	}

	/**
	 * Writes this object as XML.
	 */
	public void marshal(Writer out)
		throws MarshalException, ValidationException
	{
		Marshaller.marshal(this, out);
	}
}
