/*
 * Stands for an adapter by ID and loads its AdapterImpl from the DataManager on first use. Most
 * getters and setters call loadImpl and then delegate to the impl. getAllDataSources,
 * addDataSource and getDataSource can work without a loaded impl. createAdapter builds a proxy
 * whose impl starts from a blank descriptor instead of being loaded.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.DataSource;
import com.drabenix.tlapi.boa.MiscDataSource;
import com.drabenix.tlapi.boa.NativeDataSource;
import com.drabenix.tlapi.boa.SQLDataSource;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

public final class AdapterProxy extends AbstractProxy implements Adapter {

    public AdapterProxy(String id) {
        super(id);
    }

    public static Adapter createAdapter(String id)
        throws BusinessObjectException {

        AdapterProxy proxy = new AdapterProxy(id);

        // The proxy was just built, so its DataManager is still null here;
        // AbstractProxy.setDataManager later passes the real one on to this impl.
        AdapterImpl impl = new AdapterImpl(id, proxy.getDataManager());
        proxy.setImpl(impl);

        // set up the adapter
        impl.setDataObject(DataObjectFactory.createAdapterDescriptor());

        return proxy;
    }

    /**
     * Loads at most once: an impl already present, including one set by createAdapter, is kept
     * until refresh clears it.
     */
    protected final void loadImpl() throws BusinessObjectException {
        if (getImpl() == null) {
            m_impl = (AdapterImpl) getDataManager().loadAdapter(getId());
        }
    }

    public final void update() throws BusinessObjectException {
        loadImpl();
        ((Adapter) getImpl()).update();
    }

    public final void delete() throws BusinessObjectException {
        loadImpl();
        ((Adapter) getImpl()).delete();
    }

    /**
     * Goes straight to the DataManager, so it works without loading the impl.
     */
    public final TypedArrayList getAllDataSources() throws BusinessObjectException {
        return getDataManager().loadList(DataManagerConstants.DATASOURCE_LIST, this);
    }

    public final String getMainClassName() throws BusinessObjectException {
        loadImpl();
        return ((Adapter) getImpl()).getMainClassName();
    }

    public final String getPropertiesClassName() throws BusinessObjectException {
        loadImpl();
        return ((Adapter) getImpl()).getPropertiesClassName();
    }

    public final String getDataObjectClassName() throws BusinessObjectException {
        loadImpl();
        return ((Adapter) getImpl()).getDataObjectClassName();
    }

    public final void addDataSource(DataSource dataSource) throws BusinessObjectException {
        ((AbstractProxy)dataSource).setDataManager(getDataManager());

        // With an impl loaded, AdapterImpl decides and rejects kinds other than native or SQL.
        // Without one, any other kind is saved as a misc source, so the cast to MiscDataSource
        // must hold.
        if (getImpl() != null){
            ((Adapter) getImpl()).addDataSource(dataSource);
        }
        else if (dataSource.isNative()){
            getDataManager().saveNativeDataSource(this, (NativeDataSource) dataSource, false);
        }
        else if (dataSource.isSQL()){
            getDataManager().saveSQLDataSource(this, (SQLDataSource) dataSource, false);
        }
        else{
            getDataManager().saveMiscDataSource(this, (MiscDataSource) dataSource, false);
        }
    }

    public final void setMainClassName(String mainClassName) throws BusinessObjectException {
        loadImpl();
        ((Adapter) getImpl()).setMainClassName(mainClassName);
    }

    public final void setPropertiesClassName(String propertyClassName) throws BusinessObjectException {
        loadImpl();
        ((Adapter) getImpl()).setPropertiesClassName(propertyClassName);
    }

    public final void setDataObjectClassName(String objectClassName) throws BusinessObjectException {
        loadImpl();
        ((Adapter) getImpl()).setDataObjectClassName(objectClassName);
    }

    public final DataSource getDataSource(String id) {
        DataSourceProxy dataSource;

        // The adapter ID alone decides the proxy type, compared ignoring case as the data source's
        // kind flags do: "cache", "Native" and "JDBC" give their kinds, any other ID a misc source.
        if (getId().equalsIgnoreCase("cache")) {
            dataSource = new CacheDataSourceProxy(id, this);
        } else if (getId().equalsIgnoreCase("Native")) {
            dataSource = new NativeDataSourceProxy(id, this);
        } else if (getId().equalsIgnoreCase("JDBC")) {
            dataSource = new SQLDataSourceProxy(id, this);
        } else {
            dataSource = new MiscDataSourceProxy(id, this);
        }
        // Each call builds a new proxy that shares this adapter's DataManager; nothing is loaded
        // or cached here.
        dataSource.setDataManager(getDataManager());

        return dataSource;
    }

    public final void setDescription(String description) throws BusinessObjectException {
        loadImpl();
        getImpl().setDescription(description);
    }

    public boolean isCollectionSupported() throws BusinessObjectException{
        loadImpl();
        return ((AdapterImpl)getImpl()).isCollectionSupported();
    }
}
