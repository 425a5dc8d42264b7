package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.BackupInstruction;
import com.drabenix.tlapi.boa.CachedDocument;
import com.drabenix.tlapi.boa.Configuration;
import com.drabenix.tlapi.boa.DataReport;
import com.drabenix.tlapi.boa.DataSource;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.Document;
import com.drabenix.tlapi.boa.Group;
import com.drabenix.tlapi.boa.Log;
import com.drabenix.tlapi.boa.PathAlias;
import com.drabenix.tlapi.boa.Server;
import com.drabenix.tlapi.boa.Session;
import com.drabenix.tlapi.boa.Transaction;
import com.drabenix.tlapi.boa.User;
import com.drabenix.tlapi.boa.WordList;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryContext;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.ContentHandler;

/**
 *Implements a Server accessed through a DataManager.
 */

public final class ServerImpl extends AbstractImpl implements Server {

    //cached so they don't have to be downloaded repeatedly.
    private Map m_configurationMap;
    /**
     * The configuration list, configuration map and log map are always rebuilt together by
     * loadConfigurationDataFromServer. A null m_configurationMap means nothing has been loaded
     * yet.
     */
    private TypedArrayList m_configurationList;
    private Map m_logMap;
    private static final String LOG_PATH = "logmanager.loggers";
    private static final String LOG_APPENDER_PATH = "logmanager.appenders";
    private Session m_session;
    private String m_productVersion;
    private String m_dbVersion;

    /**
     * ServerImpl Constructor.
     *
     *@param id String defining name of this server. (if any)
     *@param dm DataManager for interacting with the server.
     */
    public ServerImpl(String id, DataManager dm) {
        //server has no dataobject
        super(id, dm);
    }

    /**
     * Server has no data object, so throw exception.
     */
    @Override
    public final void setDataObject(Object o) {
        // A server is backed only by its DataManager, so it has no data object to replace.
        throw new UnsupportedOperationException("Server object does not have a data object");
    }

    /**
     * Reload the configuration data from the server.
     *
     *@throws BusinessObjectException
     */
    @Override
    public final void refresh() throws BusinessObjectException {

        //update the configuration object and the data members that are dependent on it.
        loadConfigurationDataFromServer();
    }

    /**
     * Save the server configuration.
     *
     *@throws BusinessObjectException
     */
    public final void update() throws BusinessObjectException {
        //update server configuration.
        getDataManager().saveServer();
    }

    /**
     * Does nothing.
     */
    public final void delete() throws BusinessObjectException {
    }

    /**
     * Ask the server to abort the running query.
     */
    public final boolean runAbortQuery() throws BusinessObjectException {
        return getDataManager().runAbortQuery();
    }

    public final TypedArrayList getAllUsers() throws BusinessObjectException {
        // The warning from this load is stored through setWarning so the caller can check it after
        // the call. getAllBackups, getAllRestores and getAllDataSources do not record a warning.
        TypedArrayList users = getDataManager().loadList(DataManagerConstants.USER_LIST);
        setWarning(getDataManager().getListWarning(users));
        return users;
    }

    public final TypedArrayList getAllGroups() throws BusinessObjectException {
        TypedArrayList groups = getDataManager().loadList(DataManagerConstants.GROUP_LIST);
        setWarning(getDataManager().getListWarning(groups));
        return groups;
    }

    public final User getUser(String name) throws BusinessObjectException {
        return getDataManager().loadUser(name);
    }

    public final void undeployAdapter(String name) throws BusinessObjectException {
        getDataManager().undeployAdapter(name);
    }

    public final Group getGroup(String name) throws BusinessObjectException {
        return getDataManager().loadGroup(name);
    }

    public final Database getDatabase(String name) throws BusinessObjectException {
        return getDataManager().loadDatabase(name);
    }

    public final Adapter getAdapter(String name) throws BusinessObjectException {
        return getDataManager().loadAdapter(name);
    }

    public final Log getLog(String name) throws BusinessObjectException {
        // m_logMap is filled only alongside m_configurationMap, so a null configuration map means
        // neither has been loaded yet.
        if (m_configurationMap == null) {
            loadConfigurationDataFromServer();
        }
        return (Log) m_logMap.get(name);
    }

    public final PathAlias getPathAlias(String name) throws BusinessObjectException {
        return getDataManager().loadPathAlias(name);
    }

    public void createBackup(HashMap backupAttrs) throws BusinessObjectException {
        getDataManager().createBackup(backupAttrs);
    }

    public void createRestore(HashMap restoreAttrs) throws BusinessObjectException {
        getDataManager().createRestore(restoreAttrs);
    }

    public void alterBackup(HashMap backupAttrs) throws BusinessObjectException {
        getDataManager().alterBackup(backupAttrs);
    }

    public void runBackup(String backupName, String option) throws BusinessObjectException {
        getDataManager().runBackup(backupName, option);
    }

    public void deleteBackup(String backupName) throws BusinessObjectException {
        getDataManager().deleteBackup(backupName);
    }

    public final BackupInstruction getBackupInstruction() throws BusinessObjectException {

        // loadBackupInstruction must return a BackupInstructionImpl, or this cast throws. The
        // proxy reuses the impl's id.
        BackupInstructionImpl tmpBackupInstruction = (BackupInstructionImpl) getDataManager().loadBackupInstruction();

        BackupInstructionProxy backupInstruction = new BackupInstructionProxy(tmpBackupInstruction.getId(), tmpBackupInstruction);

        //Provide them a DataManager
        backupInstruction.setDataManager(getDataManager());

        return backupInstruction;
    }

    public final TypedArrayList getAllDatabases() throws BusinessObjectException {
        TypedArrayList databases = getDataManager().loadList(DataManagerConstants.DATABASE_LIST);
        setWarning(getDataManager().getListWarning(databases));
        return databases;
    }

    public final TypedArrayList getAllBackups() throws BusinessObjectException {
        return getDataManager().loadList(DataManagerConstants.BACKUP_LIST);
    }

    public final TypedArrayList getAllBackupElements(String backupName) throws BusinessObjectException {
        return getDataManager().getAllBackupElements(backupName);
    }

    public final TypedArrayList getAllRestores() throws BusinessObjectException {
        return getDataManager().loadList(DataManagerConstants.RESTORE_LIST);
    }

    public final TypedArrayList getAllAdapters() throws BusinessObjectException {
        TypedArrayList adapters = getDataManager().loadList(DataManagerConstants.ADAPTER_LIST);
        setWarning(getDataManager().getListWarning(adapters));
        return adapters;
    }

    public final TypedArrayList getAllLogs() throws BusinessObjectException {
        if (m_configurationMap == null)
            loadConfigurationDataFromServer();
        TypedArrayList logs = new TypedArrayList(Log.class);
        logs.addAll(m_logMap.values());
        return logs;
    }

    public final TypedArrayList getAllPathAliases() throws BusinessObjectException {
        TypedArrayList pathAliases = getDataManager().loadList(DataManagerConstants.PATHALIAS_LIST);
        setWarning(getDataManager().getListWarning(pathAliases));
        return pathAliases;
    }

    public final void addUser(User u) throws BusinessObjectException {
        // The save happens before the cast. A User that is not a UserProxy is still saved, and the
        // ClassCastException comes afterwards.
        getDataManager().saveUser(u, false);
        //Give new User this server's DataManager
        ((UserProxy) u).setDataManager(getDataManager());
    }

    /**
     * Here the cast comes first, so an argument that is not a GroupProxy fails before anything is
     * sent to the server.
     */
    public final void addGroup(Group g) throws BusinessObjectException {
        //Give the new group this server's DataManager
        ((GroupProxy) g).setDataManager(getDataManager());
        //before trying to save it to the server just converted the object to a proxy
        getDataManager().saveGroup(g, false);
    }

    public final void addDatabase(Database db) throws BusinessObjectException {
        //Give the new database this server's DataManager
        ((DatabaseProxy) db).setDataManager(getDataManager());
        //before trying to save it to the server just converted the object to a proxy
        getDataManager().saveDatabase(db, false);
    }

    public final void addAdapter(Adapter a) throws BusinessObjectException {
        // The adapter argument is not passed to the save; it only receives this server's
        // DataManager afterwards. An argument that is not an AdapterProxy fails after the save.
        getDataManager().saveAdapter();
        //Give the new adapter this server's DataManager
        ((AdapterProxy) a).setDataManager(getDataManager());
    }

    public final void addPathAlias(PathAlias pa) throws BusinessObjectException {
        // As in addUser, the save runs before the cast, so a wrong type is only detected after the
        // path alias is stored.
        getDataManager().savePathAlias(pa, false);
        ((PathAliasProxy) pa).setDataManager(getDataManager());
    }

    public final Session connect(String user, String password) throws BusinessObjectException {
        // Each successful logon replaces the session that getCurrentSession returns, including one
        // set earlier by setCurrentSession. If logon throws, the previous session is kept.
        m_session = getDataManager().logon(user, password);
        return m_session;
    }

    public final TypedArrayList getAllSessions() throws BusinessObjectException {
        TypedArrayList sessions = getDataManager().loadList(DataManagerConstants.SESSION_LIST);
        setWarning(getDataManager().getListWarning(sessions));
        return sessions;
    }

    public final TypedArrayList getAllSessions_Detailed() throws BusinessObjectException {
        TypedArrayList sessions = getDataManager().loadList(DataManagerConstants.SESSION_LIST_DETAILED);
        setWarning(getDataManager().getListWarning(sessions));
        return sessions;
    }

    public final TypedArrayList getAllTransactions() throws BusinessObjectException {
        TypedArrayList transactions = getDataManager().loadList(DataManagerConstants.TRANSACTION_LIST);
        setWarning(getDataManager().getListWarning(transactions));
        return transactions;
    }

    public final TypedArrayList getLocks() throws BusinessObjectException {
        TypedArrayList lockArray = getDataManager().loadList(DataManagerConstants.LOCK_LIST);
        setWarning(getDataManager().getListWarning(lockArray));
        return lockArray;
    }

    public final void disconnect() throws BusinessObjectException {
        getDataManager().disconnect();
    }

    public final void logoff() throws BusinessObjectException {
        getDataManager().logoff();
    }

    public final void terminateAllSessions() throws BusinessObjectException {
        getDataManager().killAllSessions();
    }

    public final void terminateSession(String id) throws BusinessObjectException {
        getDataManager().killActiveSession(id);
    }

    public final Session getSession(String id) throws BusinessObjectException {
        Session session = getDataManager().loadSession(id);
        return session;
    }

    public final Session getSession_Detailed(String id) throws BusinessObjectException {
        Session session = getDataManager().loadSession_Detailed(id);
        return session;
    }

    public final boolean runAbortQuery(String id) throws BusinessObjectException {
        return getDataManager().runAbortQuery(id);
    }

    public final void updateConfiguration(String name, Configuration config) throws BusinessObjectException {
        // The cached configuration list and maps are not re-read after this save. Call refresh to
        // see server-side changes. The name argument is not used.
        config.update();
    }

    public final TypedArrayList getAllConfiguration() throws BusinessObjectException {
        // The list returned is the cached instance, so callers see the same list until refresh
        // replaces it.
        if (m_configurationMap == null)
            loadConfigurationDataFromServer();
        return m_configurationList;
    }

    public final Configuration getConfiguration(String configurationName) throws BusinessObjectException {
        if (m_configurationMap == null)
            loadConfigurationDataFromServer();
        // The name is lowercased before lookup, but keys are stored exactly as getId returns them.
        // Only configurations whose ids are already lower case can be found here; a missing name
        // returns null. A null configurationName throws NullPointerException.
        return (Configuration) m_configurationMap.get(configurationName.toLowerCase());
    }

    private void loadConfigurationDataFromServer() throws BusinessObjectException {
        // All three collections are replaced before the download. If loadConfigurations throws,
        // m_configurationMap is left as an empty non-null map. The lazy getters then no longer
        // reload, and only refresh retries.
        m_logMap = new HashMap();
        Map appenderMap = new HashMap();
        m_configurationMap = new HashMap();
        //download the configuration data from the server first
        m_configurationList = getDataManager().loadConfigurations();
        // The list-level warning from the configuration download replaces any earlier warning on
        // this object.
        setWarning(getDataManager().getListWarning(m_configurationList));

        int configurationListSize = m_configurationList.size();
        for (int i = 0; i < configurationListSize; i++) {
            Configuration configuration = (Configuration) m_configurationList.get(i);
            //store the configuration in the map by name.
            String configurationName = configuration.getId();
            m_configurationMap.put(configurationName, configuration);
            // The two prefixes do not overlap, so the order of these tests does not matter.
            // Configurations under either prefix are also kept in m_configurationMap.
            if (configurationName.startsWith(LOG_PATH)) {
                LogImpl log = new LogImpl(configurationName, getDataManager(), configuration);
                m_logMap.put(configurationName, log);
            } else if (configurationName.startsWith(LOG_APPENDER_PATH)) {
                int offset = configurationName.length();
                // The appender name is the text after the last dot, stored in lower case;
                // "logmanager.appenders.File" gives "file". Since the prefix itself contains dots,
                // lastIndexOf never returns -1, and a bare "logmanager.appenders" gives
                // "appenders".
                String appenderName = configurationName.substring(configurationName.lastIndexOf(".") + 1, offset);
                appenderMap.put(appenderName.toLowerCase(), configuration);
            }
        }
        //give each log its appender configuration data.
        Iterator iter = m_logMap.values().iterator();
        while (iter.hasNext()) {
            LogImpl log = (LogImpl) iter.next();
            String[] appenders = log.getAppenderNames();
            int length = appenders.length;
            for (int i = 0; i < length; i++)
                log.addAppenderConfiguration((Configuration) appenderMap.get(appenders[i].toLowerCase()));
        }
    }

    /**
     * Run a cached query against the server with no QueryContext.
     *
     *@param s_query the XQuery-formatted query string
     *@return CachedDocument
     *@exception BusinessObjectException
     */
    public final CachedDocument cachedQuery(String s_query) throws BusinessObjectException {

        // The cast selects the QueryContext overload; a bare null would be ambiguous between
        // overloads.
        return cachedQuery(s_query, (QueryContext) null);

    }

    /**
     *
     * Run a cached query against the server...
     *
     *
     */
    public final CachedDocument cachedQuery(String s_query, QueryContext queryContext) throws BusinessObjectException {

        // No output destination is passed for cached queries.
        return getDataManager().executeCachedQuery(s_query, queryContext, null);

    }

    /**
     *
     * Run a query against the server...
     *
     *
     */
    public final Document query(String s_query) throws BusinessObjectException {

        // The cast selects the OutputSequence overload among the two-argument query methods.
        return query(s_query, (OutputSequence)null);

    }

    /**
     * Run a query against the server and send the output
     * to the specified OutputSequence.
     *
     *@param s_query the XQuery-formatted query string
     *@param output destination for the query output
     *@return Document
     *@exception BusinessObjectException
     */
    public final Document query(String s_query, OutputSequence output) throws BusinessObjectException {

        // The proxy is built before the query runs. If executeQuery throws, the caller gets the
        // exception and no Document. The query text doubles as the proxy's id.
        DocumentProxy document = new DocumentProxy(s_query, null, false, "unspecified");
        DocumentImpl i_answer = (DocumentImpl)getDataManager().executeQuery(s_query, output);
        document.setImpl(i_answer);
        //Provide them with a DataManager
        document.setDataManager(getDataManager());

        //return the result...
        return document;

    }

    /**
     * Execute query, sending the results to caller's ContentHandler
     * as SAX events. A BOA.Document instance is returned to provide access
     * to output metadata.
     *
     *@param query the query string
     *@param handler the client's app-supplied ContentHandler
     *@return Document
     *@exception BusinessObjectException
     */
    public Document query(String query, ContentHandler handler) throws BusinessObjectException {

        // Same sequence as the OutputSequence variant. Results go to the handler as SAX events,
        // and the returned Document carries only the output metadata.
        DocumentProxy document = new DocumentProxy(query, null, false, "unspecified");
        DocumentImpl i_answer = (DocumentImpl)getDataManager().executeQuery(query, handler);
        document.setImpl(i_answer);
        //Provide them with a DataManager
        document.setDataManager(getDataManager());

        //return the result...
        return document;
    }

    /**
     * Execute query, sending the results to a caller-supplied
     * OutputSequence. A BOA.Document instance is returned to provide access
     * to output metadata.
     *
     *@param query the query string
     *@param output the output destination
     *@param queryContext caller's QueryContext
     *@return Document
     *@exception BusinessObjectException
     */
    public Document query(String query, OutputSequence output, QueryContext queryContext)
    throws BusinessObjectException {
        // The same proxy setup applies here, with the caller's QueryContext passed through to the
        // query.
        DocumentProxy document = new DocumentProxy(query, null, false, "unspecified");
        DocumentImpl i_answer = (DocumentImpl)getDataManager().executeQuery(query, output, queryContext);
        document.setImpl(i_answer);
        document.setDataManager(getDataManager());

        //return the result...
        return document;
    }

    /**
     *
     * Set the default session to this one
     *
     *@param s
     *@exception BusinessObjectException
     */
    public final void setCurrentSession(Session s) throws BusinessObjectException {

        //Tell the server about this session.
        getDataManager().setCurrentSession(s.getId());
        //and store a local copy for fast retrieval.
        m_session = s;

    }

    /**
     *
     * Add a wordlist to the server...
     *
     *@param i_wordList
     *@exception BusinessObjectException
     */
    public final void addWordList(WordList i_wordList) throws BusinessObjectException {
        //Provide them a DataManager
        ((AbstractBusinessObject)i_wordList).setDataManager(getDataManager());
        // The DataManager is attached before the save so the word list is already bound to this
        // server when it is stored. A WordList that is not an AbstractBusinessObject fails at the
        // cast, before saving.
        getDataManager().saveWordList(i_wordList);
    }

    /**
     *
     * Return a list of strings corresponding to the IDs of
     * all WordList objects on the server.
     *
     *@return a list of WordList IDs
     *@exception BusinessObjectException
     */
    public final String[] getWordListIds() throws BusinessObjectException {
        return getDataManager().getWordListIds();
    }
    
    /**
     *Returns a TypedArrayList of JavaFunction objects for all previously deployed 
     * Java Functions on the server.
     */
     public TypedArrayList getJavaFunctionList() throws BusinessObjectException {
        return getDataManager().getJavaFunctionInfo();
    }
    
    /**
     *Writes the list of stored procedures to the given OutputSequence.
     */
    public void getStoredProcs(OutputSequence o) throws BusinessObjectException {
        getDataManager().getStoredProcedureList(o);
    }
    
    /**
     *Deploys a stored procedure to the server.
     */
    public void saveStoredProcs(String serverName, String text) throws BusinessObjectException {
        getDataManager().saveStoredProcedure(serverName,text);
    }
    
    /**
     *Deletes a stored procedure from the server.
     */
    public void deleteStoredProcs(String serverName) throws BusinessObjectException {
        getDataManager().deleteStoredProcedure(serverName);
    }

    /**
     *
     * Create a local representation of a wordlist which exists on the server.
     *
     *@param s
     *@return WordList
     *@exception BusinessObjectException
     */
    public final WordList getWordList(String s) throws BusinessObjectException {
        return getDataManager().loadWordList(s);
    }

    /**
     * Return a TypedArrayList of all DataSources configured on this server.
     *
     *@return TypedArrayList
     *@exception BusinessObjectException
     */
    public final TypedArrayList getAllDataSources() throws BusinessObjectException {
        return getDataManager().loadList(DataManagerConstants.DATASOURCE_LIST);
    }

    /**
     *
     * Return a local representation of the data source specified by the supplied id.
     *
     *@param id
     *@return DataSource
     *@exception BusinessObjectException
     *
     */
    public final DataSource getDataSource(String id) throws BusinessObjectException {
        DataSourceImpl d_data = (DataSourceImpl) getDataManager().loadDataSource(id, null);

        DataSourceProxy data;
        // The first matching kind wins, in the order cache, native, SQL. Anything else becomes a
        // MiscDataSourceProxy. The proxy gets the impl and this server's DataManager before it is
        // returned.
        if (d_data.isCache()) {
            data = new CacheDataSourceProxy(id, d_data.getParentAdapter());
        } else if (d_data.isNative()) {
            data = new NativeDataSourceProxy(id, d_data.getParentAdapter());
        } else if (d_data.isSQL()) {
            data = new SQLDataSourceProxy(id, d_data.getParentAdapter());
        } else {
            data = new MiscDataSourceProxy(id, d_data.getParentAdapter());
        }
        data.setImpl(d_data);
        data.setDataManager(getDataManager());

        return data;
    }

    /**
     *This method should be handled by the proxy class.
     */
    public void setLogPrintWriter(PrintWriter writer) {
        // A ServerImpl has no writer of its own; the proxy that wraps it is expected to take this
        // call.
        throw new UnsupportedOperationException("This must be handled by the proxy");
    }

    public Transaction getTransaction(String id) throws BusinessObjectException {
        return getDataManager().loadTransaction(id);
    }

    public Session getCurrentSession() {
        return m_session;
    }

    public void setTransactionUsageOnConnection(boolean good) throws BusinessObjectException {
        getDataManager().setDefaultTransactionUsage(good);
    }

    /**
     * Returns the product version of the associated server.
     *
     *@return the product version
     */
    public String getProductVersion() throws BusinessObjectException {
        // The value is fetched once and kept for the life of this object; refresh does not clear
        // it. A null answer from the server is fetched again on the next call.
        if (m_productVersion == null)
            m_productVersion = getDataManager().getServerProductVersion();
        return m_productVersion;
    }

    /**
     * Returns the database schema version of the server.
     *
     *@exception BusinessObjectException
     */
    public String getDatabaseVersion() throws BusinessObjectException {
        // The same caching rule as getProductVersion applies: one fetch, kept until this object is
        // discarded, with null retried.
        if (m_dbVersion == null)
            m_dbVersion = getDataManager().getServerDatabaseVersion();
        return m_dbVersion;
    }

    /**
     * Gets general replication info from the server.
     */
    public DataReport getReplicationInfo() throws BusinessObjectException {
        return getDataManager().getReplicationInfo();
    }

    /**
     * Gets the status of replication for this instance.
     */
    public DataReport getReplicationStatus() throws BusinessObjectException {
        return getDataManager().getReplicationStatus();
    }

    /**
     * Runs the replication test on the server.
     */
    public boolean testReplication(HashMap options) throws BusinessObjectException {
        return getDataManager().testReplication(options);
    }

    /**
     *
     *
     *@param table
     *@return boolean indicating success of operation.
     */
    public boolean saveReplicationInfo(Hashtable table) throws BusinessObjectException {
        return getDataManager().saveReplicationInfo(table);
    }

    /**
     * This method allows the proxies to give their associated object a datamanager.
     *
     *@param object the object requiring a reference to this server's datamanager.
     */
    public void provideDataManager(AbstractBusinessObject object) {
        // Proxies call this to share this server's DataManager with the objects they create, so
        // all of them talk to the same connection.
        object.setDataManager(super.getDataManager());
    }

    public TypedArrayList getReplicationRelations(String table) throws BusinessObjectException {
        return getDataManager().getReplicationRelations(table);
    }

    /**
     * Gets the replication metrics report from the server.
     */
    public DataReport getReplicationMetrics() throws BusinessObjectException {
        return getDataManager().getReplicationMetrics();
    }

    /**
     * Set the query options on this server.
     *
     *@param options list of boolean options
     */
    public void setQueryOptions(Map options) {
        getDataManager().setQueryOptions(options);
    }

    /**
     * Update the server's query options with the supplied map.
     *
     *@param options
     */
    public void updateQueryOptions(Map options) {
        getDataManager().updateQueryOptions(options);
    }

    /**
     * Get the query options map.
     *
     *@return Map
     */
    public Map getQueryOptions() {
        return getDataManager().getQueryOptions();
    }

    /**
     * Get server's current XQuery version
     *
     *@return String
     *@exception BusinessObjectException
     */
    public String getXQVersionSpec() throws BusinessObjectException {
        return getDataManager().getServerXQueryVersion();
    }

    /**
     * Get the list of valid XQueryVersion options supported by this server
     *
     */
    public String[] getXQVersionSpecs() {
        getDataManager();
    	return DataManager.getXQVersionSpecs();
    }

    /**
     * Set server's XQVersion spec
     *
     *@param spec
     */
    public void setXQVersionSpec(String spec) {
        getDataManager().setXQVersionSpec(spec);
    }

    /**
     * Get list of supported Full Text languages (as Strings)
     */
    public List getFullTextLanguages() {
        DataManager datamanager = getDataManager();
    	return datamanager.getFTLanguages();
    }

    /**
     * Get the stored procedure permissions of this server.
     */
    public Map getSPPermissions() throws BusinessObjectException {
        // The server object itself is passed so the DataManager can tie the permissions to it.
        return getDataManager().getStoredProcedurePermissions(this);
    }

    /**
     * Enables/disables replication on server. Returns success of method.
     *
     *@param replicationState the state - true to enable, false to disable
     *@exception BusinessObjectException
     */
    public boolean setReplicationState(boolean replicationState) throws BusinessObjectException {
        // The server's own id identifies which instance the replication state applies to.
        return getDataManager().setReplicationState(getId(), replicationState);
    }

    public Map getJMSDSVendors() throws BusinessObjectException {
        return getDataManager().getJMSDSVendors();
    }


} // end class ServerImpl
