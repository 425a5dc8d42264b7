package com.drabenix.tlapi.boa.dataobjects;

/**
 * One table or view: its name as text, its schema and whether it is a view.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.tlapi.boa.dataobjects.
 */
public class Name
{
	private boolean m_isView;

	private String m_tableSchema;

	private String m_content;

	public boolean getIsView()
	{
		return m_isView;
	}

	public void setIsView(boolean isView)
	{
		m_isView = isView;
	}

	public String getTableSchema()
	{
		return m_tableSchema;
	}

	public void setTableSchema(String tableSchema)
	{
		m_tableSchema = tableSchema;
	}

	public String getContent()
	{
		return m_content;
	}

	public void setContent(String content)
	{
		m_content = content;
	}
}
