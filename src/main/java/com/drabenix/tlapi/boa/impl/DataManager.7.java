package com.drabenix.tlapi.boa.impl;

import com.drabenix.error.boa.MarshalFailureException;
import com.drabenix.error.boa.ValidateFailureException;
import com.drabenix.server.dataobjects.WordIndex;
import com.drabenix.tlapi.boa.BusinessObjectWarning;
import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.Document;
import com.drabenix.tlapi.boa.NativeCollection;
import com.drabenix.tlapi.boa.SQLColumn;
import com.drabenix.tlapi.boa.SQLDataSource;
import com.drabenix.tlapi.boa.SQLTable;
import com.drabenix.tlapi.boa.WordList;
import com.drabenix.tlapi.boa.dataobjects.CallFunction;
import com.drabenix.tlapi.boa.dataobjects.Name;
import com.drabenix.tlapi.boa.dataobjects.PotentialPrimaryKeyColumns;
import com.drabenix.tlapi.boa.dataobjects.PrimaryKeys;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.PreparedStatement;
import com.drabenix.tlapi.xql.QueryOption;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.tlapi.xql.XQLWarning;
import com.drabenix.tlapi.xql.impl.ResultSetImpl;
import com.drabenix.util.TypedArrayList;
import com.drabenix.xml.io.OutputSequence;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * Class which acts as a bridge between the front-end user interface code and
 * the back-end XYZ DMS.  The regular DMS user API calls have been wrapped
 * into a single, synchronized format, facilitating simplified interaction
 * with the system.
 */
public class DataManager implements DataManagerConstants
{
    
    /**
     * Zero-length array used only as a monitor. It is static, so all DataManager instances share
     * it, and each server call holds it from getting the peer connection until the statement and
     * connection are closed. Calls therefore run one at a time across all instances.
     */
    private static final boolean[] LOCK_CONNECTION = new boolean[0];
    
    /** Class to handle prepared-statement queries. */
    private static final PrepareQuery m_prepareQuery = new PrepareQuery();
    
    /**
     * Flag which controls whether or not to print out the query results for all
     * operations attempted by the data manager.
     */
    private static final boolean PRINT_QUERY_RESULTS;
    
    /** The marshaller writing admin data objects to the log writer. */
    private Marshaller m_marshaller;
    
    /**
     * The print writer to write admin debugging data out to.  If set to 'null',
     * which is the default value, then no debugging data is printed to the log.
     */
    private static PrintWriter m_logWriter = null;
    
    /**
     * Guards the paired update of m_logWriter and m_marshaller. m_logWriter is static and shared
     * by all instances, while m_marshaller belongs only to the instance that set it.
     */
    private static final boolean[] LOCK_LOGWRITER = new boolean[] { false };

    /**
     * Saves the specified word list back to the server.
     */
    public final void saveWordList(WordList wordList)
    throws BusinessObjectException
    {
        PreparedStatement statement = null;
        Connection connection = null;
        
        ByteArrayInputStream newWordlistStream = null;
        String queryString = null;
        
        try
        {
            // Get wordlist xml document input stream to replace currently
            // saved wordlist
            StringWriter strWriter = new StringWriter();
            ((WordIndex)((AbstractImpl)wordList).getDataObject()).marshal(strWriter);
            // getBytes uses the platform default charset to encode the marshalled text.
            byte[] byteArray = strWriter.toString().getBytes();
            newWordlistStream = new ByteArrayInputStream(byteArray);
            
            // Generate a query string
            queryString =
                "declare namespace root = '" + "root" + "'; " + 
                "<call-function>" +	
                "   {" + 
                "       root:create-word-list($1)" +
                "   }" +
                "</call-function>";
        }
        catch(ValidationException ve)
        {
            // Castor validation and marshalling failures are wrapped in BusinessObjectException
            // before any connection is opened.
            throw new BusinessObjectException(new ValidateFailureException(ve));
        }
        catch(MarshalException me)
        {
            throw new BusinessObjectException(new MarshalFailureException(me));
        }
        
        // Marshalling is done before the lock is taken, so the shared lock is held only for the
        // server call.
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                // Get a DMS connection and replace the wordlist
                connection = getPeerConnection(this);
                statement = connection.createPreparedStatement(queryString);
                // XMLSPACE "preserve" keeps whitespace in the streamed document content.
                statement.setQueryOption(QueryOption.XMLSPACE, "preserve");
                
                // With PRINT_QUERY_RESULTS set, the query runs through execute and its result set
                // is passed to drainToCheckForException along with the query text. Otherwise
                // executeUpdate is used and no result set is read.
                if (PRINT_QUERY_RESULTS)
                {
                    statement.execute(newWordlistStream);
                    drainToCheckForException(statement.getResultSet(),
                                             queryString);
                }
                else
                {
                    statement.executeUpdate(newWordlistStream);
                }
            }
            catch(XQLException exception)
            {
                throw new BusinessObjectException(exception);
            }
            finally
            {
                // A statement and connection are taken for each call and closed here on every
                // path, including failure.
                closeStatement(statement);
                closeConnection(connection);
            }
        }
    }

    /**
     * Retrieves the ID's of all of the word list items available.  Currently
     * always returns an empty array.
     */
    public final String[] getWordListIds() throws BusinessObjectException
    {
        Statement statement = null;
        Connection connection = null;
        
        return new String[0];
    }

    /**
     * Locks the specified document on the DMS server, and adds any warnings to
     * the document that came back.
     */
    public final void lockDocument(Document document)
    throws BusinessObjectException
    {
        Statement statement = null;
        Connection connection = null;
        
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                // The URI sits in a single-quoted literal, so it is escaped with the apostrophe as
                // delimiter.
                String queryString =
                    "declare namespace x = '" + "root" + "'; " +
                    "<call-function> "         +
                    "{ x:lock( xs:string( '"   +
                    escapeLiteral(document.getURI(), '\'') + "') ) } " +
                    "</call-function>";
                
                connection = getPeerConnection(this);
                statement = connection.createStatement();
                if (PRINT_QUERY_RESULTS)
                {
                    statement.execute(queryString);
                    drainToCheckForException(statement.getResultSet(),
                                             queryString);
                }
                else
                {
                    statement.executeUpdate(queryString);
                }
                
                // Add any warning to the business object
                addWarningToBusinessObject(statement, document);
            }
            catch(Exception e)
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
     * Unlocks the specified document on the DMS server.
     */
    final void unlockDocument(DocumentProxy document)
    throws BusinessObjectException
    {
        Statement statement = null;
        Connection connection = null;
        
        // The query text is built before the lock is taken, keeping the locked section to the
        // server call.
        StringBuffer queryStringBuffer = new StringBuffer(
            "declare namespace x = '" + "root" + "'; ");
        queryStringBuffer.append("<call-function> ");
        queryStringBuffer.append("{ x:unlock( '");
        queryStringBuffer.append(escapeLiteral(document.getURI(), '\''));
        queryStringBuffer.append("') } ");
        queryStringBuffer.append("</call-function>");
        String queryString = queryStringBuffer.toString();
        
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                connection = getPeerConnection(this);
                statement = connection.createStatement();
                if (PRINT_QUERY_RESULTS)
                {
                    statement.execute(queryString);
                    drainToCheckForException(statement.getResultSet(),
                                             queryString);
                }
                else
                {
                    statement.executeUpdate(queryString);
                }
                
                // Add any warning to the business object
                addWarningToBusinessObject(statement, document);
            }
            catch(Exception e)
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
     * Returns the word list corresponding to the specified list ID.  Currently
     * always returns null.
     */
    public final WordList loadWordList(String wordListID)
    throws BusinessObjectException
    {
        Statement statement = null;
        Connection connection = null;
        
        return null;
    }

    /**
     * Create a new type of index for the collection.  That is, given an index
     * position, node, and uniqueness flag, create an index for the specified
     * collection.
     */
    public final void createDataIndex(NativeCollection collection,
                                      String indexPosition,
                                      boolean isUnique)
    throws BusinessObjectException
    {
        Statement statement = null;
        Connection connection = null;
        
        String collectionURI = constructURI(
            collection.getParentDatabase().getId(), // database ID
            collection.getId(),                     // collection ID
            null);                                  // doc. relative path
        
        // Construct the node (path) for the index to be built on
        String indexAtNodePath = constructNodePath(
            collection.getNodeDataStructure(),
            Integer.parseInt(indexPosition));

        // Construct the query string + function call + params to execute
        StringBuffer queryStringBuffer = new StringBuffer("declare namespace root = '");
        queryStringBuffer.append("root");
        queryStringBuffer.append("'; ");
        queryStringBuffer.append("<call-function>");
        queryStringBuffer.append("   {");
        queryStringBuffer.append("       root:create-index( xs:string( '");
        queryStringBuffer.append(escapeLiteral(collectionURI, '\''));
        queryStringBuffer.append("') ,");
        queryStringBuffer.append("                            xs:string('");
        queryStringBuffer.append(escapeLiteral(indexAtNodePath, '\''));
        queryStringBuffer.append("'), ");
        // Appends true or false followed by "()", so the query calls the XQuery boolean function;
        // with isUnique set the tail reads "..., true() )".
        queryStringBuffer.append(Boolean.toString(isUnique));
        queryStringBuffer.append("() )");
        queryStringBuffer.append("   }");
        queryStringBuffer.append("</call-function>");
        String queryString = queryStringBuffer.toString();
        
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                connection = getPeerConnection(this);
                statement = connection.createStatement();
                if (PRINT_QUERY_RESULTS)
                {
                    statement.execute(queryString);
                    drainToCheckForException(statement.getResultSet(),
                                             queryString);
                }
                else
                {
                    statement.executeUpdate(queryString);
                }
                
                // Add any warning to the business object
                addWarningToBusinessObject(statement, collection);
            }
            catch(Exception e)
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
     * Creates a new word index on the server with the specified id.
     */
    public final void createWordIndex(NativeCollection collection,
                                      String wordIndexID,
                                      String wordIndexName)
    throws BusinessObjectException
    {
        Statement statement = null;
        Connection connection = null;
        
        // Construct collection uri
        String collectionURI = constructURI(
            collection.getParentDatabase().getId(),   //  database ID         
            collection.getId(), //  collection ID
            null);                //  doc. relative path
        
        // Construct the query string + function call + params to execute
        StringBuffer queryStringBuffer = new StringBuffer("declare namespace root = '");
        queryStringBuffer.append("root");
        queryStringBuffer.append("'; ");
        queryStringBuffer.append("<call-function>");
        queryStringBuffer.append("   {");
        queryStringBuffer.append("       root:create-word-index-by-id( xs:string( '");
        queryStringBuffer.append(escapeLiteral(collectionURI, '\''));
        queryStringBuffer.append("') ,");
        // The ID goes into an xs:int cast, so it must be an integer literal. A non-numeric value
        // is rejected by the server when the query runs, not here.
        queryStringBuffer.append("                                xs:int('");
        queryStringBuffer.append(escapeLiteral(wordIndexID, '\''));
        queryStringBuffer.append("'), xs:string('");
        queryStringBuffer.append(escapeLiteral(wordIndexName, '\''));
        queryStringBuffer.append("') )");
        queryStringBuffer.append("   }");
        queryStringBuffer.append("</call-function>");
        String queryString = queryStringBuffer.toString();
        
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                connection = getPeerConnection(this);
                statement = connection.createStatement();
                if (PRINT_QUERY_RESULTS)
                {
                    statement.execute(queryString);
                    drainToCheckForException(statement.getResultSet(),
                                             queryString);
                }
                else
                {
                    statement.executeUpdate(queryString);
                }
                
                // Add any warning to the business object
                addWarningToBusinessObject(statement, collection);
            }
            catch(Exception e)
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
     * Deletes the index with the specified ID from the server.
     */
    public final void deleteIndex(Collection collection, String indexID)
    throws BusinessObjectException
    {
        // Construct collection uri
        String collectionURI = constructURI(
            collection.getParentDatabase().getId(), // database ID         
            collection.getId(),                     // collection ID
            null);                                  // doc. relative path
        
        // Construct the query string + function call + params to execute
        StringBuffer queryStringBuffer = new StringBuffer("declare namespace root = '");
        queryStringBuffer.append("root");
        queryStringBuffer.append("'; ");
        queryStringBuffer.append("<call-function>");
        queryStringBuffer.append("   {");
        queryStringBuffer.append("       root:drop-index-by-id( xs:string( '");
        queryStringBuffer.append(escapeLiteral(collectionURI, '\''));
        queryStringBuffer.append("') ,");
        // As in createWordIndex, indexID must be an integer literal for the xs:int cast.
        queryStringBuffer.append("                            xs:int( '");
        queryStringBuffer.append(escapeLiteral(indexID, '\''));
        queryStringBuffer.append("' ) )");
        queryStringBuffer.append("   }");
        queryStringBuffer.append("</call-function>");
        String queryString = queryStringBuffer.toString();
        
        synchronized (LOCK_CONNECTION)
        {
            Statement statement = null;
            Connection connection = null;
            try
            {
                connection = getPeerConnection(this);
                statement = connection.createStatement();
                if (PRINT_QUERY_RESULTS)
                {
                    statement.execute(queryString);
                    drainToCheckForException(statement.getResultSet(),
                                             queryString);
                }
                else
                {
                    statement.executeUpdate(queryString);
                }
                
                // Add any warning to the business object
                addWarningToBusinessObject(statement, collection);
            }
            catch(Exception e)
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
     * Return a list of all the SQL tables and views for this SQL data source.
     */
    public final TypedArrayList getSQLTables(SQLDataSource sqlDataSource)
    throws BusinessObjectException
    {
        TypedArrayList sqlTables = new TypedArrayList(SQLTable.class);
        
        // Setup call-function query, namespaced by the data source ID.
        String queryString = new StringBuilder(
            "declare namespace ns = '").
            append(escapeLiteral(sqlDataSource.getId(), '\'')).
            append("' ; ").                            
            append("<call-function>").
            append("   {").                               
            append("       ns:list-tables-and-views()").    
            append("   }").                               
            append("</call-function>").toString();
        
        Statement statement = null;
        Connection connection = null;
        
        // Lock access to the connection
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                connection = getPeerConnection(this);
                statement = connection.createStatement();
                
                // Always uses execute, whatever PRINT_QUERY_RESULTS says, because the table names
                // come from the result.
                ResultSet resultSet = statement.execute(queryString);
                
                // Run the result set through the data object factory.
                CallFunction call = DataObjectFactory.
                    createSQLTableCallFunction(resultSet);
                
                // Log the marshalling (optional)
                logDataObject(queryString, call);
                
                // Fill tables list with actual table names
                Name[] names = call.getTableAndViewNames().getName();
                for (int i=0; i<names.length; i++)
                {
                    // The content node places the name of the table
                    String name = names[i].getContent();
                    
                    // The IsView node dictates whether or not this SQL table
                    // is actually a view.
                    String isView =
                        (names[i].getIsView()) ? "view" : "table";
                    
                    // Get its schema
                    String schema = names[i].getTableSchema();
                    
                    // Add a table to the list
                    sqlTables.add(
                        new SQLTable(name, isView, sqlDataSource, schema, this));
                }
            }
            catch(Exception exception)
            {
                throw new BusinessObjectException(exception);
            }
            finally
            {
                closeStatement(statement);
                closeConnection(connection);
            }
        }
        
        return sqlTables;
    }

    /**
     * Sets the PrintWriter which will receive the admin data objects and
     * print the data for debugging purposes, and creates a marshaller
     * writing to it.
     */
    public final void setLogPrintWriter(PrintWriter logger)
    {
        synchronized (LOCK_LOGWRITER)
        {
            m_logWriter = logger;
            try
            {
                // Setup the marshaller
                m_marshaller = new Marshaller(m_logWriter);
            }
            catch(IOException ioe)
            {
                // If the marshaller cannot be created, m_logWriter has already been replaced but
                // m_marshaller keeps its earlier value. The failure is only reported on standard
                // error.
                System.err.println("Warning: Unable to print debugging "
                    + "for admin data: " + ioe);
            }
        }
    }

    /**
     * Returns a list of all the columns associated with this table in this
     * database.
     */
    public final TypedArrayList getSQLColumns(SQLDataSource sqlDataSource,
                                              SQLTable sqlTable)
    throws BusinessObjectException
    {
        TypedArrayList sqlColumns = new TypedArrayList(SQLColumn.class);
        
        // Setup the query, namespaced by the data source ID.
        String queryString = new StringBuilder(
            "declare namespace ns = '").
            append(escapeLiteral(sqlDataSource.getId(), '\'')).
            append("' ; ").                                  
            append("<primary-keys>").
            append("   {").                                     
            append("       ns:list-potential-primary-keys('").
            append(escapeLiteral(sqlTable.getTableSchemaName(), '\'')).
            append("', '").                                
            append(escapeLiteral(sqlTable.getName(), '\'')).
            append("')").                                 
            append("   }").                                     
            append("</primary-keys>").toString();
        
        Statement statement = null;
        Connection connection = null;
        
        // Lock access to the connection
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                connection = getPeerConnection(this);
                statement = connection.createStatement();
                
                // Execute statement, then process the result set
                statement.execute(queryString);
                ResultSet resultSet = statement.getResultSet();
                // The assert runs only when assertions are enabled. Otherwise a null result set
                // goes on to DataObjectFactory.
                assert (resultSet != null)
                    : "Error: the result set should not be NULL.";
                
                // Check if there was any warning, and set
                // the warning accordingly
                XQLWarning warning = statement.getWarnings();
                // The warning is set or cleared on every call, so a warning from an earlier call
                // never stays on the table.
                if (warning != null)
                {
                    sqlTable.setWarning(new BusinessObjectWarning(warning));
                }
                else
                {
                    sqlTable.setWarning(null);
                }
                
                // Run the result set through the data object factory.
                PrimaryKeys primaryKeys =
                    DataObjectFactory.createSQLPrimaryKeys(resultSet);
                
                // Log the admin data (optional)
                logDataObject(queryString, primaryKeys);
                
                PotentialPrimaryKeyColumns potentialKeys =
                    primaryKeys.getPotentialPrimaryKeyColumns();
                
                // Fill columns list with the table's columns
                boolean foundPk = false;
                // Only the first primary-key column is moved to the front; all others keep server
                // order. For example, columns a, b(pk), c(pk) come out as b, a, c.
                for (int i=0; i<potentialKeys.getColumnCount(); i++)
                {
                    // Get the column, and if it is the first primary key,
                    // insert it first in the list of SQL columns.
                    SQLColumn column = new SQLColumn(potentialKeys.getColumn(i));
                    if (foundPk == false && column.isPrimaryKey())
                    {
                        sqlColumns.add(0, column);
                        foundPk = true;
                    }
                    else
                    {
                        sqlColumns.add(column);
                    }
                }
            }
            catch(Exception exception)
            {
                throw new BusinessObjectException(exception);
            }
            finally
            {
                closeStatement(statement);
                closeConnection(connection);
            }
        }
        
        return sqlColumns;
    }

    /**
     * Loads the DataBase Diagram associated with specified databaseId
     * and Name from the server into the given output sequence; nothing is
     * written if the query returns no result.
     */
    public final void loadDBDiagramState(String databaseId,
                                         String name,
                                         OutputSequence output)
    throws BusinessObjectException
    {
        Statement statement = null;
        Connection connection = null;
        
        StringBuffer queryStringBuffer = new StringBuffer(
            "doc('tig:///admin/ui/").append(escapeLiteral(databaseId, '\'')).
            append(escapeLiteral(Database.DBDIAGRAM_SEPARATOR, '\'')).
            append(escapeLiteral(name, '\'')).
            append(".xml')");
        
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                // Create a statement and execute the query string.
                connection = getPeerConnection(this);
                statement = connection.createStatement();
                // The cast to ResultSetImpl is needed for processOutputSequence. Only the first
                // result item is written to the output.
                ResultSetImpl resultSet = (ResultSetImpl)statement.execute(queryStringBuffer.toString());
                if (resultSet.next())
                {
                    resultSet.processOutputSequence(output);
                }
            }
            catch(XQLException exception)
            {
                throw new BusinessObjectException(exception);
            }
            catch(BusinessObjectException bfe)
            {
                throw new BusinessObjectException(bfe);
            }
            finally
            {
                closeStatement(statement);
                closeConnection(connection);
            }
        }
        
        return;
    }

    /**
     * Saves the DBDiagram associated with specified databaseId
     * and name with the given data.
     *
     */
    public final void saveDBDiagramState(String databaseId,
                                         String name,
                                         String dbDiagramXML)
    throws BusinessObjectException
    {
        Statement statement = null;
        Connection connection = null;
        
        // Null or empty diagram XML makes the method return without contacting the server and
        // without error.
        if ((dbDiagramXML != null) && (dbDiagramXML.length() != 0))
        {
            // Construct document uri
            String documentURI = new StringBuffer("tig:///admin/ui/").
                append(databaseId).
                append(Database.DBDIAGRAM_SEPARATOR).
                append(name).append(".xml").toString();
            
            StringBuffer docExistsQuery =  new StringBuffer("fn:document-exists('").
                append(escapeLiteral(documentURI, '\'')).append("')");
            
            synchronized (LOCK_CONNECTION)
            {
                try
                {
                    // Create a statement and execute the query string.
                    connection = getPeerConnection(this);
                    statement = connection.createStatement();
                    ResultSetImpl impl =
                        (ResultSetImpl)statement.execute(docExistsQuery.toString());
                    
                    // get the document exists result
                    boolean doesDocumentExist = false;
                    // An empty result counts as "does not exist", so the document is inserted
                    // rather than replaced.
                    if (impl.next())
                    {
                        doesDocumentExist = impl.getBoolean();
                    }
                    
                    // Determine if document exists already or not
                    String queryToUse =
                        (doesDocumentExist == false) ? "insert-document" : "replace-document";
                    queryToUse = m_prepareQuery.prepare(
                       queryToUse, new String[] {documentURI}, null);
                    
                    // Set a variable for the document URI and execute
                    closeStatement(statement);
                    closeConnection(connection);
                    
                    connection = getPeerConnection(this);
                    statement = connection.createStatement();
                    
                    // The URI reaches the update through this variable, not through the query
                    // text, so it needs no escaping here.
                    statement.setVariable(
                        "document-uri", "xs:string", documentURI);
                    // XMLSPACE "preserve" keeps whitespace in the diagram content.
                    statement.setQueryOption(QueryOption.XMLSPACE, "preserve");
                    
                    // Pass the diagram XML as the document content.
                    byte[] byteArray = dbDiagramXML.getBytes();
                    
                    ByteArrayInputStream newDocumentInputStream =
                        new ByteArrayInputStream(byteArray);
                    
                    statement.executeUpdate(queryToUse,
                                            newDocumentInputStream);
                }
                catch(XQLException exception)
                {
                    throw new BusinessObjectException(exception);
                }
                finally
                {
                    closeStatement(statement);
                    closeConnection(connection);
                }
            }
        }
        
        return;
    }

    /**
     * Sets the given replication information.
     */
    protected final boolean saveReplicationInfo(Map replSettings)
    throws BusinessObjectException
    {
        Statement statement = null;
        Connection connection = null;
        boolean success = false;
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                // The role and jms-status are dereferenced, and the Boolean entries unboxed, in
                // the branches that use them. A missing entry there ends in a
                // NullPointerException, which the XQLException handler below does not catch.
                String replicationRole = (String)replSettings.get( "jms-role");
                Boolean toggleStatus = (Boolean)replSettings.get("toggleStatus");
                Boolean switchoverToPublisher = (Boolean)replSettings.get( "switchover-to-publisher");
                Boolean resync = (Boolean)replSettings.get( "resync");
                // The role sits in a double-quoted literal, hence the '"' delimiter.
                String setReplicationRoleQuery = "import module namespace "+
              	  "replication = 'xdms:modules:replication';"+
              	  "replication:set-replication-role(\"" +
              	  escapeLiteral(replicationRole, '"') + "\")";
                
                String jmsStatus = (String)replSettings.get( "jms-status");
                
                // Any role other than subscriber, standby or publisher (compared ignoring case)
                // runs no query and returns false.
                Connection conn = getPeerConnection(this);
                Statement stmt = conn.createStatement();
                
                if (replicationRole.equalsIgnoreCase( "subscriber") ||
                        replicationRole.equalsIgnoreCase( "standby"))
                {
                    try
                    {
                        // A resync replaces the whole sequence: the role and jms-status are not
                        // applied.
                        if (resync)
                        {
                            stmt.executeUpdate(
                                m_prepareQuery.prepare(
                                "RESYNC-REPLICATION"));
                        }
                        else
                        {
                            stmt = conn.createStatement();
                            
                            stmt.executeUpdate(setReplicationRoleQuery);
                            
                            // jms-status is compared case-sensitively. A value other than
                            // "enabled" or "disabled" only sets the role.
                            if(jmsStatus.equals( "enabled"))
                            {
                                stmt = conn.createStatement();
                                stmt.executeUpdate(
                                    m_prepareQuery.prepare(
                                    "enable-replication"));
                            }
                            else if(jmsStatus.equals( "disabled"))
                            {
                                stmt = conn.createStatement();
                                stmt.executeUpdate(
                                    m_prepareQuery.prepare(
                                    "disable-replication"));
                            }
                        }
                        success = true;
                    }
                    finally
                    {
                        closeStatement(stmt);
                        closeConnection(conn);
                    }
                }
                else if (replicationRole.equalsIgnoreCase( "publisher"))
                {
                   try
                    {
                        // A switchover runs alone. The role query, configuration and jms-status
                        // are skipped.
                        if (switchoverToPublisher)
                        {
                            stmt =  conn.createStatement();
                            stmt.executeUpdate(
                                m_prepareQuery.prepare(
                                "switchover-to-publisher"));
                        }
                        else
                        {
                            stmt = conn.createStatement();
                            stmt.executeUpdate(setReplicationRoleQuery);
                            if(jmsStatus.equals( "enabled"))
                            {
                                // With "enabled", the configuration is written before replication
                                // is enabled, and only when toggleStatus is set. With "disabled"
                                // it is always written, after replication is disabled.
                                if (toggleStatus)
                                {
                                    String serverConfig = getServerConfiguration(replSettings);
                                    stmt = conn.createStatement();
                                    stmt.executeUpdate(serverConfig);
                                }
                                
                                stmt = conn.createStatement();
                                stmt.executeUpdate(
                                    m_prepareQuery.prepare(
                                    "enable-replication"));
                            }
                            else if(jmsStatus.equals( "disabled"))
                            {
                                stmt = conn.createStatement();
                                stmt.executeUpdate(
                                    m_prepareQuery.prepare(
                                    "disable-replication"));
                                String serverConfig = getServerConfiguration(replSettings);
                                stmt = conn.createStatement();
                                stmt.executeUpdate(serverConfig);
                            }
                        }
                        success = true;
                    }
                    finally
                    {
                       closeStatement( stmt);
                       closeConnection( conn);
                    }
                }
            }
            catch(XQLException exception)
            {
                success=false;
                throw new BusinessObjectException(exception);
            }

        }
        return success;
    }

   /**
    * Builds the query that configures replication from the given settings.
    */
    final String getServerConfiguration(Map replSettings)
    {
        StringBuffer serverConfig = new StringBuffer();
        // vendor must be present because vendor.equals is called below. Other missing entries are
        // written as the text "null". Only SonicMQ and WebSphereMQ add vendor-specific elements;
        // any other vendor gets just the five common ones.
        String vendor = (String)replSettings.get("vendor");

        serverConfig.append("import module namespace "+
              	  "replication='xdms:modules:replication';");

       // Example: vendor SonicMQ, host mq1 and port 7000 give
       // ...<vendor>SonicMQ</vendor><host>mq1</host><port>7000</port>..., then user-name,
       // password, domain, container and broker, then the closing tag and parenthesis.
       serverConfig.append("replication:configure-replication(<replication-configuration>");
       serverConfig.append("<vendor>"+escapeContent(vendor)+"</vendor>");
       serverConfig.append("<host>"+escapeContent((String)replSettings.get("host"))+"</host>");
       serverConfig.append("<port>"+escapeContent((String)replSettings.get("port"))+"</port>");
       serverConfig.append("<user-name>"+escapeContent((String)replSettings.get("user-name"))+"</user-name>");
       serverConfig.append("<password>"+escapeContent((String)replSettings.get("password"))+"</password>");

        if(vendor.equals("SonicMQ"))
        {
            serverConfig.append("<domain>"+escapeContent((String)replSettings.get("domain"))+"</domain>");
            serverConfig.append("<container>"+escapeContent((String)replSettings.get("container"))+"</container>");
            serverConfig.append("<broker>"+escapeContent((String)replSettings.get("broker"))+"</broker>");
        }

        else if(vendor.equals("WebSphereMQ"))
        {
            serverConfig.append("<queue-manager>"+escapeContent((String)replSettings.get("queue-manager"))+"</queue-manager>");
            serverConfig.append("<channel>"+escapeContent((String)replSettings.get("channel"))+"</channel>");
        }

        serverConfig.append("</replication-configuration>)");
        return serverConfig.toString();
    }

    /**
     * Escapes a value for use inside an XQuery string literal delimited by
     * the given quote character.
     */
    private static String escapeLiteral(String value, char quote)
    {
        // String.valueOf turns a null value into the text "null", so a null argument is sent as
        // that word instead of failing here.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // Only the ampersand and the chosen delimiter are rewritten. XQuery expands entity
            // references inside string literals, and a delimiter written twice stands for itself.
            // For example, with quote '\'' the value O'Neil & Co becomes O''Neil &amp; Co, while a
            // double quote in it is left as is.
            if (c == '&')
            {
                sb.append("&amp;");
            }
            else if (c == quote)
            {
                sb.append(c).append(c);
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Escapes a value for use as the text content of a direct element
     * constructor in an XQuery expression.
     */
    private static String escapeContent(String value)
    {
        // As in escapeLiteral, null becomes the text "null". Each rewrite keeps the value from
        // opening markup or an enclosed expression inside the constructor; for example a{b}<c
        // becomes a{{b}}&lt;c.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '{': sb.append("{{"); break;
                case '}': sb.append("}}"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Enables/Disables the replication.
     *
     * @return the boolean result returned by the query, false if it returned
     *         none.
     */
    protected final boolean setReplicationState (String replicationName,
                                                 boolean enable)
                                                 throws BusinessObjectException
    {
        Statement statement = null;
        Connection connection = null;
        boolean success = false;
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                String queryToUse =
                    (enable == true) ?
                        "enable-replication" : "disable-replication";
                // The text returned by prepare is what gets executed below.
                queryToUse = m_prepareQuery.prepare(queryToUse);
                
                try
                {
                    // Connect and run the query.
                    connection = getPeerConnection(this);
                    statement = connection.createStatement();
                    ResultSet impl = statement.execute(queryToUse);
                    // Only the first result item is read, as a boolean.
                    if (impl.next())
                    {
                        success = impl.getBoolean();
                    }
                }
                finally
                {
                    closeStatement(statement);
                    closeConnection(connection);
                }
            }
            catch(XQLException exception)
            {
                throw new BusinessObjectException(exception);
            }
        }
        
        return success;
    }

    /** Create a new DMS backup. */
    public final void executeBackup(int backupType)
        throws BusinessObjectException
    {
        String bool;
        // Type 0 yields true() and type 1 yields false() in the backup call, e.g.
        // x:run-server-backup(true()). Any other value throws before the lock is taken.
        switch(backupType)
        {
            case 0:
                bool = Boolean.TRUE.toString();
                break;
            case 1:
                bool = Boolean.FALSE.toString();
                break;
            default:
                throw new BusinessObjectException("Unknown backup type: " + backupType);
        }
        Statement statement = null;
        Connection connection = null;
        
        String queryString =
            "declare namespace x = '" + "root" + "'; " +
            "x:run-server-backup(" + bool + "())";
        
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                connection = getPeerConnection(this);
                statement = connection.createStatement();
                if (PRINT_QUERY_RESULTS)
                {
                    statement.execute(queryString);
                    drainToCheckForException(
                        statement.getResultSet(), queryString);
                }
                else
                {
                    statement.executeUpdate(queryString);
                }
            }
            catch(Exception e)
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
}
