/*
 * Holds an adapter's loaded state, read from an AdapterDescriptor: description, factory and
 * data-object class names, and whether collections are supported. Saving, deleting and listing
 * data sources are handed to the DataManager. New data sources are saved as native or SQL
 * according to their kind flags.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.dataobjects.AdapterDescriptor;
import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.DataSource;
import com.drabenix.tlapi.boa.NativeDataSource;
import com.drabenix.tlapi.boa.SQLDataSource;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

public final class AdapterImpl extends AbstractImpl implements Adapter {

    private String m_mainClassName;
    private String m_objectClassName;
    private String m_propertiesClassName;
    private boolean m_collectionSupported;

    public AdapterImpl(String id, DataManager dataManager) {
        super(id, dataManager);
    }

    /**
     * The properties class name is not read from the descriptor, so it keeps whatever
     * setPropertiesClassName last stored.
     */
    public final void setDataObject(Object o) throws BusinessObjectException {
        //If a new adapter is being created the descriptor will be null. Create a blank one to work from
        AdapterDescriptor adapterDesc = o != null ? (AdapterDescriptor)o : DataObjectFactory.createAdapterDescriptor();

        m_description = adapterDesc.getDescription();
        m_mainClassName = adapterDesc.getDataSourceFactory();
        m_objectClassName = adapterDesc.getDataSourceDataObject();
        // Collections count as supported when the descriptor carries any collection data object at
        // all.
        m_collectionSupported = adapterDesc.getCollectionDataObject() != null;
    }

    public final void update() throws BusinessObjectException {
        getDataManager().saveAdapter();
    }

    public final void delete() throws BusinessObjectException {
        getDataManager().deleteAdapter();
    }

    public final TypedArrayList getAllDataSources() throws BusinessObjectException {
        return getDataManager().loadList(DataManagerConstants.DATASOURCE_LIST, this);
    }

    public final String getMainClassName() {
        return m_mainClassName;
    }

    public final String getPropertiesClassName() {
        return m_propertiesClassName;
    }

    public final String getDataObjectClassName() {
        return m_objectClassName;
    }

    /**
     * The data source must be an AbstractProxy, since it is cast to one so that it shares this
     * adapter's DataManager before the save.
     */
    public final void addDataSource(DataSource dataSource) throws BusinessObjectException {
        ((AbstractProxy)dataSource).setDataManager(getDataManager());

        if (dataSource.isNative()){
            getDataManager().saveNativeDataSource(this, (NativeDataSource) dataSource, false);
        }
        else if (dataSource.isSQL()) {
            getDataManager().saveSQLDataSource(this, (SQLDataSource) dataSource, false);
        }
        else {
            // Reached for any kind other than native or SQL, after the DataManager has already
            // been set on the source.
            throw new BusinessObjectException("Can only create datasource of sql or native types.");
        }
    }

    public final void setMainClassName(String mainClassName) {
        m_mainClassName = mainClassName;
    }

    public final void setPropertiesClassName(String propertyClassName) {
        m_propertiesClassName = propertyClassName;
    }

    public final void setDataObjectClassName(String objectClassName) {
        m_objectClassName = objectClassName;
    }

    public final DataSource getDataSource(String id) {
        return null;
    }

    /**
     * Reflects only the descriptor last passed to setDataObject; nothing here throws despite the
     * declared exception.
     */
    public boolean isCollectionSupported() throws BusinessObjectException{
        return m_collectionSupported;
    }
}
