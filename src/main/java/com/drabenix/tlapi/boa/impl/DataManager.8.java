package com.drabenix.tlapi.boa.impl;

import com.drabenix.error.boa.ResultNotReturnedException;
import com.drabenix.tlapi.boa.BusinessObject;
import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.DataReport;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.Document;
import com.drabenix.tlapi.boa.NativeCollection;
import com.drabenix.tlapi.boa.NodeData;
import com.drabenix.tlapi.boa.SQLCollection;
import com.drabenix.tlapi.boa.Transaction;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.tlapi.xql.XQLWarning;
import com.drabenix.tlapi.xql.impl.ResultSetImpl;
import com.drabenix.util.TypedArrayList;
import com.drabenix.util.io.StreamHelper;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Runs XQuery statements on the server and turns the results into business objects. Each operation
 * opens a peer connection and a statement, then closes both, unless the connection is the shared
 * one.
 */
public class DataManager implements DataManagerConstants
{
   /** 
    * Synchronize access to the xql connection.
    */
   private static final boolean[] LOCK_CONNECTION = new boolean[0];

   /** the shared xql connection, which is never closed by closeConnection */
   private Connection m_xqlConnection;

   /** helper class for creating queries */
   private static final PrepareQuery m_prepareQuery = new PrepareQuery();
   
   private static final boolean PRINT_QUERY_RESULTS;
   
   /** map used to hold the query options */
   private final Hashtable _QueryOptions;

   /** the XML/XQuery Version - Nov2003, Nov2005 */   
   private String m_specVersion;

   private static PrintWriter m_logWriter;

   
   /**
    * Returns the server backup history as a document.
    */
   public final Document getBackupHistory() throws BusinessObjectException
   {
      DocumentImpl result = null;
      synchronized (LOCK_CONNECTION)
      {
         Connection conn = null;
         Statement statement = null;
         ResultSet rs = null;
         try
         {
            conn = getPeerConnection( this, true );
            statement = conn.createStatement();
            final String expr = "declare namespace x = 'root'; <BackupHistory>{x:list-server-backup-status()}</BackupHistory>";
            rs = statement.execute( expr );
            final InputStream inputStream = this.processResultSet( expr, rs, true );
            result = new DocumentImpl( "BackupHistory", null, this, (rs == null) );
            // The statement and connection are not closed here; they travel with the returned
            // stream inside the DocumentInputStream.
            result.setDataStream( new DocumentInputStream( inputStream, statement, conn ) );
            result.setBinary( false );
         }
         catch (Exception ex)
         {
            throw new BusinessObjectException( ex );
         }
      }
      return result;
   }
   
   public Map getJMSDSVendors() throws BusinessObjectException
   {
      Statement statement = null;
      Connection conn = null;
      ResultSet rs = null;
      Map results = new HashMap();
      synchronized (LOCK_CONNECTION)
      {
         try
         {
            conn = getPeerConnection( this );
            statement = conn.createStatement();
            rs = statement.execute(
                  "import module namespace jms = 'xdms:modules:jms';\n" +
                  "for $i in jms:vendor-info()\n" +
                  "where $i/@installed = 'true'\n" +
                  "return concat( $i/@vendor-name, \"=\", $i/@default-port )"
            );
            while (rs.next())
            {
               final String pair = rs.getString();
               // Splits at the first '=', so "v=7676" maps "v" to "7676". A row without '=' makes
               // substring throw, and that is wrapped in a BusinessObjectException. A duplicate
               // vendor name keeps the last port.
               final int index = pair.indexOf( "=" );
               final String key = pair.substring( 0, index );
               final String val = pair.substring( index+1 );
               results.put( key, val );
            }
         }
         catch (Exception exception)
         {
            throw new BusinessObjectException( exception );
         }
         finally
         {
            closeStatement( statement );
            closeConnection( conn );
         }
      }
      return results;
   }

   public List getFTLanguages()
   {
      return getFTLanguages( this );
   }
   public static List getFTLanguages( final DataManager ds )
   {
      // The language list is fetched once and kept. While it is still empty, every call retries
      // the query, and failures leave it unchanged.
      if(FULLTEXT_LANGUAGES.size() == 0)
      {
         Statement statement = null;
         Connection conn = null;
         ResultSet rs = null;
         try
         {
            final String expr = m_prepareQuery.prepare( "fulltext-list-languages" );
            conn = getPeerConnection( ds );
            statement = conn.createStatement();
            rs = statement.execute( expr );
            // Rows are collected locally and added to the shared list only after all of them are
            // read, so a failure partway through adds nothing and the next call queries again.
            final Vector languages = new Vector();
            while (rs.next())
            {
               String line = trimQuotes( rs.getString() );
               // Keeps the text after the first '='. For "a=b" the result is "b"; a line with no
               // '=' is kept whole, because -1 + 1 is 0.
               line = line.substring( line.indexOf( '=' ) + 1, line.length() );
               languages.add( line );
            }
            FULLTEXT_LANGUAGES.addAll( languages );
         }
         catch (BusinessObjectException e)
         {
            // just return fulltext languages as it exists
         }
         catch (XQLException e)
         {
            // just return fulltext languages as it exists
         }
         finally
         {
            ds.closeStatement( statement );
            ds.closeConnection( conn );
         }
      }
      return FULLTEXT_LANGUAGES;
   }

   protected final AbstractBusinessObject.FullTextData getFTInfo( final Collection aCollection ) throws BusinessObjectException
   {
      AbstractBusinessObject.FullTextData fullTextData = null;
      Statement statement = null;
      Connection conn = null;
      synchronized (LOCK_CONNECTION)
      {
         try
         {
            conn = getPeerConnection( this );
            statement = conn.createStatement();
            final String uri = constructURI( aCollection.getParentDatabase().getId(), aCollection.getId(),
                  null );
            ResultSetImpl rs = (ResultSetImpl) statement.execute(
               // check to see if this collection has a fulltext index defined
               new StringBuffer( "import module namespace tlxft = 'xdms:data-sources:root:fulltext';" )
                  .append( "tlxft:has-index('" ).append( uri ).append( "')" ).toString()
                  );
            // Keeps the value of the last item, and stays false when the query returns nothing.
            boolean hasIndex = false;
            while (rs.next())
            {
               hasIndex = rs.getBoolean();
            }
            // if there is an index on the collection, proceed
            if(hasIndex)
            {
               closeStatement( statement );
               statement = conn.createStatement();
               // The attribute query is bound to the collection id, while the index check above
               // uses the full URI.
               statement.setVariable( "name", "xs:string", aCollection.getId() );
               rs = (ResultSetImpl)statement.execute( m_prepareQuery.prepare( "fulltext-attributes-by-collection" ) );
               // language, stemming, min-word-length
               String[] info = new String[3];
               while (rs.next())
               {
                  String line = trimQuotes( rs.getString() );
                  final String value = line.substring( line.indexOf( '=' ) + 1, line.length() );
                  if(line.indexOf( "language" ) > -1)
                  {
                     info[0] = value;
                  }
                  else if(line.indexOf( "stemming" ) > -1)
                  {
                     info[1] = value;
                  }
                  else if(line.indexOf( "min-word-length" ) > -1)
                  {
                     info[2] = value;
                  }
               }
               // A missing stemming row gives false. A missing or non-numeric min-word-length
               // makes parseInt throw NumberFormatException, which is not wrapped.
               fullTextData = aCollection.setFullTextInfo( info[0], Boolean.valueOf( info[1] ),
                     Integer.parseInt( info[2] ) );
            }
         }
         catch (XQLException e)
         {
            throw new BusinessObjectException( e );
         }
         catch (BusinessObjectException e)
         {
            throw new BusinessObjectException( e );
         }
         finally
         {
            closeStatement( statement );
            closeConnection( conn );
         }
      }
      // Null when the collection has no fulltext index.
      return fullTextData;
   }

   /**
    * Removes every double quote, not only the ones at the ends. For example, "\"a=b\"" becomes
    * "a=b".
    */
   private static String trimQuotes( final String aString )
   {
      return aString.replaceAll( "\"", "" );
   }

   protected final boolean saveFTInfo( final Collection aCollection ) throws BusinessObjectException
   {
      boolean isSaved = false;
      Statement statement = null;
      Connection conn = null;
      synchronized (LOCK_CONNECTION)
      {
         try
         {
            conn = getPeerConnection( this );
            statement = conn.createStatement();
            final String uri = constructURI( aCollection.getParentDatabase().getId(), aCollection.getId(),
                  null );
            ResultSetImpl rs = (ResultSetImpl) statement.execute(
               // check to see if this collection has a fulltext index defined
               new StringBuffer( "import module namespace tlxft = 'xdms:data-sources:root:fulltext';" )
                  .append( "tlxft:has-index('" ).append( uri ).append( "')" ).toString()
                  );
            boolean hasIndex = false;
            while (rs.next())
            {
               hasIndex = rs.getBoolean();
            }
            final boolean isToBeIndexed = aCollection.isFullTextEnabled();
            // Any existing index is always dropped first, so saving a collection that is not
            // enabled for fulltext just removes its index.
            if(hasIndex)
            {
               // drop the existing index on the collection
               closeStatement( statement );
               statement = conn.createStatement();
               statement.setVariable( "uri", "xs:string", uri );
               statement.executeUpdate( m_prepareQuery.prepare( "fulltext-drop-index" ) );
            }
            if(isToBeIndexed)
            {
               // if the collection is enabled for indexing, create an index on it
               AbstractBusinessObject.FullTextData ftData = aCollection.getFullTextInfo();
               // Each query gets its own statement, bound with only the variables that query
               // needs.
               closeStatement( statement );
               statement = conn.createStatement();
               statement.setVariable( "uri", "xs:string", uri );
               statement.setVariable( "language", "xs:string", ftData.getLanguage() );
               statement.setVariable( "with-stemming", "xs:boolean", ftData.hasStemming() );
               statement.setVariable( "count", "xs:integer", ftData.getMinWordLength() );
               statement.executeUpdate( m_prepareQuery.prepare( "fulltext-create-index" ) );
               // True only when an index was created.
               isSaved = true;
            }
         }
         catch (XQLException e)
         {
            throw new BusinessObjectException( e );
         }
         catch (BusinessObjectException e)
         {
            throw new BusinessObjectException( e );
         }
         finally
         {
            closeStatement( statement );
            closeConnection( conn );
         }
      }
      return isSaved;
   }

   /**
    * sets the <code>QueryOptions</code> of this <code>DataManager</code> class
    * 
    * @param aQueryOptionsMap
    */
   protected final void setQueryOptions(final Map aQueryOptionsMap)
   {
      // Replaces all options rather than merging. Setting an empty map makes the next
      // getQueryOptions call reinitialize the defaults.
      _QueryOptions.clear();
      updateQueryOptions(aQueryOptionsMap);
   }

   /**
    * returns the map containing key, value pairs of the XQuery optional
    * 'settings'
    * 
    * @return The map containing key, value pairs of the XQuery optional
    *         'settings'.
    * 
    */
   protected final Map getQueryOptions()
   {
      // initialize lazily on first use
      if (_QueryOptions.size() == 0)
         initializeQueryOptionMap();

      // Returns a copy, so changes to the returned map do not affect this manager.
      final Map map = new HashMap();
      Enumeration keys = _QueryOptions.keys();
      while (keys.hasMoreElements())
      {
         Object key = keys.nextElement();
         Object val = _QueryOptions.get(key);
         map.put(key, val);
      }

      return map;
   }

   /**
    * updates the <code>QueryOptions</code> of this <code>DataManager</code>
    * class
    * 
    * @param aQueryOptionsMap
    */
   protected final void updateQueryOptions(final Map aQueryOptionsMap)
   {
      // The backing Hashtable rejects null keys and values, so a map containing nulls makes putAll
      // throw NullPointerException.
      _QueryOptions.putAll(aQueryOptionsMap);
   }

   /**
    * return an array of the supported XQuery version specs
    */
   public static final String[] getXQVersionSpecs()
   {
      // A new array on each call, so callers may change it freely.
      return new String[] {"Nov2003", "Nov2005"};
   }

   /**
    * returns the configured XQuery/XML version
    * 
    * @return The XQuery/XML version
    */
   protected final String getXQVersionSpec()
   {
      return m_specVersion;
   }

   /**
    * sets the XQuery version of this <code>DataManager</code>
    * class
    * 
    * @param aXQVersionNumber
    */
   protected final void setXQVersionSpec(final String aXQVersionNumber)
   {
      m_specVersion = aXQVersionNumber;
   }

   private void closeConnection(final Connection conn)
   {
      // The shared connection is never logged off or closed here; every other connection is logged
      // off and then closed. Errors are only printed, so cleanup in finally blocks always runs to
      // the end.
      if (conn != null && conn != m_xqlConnection)
      {
         try
         {
            conn.logoff();
            conn.close();
         }
         catch (XQLException e)
         {
            e.printStackTrace();
         }
      }
   }

   private void closeResultSet(final ResultSet rs)
   {
      if (rs != null)
      {
         try
         {
            rs.close();
         }
         catch (XQLException e)
         {
            e.printStackTrace(m_logWriter);
         }
      }
   }

   private void closeStatement(final Statement statement)
   {
      if (statement != null)
      {
         try
         {
            statement.close();
         }
         catch (XQLException e)
         {
            e.printStackTrace(m_logWriter);
         }
      }
   }

   private Statement buildCreateEmptyCollectionQuery(final Database db, final Collection collection,
         final Connection conn) throws XQLException, BusinessObjectException
   {
      Statement statement = conn.createStatement();
      setCollectionQueryVariables(db, collection, statement);
      return statement;
   }

   private Statement buildCreateNativeCollectionFromXMLQuery(final Database db,
         final NativeCollection collection, final Connection conn) throws XQLException,
         BusinessObjectException
   {
      Statement statement = conn.createStatement();
      setCollectionQueryVariables(db, collection, statement);
      return statement;
   }

   private Statement buildCreateNativeCollectionFromDTDQuery(final Database db,
         final Collection collection, final Connection conn) throws XQLException,
         BusinessObjectException
   {
      Statement statement = conn.createStatement();
      setCollectionQueryVariables(db, collection, statement);
      statement.setVariable("dtd-uri", "xs:string", collection.getSampleDocumentURI());
      return statement;
   }

   private Statement buildCreateNativeCollectionFromSchemaQuery(final Database db,
         final Collection collection, final Connection conn) throws XQLException,
         BusinessObjectException
   {
      Statement statement = conn.createStatement();

      setCollectionQueryVariables(db, collection, statement);
      statement.setVariable("schema-uri", "xs:string", collection.getSampleDocumentURI());
      // The count is passed as text, typed as xs:integer.
      statement.setVariable("count", "xs:integer", Integer.toString(collection.getSampleDocumentRoots().length));
      // Roots and namespace URIs are added in pairs by position, so the namespace array must be at
      // least as long as the roots array.
      for (int i = 0; i < collection.getSampleDocumentRoots().length; i++)
      {
         statement.addVariable("root", "xs:string*", collection.getSampleDocumentRoots()[i]);
         statement.addVariable("uri", "xs:string*", collection.getSampleDocumentRootNamespaceURIs()[i]);
      }
      // With no roots, both variables are still bound, to null.
      if (collection.getSampleDocumentRoots().length == 0)
      {
         statement.setVariable("root", "xs:string*", null);
         statement.setVariable("uri", "xs:string*", null);
      }
      return statement;
   }

   private void setCollectionQueryVariables(final Database db, final Collection collection,
         final Statement statement) throws XQLException, BusinessObjectException
   {
      statement.setVariable("type", "xs:string", collection.getDataSource().getId());
      statement.setVariable("name", "xs:string", collection.getId());
      statement.setVariable("parent", "xs:string", db.getId());
      statement.setVariable("description", "xs:string", collection.getDescription());
   }

   private String setCollectionURIInQuery(String expr, final BusinessObject aBizObj)
         throws BusinessObjectException
   {
      final Collection collection = (Collection)aBizObj;
      final StringBuffer buff = new StringBuffer();
      final String preURI = expr.substring(0, expr.indexOf("$parent"));
      final String uri = constructURI(collection.getParentDatabase().getId(), collection.getId(),
            null);
      final String postURI = expr
            .substring(expr.indexOf("$parent") + "$parent".length());
      buff.append(preURI);
      buff.append("\"");
      buff.append(uri);
      buff.append("\"");
      buff.append(postURI);

      return buff.toString();
   }

   private static String buildSQLCollectionConfiguration(final SQLCollection sqlColl)
         throws BusinessObjectException
   {
      final StringBuffer buff = new StringBuffer();

      buff.append("<CollectionStorageData type=\"com.drabenix.server.dataobjects.sql.SQLStorageData\">");
      buff.append("<table-name ");
      // The schema attribute is written only when a schema name is set. For example: <table-name
      // table-schema='S'>T</table-name>.
      if (sqlColl.getTableSchemaName() != null)
      {
         buff.append("table-schema='");
         buff.append(sqlColl.getTableSchemaName());
         buff.append("'");
      }
      buff.append(">");
      buff.append(sqlColl.getTableName());
      buff.append("</table-name>");
      buff.append("<primary-keys>");
      // One column element per primary key, in array order; an empty array gives an empty
      // primary-keys element.
      for (int i = 0; i < sqlColl.getPrimaryKeys().length; i++)
      {
         buff.append("<column>");
         buff.append(sqlColl.getPrimaryKeys()[i]);
         buff.append("</column>");
      }
      buff.append("</primary-keys>");
      buff.append("</CollectionStorageData>");
      return buff.toString();
   }

   final void terminateTransaction( final Transaction tx ) throws BusinessObjectException
   {
      final String expr = m_prepareQuery.prepare( "terminate-transaction" );

      Connection conn = null;
      Statement statement = null;
      synchronized (LOCK_CONNECTION)
      {
         try
         {
            conn = getPeerConnection( this );
            assert (conn != null);
            statement = conn.createStatement();
            statement.setVariable( "name", "xs:string", tx.getId() );
            
            // when results are logged, drain the result set to surface errors
            if(PRINT_QUERY_RESULTS)
            {
               statement.execute( expr );
               drainToCheckForException( statement.getResultSet(), expr );
            }
            else
            {
               statement.executeUpdate( expr );
            }
            // Any server warnings are copied onto the transaction.
            addWarningToBusinessObject( statement, tx );
         }
         catch (XQLException e)
         {
            throw new BusinessObjectException( e );
         }
         finally
         {
            closeStatement( statement );
            closeConnection( conn );
         }
      }
   }

   private static String constructURI(final String dbName, final String collName,
         final String docName)
   {
      final StringBuffer uri = new StringBuffer("tig:///");
      uri.append(dbName);
      if (collName != null && collName.length() > 0)
      {
         uri.append("/");
         uri.append(collName);
         if (docName != null && docName.length() > 0)
         {
            uri.append("/");
            uri.append(docName);
         }
      }

      return uri.toString();
   }

   private static String constructNodePath(final TypedArrayList aList, final int aNumber)
   {
      // aNumber must exist somewhere in the tree; otherwise node is null and the next line fails.
      final NodeData node = findNativeNodeData(aList, aNumber);
      final StringBuffer path = new StringBuffer();
      path.append("/");
      // Only the target node can get '@'; ancestors are always written as elements.
      if ("ATTRIBUTE".equals(node.getNodeType()))
         path.append("@");
      if (node.getNamespaceURI() != null)
         path.append("{").append(node.getNamespaceURI()).append("}");
      path.append(node.getLocalName());

      NodeData currentNode = node;
      // The path is built upward by prepending each ancestor. A root "a" with an attribute child
      // "id" gives "/a/@id", and a namespace is written as {uri} before the local name.
      while ((currentNode).getParentNode() != null)
      {
         path.insert(0, ((currentNode).getParentNode()).getLocalName());
         if ((currentNode).getParentNode().getNamespaceURI() != null)
         {
            path.insert(0, "}");
            path.insert(0, ((currentNode).getParentNode()).getNamespaceURI());
            path.insert(0, "{");
         }
         path.insert(0, "/");
         currentNode = (currentNode.getParentNode());
      }

      return path.toString();
   }

   private static NodeData findNativeNodeData(final TypedArrayList aList, final int aNumber)
   {
      NodeData rootNode = null;
      // Depth-first search: each node is checked before its children, so the first match in that
      // order wins when numbers repeat.
      for (int i = 0; i < aList.size(); i++)
      {
         rootNode = (NodeData)aList.get(i);
         if ((rootNode).getNumber() == aNumber)
            return rootNode;

         final TypedArrayList aNodeChildren = rootNode.getNodeChildren();
         if (aNodeChildren != null && aNodeChildren.size() > 0)
         {
            final NodeData fndNode = findNativeNodeData(rootNode.getNodeChildren(), aNumber);
            if (fndNode != null)
               return fndNode;
         }
      }
      // node not found
      return null;
   }

   private InputStream processResultSet(final String query, final ResultSet rs, final boolean allowEmptyResultSet) throws BusinessObjectException
   {
      InputStream stream = null;
      try
      {
         // Only the first item is read; any later items are ignored.
         if (rs.next())
         {
            stream = rs.getBinaryStream();
            if(PRINT_QUERY_RESULTS)
            {
               // The stream is read fully into memory so it can be logged and then handed back as
               // a fresh stream over the same bytes.
               byte[] byteArray = StreamHelper.copy(stream);
               logResults(query, byteArray);
               stream = new ByteArrayInputStream(byteArray);
            }
         }
         else
         {
            // An empty result is an error unless the caller allows it, in which case a zero-length
            // stream is returned.
            if (!allowEmptyResultSet)
               throw new BusinessObjectException(new ResultNotReturnedException());
            stream = new ByteArrayInputStream(new byte[] {});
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
      
      return stream;
   }

   private DataReport processResultSetDelete(final ResultSet rset) throws BusinessObjectException
   {
      Boolean[] delStatus = null;
      DataReport.ErrorReport rptError = new DataReport.ErrorReport();
      ArrayList aList = new ArrayList();
      int index = 0;
      try
      {
         while (rset.next())
         {
            String aValue = rset.getString();
            aValue = aValue.substring(0, aValue.length());
            // The status text must appear after position 0 to count as success.
            final boolean result = aValue.indexOf("success") > 0;
            String uri = aValue.substring(aValue.indexOf("uri=\"") + "uri=\"".length(), aValue.lastIndexOf('/') - 1);
            String nodeName = uri.substring(uri.lastIndexOf('/') + 1, uri.length());
            assert (nodeName.length() > 0) : "invalid/empty Document id";
            Exception ex;
            if (result)
            {
               aList.add(Boolean.TRUE);
               ++index;
            }
            else
            {
               ex = new ResultNotReturnedException();
               ((ResultNotReturnedException)ex).setArguments(nodeName);
               // The index advances once for every item, success or failure, so error indexes
               // match positions in the status array.
               rptError.addErrorAtIndex(ex, new Integer(index++));
               aList.add(Boolean.FALSE);
            }
         }
      }
      catch (XQLException e)
      {
         throw new BusinessObjectException(e);
      }
      delStatus = new Boolean[aList.size()];
      aList.toArray(delStatus);
      return new DataReport(delStatus, rptError);
   }

   private DataReport getDocumentsFromResultSet(final ResultSet rset, 
         final Collection collection, final HashMap dataMap)
         throws BusinessObjectException
   {
      final ArrayList docList = new ArrayList();
      final DataReport.ErrorReport report = new DataReport.ErrorReport();
      int index = 0;
      // dataMap must hold Boolean values under "isBinary" and "whitespace"; a missing key throws
      // NullPointerException.
      final boolean isBinary = ( (Boolean) dataMap.get( "isBinary" ) ).booleanValue();
      final String whitespace = ( (Boolean) dataMap.get( "whitespace" ) ).booleanValue() ? "preserve" : "strip";
      try
      {
         while (rset.next())
         {
            final String aValue = rset.getString();
            final String aValueTemp = aValue.substring(0, aValue.length());
            final boolean result = aValueTemp.indexOf("success") > 0;
            final String uri = aValueTemp.substring(aValueTemp.indexOf("uri=\"")
                  + "uri=\"".length(), aValueTemp.lastIndexOf("\"/>"));
            final String nodeName = uri.substring(uri.lastIndexOf('/') + 1, uri.length());
            assert (nodeName.length() > 0) : "invalid/empty Document id";
            if (result)
            {
               final DocumentProxy document = new DocumentProxy( nodeName, collection, isBinary, whitespace );
               document.setBinary(false);
               docList.add(document);
               ++index;
            }
            else
            {
               Exception ex = null;
               // The server warning message, when present, is preferred over the generic
               // not-returned error.
               final XQLWarning t = rset.getWarnings();
               if (t != null)
                  ex = new Exception(t.getMessage());
               else
               {
                  ex = new ResultNotReturnedException();
                  ((ResultNotReturnedException)ex).setArguments(nodeName);
               }
               report.addErrorAtIndex(ex, new Integer(index++));
               // A null slot keeps the array aligned with the error indexes.
               docList.add(null);
            }
         }
      }
      catch (XQLException xqle)
      {
         // A read failure ends the loop but is not thrown. It is recorded at the next index, and
         // the documents gathered so far are still returned.
         report.addErrorAtIndex(xqle, new Integer(index++));
      }
      final Document[] documents = new Document[docList.size()];
      docList.toArray(documents);
      return new DataReport(documents, report);
   }

   private DataReport getDocumentStreamsFromResultSet(final ResultSet rset,
         final Collection collection) throws BusinessObjectException
   {
      final TypedArrayList docList = new TypedArrayList(Document.class);
      final DataReport.ErrorReport report = new DataReport.ErrorReport();
      int index = 0;
      try
      {
         while (rset.next())
         {
            String aValue = rset.getString();
            aValue = aValue.substring(0, aValue.length());
            final boolean result = aValue.indexOf("success") > 0;
            // Same slicing as the delete report: the URI ends one character before the last '/',
            // which cuts off the closing quote.
            String uri = aValue.substring(aValue.indexOf("uri=\"") + "uri=\"".length(), aValue
                  .lastIndexOf('/') - 1);
            String nodeName = uri.substring(uri.lastIndexOf('/') + 1, uri.length());
            assert (nodeName.length() > 0) : "invalid/empty Document id";
            if (result)
            {
               // the document content follows the status item
               rset.next();
               InputStream stream = null;
               try
               {
                  stream = rset.getStream();
               }
               catch (XQLException e1)
               {
                  e1.printStackTrace();
               }
               
               DocumentInputStream docStream = new DocumentInputStream(stream);

               // Emptiness is judged by available(), which counts only the bytes readable without
               // blocking. If the stream is null or unreadable, the document is treated as empty.
               boolean isEmpty = true;
               try
               {
                  assert stream != null;
                  isEmpty = stream.available() <= 0;
               }
               catch (IOException ignored)
               {
                  // treat an unreadable stream as empty
               }
               
               DocumentImpl d = new DocumentImpl(nodeName, collection, this, isEmpty);
               d.setDataStream(docStream);
               d.setBinary(false);
               docList.add(d);
               ++index;
            }
            else
            {
               Exception ex = new ResultNotReturnedException();
               ((ResultNotReturnedException)ex).setArguments(nodeName);
               report.addErrorAtIndex(ex, new Integer(index++));
               docList.add(null);
            }
         }
      }
      catch (XQLException e)
      {
         throw new BusinessObjectException(e);
      }
      final Document[] documents = new Document[docList.size()];
      docList.toArray(documents);
      return new DataReport(documents, report);
   }
}
