package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.ValidatingDocument;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

import java.io.InputStream;

/**
 * Implementation of the ValidatingDocument interface.
 *
 * @see com.drabenix.tlapi.boa.ValidatingDocument
 */
public final class ValidatingDocumentImpl extends AbstractImpl implements
		ValidatingDocument
{
	/**
	 * The id doubles as the version number and is kept as a decimal string.
	 */
	private final String m_id;

	private final String m_uri;

	private final String m_createTime;

	/**
	 * Constructor
	 * 
	 * @param id id of the validating-document, its version number
	 * 
	 * @param documentURI URI of the validating-document
	 * 
	 * @param dataManager dataManager for the validating-document
	 * 
	 * @param createTime When the version was created
	 */
	ValidatingDocumentImpl(String id, String documentURI, DataManager dataManager,
			String createTime)
	{
		// The same id is also handed to the base class.
		super(id, dataManager);
		this.m_id = id;
		this.m_uri = documentURI;
		this.m_createTime = createTime;
	}

	/** {@inheritDoc} */
	public final void setDataObject(Object dataObject)
	{
	}

	/** {@inheritDoc} */
	public final String getDocumentURI()
	{
		return this.m_uri;
	}

	/** {@inheritDoc} */
	public final int getVersion()
	{
		// An id that is not an integer string throws NumberFormatException. For example, "3" gives
		// 3.
		return Integer.parseInt(this.m_id);
	}

	/** {@inheritDoc} */
	public final void update()
	{
	}

	/** {@inheritDoc} */
	public final void delete()
	{
	}

	/** {@inheritDoc} */
	public final InputStream getValidatingDocumentAsStream()
			throws BusinessObjectException
	{
		// Each call asks the data manager for the document content again.
		return this.getDataManager().loadValidatingDocument(this);
	}

	/** {@inheritDoc} */
	public final String getCreateTime()
	{
		return this.m_createTime;
	}
}
