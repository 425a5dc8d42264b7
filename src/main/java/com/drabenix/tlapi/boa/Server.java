/*
 * Serves as the entry point to a server: it opens sessions, looks up and adds users, groups,
 * databases, adapters, logs, path aliases and word lists, runs queries, and drives backups,
 * restores, replication, sessions, transactions, configuration and stored procedures. Many lookups
 * come in pairs, a getAll method returning a TypedArrayList and a get method taking an id. Query
 * results come back as a Document or CachedDocument, or go to a supplied OutputSequence or
 * ContentHandler.
 */
package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.boa.impl.AbstractBusinessObject;
import com.drabenix.util.TypedArrayList;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryContext;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.xml.sax.ContentHandler;

public interface Server extends BusinessObject
{

    /**
     * runAbortQuery has two overloads, this one without an id and a later one taking an id; both
     * report their outcome as a boolean.
     */
    public boolean runAbortQuery() throws BusinessObjectException;


    public TypedArrayList getAllUsers() throws BusinessObjectException;
    public TypedArrayList getAllGroups() throws BusinessObjectException;

    /**
     * connect takes a user id and password and returns a Session; setCurrentSession and
     * getCurrentSession later replace or read the session held as current.
     */
    public Session connect(String userId, String password) throws BusinessObjectException;
    public User getUser(String userId) throws BusinessObjectException;
    public Group getGroup(String groupId) throws BusinessObjectException;
    public Database getDatabase(String databaseId) throws BusinessObjectException;
    public Adapter getAdapter(String adapterId) throws BusinessObjectException;
    
    public Log getLog(String logId) throws BusinessObjectException;
    public PathAlias getPathAlias(String pathAliasId) throws BusinessObjectException;

    public BackupInstruction getBackupInstruction () throws BusinessObjectException;
    public TypedArrayList getAllDatabases() throws BusinessObjectException;
    public TypedArrayList getAllBackupElements(String deviceName) throws BusinessObjectException;
    /**
     * createBackup, createRestore and alterBackup take their settings as a HashMap rather than a
     * Map, so callers must pass a HashMap or a subclass; deleteBackup and runBackup refer to a
     * backup by name.
     */
    public void createBackup(HashMap backupSetting) throws BusinessObjectException;
    public void createRestore(HashMap backupSetting) throws BusinessObjectException;
    public void alterBackup(HashMap backupSetting) throws BusinessObjectException;
    public void deleteBackup(String backupName) throws BusinessObjectException;
    public void runBackup(String backupName, String id) throws BusinessObjectException;
    public TypedArrayList getAllBackups() throws BusinessObjectException;
    public TypedArrayList getAllRestores() throws BusinessObjectException;


    public TypedArrayList getAllAdapters() throws BusinessObjectException;
    public TypedArrayList getAllLogs() throws BusinessObjectException;
    public TypedArrayList getAllPathAliases() throws BusinessObjectException;

    public void addUser(User userToAdd) throws BusinessObjectException;
    public void addGroup(Group groupToAdd) throws BusinessObjectException;
    public void addDatabase(Database databaseToAdd) throws BusinessObjectException;
    public void addAdapter(Adapter adapterToAdd) throws BusinessObjectException;
    public void undeployAdapter(String name) throws BusinessObjectException;
    public void addPathAlias(PathAlias pathAliasToAdd) throws BusinessObjectException;
    
    public TypedArrayList getAllSessions() throws BusinessObjectException;
    public TypedArrayList getAllSessions_Detailed() throws BusinessObjectException;
    public TypedArrayList getAllTransactions() throws BusinessObjectException;


    public TypedArrayList getLocks() throws BusinessObjectException;

    public void disconnect() throws BusinessObjectException;
    public void logoff() throws BusinessObjectException;
    public void terminateAllSessions() throws BusinessObjectException;
    public void terminateSession(String id) throws BusinessObjectException;
    public Session getSession(String id) throws BusinessObjectException;
    
    public boolean runAbortQuery(String id) throws BusinessObjectException;

    
    public Session getSession_Detailed(String id) throws BusinessObjectException;
    public Transaction getTransaction(String id) throws BusinessObjectException;


    public Configuration getConfiguration(String configurationName) throws BusinessObjectException;
    public void updateConfiguration(String configName, Configuration configuration) throws BusinessObjectException;
    public TypedArrayList getAllConfiguration() throws BusinessObjectException;



    /**
     * cachedQuery returns a CachedDocument; among the query overloads only the OutputSequence form
     * also accepts a QueryContext.
     */
    public CachedDocument cachedQuery(String query) throws BusinessObjectException;
    public CachedDocument cachedQuery(String query, QueryContext queryContext) throws BusinessObjectException;
    
    public Document query(String query) throws BusinessObjectException;
    public Document query(String query, OutputSequence outputSeq) throws BusinessObjectException;
    public Document query(String query, ContentHandler contentHandler) throws BusinessObjectException;
    public Document query(String query, OutputSequence outputSeq, QueryContext queryContext) throws BusinessObjectException;
    public void setCurrentSession(Session session) throws BusinessObjectException;
    public DataSource getDataSource(String id) throws BusinessObjectException;
    public void addWordList(WordList wordList) throws BusinessObjectException;
    /**
     * Word lists are found by listing ids with getWordListIds and passing one to getWordList.
     */
    public String[] getWordListIds() throws BusinessObjectException;
    public TypedArrayList getJavaFunctionList() throws BusinessObjectException;
    public WordList getWordList(String id) throws BusinessObjectException;
    public TypedArrayList getAllDataSources() throws BusinessObjectException;

    /**
     * setLogPrintWriter declares no checked exception, nor do provideDataManager, the query option
     * methods, getXQVersionSpecs, setXQVersionSpec and getFullTextLanguages; getXQVersionSpec, by
     * contrast, can throw BusinessObjectException.
     */
    public void setLogPrintWriter(PrintWriter writer);


    public Session getCurrentSession() throws BusinessObjectException;

    public void setTransactionUsageOnConnection(boolean isUsingTransactions) throws BusinessObjectException;

    public String getProductVersion() throws BusinessObjectException ;

    public String getDatabaseVersion() throws BusinessObjectException;

    public DataReport getReplicationInfo() throws BusinessObjectException ;

    public DataReport getReplicationStatus() throws BusinessObjectException ;

    /**
     * testReplication takes a HashMap but saveReplicationInfo a Hashtable; neither type extends
     * the other, so one object cannot be passed to both, though either can be copied into the
     * other through its Map constructor.
     */
    public boolean testReplication(HashMap instructionParams) throws BusinessObjectException;
    
    public boolean saveReplicationInfo(Hashtable instructionParams) throws BusinessObjectException;
    
    
    /**
     * The reporting interval is passed as a String of seconds, not a number.
     */
    public TypedArrayList getReplicationRelations(String reportIntervalInSeconds) throws BusinessObjectException;
    public DataReport getReplicationMetrics() throws BusinessObjectException;

    /**
     * provideDataManager takes AbstractBusinessObject, the one parameter type here imported from
     * the impl package.
     */
    public void provideDataManager(AbstractBusinessObject businessObject);

    /**
     * getStoredProcs returns nothing; results come back through the supplied OutputSequence, while
     * saveStoredProcs and deleteStoredProcs name procedures by XML file name.
     */
    public void getStoredProcs(OutputSequence outputSeq) throws BusinessObjectException; 

    public void saveStoredProcs(String strXMLFileName, String strContainer) throws BusinessObjectException;
    
    public void deleteStoredProcs(String strXMLFileName) throws BusinessObjectException;

    public void setQueryOptions(java.util.Map aMap);
    
    public void updateQueryOptions(java.util.Map aMap);

    public java.util.Map getQueryOptions();

    public String getXQVersionSpec() throws BusinessObjectException;

    public String[] getXQVersionSpecs();

    public void setXQVersionSpec(String aQuerySpec);
    
    public List getFullTextLanguages();
    
    public Map getSPPermissions() throws BusinessObjectException;
    
    public boolean setReplicationState(boolean enabled) throws BusinessObjectException;

    public java.util.Map getJMSDSVendors() throws BusinessObjectException;
}
