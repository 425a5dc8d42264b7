package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

/**
 * A NativeDataSource interface represents all native data sources.
 *
 */
public interface NativeDataSource extends DataSource {
	
    /**
     * This call declares BusinessObjectException, so fetching the alias may fail.
     */
    public PathAlias getPathAlias() throws BusinessObjectException;
}
