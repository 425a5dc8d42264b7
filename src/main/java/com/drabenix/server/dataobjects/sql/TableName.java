package com.drabenix.server.dataobjects.sql;

/**
 * An SQL table name as text with its schema.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.
 */
public class TableName
{
	private String m_tableSchema;

	private String m_content;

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
