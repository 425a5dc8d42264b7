package com.drabenix.tlapi.boa.impl;
import com.drabenix.error.boa.ParsingFailedException;
import com.drabenix.error.boa.ResultNotReturnedException;
import com.drabenix.server.dataobjects.AdapterDescriptor;
import com.drabenix.server.dataobjects.DatasourceDescriptor;
import com.drabenix.server.dataobjects.cache.CacheDataSourceInstanceData;
import com.drabenix.server.dataobjects.cache.service.CacheServiceDescriptor;
import com.drabenix.server.dataobjects.sql.SQLDatasourceInstanceData;
import com.drabenix.server.dataobjects.tlx.TLXDatasourceInstanceData;
import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.BusinessObjectWarning;
import com.drabenix.tlapi.boa.CacheDataSource;
import com.drabenix.tlapi.boa.CacheService;
import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.Configuration;
import com.drabenix.tlapi.boa.DataReport;
import com.drabenix.tlapi.boa.Document;
import com.drabenix.tlapi.boa.dataobjects.Functions;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.QueryOption;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.tlapi.xql.impl.ResultSetImpl;
import com.drabenix.util.TypedArrayList;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.config.ConfigurationParser;
import com.drabenix.util.config.ConfigurationParserException;
import com.drabenix.util.config.ConfigurationProperties;
import com.drabenix.util.config.dataobject.ConfigurationSettings;
import com.drabenix.util.config.dataobject.Root;
import com.drabenix.util.io.StreamHelper;
import com.drabenix.util.ntask.Processor;
import com.drabenix.util.ntask.ProcessorFactory;
import com.drabenix.util.ntask.Worker;
import com.drabenix.xml.io.OutputSequence;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;

/**
 * Manages Business Objects. 
 */
public class DataManager implements DataManagerConstants
{
    /*
     * static fields
     */

    private static final boolean[]  LOCK_CONNECTION  =  new boolean[0];
    
    private static final PrepareQuery  m_prepareQuery  =  new PrepareQuery();
    
    /*
     * fields
     */
    
    private Map  m_listWarnings;
    
    private final Processor  m_processor  =  ProcessorFactory.getProcessorFactory()
        .createProcessor( "DataManager.Processor[" + UNIQUE_ID++ + "]", processor_context );

    private final class DMWorker
    implements Worker
    {
        final ResultSet  m_results;
        final HashMap  m_context;

        DMWorker(ResultSet results, HashMap context)
        {
            m_results = results;
            m_context = context;
        }
        
        public void execute()
        {
            Thread.currentThread().setName("DataManagerWorker[" + WORKER_ID + "]");
            
            synchronized (LOCK_CONNECTION)
            {
                try
                {
                    getDocumentStreams(m_results, m_context);
                }
                catch (BusinessObjectException e)
                {
                    throw new RuntimeException(e);
                }
                finally
                {
                    try
                    {
                        m_results.close();
                    }
                    catch (XQLException e) {}
                }
            }
        }
    
        public String getId()
        {
            return null;
        }
    }

    
    public com.drabenix.tlapi.boa.DataSource loadDataSource(String name, Adapter adapter)
    throws BusinessObjectException
    {
        // Retrieve--------------------------------------------------------
        String  query                 =  m_prepareQuery.prepare("read-datasource");
        Statement   statement         =  null;
        Connection  conn              =  null;
        DataSourceImpl  dsImpl        =  null;
        
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                conn = getPeerConnection(this);
                
                statement = conn.createStatement();
                
                statement.setVariable( "name", "xs:string", name );
                
                ResultSet  resultSet  =  statement.execute(query);
                
                assert  resultSet != null
                    :  "Error: the result set should not be NULL.";
                
                DatasourceDescriptor  dsDescriptor  =  DataObjectFactory.createDatasourceDescriptor( resultSet );
                
                logDataObject( query, dsDescriptor );
                
                // the kind of instance data decides which implementation is created
                if ( dsDescriptor.getInstanceData() != null
                    &&
                    ! ( dsDescriptor.getInstanceData() instanceof TLXDatasourceInstanceData ) )
                {
                    if ( dsDescriptor.getInstanceData() != null
                        &&
                        ! ( dsDescriptor.getInstanceData() instanceof SQLDatasourceInstanceData ) )
                    {
                        if ( dsDescriptor.getInstanceData() != null
                            &&
                            ! ( dsDescriptor.getInstanceData() instanceof CacheDataSourceInstanceData ) )
                        {
                            if ( adapter == null )
                            {
                                adapter  =  new AdapterProxy("Unknown");
                            }
                             
                            dsImpl  =  new MiscDataSourceImpl( name, adapter, this );
                        }
                        else
                        {
                            if ( adapter == null )
                            {
                                adapter  =  new AdapterProxy("Unknown");
                            }
                             
                            dsImpl  =  new CacheDataSourceImpl( name, adapter, this );
                        }
                    }
                    else
                    {
                        if ( adapter == null )
                        {
                            adapter  =  new AdapterProxy("JDBC");
                        }
                         
                        dsImpl  =  new SQLDataSourceImpl( name, adapter, this );
                    }
                }
                else
                {
                    if ( adapter == null )
                    {
                        adapter  =  new AdapterProxy("Native");
                    }
                    
                    dsImpl  =  new NativeDataSourceImpl( name, adapter, this, null, null );
                }
                
                ( (AdapterProxy) adapter ).setDataManager(this);
                
                dsImpl.setDataObject(dsDescriptor);
            }
            catch (ResultNotReturnedException resultNotReturnedException)
            {
                resultNotReturnedException.setArguments("No DataSource found with name: " + name );
                
                throw new BusinessObjectException(resultNotReturnedException);
            }
            catch (XQLException xqlException)
            {
                throw new BusinessObjectException(xqlException);
            }
            finally
            {
                closeStatement(statement);
                
                closeConnection(conn);
            }
        }
        
        return dsImpl;
    }

    public void dropCacheService(com.drabenix.tlapi.boa.DataSource ds, String namespaceUri, String localName)
    throws BusinessObjectException
    {
        Connection  conn      =  null;
        Statement   statement =  null;
        List        wNames    =  new ArrayList();
        
        try
        {
            conn = getPeerConnection(this, true);
            
            statement = conn.createStatement();
            
            statement.setVariable("dsName", "string", ds.getId());
            
            StringBuffer  query = new StringBuffer();
            
            // import module
            query.append("import module namespace cache = \"xdms:data-sources:").append(ds.getId()).append(":cache\"; \n");

            query.append("declare variable $ns as string external; ");

            query.append("declare variable $name as string external; ");

            query.append("cache:drop-service( QName( $ns, $name ) )");
            
            statement.setStringVariable("ns", namespaceUri);

            statement.setStringVariable("name", localName);
            
            statement.executeUpdate(query.toString());
        }
        catch ( Exception e )
        {
            throw new BusinessObjectException(e);
        }
        finally
        {
            closeStatement(statement);
            
            closeConnection(conn);
        }
    }
    
    public void createCacheService(CacheDataSource ds, CacheService service)
    throws BusinessObjectException
    {
        Connection  conn      =  null;
        Statement   statement =  null;
        List        wNames    =  new ArrayList();
        
        try
        {
            conn = getPeerConnection(this, true);
            
            statement = conn.createStatement();
            
            String  configuration = ( (CacheServiceProxy) service ).buildConfiguration();
            
            StringBuffer query = new StringBuffer();
            
            // import module
            query.append("import module namespace cache = \"xdms:data-sources:").append(ds.getId()).append(":cache\"; \n");

            query.append("declare variable $description as string external; ");

            query.append("cache:create-service( ").append( configuration ).append( ", $description )");
            
            statement.setStringVariable("description", service.getDescription());
            
            statement.executeUpdate(query.toString());
        }
        catch ( Exception e )
        {
            throw new BusinessObjectException(e);
        }
        finally
        {
            closeStatement(statement);
            
            closeConnection(conn);
        }
    }

    public List loadCacheServices(com.drabenix.tlapi.boa.DataSource ds)
    throws BusinessObjectException
    {
        Connection  conn      =  null;
        Statement   statement =  null;
        List        services  =  new ArrayList();
        
        try
        {
            conn = getPeerConnection(this, true);
            
            statement = conn.createStatement();
            
            statement.setVariable("dsName", "string", ds.getId());
            
            StringBuffer  query = new StringBuffer();
            
            // import module
            query.append("import module namespace cache = \"xdms:data-sources:").append(ds.getId()).append(":cache\"; \n");

            query.append("cache:list-cached-services()");
            
            ResultSet  resultSet  =  statement.execute(query.toString());
            
            while ( resultSet.next() )
            {
                // create the data object
                CacheServiceDescriptor  csDescriptor =  DataObjectFactory.createCacheServiceDescriptor( resultSet );
                
                String  serviceName  =  csDescriptor.getConfiguration().getService().getName();
                
                // create implementation class
                CacheServiceImpl  csImpl  =  new CacheServiceImpl( serviceName, (CacheDataSource) ds, this );
                
                // set the descriptor
                csImpl.setDataObject( csDescriptor );
                
                services.add( new CacheServiceProxy( serviceName, (CacheDataSource) ds, csImpl ) );
            }
        }
        catch ( Exception e )
        {
            throw new BusinessObjectException(e);
        }
        finally
        {
            closeStatement(statement);
            
            closeConnection(conn);
        }
        
        return services;
    }

    public void refreshCacheCollection(com.drabenix.tlapi.boa.DataSource ds, Collection col)
    throws BusinessObjectException
    {
        Connection  conn      =  null;
        Statement   statement =  null;
        
        try
        {
            conn = getPeerConnection(this, true);
            
            statement = conn.createStatement();
            
            StringBuffer query = new StringBuffer();
            
            // import module
            query.append("import module namespace cache = \"xdms:data-sources:").append(ds.getId()).append(":cache\"; \n");

            query.append("declare variable $uri as string external; ");

            query.append("cache:refresh( $uri )");
            
            statement.setVariable("uri", "string", "tig:///" + col.getParentDatabase().getId() + "/" + col.getId() );
            
            statement.executeUpdate(query.toString());
        }
        catch ( Exception e )
        {
            throw new BusinessObjectException(e);
        }
        finally
        {
            closeStatement(statement);
            
            closeConnection(conn);
        }
    }

    public Functions findWebServiceFunctions(String namespaceUri, String operation, String port)
    throws BusinessObjectException
    {
        StringBuffer  query  =  new StringBuffer();
        
        // construct the xquery
        query.append("import service namespace sw='").append(escapeLiteral(namespaceUri)).append("'");
        
        if ( operation != null && ! "".equals(operation) )
        {
            query.append(" operation ").append(checkName(operation));
        }
        
        if ( port != null && ! "".equals(port) )
        {
            query.append(" port ").append(checkName(port));
        }
        
        query.append("; \n");
        
        query.append("wsdl:describe-in-scope-operations()");
        
        // query the database
        Connection  conn      =  null;
        Statement   statement =  null;
        
        try
        {
            conn = getPeerConnection(this, true);
            
            statement = conn.createStatement();
            
            ResultSet  resultSet  =  statement.execute(query.toString());
            
            return DataObjectFactory.createFunctions( resultSet );
        }
        catch ( Exception e )
        {
            throw new BusinessObjectException(e);
        }
        finally
        {
            closeStatement(statement);
            
            closeConnection(conn);
        }
    }

    private static String escapeLiteral(String value)
    {
        if ( value == null )
        {
            return null;
        }
        
        return value.replace("&", "&amp;").replace("'", "''");
    }

    private static String checkName(String name)
    throws BusinessObjectException
    {
        for ( int i = 0; i < name.length(); i++ )
        {
            char  c  =  name.charAt(i);
            
            if ( ! ( Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == ':' ) )
            {
                throw new BusinessObjectException( new IllegalArgumentException("Invalid name: " + name) );
            }
        }
        
        return name;
    }

    public Functions findModuleFunctions(String namespaceUri)
    throws BusinessObjectException
    {
        StringBuffer  query       =  new StringBuffer();
        Connection    conn        =  null;
        Statement     statement   =  null;
        ResultSet     resultSet   =  null;
        
        // construct the xquery
        
        try
        {
            if ( namespaceUri != null && ! "".equals(namespaceUri) )
            {
                query.append("declare variable $module as string external; ");

                query.append("tig:list-functions( $module )");
            }
            else
            {
                query.append("tig:list-functions()");
            }
            
            // query the database
            conn = getPeerConnection(this, true);
            
            statement = conn.createStatement();
            
            statement.setStringVariable("module", namespaceUri);
            
            resultSet  =  statement.execute(query.toString());
            
            return DataObjectFactory.createFunctions( resultSet );
        }
        catch ( Exception e )
        {
            throw new BusinessObjectException(e);
        }
        finally
        {
            closeStatement(statement);
            
            closeConnection(conn);
        }
    }

    public String findNamepsaceForFunctionPrefix(String prefix) throws BusinessObjectException
    {
        StringBuffer  query  =  new StringBuffer();
        Connection    conn        =  null;
        Statement     statement   =  null;
        ResultSet     resultSet   =  null;
        
        // construct the xquery
        
        try
        {
            query.append("declare variable $prefix as string external; ");

            query.append("fn:namespace-uri-for-prefix ( $prefix, tig:list-functions() treat as element() )");
            
            // query the database
            conn = getPeerConnection(this, true);
            
            statement = conn.createStatement();
            
            statement.setStringVariable("prefix", prefix);
            
            resultSet  =  statement.execute(query.toString());
            
            if ( ! resultSet.next() )
            {
                return null;
            }
            
            return resultSet.getString();
        }
        catch ( Exception e )
        {
            throw new BusinessObjectException(e);
        }
        finally
        {
            closeStatement(statement);
            
            closeConnection(conn);
        }
    }

    public Document loadDocument(Collection collection, String docURI, boolean convertWhitespace)
    throws BusinessObjectException
    {
        String  fqName  =  constructURI( collection.getParentDatabase().getId(), collection.getId(), docURI );

        String[]  parameters = { fqName };
        
        // Retrieve--------------------------------------------------------
        String               query      =  m_prepareQuery.prepare( "read-document",  parameters, null );
        Statement            statement  =  null;
        ResultSet            resultSet  =  null;
        Connection           conn       =  null;
        DocumentImpl         dImpl      =  null;

        synchronized (LOCK_CONNECTION)
        {
            try
            {
                conn = getPeerConnection(this, true);
                
                statement = conn.createStatement();
                
                resultSet = statement.execute( query );
                
                assert  resultSet != null
                    :  "Error: the result set should not be NULL.";
                
                // leave open
                
                InputStream  stream  =  processResultSet( query, resultSet, true );
                
                // an empty byte array stream means the document is fully in memory
                boolean  inMemory = ( stream instanceof ByteArrayInputStream && stream.available() == 0 );  
                
                dImpl = new DocumentImpl( docURI, collection, this, inMemory );
                
                DocumentInputStream  di  =  new DocumentInputStream( stream, statement, conn );
                
                // copy the whole document into memory
                dImpl.setDataStream( new ByteArrayInputStream( StreamHelper.copy( di ) ) );
            }
            catch (IOException ioException)
            {
                throw new BusinessObjectException(ioException);
            }
            catch (XQLException xqlException)
            {
                throw new BusinessObjectException(xqlException);
            }
        }

        dImpl.setWhitespaceSpec( "unspecified" );

        return dImpl;
    }


    public Document[] loadDocuments(Collection collection, String[] docURI)
    throws BusinessObjectException
    {
        int  sizeOfDocuments  =  docURI.length;
        
        DocumentImpl[]       docs       =  new DocumentImpl[sizeOfDocuments];
        
        String               query      =  buildLoadDocumentsQuery( collection, docURI );
        
        ResultSet            resultSet    =  null;
        
        Connection           conn         =  null;
        
        Statement            statement    =  null;
        
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                conn = getPeerConnection(this, true);
                
                statement = conn.createStatement();
                
                resultSet = statement.execute( query );
                
                assert  resultSet != null
                    :  "Error: the result set should not be NULL.";
                
                int  count  =  0;
                
                boolean  inMemory;
                
                while ( resultSet.next() )
                {
                    InputStream  stream  =  processResultSet( query, resultSet, true );
                    
                    // an empty byte array stream means the document is fully in memory
                    inMemory = ( stream instanceof ByteArrayInputStream && stream.available() == 0 );  
    
                    DocumentImpl  docImpl  =  new DocumentImpl( docURI[count], collection, this, inMemory );
                    
                    DocumentInputStream  dis  =  new DocumentInputStream( stream, statement, conn );
    
                    docImpl.setDataStream( dis );
    
                    docImpl.setWhitespaceSpec( "unspecified" );
                    
                    docs[count] = docImpl;
                    
                    count++;
                }
            }
            catch (IOException ioException)
            {
                throw new BusinessObjectException(ioException);
            }
            catch (XQLException xqlException)
            {
                throw new BusinessObjectException(xqlException);
            }
        }
        
        return docs;
        
    }

    private String buildLoadDocumentsQuery(Collection collection, String[] docURI)
    throws BusinessObjectException
    {
        int  sizeOfDocuments  =  docURI.length;
        
        UnsyncStringBuffer  query      =  new UnsyncStringBuffer( sizeOfDocuments );
        
        String               parentId   =  collection.getParentDatabase().getId(); 
        
        String               colId      =  collection.getId();

        // one read-document query per document, separated by commas
        for ( int i = 0; i < sizeOfDocuments; i++ )
        {
            if ( i > 0 )
            {
                query.append(",");
            }

            String  fqName  =  constructURI( parentId, colId, docURI[i] );

            String[]  parameters  =  { fqName };

            query.append( m_prepareQuery.prepare( "read-document", parameters, null ) );
        }

        return query.toString();
    }
    

    public final Document loadDocument(Collection collection, String docURI, boolean convertWhitespace, OutputSequence outputSequence)
    throws BusinessObjectException
    {
        String  fqName  =  constructURI( collection.getParentDatabase().getId(), collection.getId(), docURI );

        String[]  parameters  =  { fqName };

        // Retrieve--------------------------------------------------------
        Statement          statement  =  null;
        Connection         conn       =  null;
        DocumentImpl       dImpl      =  null;
        String             query      =  m_prepareQuery.prepare( "read-document", parameters, null );
        
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                conn = getPeerConnection(this);
                
                statement = conn.createStatement();

                ResultSetImpl  resultSet  =  (ResultSetImpl) statement.execute(query);
                
                assert  resultSet != null
                    :  "Error: the result set should not be NULL.";
                
                dImpl = new DocumentImpl( docURI, collection, this, outputSequence, false );
                
                //Go to the first record
                resultSet.next();
                
                resultSet.processOutputSequence( outputSequence );
            }
            catch (Exception e)
            {
                throw new BusinessObjectException(e);
            }

            finally
            {
                closeStatement(statement);
                closeConnection(conn);
            }
        }

        return dImpl;
    }

    
    public final DataReport loadDocuments(Collection collection, String[] docURI, HashMap context)
    throws BusinessObjectException
    {
        int  sizeOfDocuments  =  docURI.length;
        String               parentId      =  collection.getParentDatabase().getId();
        String               colId         =  collection.getId();
        DataReport            report        =  null;

        try
        {
            synchronized (LOCK_CONNECTION)
            {
                Connection  connection   =  getPeerConnection(this);

                Statement  statement  =  connection.createStatement();

                for (int i = 0; i < sizeOfDocuments; i++)
                {
                    String  fqName  =  constructURI( parentId, colId, docURI[i] );

                    // building query
                    if ( i == 0 )
                    {
                        statement.setStringVariable( "document-uri", fqName );    
                    }
                    else
                    {
                        statement.addStringVariable( "document-uri", fqName );
                    }
                }

                String  errorLevel  =  ( ( (Boolean) context.get( "stopOnError" ) ) ).booleanValue() 
                    ?
                        "errors_only"
                    :
                        "nothing";
                
                statement.setQueryOption( QueryOption.ERROR_REPORT_LEVEL, errorLevel );    

                String[]  parameters  =  { Integer.toString( sizeOfDocuments ) };

                String  query  =  m_prepareQuery.prepare( "read-document_streams", parameters, null );

                // execute query
                ResultSet  resultSet  =  statement.execute(query);

                assert  resultSet != null
                    :  "Error: the result set should not be NULL.";

                // check for process only
                if ( ( (Boolean) context.get( Collection.FIELD_PIPE_ONLY ) ) )
                {
                    m_processor.execute( new DMWorker( resultSet, context ) );
                }
                else
                {
                    report  =  getDocumentStreamsFromResultSet( resultSet, collection );
                    context.put( Collection.FIELD_STATEMENT_REF, statement );
                }
            }

            return report;
        }

        catch (Exception e)
        {
            throw new BusinessObjectException(e);
        }
    }


    public final Document loadDocument(Collection collection, String docURI, boolean convertWhitespace, ContentHandler contentHandler)
    throws BusinessObjectException
    {
        String  fqName  =  constructURI( collection.getParentDatabase().getId(), collection.getId(), docURI );

        String[]  parameters  =  { fqName };

        // Retrieve--------------------------------------------------------
        Statement            statement  =  null;
        Connection           conn       =  null;
        DocumentImpl         dImpl      =  null;
        String               query      =  m_prepareQuery.prepare( "read-document", parameters, null );

        synchronized (LOCK_CONNECTION)
        {
            try
            {
                conn = getPeerConnection(this);
                
                statement = conn.createStatement();

                ResultSetImpl  resultSet  =  (ResultSetImpl) statement.execute(query);
                
                assert  resultSet != null
                    :  "Error: the result set should not be NULL.";
                
                dImpl = new DocumentImpl( docURI, collection, this, contentHandler, false );
                
                //Go to the first record
                resultSet.next();
                
                resultSet.process( contentHandler );
            }
            catch (Exception e)
            {
                throw new BusinessObjectException(e);
            }

            finally
            {
                closeStatement(statement);
                closeConnection(conn);
            }
        }

        return dImpl;
    }

    
    public Adapter loadAdapter( String name )
    throws BusinessObjectException
    {
        // Retrieve--------------------------------------------------------
        String          query         =  m_prepareQuery.prepare( "read-adapter" );
        Statement       statement     =  null;
        Connection      conn          =  null;
        AdapterImpl     adpImpl       =  null;
        
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                conn = getPeerConnection(this);
                
                statement = conn.createStatement();
                
                statement.setVariable( "name", "xs:string", name );
                
                ResultSet  resultSet  =  statement.execute(query);
                
                assert  resultSet != null
                    :  "Error: the result set should not be NULL.";
                
                AdapterDescriptor  rwDescriptor  =  DataObjectFactory.createAdapterDescriptor( resultSet );
                
                logDataObject( query, rwDescriptor );
                
                adpImpl = new AdapterImpl( name, this );
                
                adpImpl.setDataObject(rwDescriptor);
            }
            catch (ResultNotReturnedException resultNotReturnedException)
            {
                resultNotReturnedException.setArguments("No Adapter found with name: " + name );
                
                throw new BusinessObjectException(resultNotReturnedException);
            }
            catch (XQLException xqlException)
            {
                throw new BusinessObjectException(xqlException);
            }
            finally
            {
                closeStatement(statement);
                
                closeConnection(conn);
            }
        }
        
        return adpImpl;
    }


    public final TypedArrayList loadConfigurations()
    throws BusinessObjectException
    {
        // Retrieve--------------------------------------------------------
        Statement   statement  =  null;
        Connection  conn       =  null;
        String      query      =  m_prepareQuery.prepare( "read-configuration-settings" );
        TypedArrayList      listReturned  =  new TypedArrayList(Configuration.class);

        synchronized (LOCK_CONNECTION)
        {
            try
            {
                conn = getPeerConnection(this);
                
                statement = conn.createStatement();
                
                ResultSet  resultSet  =  statement.execute(query);
                
                assert  resultSet != null
                    :  "Error: the result set should not be NULL.";
                
                // convert back to object model
                ConfigurationSettings  cd  =  DataObjectFactory.createConfigurationSettings( resultSet );

                logDataObject( query, cd );
                
                // now for each root, retrieve properties and set configuration
                Root[] roots  =  cd.getRoot();

                try
                {
                    for ( int i = 0, rootLength = roots.length; i < rootLength ; i++ )
                    {
                        // marshall the data object to an xml string
                        ByteArrayOutputStream  bos  =  new ByteArrayOutputStream();

                        PrintWriter  outputStreamWriter  =  new PrintWriter( bos );

                        // marshall the root element to the stream
                        roots[i].marshal( outputStreamWriter );

                        // now use regular object model configuration parser
                        ConfigurationParser  cp  =  new ConfigurationParser( new InputSource( new ByteArrayInputStream( bos.toByteArray() ) ) );

                        // handle retrieving list and creating the implementation object

                        List  cpList  =  cp.getListOfConfigurationProperties();

                        for ( int j = 0, cpListSize = cpList.size(); j < cpListSize; j++)
                        {
                            ConfigurationProperties  configProps  =  (ConfigurationProperties) cpList.get(j);

                            String  configName  =  configProps.getCompositeId().toLowerCase();

                            // create implementation
                            ConfigurationImpl  cImpl  =  new ConfigurationImpl( configName, this );

                            // create proxy
                            Configuration  cProxy  =  new ConfigurationProxy( configName, cImpl );

                            ( (ConfigurationProxy) cProxy ).setDataManager(this);

                            // set the ConfigurationProperties
                            cImpl.setProperties(configProps);

                            // set the ConfigurationSettings
                            cImpl.setDataObject(cd);

                            // added to returned list
                            listReturned.add(cProxy);
                        }
                    }
                }
                catch (ConfigurationParserException configurationParserException)
                {
                    throw new BusinessObjectException( new ParsingFailedException(configurationParserException) );
                }
                
                // Handle Warnings
                BusinessObjectWarning  tlapiWarning  =  new BusinessObjectWarning( resultSet.getWarnings() );
                
                m_listWarnings.put( listReturned, tlapiWarning );
            }
            catch (MarshalException marshallException)
            {
                throw new BusinessObjectException(marshallException);
            }
            catch (ValidationException validationException)
            {
                throw new BusinessObjectException(validationException);
            }
            catch (XQLException xqlException)
            {
                throw new BusinessObjectException(xqlException);
            }
            catch (Throwable e)
            {
                throw new BusinessObjectException( new Exception(e) );
            }
            finally
            {
                closeStatement(statement);
                
                closeConnection(conn);
            }
        }

        return listReturned;
    }
}
