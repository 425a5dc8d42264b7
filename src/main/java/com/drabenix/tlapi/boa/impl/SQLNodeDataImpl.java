/*
 * Reads a node's SQL type and column name once, at construction, from the node definition's
 * storage annotation and keeps them as fixed strings; an absent value is stored as an empty
 * string, so neither getter returns null.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.dataobjects.NodeDefinitionData;
import com.drabenix.server.dataobjects.sql.SQLNodeStorageAnnotation;
import com.drabenix.tlapi.boa.SQLNodeData;

/**
 * An implementation for SQLNodeData
 *
 */

public final class SQLNodeDataImpl extends NodeDataImpl
        implements SQLNodeData {

    private final String m_sqlType;
    private final String m_sqlColumn;

    public SQLNodeDataImpl(NodeDefinitionData nodeDefinitionData) {
        super(nodeDefinitionData);
        // The cast requires the node definition to carry an SQL storage annotation; any other
        // annotation type fails here with a ClassCastException.
        SQLNodeStorageAnnotation sqlStorageAnnotation = (SQLNodeStorageAnnotation)nodeDefinitionData.getStorageAnnotation();
        if(sqlStorageAnnotation.getSqlType() != null)
            m_sqlType = sqlStorageAnnotation.getSqlType().toString();
        else
            m_sqlType = "";

        if (sqlStorageAnnotation.getColumnName() != null)
            m_sqlColumn = sqlStorageAnnotation.getColumnName().toString();
        else
            m_sqlColumn = "";
    }

    /**
     * Returns the SQL type of this node.
     *
     * @return The SQL type of this node
     */
    public final String getSQLType () {
        return m_sqlType;
    }

    public String getColumnName(){
        return m_sqlColumn;
    }
}
