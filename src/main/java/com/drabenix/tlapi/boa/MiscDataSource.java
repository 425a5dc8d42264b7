package com.drabenix.tlapi.boa;

/**
 * The MiscDataSource interface represents Data Sources of miscellaneous types.
 */
public interface MiscDataSource extends DataSource
{

}
