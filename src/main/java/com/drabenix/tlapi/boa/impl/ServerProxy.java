/*
 * Implements Server as a thin facade that forwards almost every call to a shared DataManager.
 * createServer builds the proxy and gives it both a ServerImpl and the same DataManager. The
 * constructor is private, so other classes obtain instances only through createServer. List,
 * backup, session, query, replication and option calls go straight to the DataManager. Connection,
 * logging, configuration, description and version calls first run loadImpl and then delegate to
 * the ServerImpl. Child lookups such as getUser build new proxies that carry the same DataManager,
 * and query results are wrapped in DocumentProxy objects whose impl is already filled in.
 */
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
import java.util.List;
import java.util.Map;

import org.xml.sax.ContentHandler;

public final class ServerProxy extends AbstractProxy implements Server {

  private ServerProxy(String id)
  {
    super(id);
  }

  /**
   * Factory method for instantiating a ServerProxy.
   */
  public static Server createServer(String id, DataManager dataManager)
  {
    // The impl is created eagerly here with the same id and DataManager, so methods that call
    // getImpl() without loadImpl (such as refresh) find one already in place.
    ServerProxy proxy = new ServerProxy(id);
    proxy.setImpl( new ServerImpl(id, dataManager) );

    // set the datamanager on the proxy also
    proxy.setDataManager( dataManager );
    return(proxy);
  }

  @Override
  protected final void loadImpl() throws BusinessObjectException
  {
    // Creates a ServerImpl only when none is present, built from the proxy's current id and
    // DataManager; every method below that casts getImpl() to Server calls this first.
    if ( getImpl() == null )
      m_impl = new ServerImpl( getId(), getDataManager() );
  }

  @Override
  public final void refresh() throws BusinessObjectException
  {
    // Unlike update or delete, this does not call loadImpl, so it uses whatever impl is already
    // set, normally the one installed by createServer.
    getImpl().refresh();
  }

  public final void update() throws BusinessObjectException
  {
    loadImpl();
    ((Server)getImpl()).update();
  }

  public final void delete() throws BusinessObjectException
  {
    loadImpl();
    ((Server)getImpl()).delete();
  }

  public final boolean runAbortQuery() throws BusinessObjectException {
    // This overload takes no request id; the one-argument overload further down passes a specific
    // request id to the DataManager instead.
    return ( getDataManager().runAbortQuery() );
  }

  public final TypedArrayList getAllUsers() throws BusinessObjectException {
    // Each getAll method differs only in the DataManagerConstants key passed to loadList; what the
    // returned list holds is decided by the DataManager for that key.
    return ( getDataManager().loadList(DataManagerConstants.USER_LIST) );
  }

  public final TypedArrayList getAllGroups() throws BusinessObjectException {
    return ( getDataManager().loadList(DataManagerConstants.GROUP_LIST) );
  }

  public final User getUser(String id) {
    // The id is not checked against the server here; the proxy only receives the shared
    // DataManager so that later calls on it can load its data.
    UserProxy up = new UserProxy(id);
    up.setDataManager( getDataManager() ); // no connection to server is required until we call other methods
    return(up);
  }

  public final Group getGroup(String id) {
    GroupProxy gp = new GroupProxy(id);
    gp.setDataManager( getDataManager() );
    return(gp);
  }

  public final Database getDatabase(String id) {
    DatabaseProxy dbp = new DatabaseProxy(id);
    dbp.setDataManager( getDataManager() );
    return(dbp);
  }

  public final Adapter getAdapter(String id) {
    AdapterProxy ap = new AdapterProxy(id);
    ap.setDataManager( getDataManager() );
    return(ap);
  }

  /**
   * The log is obtained from the ServerImpl rather than the DataManager, so loadImpl must run
   * first.
   */
  public final Log getLog(String logPath) throws BusinessObjectException {
    loadImpl();
    return(((Server)getImpl()).getLog(logPath));
  }

  public final PathAlias getPathAlias(String id) {
    PathAliasProxy up = new PathAliasProxy(id);
    up.setDataManager( getDataManager() ); // no connection to server is required until we call other methods
    return(up);
  }

  public void createBackup( HashMap backupInfo ) throws BusinessObjectException {
    // The map is handed on as it is; which keys it must contain is decided by the DataManager, and
    // this method adds nothing to it.
    getDataManager().createBackup( backupInfo );
    return;
  }

  public void createRestore( HashMap restoreInfo ) throws BusinessObjectException {
    getDataManager().createRestore( restoreInfo );
    return;
  }

  public void alterBackup( HashMap backupInfo ) throws BusinessObjectException {
    getDataManager().alterBackup( backupInfo );
    return;
  }

  public void runBackup( String backUpId, String backupName) throws BusinessObjectException {
    getDataManager().runBackup(backUpId, backupName);
    return;
  }

  public void deleteBackup(String backupId) throws BusinessObjectException {
    getDataManager().deleteBackup(backupId);
    return;
  }

  public final BackupInstruction getBackupInstruction() throws BusinessObjectException {
    // The cast requires the DataManager to return a BackupInstructionImpl, otherwise a
    // ClassCastException is thrown. The proxy is built around that impl with the impl's own id, so
    // it starts out already loaded.
    BackupInstructionImpl impl = (BackupInstructionImpl)getDataManager().loadBackupInstruction();
    BackupInstructionProxy proxy = new BackupInstructionProxy(impl.getId(),impl);
    proxy.setDataManager( getDataManager() );

    return ( (BackupInstruction) proxy );
  }

  public final TypedArrayList getAllDatabases() throws BusinessObjectException {
    return ( getDataManager().loadList(DataManagerConstants.DATABASE_LIST) );
  }

  public final TypedArrayList getAllBackups() throws BusinessObjectException {
    return ( getDataManager().loadList(DataManagerConstants.BACKUP_LIST) );
  }

  /**
   * Unlike the other getAll methods, this goes through a dedicated DataManager call keyed by the
   * backup id rather than through loadList.
   */
  public final TypedArrayList getAllBackupElements(String backupId) throws BusinessObjectException {
    return getDataManager().getAllBackupElements(backupId);
  }

  public final TypedArrayList getAllRestores() throws BusinessObjectException {
    return ( getDataManager().loadList(DataManagerConstants.RESTORE_LIST) );
  }

  public final TypedArrayList getAllAdapters() throws BusinessObjectException {
    return(getDataManager().loadList(DataManagerConstants.ADAPTER_LIST));
  }

  public final TypedArrayList getAllLogs() throws BusinessObjectException {
    loadImpl();
    return(((Server)getImpl()).getAllLogs());
  }

  public final TypedArrayList getAllPathAliases() throws BusinessObjectException {
    return ( getDataManager().loadList(DataManagerConstants.PATHALIAS_LIST) );
  }

  public final void addUser(User u) throws BusinessObjectException {
    ((AbstractProxy)u).setDataManager( getDataManager() );
    // The cast means u must be an AbstractProxy or a subclass of it, otherwise a
    // ClassCastException is thrown before anything is saved. The DataManager is attached before
    // the save so that the object can use it afterwards.
    getDataManager().saveUser(u, false);
  }

  public final void addGroup(Group g) throws BusinessObjectException {
    ((AbstractProxy)g).setDataManager( getDataManager() );
    getDataManager().saveGroup(g, false);
  }

  public final void addDatabase(Database d) throws BusinessObjectException {
    ((AbstractProxy)d).setDataManager( getDataManager() );
    getDataManager().saveDatabase(d, false);
  }

  public final void addAdapter(Adapter a)  {
    ((AbstractProxy)a).setDataManager( getDataManager() );
    getDataManager().saveAdapter();
  }

  public final void addPathAlias(PathAlias p) throws BusinessObjectException {
    ((PathAliasProxy)p).setDataManager( getDataManager() );
    // This cast is narrower than in the other add methods: p must be a PathAliasProxy, not just
    // any AbstractProxy.
    getDataManager().savePathAlias(p, false);
  }

  public final Session connect(String userId, String password) throws BusinessObjectException
  {
    loadImpl();
    // Connection goes through the ServerImpl, which receives the credentials unchanged.
    return(((Server)getImpl()).connect(userId, password));
  }


  /** Returns a list of all current session info */
  public final TypedArrayList getAllSessions() throws BusinessObjectException {
    return(getDataManager().loadList(DataManagerConstants.SESSION_LIST));
  }

  /** Returns a list of all current session info, in detail */
  public final TypedArrayList getAllSessions_Detailed() throws BusinessObjectException {
    // Only the list key differs from getAllSessions; the level of detail is decided by the
    // DataManager.
    return(getDataManager().loadList(DataManagerConstants.SESSION_LIST_DETAILED));
  }

  public final TypedArrayList getAllTransactions() throws BusinessObjectException {
    return(getDataManager().loadList(DataManagerConstants.TRANSACTION_LIST));
  }

  public final TypedArrayList getLocks() throws BusinessObjectException {
    return(getDataManager().loadList(DataManagerConstants.LOCK_LIST));
  }

  public final void disconnect() throws BusinessObjectException {
    loadImpl();
    ((Server)getImpl()).disconnect();
  }

  public final void logoff() throws BusinessObjectException {
    loadImpl();
    ((Server)getImpl()).logoff();
  }

  public final Configuration getConfiguration(String componentName) throws BusinessObjectException
  {
    loadImpl();
    return(((Server)getImpl()).getConfiguration(componentName));
  }

  public final TypedArrayList getAllConfiguration() throws BusinessObjectException
  {
    loadImpl();
    return(((Server)getImpl()).getAllConfiguration());
  }

  @Override
  public final void setDescription(String description) throws BusinessObjectException
  {
    loadImpl();
    getImpl().setDescription( description );
  }

  public final void terminateAllSessions() throws BusinessObjectException {
    // Terminating sessions goes straight to the DataManager with no loadImpl, so it works even if
    // no impl has been set.
    getDataManager().killAllSessions();
  }

  public final void terminateSession(String sessionId) throws BusinessObjectException {
    getDataManager().killActiveSession(sessionId);
  }

  public final Session getSession(String sessionId) throws BusinessObjectException {
    return(getDataManager().loadSession(sessionId));
  }
  
  /** Returns detailed info on one session */
  public final Session getSession_Detailed(String sessionId) throws BusinessObjectException {
  	return(getDataManager().loadSession_Detailed(sessionId));
  }

  public final boolean runAbortQuery(String requestId) throws BusinessObjectException {
    return ( getDataManager().runAbortQuery(requestId) );
  }

  public final void updateConfiguration(String componentName, Configuration configuration)
       throws BusinessObjectException
  {
    loadImpl();
    ((Server)getImpl()).updateConfiguration(componentName, configuration);
  }

	public final CachedDocument cachedQuery(String xquery) throws BusinessObjectException
	{
		// Passes a null QueryContext, so both overloads end in the same DataManager call.
		return cachedQuery(xquery, null);
	}

	public final CachedDocument cachedQuery(String xquery, QueryContext context)
		throws BusinessObjectException
	{
		// The third argument to executeCachedQuery is always null from this class.
		return (getDataManager().executeCachedQuery(xquery, context, null));
	}

  /**
   * The cast on null below selects the OutputSequence overload; without it the call would be
   * ambiguous with query(String, ContentHandler).
   */
  public final Document query(String xquery) throws BusinessObjectException
  {
    // CALL query method on the server
    return(query(xquery, (OutputSequence) null));
  }

  public final Document query(String xquery, OutputSequence os)
     throws BusinessObjectException
  {
    // The result of executeQuery must be a DocumentImpl or the cast throws ClassCastException. The
    // query text is passed as the proxy's first constructor argument, and the impl is set directly
    // so the proxy needs no separate load.
    DocumentProxy resultantDoc = new DocumentProxy(xquery, null, false, "unspecified");
    resultantDoc.setImpl( ((DocumentImpl) getDataManager().executeQuery(xquery, os) ));
    resultantDoc.setDataManager( getDataManager() );
    return(resultantDoc);
  }
  
  public final Document query(String query, OutputSequence os, QueryContext context)
    throws BusinessObjectException
  {
    DocumentProxy resultantDoc = new DocumentProxy(query, null, false, "unspecified");
    // Same wrapping as the two-argument form; only the executeQuery overload differs, here also
    // receiving the QueryContext.
    resultantDoc.setImpl( ((DocumentImpl) getDataManager().executeQuery(query, os, context) ));
    resultantDoc.setDataManager( getDataManager() );
    return(resultantDoc);
  }

  public Document query(String xquery, ContentHandler ch)
  throws BusinessObjectException
{
  DocumentProxy resultantDoc = new DocumentProxy(xquery, null, false, "unspecified");
  // Here the results go to the SAX ContentHandler through the DataManager, but the returned
  // DocumentImpl is still wrapped in a proxy in the same way.
  resultantDoc.setImpl( ((DocumentImpl) getDataManager().executeQuery(xquery, ch) ));
  resultantDoc.setDataManager( getDataManager() );
  return(resultantDoc);

}

  
  public final void setCurrentSession(Session session) throws BusinessObjectException {
    loadImpl();
    ((Server)getImpl()).setCurrentSession( session );
  }

  public final void addWordList(WordList wl) throws BusinessObjectException {
    ((AbstractBusinessObject)wl).setDataManager( getDataManager() );
	  // Unlike the other add methods, the cast is to AbstractBusinessObject, so wl must extend
	  // that class.
	  getDataManager().saveWordList(wl);
  }

  public final String[] getWordListIds() throws BusinessObjectException {
    return(getDataManager().getWordListIds());
  }

  public TypedArrayList getJavaFunctionList() throws BusinessObjectException {
    return(getDataManager().getJavaFunctionInfo());
  }

  public final WordList getWordList(String wordListId) throws BusinessObjectException {
    return( getDataManager().loadWordList(wordListId) );
  }

  public final TypedArrayList getAllDataSources() throws BusinessObjectException {
    return( getDataManager().loadList(DataManagerConstants.DATASOURCE_LIST) );
  }

  /**
   * Finds the parent adapter by scanning every data source from getAllDataSources, then loads the
   * source with that adapter and wraps it in a proxy subclass chosen by the loaded impl's type
   * flags.
   */
  public final DataSource getDataSource(String id) throws BusinessObjectException {
    // the parent adapter is sent along with the load
    DataSourceImpl dimpl = null;
    DataSourceProxy dp = null;

    // this whole algorithm is used to determine at which adapter element the datasource is nested
    TypedArrayList dsources = getAllDataSources();
    Adapter em = null;
    // The loop does not stop at the first match, so if several entries share the id the last one's
    // adapter is used. If none match, or id is null, em stays null and null is passed to
    // loadDataSource.
    for (int i =0; i < dsources.size(); i++) {
      if (((DataSource)dsources.get(i)).getId().equals(id)) {
        em = ((DataSource)dsources.get(i)).getParentAdapter();
      }
    }
    dimpl = (DataSourceImpl) getDataManager().loadDataSource(id, em);

    // The flags are tested in order cache, native, SQL; an impl reporting both isCache and isSQL
    // gets a CacheDataSourceProxy, and one reporting none gets MiscDataSourceProxy.
    if (dimpl.isCache())
      dp = new CacheDataSourceProxy(id, dimpl.getParentAdapter());
    else if (dimpl.isNative())
      dp = new NativeDataSourceProxy(id, dimpl.getParentAdapter());
    else if (dimpl.isSQL())
      dp = new SQLDataSourceProxy(id, dimpl.getParentAdapter());
    else
      dp = new MiscDataSourceProxy(id, dimpl.getParentAdapter());
    // The proxy receives the already loaded impl, and it was built with the impl's own parent
    // adapter rather than em.
    dp.setImpl(dimpl);

    dp.setDataManager( getDataManager() );
    return(dp);
  }

  public void setLogPrintWriter(PrintWriter pw) {
    // The writer is stored on the shared DataManager, so it applies to every proxy using that
    // manager, not just this server.
    getDataManager().setLogPrintWriter(pw);
  }

  public Transaction getTransaction(String transactionId) throws BusinessObjectException {
    return( getDataManager().loadTransaction(transactionId) );
  }

  public Session getCurrentSession() throws BusinessObjectException {
    loadImpl();
    return (((Server)getImpl()).getCurrentSession());
  }

  // sets the default transaction usage on the data manager
  public void setTransactionUsageOnConnection(boolean bUse) throws BusinessObjectException {
    getDataManager().setDefaultTransactionUsage(bUse);
  }

  public String getProductVersion() throws BusinessObjectException {
    loadImpl();
    return (((Server)getImpl()).getProductVersion());
  }

  public String getDatabaseVersion() throws BusinessObjectException {
    loadImpl();
    return (((Server)getImpl()).getDatabaseVersion());
  }

  public void provideDataManager(AbstractBusinessObject aProxy) {
    // Gives objects built outside this class, such as StoredProcedureProxy in its constructor, the
    // same DataManager this server uses.
    aProxy.setDataManager(super.getDataManager());

  }

  public void getStoredProcs(OutputSequence os) throws BusinessObjectException
  {
    // Results are written into the given OutputSequence instead of being returned.
    getDataManager().getStoredProcedureList(os);
  }


  public void saveStoredProcs(String id, String codeText) throws BusinessObjectException {
    getDataManager().saveStoredProcedure(id, codeText);
  }


  public void deleteStoredProcs(String id) throws BusinessObjectException {
    getDataManager().deleteStoredProcedure(id);
  }

  public DataReport getReplicationInfo() throws BusinessObjectException
  {
    return(getDataManager().getReplicationInfo());
  }

  public DataReport getReplicationStatus() throws BusinessObjectException
  {
    return(getDataManager().getReplicationStatus());
  }

  public boolean testReplication(HashMap info) throws BusinessObjectException
  {
    return(getDataManager().testReplication(info));
  }

  /**
   * This takes a Hashtable, while testReplication takes a HashMap; both are passed on unchanged.
   */
  public boolean saveReplicationInfo(Hashtable props) throws BusinessObjectException
  {
    return(getDataManager().saveReplicationInfo(props));
  }

  public final void undeployAdapter(String path) throws BusinessObjectException
  {
    getDataManager().undeployAdapter(path);
  }
  	
  	
  public TypedArrayList getReplicationRelations(String query) throws BusinessObjectException {
		return getDataManager().getReplicationRelations(query);
	}
  	
  public DataReport getReplicationMetrics() throws BusinessObjectException {
    return getDataManager().getReplicationMetrics();
  }

  public void setQueryOptions(Map options) {
    // Like the other query option methods, this acts on the shared DataManager, so the options
    // affect every object that uses it.
    getDataManager().setQueryOptions(options);
  }

  public void updateQueryOptions(Map options) {
    getDataManager().updateQueryOptions(options);
  }

  public Map getQueryOptions() {
    return getDataManager().getQueryOptions();
  }

  public String getXQVersionSpec() throws BusinessObjectException {
	return getDataManager().getServerXQueryVersion();
  }
  
  public String[] getXQVersionSpecs() {
	return getDataManager().getXQVersionSpecs();
  }
  
  
  public void setXQVersionSpec(String spec) {
	getDataManager().setXQVersionSpec(spec);
  }
  
  public List getFullTextLanguages(){
	  return getDataManager().getFTLanguages();
  }

  public Map getSPPermissions() throws BusinessObjectException {
	  // The server itself is passed so the DataManager can read permissions in its context.
	  return getDataManager().getStoredProcedurePermissions( this );
  }


public boolean setReplicationState(boolean metricsStatus) throws BusinessObjectException {
	// The server's own id is sent along with the requested state.
	return getDataManager().setReplicationState( getId(), metricsStatus );
}


@Override
public Map getJMSDSVendors() throws BusinessObjectException {
	return getDataManager().getJMSDSVendors();
}
  
}
