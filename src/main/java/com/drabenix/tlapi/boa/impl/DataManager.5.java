package com.drabenix.tlapi.boa.impl;
import com.drabenix.error.boa.ImplRequiredException;
import com.drabenix.error.boa.MultipleSessionsForIdException;
import com.drabenix.error.boa.MultipleTransactionsForIdException;
import com.drabenix.error.boa.NoSessionFoundException;
import com.drabenix.error.boa.NoTransactionFoundException;
import com.drabenix.error.boa.ResultNotReturnedException;
import com.drabenix.error.boa.UnknownListTypeException;
import com.drabenix.server.dataobjects.BackupDescriptor;
import com.drabenix.server.dataobjects.PathaliasDescriptor;
import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.BackupInstruction;
import com.drabenix.tlapi.boa.BusinessObject;
import com.drabenix.tlapi.boa.BusinessObjectWarning;
import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.DataReport;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.Document;
import com.drabenix.tlapi.boa.Group;
import com.drabenix.tlapi.boa.PathAlias;
import com.drabenix.tlapi.boa.Session;
import com.drabenix.tlapi.boa.Transaction;
import com.drabenix.tlapi.boa.User;
import com.drabenix.tlapi.boa.ValidatingDocument;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.QueryOption;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.tlapi.xql.impl.ResultSetImpl;
import com.drabenix.util.TypedArrayList;
import com.drabenix.util.io.StreamHelper;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads, lists and deletes business objects through XQL queries. Every query runs while holding
 * the static LOCK_CONNECTION, so only one query at a time is in flight across all DataManager
 * instances. Most calls get a peer connection and close it, with its statement, in a finally
 * block. Session lists (types 10 and 19) are the exception: they reuse m_xqlConnection and leave
 * it open.
 */
public class DataManager implements DataManagerConstants {
    // Used for synchronizing peer connection access 
    private static final boolean[] LOCK_CONNECTION = new boolean[0]; 

    /**
     * Used only by loadList(int) for list types 10 and 19. That method never closes it, so it
     * stays owned by this manager across calls.
     */
    private Connection m_xqlConnection;  

    // This object helps prepare a query for execution
    private static final PrepareQuery m_prepareQuery = new PrepareQuery(); 

    // Contains BusinessObjectWarning objects, indexed by the TypedArrayList to which these warnings apply
    private Map m_listWarnings; 
    
    // When set, the raw results of a query are logged before parsing.
    private static final boolean PRINT_QUERY_RESULTS;

    /**
     * Load a path alias with the given id
     *
     * @param  pathAliasId  the id of the path alias to load
     * @return  a new PathAlias object loaded with its data
     * @exception BusinessObjectException  if any kind of loading error occurs
     */
    public PathAlias loadPathAlias(String pathAliasId) throws BusinessObjectException
    {    
        String q = m_prepareQuery.prepare("read-path-alias");
        PathAliasImpl pathAlias = null;
        Statement statement = null;
        Connection connection = null;
        PathaliasDescriptor dataObject;
        
        synchronized(LOCK_CONNECTION)
        {
            try
            {
                connection = DataManager.getPeerConnection(this);
                statement = connection.createStatement();     
                
                statement.setVariable("pathAliasId","xs:string",pathAliasId);

                ResultSet resultSet = statement.execute(q);

                // Checked only when assertions are enabled.
                assert resultSet != null : 
                    "Error: the result set should not be NULL.";
                
                // When the query returns nothing, the ResultNotReturnedException handled below is
                // raised. It is reported with the path alias id.
                dataObject = DataObjectFactory.createPathaliasDescriptor(resultSet);
                logDataObject(q, dataObject);

                pathAlias = new PathAliasImpl(pathAliasId, this);
                pathAlias.setDataObject(dataObject);
            }
            catch (ResultNotReturnedException e)
            {
                // The exception's arguments are replaced with a message naming the id before it is
                // wrapped.
                e.setArguments("No Path-Alias found with id: " + pathAliasId);
                throw new BusinessObjectException(e);
            }
            catch (XQLException e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(statement);
                closeConnection(connection);
            }
        
            // Reached only when a descriptor was built, so the path alias is set.
            return pathAlias;
        }
    }

    /**
     * This method returns an InputStream corresponding to the source of the xml doc.
     *
     * @param  document  the Document with source to locate.
     * @return  an InputStream for processing the xml doc
     * @exception BusinessObjectException  if any kind of loading error occurs
     */
    public final InputStream loadValidatingDocument(ValidatingDocument document) throws BusinessObjectException
    {    
        String name = document.getDocumentURI();  
        String[] params = {name};
        // The document URI is put into the query text through the prepare parameters, not bound as
        // a variable.
        String q = m_prepareQuery.prepare("read-document", params, null);
        
        Statement statement = null;
        Connection connection = null;
        InputStream xmldoc = null;
        
        synchronized(LOCK_CONNECTION)
        {
            try
            {
                connection = DataManager.getPeerConnection(this);
                statement = connection.createStatement();     
                
                ResultSet resultSet = statement.execute(q);

                assert resultSet != null : 
                    "Error: the result set should not be NULL.";
                
                xmldoc = processResultSet(q, resultSet, false);
            }
            catch (XQLException e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(statement);
                closeConnection(connection);
            }
        
            return xmldoc;
        }
    }    
    

    /**
     * Load a session with the given id
     *
     * @param sessionId  the id of the Session to be loaded
     * @return  a new Session object loaded with its data
     * @exception BusinessObjectException  if any kind of loading error occurs
     */

    public Session loadSession(String sessionId) throws BusinessObjectException
    {    
        String q = m_prepareQuery.prepare("read-session");
        SessionImpl session = null;
        Statement statement = null;
        Connection connection = null;
        
        synchronized(LOCK_CONNECTION)
        {
            try
            {
                connection = DataManager.getPeerConnection(this);
                statement = connection.createStatement();     
                
                // "xs:string?" allows an empty value here, while transactions and path aliases
                // bind "xs:string".
                statement.setVariable("session-id","xs:string?",sessionId);

                ResultSet resultSet = statement.execute(q);

                assert resultSet != null : 
                    "Error: the result set should not be NULL.";
                
                TypedArrayList sessions = DataManagerListBuilder.buildSessionList(resultSet, this, q);
                // Exactly one match is expected. More than one raises
                // MultipleSessionsForIdException and none raises NoSessionFoundException, both
                // with the id as the argument. Neither is caught by the XQLException handler, so
                // they reach the caller directly.
                if (sessions.size() == 1)
                {
                    session = (SessionImpl)sessions.get(0);
                }
                else // We need to throw an exception
                {
                    if (sessions.size() > 1)
                    {
                        MultipleSessionsForIdException e = new MultipleSessionsForIdException();
                        e.setArguments(sessionId);
                        throw new BusinessObjectException(e);
                    }
                    else // sessions.size() == 0
                    {
                        NoSessionFoundException e = new NoSessionFoundException();
                        e.setArguments(sessionId);
                        throw new BusinessObjectException(e);
                    }
                }
            }
            catch (XQLException e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(statement);
                closeConnection(connection);
            }
        
            return session;
        }
    }

    /**
     * Run an AbortQuery request.
     */

    public boolean runAbortQuery() throws BusinessObjectException
    {
        Connection connection = null;
        Statement statement = null;
        
        synchronized(LOCK_CONNECTION)
        {
            try
            {
                connection = DataManager.getPeerConnection(this);
                statement = connection.createStatement();     
            
                // Build query string.
                StringBuffer sBuffer = new StringBuffer();
                sBuffer.append("import module namespace request= 'xdms:modules:requests';");
                sBuffer.append("import module namespace session='xdms:modules:sessions';");
                sBuffer.append("request:abort");
                // The query aborts the first request in this connection's session whose query has
                // no end attribute yet, meaning one still running. At most one request is aborted.
                sBuffer.append("((session:get('" + connection.getSessionID() + "')//tig:query[empty(@end)]/@requestId)[1])");

                ResultSet resultSet = statement.execute(sBuffer.toString());

                assert resultSet != null : 
                    "Error: the result set should not be NULL.";
            
                // The result is not examined, and the method always returns false.
                return false;
            }
            catch (XQLException e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(statement);
                closeConnection(connection);
            }
        }
    }

    /**
     * Run an AbortQuery request.
     */

    public boolean runAbortQuery(String id) throws BusinessObjectException
    {
        // The id is escaped for use inside an XQuery string literal
        String q = new StringBuilder()
                            .append("import module namespace request= 'xdms:modules:requests';")
                            .append("request:abort('")
                            .append(String.valueOf(id).replace("&", "&amp;").replace("'", "''"))
                            .append("')")
                            .toString();
        Connection connection = null;
        Statement statement = null;
        
        synchronized(LOCK_CONNECTION)
        {
            try
            {
                connection = DataManager.getPeerConnection(this);
                statement = connection.createStatement();     
                
                ResultSet resultSet = statement.execute(q);

                assert resultSet != null : 
                    "Error: the result set should not be NULL.";
            
                // The result is not examined, and the method always returns false.
                return false;
            }
            catch (XQLException e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(statement);
                closeConnection(connection);
            }
        }
    }
    
    /**
     * Load a detailed session with the given id
     *
     * @param sessionId  the id of the Session to be loaded
     * @return  a new Session object loaded with its data
     * @exception BusinessObjectException  if any kind of loading error occurs
     */

    public Session loadSession_Detailed(String sessionId) throws BusinessObjectException
    {    
        // The id is escaped for use inside an XQuery string literal
        String q = new StringBuilder()
                            .append("import module namespace session= 'xdms:modules:sessions';")
                            .append("<sessions>{session:get('")
                            .append(String.valueOf(sessionId).replace("&", "&amp;").replace("'", "''"))
                            .append("')}</sessions>")
                            .toString();
        Connection connection = null;
        Statement statement = null;
        SessionImpl session = null;
        
        synchronized(LOCK_CONNECTION)
        {
            try
            {
                connection = DataManager.getPeerConnection(this);
                statement = connection.createStatement();     
                     
                ResultSet resultSet = statement.execute(q);

                assert resultSet != null : 
                    "Error: the result set should not be NULL.";
                
                TypedArrayList sessions = DataManagerListBuilder.buildSessionList(resultSet, this, q);
                // Same rule as loadSession: one session, otherwise a multiple-match or not-found
                // exception carrying the id.
                if (sessions.size() == 1)
                {
                    session = (SessionImpl)sessions.get(0);
                }
                else // We need to throw an exception
                {
                    if (sessions.size() > 1)
                    {
                        MultipleSessionsForIdException e = new MultipleSessionsForIdException();
                        e.setArguments(sessionId);
                        throw new BusinessObjectException(e);
                    }
                    else // sessions.size() == 0
                    {
                        NoSessionFoundException e = new NoSessionFoundException();
                        e.setArguments(sessionId);
                        throw new BusinessObjectException(e);
                    }
                }
            }
            catch (XQLException e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(statement);
                closeConnection(connection);
            }
        
            return session;
        }
    }

    /**
     * Load a transaction with the given id
     *
     * @param txId  the id of the Transaction to be loaded
     * @return  a new Transaction object loaded with its data
     * @exception BusinessObjectException  if any kind of loading error occurs
     */

    public final Transaction loadTransaction(String txId) throws BusinessObjectException
    {    
        String q = m_prepareQuery.prepare("read-transaction");
        TransactionImpl transaction = null;
        Statement statement = null;
        Connection connection = null;
        
        synchronized(LOCK_CONNECTION)
        {
            try
            {
                connection = DataManager.getPeerConnection(this);
                statement = connection.createStatement();     
                
                statement.setVariable("transaction-id","xs:string",txId);

                ResultSet resultSet = statement.execute(q);

                assert resultSet != null : 
                    "Error: the result set should not be NULL.";
                
                TypedArrayList transactions = DataManagerListBuilder.buildTransactionList(resultSet, this, q);
                // One transaction is expected. More than one raises
                // MultipleTransactionsForIdException and none raises NoTransactionFoundException.
                if (transactions.size() == 1)
                {
                    transaction = (TransactionImpl)transactions.get(0);
                }
                else // We need to throw an exception
                {
                    if (transactions.size() > 1)
                    {
                        MultipleTransactionsForIdException e = new MultipleTransactionsForIdException();
                        e.setArguments(txId);
                        throw new BusinessObjectException(e);
                    }
                    else // transactions.size() == 0
                    {
                        NoTransactionFoundException e = new NoTransactionFoundException();
                        e.setArguments(txId);
                        throw new BusinessObjectException(e);
                    }
                }
            }
            catch (XQLException e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(statement);
                closeConnection(connection);
            }
        
            return transaction;
        }
    }


    /**
     * Load the server's backup instruction
     *
     * @return  a new BackupInstruction object loaded with its data
     * @exception BusinessObjectException  if any kind of loading error occurs
     */

    public final BackupInstruction loadBackupInstruction() throws BusinessObjectException
    {   
        BackupDescriptor backupDescriptor = null;
        Statement statement = null;
        Connection connection = null;
        BackupInstructionImpl backupInstruction = null;
        
        synchronized(LOCK_CONNECTION)
        {
            try
            {
                connection = DataManager.getPeerConnection(this);
                statement = connection.createStatement();     
            
                // This query is a fixed string and is not passed through PrepareQuery. No null
                // check is made on the result set.
                String q = "declare namespace x = 'root'; x:list-server-backup()";
                ResultSet resultSet = statement.execute(q);
             
                backupDescriptor = DataObjectFactory.createBackupDescriptor(resultSet);
                logDataObject(q, backupDescriptor);

                // The backup's name from the descriptor becomes the instruction's id.
                backupInstruction = new BackupInstructionImpl(backupDescriptor.getName(), this);
                backupInstruction.setDataObject(backupDescriptor);
                backupInstruction.setDataManager(this); 
            }
            catch (Exception e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(statement);
                closeConnection(connection);
            }
        
            return backupInstruction;
        }
    }

    /**
     * Load a list of objects of <code>listType</code>.
     *
     * @param  listType  indicates which type of object is returned in the list
     * @return  a TypedArrayList containing TLAPIBusinessObjects of the type indicated by <code>listType</code>
     * @exception BusinessObjectException  if any kind of loading error occurs
     * @see #loadList(int,BusinessObject) loadList(int, BusinessObject)
     */

    public TypedArrayList loadList(int listType) throws BusinessObjectException
    {
        // The query is looked up and run before the type is checked. An unknown type therefore
        // executes its query first, then fails in the default branch below.
        String q = DataManagerListBuilder.getListQuery(new Integer(listType));
        q = m_prepareQuery.prepare(q);
        TypedArrayList list;
        Statement statement = null;

        Connection connection = null;
        // For restoring the isolation level
        int isolationLevel = 2;
        
        synchronized(LOCK_CONNECTION)
        {
            try 
            {  
                switch (listType)
                {
                    // Types 10 and 19 build the same session list, but from this manager's own
                    // connection instead of a peer.
                    case 10 :
                    case 19 :
                        // Session lists use this manager's own connection
                        connection = m_xqlConnection;
                        isolationLevel = connection.getTransactionIsolation();
                        break;
                    default:
                        connection = DataManager.getPeerConnection(this);
                        isolationLevel = connection.getTransactionIsolation();
                        break;                    
                }
                
                statement = connection.createStatement(); 

                // Set the isolation level
                switch (listType)
                {
                    // Only transaction lists (type 11) change the isolation level. The level read
                    // above is put back in the finally block.
                    case 11 :
                        connection.setTransactionIsolation(0);
                        break;
                }
                
                ResultSet resultSet = statement.execute(q);
                
                assert resultSet != null : 
                    "Error: the result set should not be NULL.";
                
                switch (listType)
                {
                    // Types 1 and 15 build the same user list. Type 15 is also accepted, filtered
                    // by parent, by loadList(int, BusinessObject).
                    case 1: // The same list is returned.
                    case 15:
                        list = DataManagerListBuilder.buildUserList(resultSet, this, q);
                        break;
                    case 2:
                        list = DataManagerListBuilder.buildGroupList(resultSet, this, q);
                        break;
                    case 3:
                        list = DataManagerListBuilder.buildDatabaseList(resultSet, this, q);
                        break;
                    case 4:
                        list = DataManagerListBuilder.buildAdapterList(resultSet, this, q);
                        break;
                    case 5:
                        // The unfiltered data source list passes no parent adapter.
                        list = DataManagerListBuilder.buildDataSourceList(resultSet, null, this, q);
                        break;
                    case 13:
                        list = DataManagerListBuilder.buildPathAliasList(resultSet, this, q);
                        break;
                    case 11: 
                        list = DataManagerListBuilder.buildTransactionList(resultSet, this, q);
                        break;
                    case 10: // The same list is returned.
                    case 19:
                        list = DataManagerListBuilder.buildSessionList(resultSet, this, q);
                        break;
                    case 18: 
                        // Backup and restore lists need the concrete ResultSetImpl. Any other
                        // result set class raises a ClassCastException, which is not wrapped.
                        list = getBackupInfo((ResultSetImpl)resultSet);
                        break;
                    case 20: 
                        list = getRestoreInfo((ResultSetImpl)resultSet);
                        break;
                    case 9:
                        list = DataManagerListBuilder.buildLockList(resultSet, this, q);
                        break;
                    default:
                        UnknownListTypeException e = new UnknownListTypeException ();
                        e.setArguments (listType);
                        throw new BusinessObjectException(e);
                }
                // Save warnings
                if (statement.getWarnings() != null)
                {
                    // Warnings are stored keyed by the returned list object so they can be
                    // retrieved for that list later.
                    m_listWarnings.put(list, new BusinessObjectWarning(statement.getWarnings()));
                }
            }
            catch (XQLException e) 
            {
                throw new BusinessObjectException(e);
            }    
            finally
            {
                // Reset the isolation level
                switch (listType)
                {
                    // A failure while restoring is ignored so that the statement and connection
                    // still get closed. This also absorbs the case where no connection was
                    // obtained.
                    case 11:
                        try
                        {
                            connection.setTransactionIsolation(isolationLevel);
                        }
                        catch (Exception e) {}  // Ignore it.
                        break;
                    default:
                }
        
                closeStatement(statement);    
                
                // Session lists used m_xqlConnection, which must stay open. Every other type
                // closed its peer connection here.
                switch (listType)
                {
                    case 10:
                    case 19:
                        break;
                    default:                
                        closeConnection(connection);
                }
            }
        }
        // The list is always assigned when this is reached, because the default branch throws.
        return list;
    }


    /**
     * Load a list of objects of <code>listType</code>.
     * This list is filtered by the given parent BusinessObject
     *
     * @param  listType  indicates which type of object is returned in the list
     * @param busObj the parent of the requesting object
     * @return  a TypedArrayList containing TLAPIBusinessObjects of the type indicated by <code>listType</code>
     * @exception BusinessObjectException  if any kind of loading error occurs
     * @see #loadList(int) loadList(int)
     */

    public final TypedArrayList loadList(int listType, BusinessObject busObj) throws BusinessObjectException
    {
        String q = DataManagerListBuilder.getListQuery(new Integer(listType));
        q = m_prepareQuery.prepare(q);
        TypedArrayList list;
        
        Statement statement = null;
        Connection connection = null;

        synchronized(LOCK_CONNECTION)
        {    
            try 
            {      
                // Document lists (type 8) put the collection URI into the query text instead of
                // binding a "parent" variable. busObj must therefore be a Collection.
                if (listType == 8)
                {   
                    // Get the Connection. 
                    connection = DataManager.getPeerConnection(this);
                    statement = connection.createStatement(); 
                    
                    // Add required URI to the query itself. 
                    q = setCollectionURIInQuery(q, busObj);
                    
                    ResultSet resultSet = statement.execute(q);
                    // The result is read as a single binary stream from the first row. The return
                    // value of next() is not checked.
                    resultSet.next();
                
                    // Log the returned stream before parsing it.
                    if (PRINT_QUERY_RESULTS)
                    {
                        byte[] results = StreamHelper.copy(resultSet.getBinaryStream());
                        logResults(q, results);
                        list = parseDocumentListStream(new ByteArrayInputStream(results),(Collection)busObj,this);
                    }
                    else
                    {
                        list = parseDocumentListStream(resultSet, (Collection) busObj, this);
                    }
                }
                else
                {
                    // Get the Connection. 
                    connection = DataManager.getPeerConnection(this);
                    statement = connection.createStatement(); 
                    
                    // bind parent param
                    String str = busObj.getId(); 
                    // Every other list type is filtered by the parent's id. For type 5, busObj
                    // must be an Adapter; a ClassCastException is not wrapped.
                    statement.setVariable("parent","xs:string",str);
                    
                    ResultSet resultSet = statement.execute(q);
                    
                    assert resultSet != null : 
                        "Error: the result set should not be NULL.";
        
                    switch (listType)
                    {
                        case 15:
                            list = DataManagerListBuilder.buildUserList(resultSet, this, q);
                            break;
                        case 16:
                            list = DataManagerListBuilder.buildCollectionListByDatasource(resultSet, this, q);
                            break;
                        case 6:
                            // Collections by database are built from the parent id rather than
                            // from the query text.
                            list = DataManagerListBuilder.buildCollectionListByDatabase(resultSet, this, str);
                            break;
                        case 5:
                            list = DataManagerListBuilder.buildDataSourceList(resultSet, (Adapter) busObj, this, q);
                            break;
                        default:
                            UnknownListTypeException e = new UnknownListTypeException ();
                            e.setArguments (listType);
                            throw new BusinessObjectException(e);
                    }
                }
                // Save warnings
                if (statement.getWarnings() != null)
                {
                    m_listWarnings.put(list, new BusinessObjectWarning(statement.getWarnings()));
                }
            }
            catch (IOException e) 
            {
                throw new BusinessObjectException(e);
            }    
            catch (XQLException e) 
            {
                throw new BusinessObjectException(e);
            }    
            finally
            {
                closeStatement(statement);    
                closeConnection(connection);
            }
        }
        return list;
    }

    /**
     * Delete the given user from the TigerLogic XDMS.
     *
     * @param user  the <code>User</code> object to delete
     * @exception BusinessObjectException  if deletion fails for any reason
     */
    public void deleteUser(User user) throws BusinessObjectException
    {
        String q = m_prepareQuery.prepare("drop-user");
        Statement statement = null;
        Connection connection = null;
        
        synchronized(LOCK_CONNECTION)
        {
            try 
            {        
                connection = DataManager.getPeerConnection(this);
                statement = connection.createStatement();
                
                statement.setVariable("user-id","xs:string",user.getId());
                
                // The error check reads the whole result, so deleting with logging on costs a full
                // drain of the stream.
                if (PRINT_QUERY_RESULTS) // Drain the result stream and check it for errors
                {
                    statement.execute(q);
                    drainToCheckForException(statement.getResultSet(), q);
                }
                else // Execute update directly.
                {
                    statement.executeUpdate(q);
                }
                
                // Check for warnings
                addWarningToBusinessObject(statement, user);
            }
            catch (XQLException e) 
            {
                throw new BusinessObjectException(e);
            }    
            finally
            {
                closeStatement(statement);    
                closeConnection(connection);
            }
        }
    }
    
    /**
     * Delete the given Group from the TigerLogic XDMS.
     *
     * @param group  the <code>Group</code> object to delete
     * @exception BusinessObjectException  if deletion fails for any reason
     */
    public void deleteGroup(Group group) throws BusinessObjectException
    {
        String q = m_prepareQuery.prepare("drop-group");
        Statement statement = null;
        Connection connection = null;
        
        synchronized(LOCK_CONNECTION)
        {
            try 
            {        
                connection = DataManager.getPeerConnection(this);
                statement = connection.createStatement();          
                    
                statement.setVariable("name","xs:string",group.getId());
                
                if (PRINT_QUERY_RESULTS) // Drain the result stream and check it for errors
                {
                    statement.execute(q);
                    drainToCheckForException(statement.getResultSet(), q);
                }
                else // Execute update directly.
                {
                    statement.executeUpdate(q);
                }
                
                // Check for warnings
                addWarningToBusinessObject(statement, group);
            }
            catch (XQLException e) 
            {
                throw new BusinessObjectException(e);
            }    
            finally
            {
                closeStatement(statement);    
                closeConnection(connection);
            }
        }
    }
    
    /**
     * Delete the given Database from the TigerLogic XDMS.
     *
     * @param database  the <code>Database</code> object to delete
     * @exception BusinessObjectException  if deletion fails for any reason
     */
    public void deleteDatabase(Database database) throws BusinessObjectException
    {
        String q = m_prepareQuery.prepare("delete-database");
        Statement statement = null;
        Connection connection = null;
        
        synchronized(LOCK_CONNECTION)
        {
            try 
            {        
                connection = DataManager.getPeerConnection(this);
                statement = connection.createStatement();       
                
                statement.setVariable("name","xs:string",database.getId());
                
                if (PRINT_QUERY_RESULTS) // Drain the result stream and check it for errors
                {
                    statement.execute(q);
                    drainToCheckForException(statement.getResultSet(), q);
                }
                else // Execute update directly.
                {
                    statement.executeUpdate(q);
                }
                
                // Clear the variables
                statement.clearVariables();
                
                // Check for warnings
                addWarningToBusinessObject(statement, database);
            }
            catch (XQLException e) 
            {
                throw new BusinessObjectException(e);
            }    
            finally
            {
                closeStatement(statement);        
                closeConnection(connection);
            }
        }
    }
    
    /**
     * Delete the given Collection from the TigerLogic XDMS
     *
     * @param database  the <code>Database</code> object containing the Collection
     * @param coll  the <code>Collection</code> object to delete
     * @exception BusinessObjectException  if deletion fails for any reason
     */

    public void deleteCollection (Database database, Collection coll) throws BusinessObjectException
    {
        String q = m_prepareQuery.prepare("delete-collection");
        Statement statement = null;
        Connection connection = null;
        
        synchronized(LOCK_CONNECTION)
        {
            try 
            {        
                connection = DataManager.getPeerConnection(this);
                statement = connection.createStatement();      
                
                // A collection is identified by a URI built from its database id and its own id,
                // with no document part.
                statement.setVariable("name","xs:string",constructURI(database.getId(), coll.getId(), null));
                
                if (PRINT_QUERY_RESULTS) // Drain the result stream and check it for errors
                {
                    statement.execute(q);
                    drainToCheckForException(statement.getResultSet(), q);
                }
                else // Execute update directly.
                {
                    statement.executeUpdate(q);
                }
                
                // Check for warnings
                addWarningToBusinessObject(statement, coll);
            }
            catch (XQLException e) 
            {
                throw new BusinessObjectException(e);
            }    
            finally
            {
                closeStatement(statement);
                closeConnection(connection);
            }
        }        
    }
    
    
    /**
     * Delete the given <code>DataSource</code> from the TigerLogic XDMS
     *
     * @param source <code>DataSource</code> object to delete
     * @exception BusinessObjectException  if deletion fails for any reason
     */
    public void deleteDataSource(com.drabenix.tlapi.boa.DataSource source) throws BusinessObjectException
    {
        String q = m_prepareQuery.prepare("delete-datasource");
        Statement statement = null;
        Connection connection = null;
        
        synchronized(LOCK_CONNECTION)
        {
            try 
            {        
                connection = DataManager.getPeerConnection(this);
                statement = connection.createStatement();  
                
                statement.setVariable("name","xs:string",source.getId());
                // A data source is identified by its name together with its parent adapter's id.
                statement.setVariable("parent","xs:string",source.getParentAdapter().getId());
                
                if (PRINT_QUERY_RESULTS) // Drain the result stream and check it for errors
                {
                    statement.execute(q);
                    drainToCheckForException(statement.getResultSet(), q);
                }
                else // Execute update directly.
                {
                    statement.executeUpdate(q);
                }
                
                // Check for warnings
                addWarningToBusinessObject(statement, source);
            }
            catch (XQLException e) 
            {
                throw new BusinessObjectException(e);
            }    
            finally
            {
                closeStatement(statement);    
                closeConnection(connection);
            }
        }
    }

    /**
     * Delete the given document from the TigerLogic XDMS
     * @param collection  the <code>Collection</code> object containing the <code>Document</code>
     * @param doc  the <code>Document</code> object
     * @exception BusinessObjectException  if deletion fails for any reason
     */
    public void deleteDocument(Collection collection, Document doc) throws BusinessObjectException
    {
        Statement statement = null;
        Connection connection = null;
        
        // The outer try turns a ClassCastException raised anywhere below, including inside the
        // locked block, into an ImplRequiredException.
        try 
        {
            String uri = constructURI(collection.getParentDatabase().getId(), collection.getId(), doc.getId());
            String[] params = {uri};
            // The URI is used twice: written into the query text through the prepare parameters,
            // and also bound as "document-uri".
            String q = m_prepareQuery.prepare("delete-document", params, null);
            
            synchronized(LOCK_CONNECTION)
            {
                try 
                {        
                    connection = DataManager.getPeerConnection(this);
                    statement = connection.createStatement(); 
                    
                    statement.setVariable("document-uri","xs:string",uri);
                    
                    if (PRINT_QUERY_RESULTS) // Drain the result stream and check it for errors
                    {
                        statement.execute(q);
                        drainToCheckForException(statement.getResultSet(), q);
                    }
                    else // Execute update directly.
                    {
                        statement.executeUpdate(q);
                    }
                    
                    // Check for warnings
                    addWarningToBusinessObject(statement, collection);
                }
                catch (XQLException e) 
                {
                    throw new BusinessObjectException(e);
                }    
                finally
                {
                    closeStatement(statement);
                    closeConnection(connection);
                }
            }        
        }
        catch (ClassCastException e)
        {
            throw new BusinessObjectException(new ImplRequiredException(e));
        }
    }
    
    
    /**
     * Delete a range of TLDocuments from a collection in the TigerLogic XDMS
     * @param documents  the array of <code>Document</code> objects to delete.
     * @param collection  the <code>Collection</code> object containing the <code>Document</code>s
     * @param operatonDetails  a <code>HashMap</code> containing details about the operation
     * @exception BusinessObjectException  if deletion fails for any reason
     */

    public final DataReport deleteDocuments (Document[] documents, Collection collection, HashMap operatonDetails) throws BusinessObjectException
    {   
        DataReport dataReport = null;
        // A null or empty array runs no query and returns a report over an empty document array,
        // so callers never get null.
        if ((documents != null) && (documents.length != 0))
        {
            // The document count is written into the query text. It must match the number of URIs
            // appended to "document-uri" below.
            String[] params = {Integer.toString(documents.length)};
            int docsLength = documents.length; // Cache length for all references.
            Statement statement = null;
            Connection connection = null;
            
            synchronized(LOCK_CONNECTION)
            {
                try 
                {
                    connection = DataManager.getPeerConnection(this);
                    statement = connection.createStatement();
                
                    // Build the document URIs
                    String database = collection.getParentDatabase().getId(); 
                    String collID = collection.getId();
                  
                    // Format parameters
                    for (int i = 0; i < docsLength; i++)
                    {
                        String documentURI = constructURI(database, collID, documents[i].getId());
                        // All URIs go into one "document-uri" variable. The first call creates it
                        // and later calls append to it. For 3 documents the variable holds 3 URIs,
                        // in array order, and the query is prepared with "3".
                        if (i == 0) // Create variable
                        {
                            statement.setStringVariable("document-uri",documentURI);
                        }
                        else // Append to variable
                        {
                            statement.addStringVariable("document-uri",documentURI);
                        }
                    }
                    // Set the correct error reporting level
                    QueryOption queryOption = QueryOption.ERROR_REPORT_LEVEL;
                    // operatonDetails must hold a Boolean under "stopOnError". A missing entry or
                    // a null map fails here with a NullPointerException, outside the XQLException
                    // handler.
                    Boolean stopOnFirstError = (Boolean) operatonDetails.get("stopOnError");
                
                    // true selects "errors_only" reporting and false selects "nothing". The option
                    // is set on the statement before the query is executed.
                    if (stopOnFirstError.booleanValue())
                    {
                        statement.setQueryOption(queryOption,"errors_only");
                    }
                    else
                    {
                        statement.setQueryOption(queryOption,"nothing");
                    }
                    
                    // Add the number of documents expected to the query.
                    String q = m_prepareQuery.prepare("delete-documents", params, null);

                    // Execute delete multiple document query statement
                    // Process the result set
                    ResultSet resultSet = statement.execute(q);
                    // The result may be null. The fallback after the locked block covers that
                    // case.
                    dataReport = processResultSetDelete(resultSet);  
                    
                    // Finish with any warnings that came back
                    addWarningToBusinessObject(statement, collection);
                }
                catch (XQLException e)
                {
                    throw new BusinessObjectException(e);
                }
                finally
                {
                    closeStatement(statement);
                    closeConnection(connection);
                }
            }        

            // A null report from the result set is replaced by a default one sized to the input.
            // With 4 documents this is Boolean[4] plus an empty ErrorReport.
            if (dataReport == null)
            {
                dataReport = (new DataReport(new Boolean[docsLength], new DataReport.ErrorReport())).init();
            }
        }
        else // Provide a valid data report and avoid NPEs
        {
            dataReport = new DataReport (new Document[0], new DataReport.ErrorReport());
        }
        
        return dataReport;
    }

}
