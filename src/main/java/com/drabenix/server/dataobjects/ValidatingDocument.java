package com.drabenix.server.dataobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * The validating documents (schema versions) of a collection.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class ValidatingDocument
{
	private boolean m_enabled;

	private List m_validationDocumentUri = new ArrayList();

	public boolean getEnabled()
	{
		return m_enabled;
	}

	public void setEnabled(boolean enabled)
	{
		m_enabled = enabled;
	}

	public ValidationDocumentUri[] getValidationDocumentUri()
	{
		return (ValidationDocumentUri[])m_validationDocumentUri.toArray(new ValidationDocumentUri[m_validationDocumentUri.size()]);
	}

	public ValidationDocumentUri getValidationDocumentUri(int index)
	{
		return (ValidationDocumentUri)m_validationDocumentUri.get(index);
	}

	public int getValidationDocumentUriCount()
	{
		return m_validationDocumentUri.size();
	}

	public void addValidationDocumentUri(ValidationDocumentUri validationDocumentUri)
	{
		m_validationDocumentUri.add(validationDocumentUri);
	}
}
