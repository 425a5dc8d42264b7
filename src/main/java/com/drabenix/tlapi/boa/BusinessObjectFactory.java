package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.boa.impl.AdapterProxy;
import com.drabenix.tlapi.boa.impl.CacheCollectionProxy;
import com.drabenix.tlapi.boa.impl.DataManager;
import com.drabenix.tlapi.boa.impl.DataObjectFactory;
import com.drabenix.tlapi.boa.impl.DatabaseProxy;
import com.drabenix.tlapi.boa.impl.DocumentProxy;
import com.drabenix.tlapi.boa.impl.GroupProxy;
import com.drabenix.tlapi.boa.impl.JavaFunctionProxy;
import com.drabenix.tlapi.boa.impl.MiscDataSourceProxy;
import com.drabenix.tlapi.boa.impl.NativeCollectionProxy;
import com.drabenix.tlapi.boa.impl.NativeDataSourceProxy;
import com.drabenix.tlapi.boa.impl.PathAliasProxy;
import com.drabenix.tlapi.boa.impl.SQLCollectionProxy;
import com.drabenix.tlapi.boa.impl.SQLDataSourceProxy;
import com.drabenix.tlapi.boa.impl.ServerProxy;
import com.drabenix.tlapi.boa.impl.StoredProcedureProxy;
import com.drabenix.tlapi.boa.impl.UserProxy;
import com.drabenix.tlapi.boa.impl.WordListImpl;

import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

/**
 * The object factory for getting instances of all the business objects
 */
public final class BusinessObjectFactory {
	
	/**
	 * Returns an User instance that is not yet persisted to the database.
	 * @param name The user's name
	 * @return the new User instance
	 * @throws BusinessObjectException if there is already an entity with the given name
	 */
	public static User createUser(String name) throws BusinessObjectException {
        // The factory methods create the object but do not save it; the entity stays local until
        // update is called on it.
        return UserProxy.createUser(name);
    }


	/**
	 * Returns an Group instance that is not yet persisted to the database.
	 * @param name The Group's username
	 * @return the new Group instance
	 * @throws BusinessObjectException if there is already an entity with the given name
	 */
    public static Group createGroup(String name) throws BusinessObjectException {
        return GroupProxy.createGroup(name);
    }
	    
	/**
	 * Returns an Server instance that is not yet persisted in the database.
	 * @param name The new server instance's name
	 * @param host The host name for the server
	 * @param managePort The managment port number for the server
	 * @param bindPort The bind port number for the server
	 * @return the new Server instance
	 * @throws BusinessObjectException if there is already an entity with the given name
	 */
    public static Server createServer(String name, String host, int managePort, int bindPort) throws BusinessObjectException {
        // Create a data manager
        final DataManager dataManager = new DataManager( host, managePort, bindPort );
        // Configure any data to live there
        final ServerProxy proxy = (ServerProxy) ServerProxy.createServer( name, dataManager );
        // Sets on the proxy the same DataManager that createServer received, so the returned
        // server uses the host and ports given by the caller.
        proxy.setDataManager( dataManager );
        
        return proxy;
    }

	/**
	 * Returns an Server instance that is not yet persisted in the database, using a bind port of -1.
	 * @param name The new server instance's name
	 * @param host The host name for the server
	 * @param managePort The managment port number for the server
	 * @return the new Server instance
	 * @throws BusinessObjectException if there is already an entity with the given name
	 */
    public static Server createServer(String name, String host, int managePort) throws BusinessObjectException {
        // This overload always passes -1 as the bind port, and DataManager receives that value as
        // it is.
        return createServer( name, host, managePort, -1 );

    }

    /**
     * Passes the name straight to DatabaseProxy, like the user and group factories.
     */
    public static Database createDatabase(String name) throws BusinessObjectException
    {
        return DatabaseProxy.createDatabase( name );
    }

	/**
	 * Returns an Collection instance that is not yet persisted in the database.
	 * @param name The new Collection instance's name
	 * @return the new Collection instance
	 * @param database Parent Database
	 * @param dataSource a reference to the DataSource backed by this collection
	 * @throws BusinessObjectException if there is already an entity with the given name
	 */
    public static NativeCollection createNativeCollection(String name, Database database, DataSource dataSource) throws BusinessObjectException {
        // The three collection factories take the same arguments. Which kind of collection is
        // created depends only on the proxy that is called.
        return NativeCollectionProxy.createNativeCollection(name,database,dataSource);
    }
    
	/**
	 * Returns an Collection instance that is not yet persisted in the database.
	 * @param name The new Collection instance's name
	 * @return the new Collection instance
	 * @param database Parent Database
	 * @param dataSource a reference to the DataSource backed by this collection
	 * @throws BusinessObjectException if there is already an entity with the given name
	 */
    public static CacheCollection createCacheCollection(String name, Database database, DataSource dataSource) throws BusinessObjectException {
        return CacheCollectionProxy.createCacheCollection(name,database,dataSource);
    }
    
	/**
	 * Returns an Collection instance that is not yet persisted in the database.
	 * @param name The new Collection instance's name
	 * @return the new Collection instance
	 * @param database Parent Database
	 * @param dataSource a reference to the DataSource backed by this collection
	 * @throws BusinessObjectException if there is already an entity with the given name
	 */
    public static SQLCollection createSQLCollection(String name, Database database, DataSource dataSource) throws BusinessObjectException {
        return SQLCollectionProxy.createSQLCollection(name,database,dataSource);
    }
    
	/**
	 * Creates a proxy object for a DataSource that is a NativeDataSource
	 * @param id The local id of the new object
	 * @param adapter The parent adapter for the datasource.
	 * @param log The parent log for the datasource
	 * @param alias The PathAlias where the data from this datasource will be stored.
	 * @throws BusinessObjectException if there is already an entity with the given name
	 */
    public static NativeDataSource createNativeDataSource(String id, Adapter adapter, Log log, PathAlias alias) throws BusinessObjectException {
        // Only the native data source takes a log and a path alias; the SQL and misc variants take
        // just an id or name and the adapter.
        return NativeDataSourceProxy.createNativeDataSource(id, adapter, log, alias);
    }
	/**
	 * Creates a proxy object for a DataSource that is a SQLDataSource
	 * @param id The local id of the new object
	 * @param adapter The parent adapter for the datasource.
	 * @throws BusinessObjectException if there is already an entity with the given name
	 */
    public static SQLDataSource createSQLDataSource(String id, Adapter adapter) throws BusinessObjectException {
        return SQLDataSourceProxy.createSQLDataSource(id, adapter);
    }

	/**
	 * Creates a proxy object for a DataSource that is a MiscDataSource
	 * @param name The local id of the new object
	 * @param adapter The parent adapter for the datasource.
	 * @param properties A a map containing property objects
	 * @throws BusinessObjectException if there is already an entity with the given name
	 */
    public static DataSource createMiscDataSource(String name, Adapter adapter, Map properties)
        throws BusinessObjectException
    {
        // The properties map is passed to the proxy as given.
        return MiscDataSourceProxy.createMiscDataSource(name, adapter, properties);
    }

    /**
     * @param name
     * @param collection
     * @param isBinary
     * @param preserveWhitespace <code>true</code> for {@link Collection#WHITESPACE_PRESERVED},
     * <code>false</code> for {@link Collection#WHITESPACE_STRIPPED}.
     */
    public static Document createDocument(String name, Collection collection, boolean isBinary, boolean preserveWhitespace) {
        // Maps the flag to a whitespace spec: true gives "preserve" and false gives "strip". This
        // overload can never produce "unspecified".
        String wspace = preserveWhitespace ? Collection.WHITESPACE_PRESERVED : Collection.WHITESPACE_STRIPPED;
        return DocumentProxy.createDocument(name,collection, isBinary, wspace);
    }

    /**
     * @param name
     * @param collection
     */
    public static Document createDocument(String name, Collection collection) {
        // Creates a non-binary document with the whitespace spec left as "unspecified".
        return DocumentProxy.createDocument(name,collection, false, Collection.WHITESPACE_SPEC_UNSPECIFIED);
    }

    public static Adapter createAdapter(String name) throws BusinessObjectException {
        return AdapterProxy.createAdapter(name);
    }
    
    public static PathAlias createPathAlias(String id) throws BusinessObjectException {
        return PathAliasProxy.createPathAlias(id);
    }
    
    /**
     * This factory and the two below build the implementation class directly instead of calling a
     * static create method on it.
     */
    public static WordList createWordList(final String id) throws BusinessObjectException {

        final WordListImpl wordList = new WordListImpl(id);
        wordList.setDataObject(DataObjectFactory.createWordList());
        return new WordListImpl( id );
    }

    public static JavaFunction createJavaFunction( final String id, Server server) throws BusinessObjectException {
        try {
            return new JavaFunctionProxy( id, server );
        } catch (ParserConfigurationException e) {
            throw new BusinessObjectException(e);
        }
    }
    
    /**
     * Unlike createJavaFunction, this factory declares no checked exception.
     */
    public static StoredProcedure createStoredProcedure(final String id, Server server)
    {
        return new StoredProcedureProxy( id, server );
    }
}
