/*
 * Adds the SQL type and column name to generic node data.
 */
package com.drabenix.tlapi.boa;

public interface SQLNodeData extends NodeData
{
    String getSQLType();

    String getColumnName();
}
