/*
 * Holds the loaded state of a collection (descriptor, data source, node tree, group permissions,
 * validation settings and full-text info) and carries out document operations by handing them to
 * the data manager. setDataObject installs a new descriptor, rebuilds the permission map from it
 * and drops the cached node tree. The data source and the node tree are built on first request and
 * then kept in fields. Document reads return DocumentProxy objects that are wired to this
 * collection and the same data manager, with the loaded DocumentImpl attached.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.error.boa.GroupPermissionSaveException;
import com.drabenix.server.dataobjects.CollectionDescriptor;
import com.drabenix.server.dataobjects.NodeDefinitionData;
import com.drabenix.server.dataobjects.NodeDefinitions;
import com.drabenix.server.dataobjects.tlx.TLXNodeStorageAnnotation;
import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.DataReport;
import com.drabenix.tlapi.boa.DataSource;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.Document;
import com.drabenix.tlapi.boa.NativeCollection;
import com.drabenix.tlapi.boa.NativeNodeData;
import com.drabenix.tlapi.boa.SQLNodeData;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;
import com.drabenix.xml.io.OutputSequence;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.xml.sax.ContentHandler;

public abstract class CollectionImpl extends AbstractImpl implements Collection
{
  /**
   * Starts as an empty descriptor so getters work before setDataObject replaces it.
   */
  private CollectionDescriptor m_collectionData = new CollectionDescriptor();
  private final Database       m_parent;
  private DataSource           m_dataSource;
  /**
   * Cached list of top-level node data; null means the next getNodeDataStructure call rebuilds it.
   */
  TypedArrayList               m_nodeDataList;
  /**
   * Holds the nodes whose storage annotation is marked indexed; it is filled only for native
   * collections and cleared at the start of each rebuild.
   */
  final TypedArrayList         m_indexedNodes;
  /**
   * 0 when there is no sample document, 2 after setSchemaURI with a URI, 3 after setDtdURI with a
   * URI.
   */
  protected int                m_validationType;
  private String               m_sampleValidatingDocumentURI;
  private String[]             m_schemaRootElements;
  private String[]             m_schemaRootNamespaceURIs;
  /**
   * Maps a group name to the string of granted permission names that getPermissionsByGroup splits
   * on whitespace; it is null until setDataObject runs.
   */
  private Map                  m_groupPermissions;
  /**
   * Null until full-text info is set or refreshed; isFullTextEnabled treats null as disabled.
   */
  private FullTextData m_FTInfo;
    
  /**
   * Baseline for getPermissionsByGroup: all seven permission names map to "false", so a group
   * without grants still gets every key.
   */
  private static final Properties DEFAULT_PERMISSIONS = new Properties();
  protected boolean            m_stopOnError;

  static
  {
    DEFAULT_PERMISSIONS.setProperty("Read_Collection", String.valueOf(false));
    DEFAULT_PERMISSIONS.setProperty("Update_Collection", String.valueOf(false));
    DEFAULT_PERMISSIONS.setProperty("Delete_Collection", String.valueOf(false));
    DEFAULT_PERMISSIONS.setProperty("Read_Document", String.valueOf(false));
    DEFAULT_PERMISSIONS.setProperty("Create_Document", String.valueOf(false));
    DEFAULT_PERMISSIONS.setProperty("Update_Document", String.valueOf(false));
    DEFAULT_PERMISSIONS.setProperty("Delete_Document", String.valueOf(false));
  }

  /**
   * Validation starts at 0; the descriptor stays empty and the permission map stays null until
   * setDataObject is called.
   */
  CollectionImpl(String id, Database parent, DataManager dataManager)
  {
    super(id, dataManager);
    m_parent = parent;
    m_validationType = 0;
    m_indexedNodes = new TypedArrayList(NativeNodeData.class);
  }

  public void setDataObject(Object dataObject) throws BusinessObjectException
  {
    // Throws ClassCastException if the argument is not a CollectionDescriptor.
    m_collectionData = (CollectionDescriptor)dataObject;

    // if the parent datasource has changed, reset it so it can be re-loaded
    if (m_dataSource != null && !m_collectionData.getParentDatabase().equals(m_dataSource.getId()))
      m_dataSource = null;

    // Rebuilt from the new descriptor so getPermissionsByGroup reflects its grants.
    m_groupPermissions = convertGrantList(m_collectionData.getPermissions());
    // Forces the node tree to be rebuilt from the new descriptor's node definitions on next
    // access.
    m_nodeDataList = null;
  }

  public final Database getParentDatabase()
  {
    return m_parent;
  }

  public final void delete() throws BusinessObjectException
  {
    getDataManager().deleteCollection(m_parent, this);
  }

  public final Document getDocument(String docId, boolean read) throws BusinessObjectException
  {
    // The proxy is created with type "unspecified", then given this collection's data manager and
    // the impl loaded for docId, so it is usable at once.
    DocumentProxy dp = (DocumentProxy)DocumentProxy.createDocument(docId, this, read, "unspecified");
    dp.setDataManager(getDataManager());
    dp.setImpl((DocumentImpl)getDataManager().loadDocument(this, docId, read));
    return dp;
  }

  /**
   * Loads all ids in one data manager call and wraps each loaded impl in a DocumentProxy at the
   * same index; e.g. ids {a, b, c} where b fails gives {proxyA, null, proxyC} together with the
   * original error report.
   */
  public final DataReport getDocuments(String[] docIds, HashMap options)
    throws BusinessObjectException
  {
    int numDocuments = docIds.length;
    DocumentProxy[] docProxies = new DocumentProxy[numDocuments];
    DataReport reports = getDataManager().loadDocuments(this, docIds, options);
    Object[] docImpls = reports.getData();

    for (int i = 0; i < numDocuments; i++)
    {
      // a document that could not be read stays null, as in the report
      if (docImpls[i] == null)
        continue;
      // Batch-loaded proxies are always created with read set to false.
      docProxies[i] = (DocumentProxy)DocumentProxy.createDocument(docIds[i], this, false,
        "unspecified");
      docProxies[i].setDataManager(getDataManager());
      docProxies[i].setImpl((DocumentImpl)docImpls[i]);
    }

    return new DataReport(docProxies, reports.getErrorReport());
  }

  public final Document getDocument(String docId, OutputSequence stream, boolean read)
    throws BusinessObjectException
  {
    // The data manager loads the document into the given output sequence, and the proxy keeps that
    // same stream.
    DocumentProxy dp = new DocumentProxy(docId, this, read, "unspecified");
    DocumentImpl di = (DocumentImpl)getDataManager().loadDocument(this, docId, read, stream);
    dp.setOutputSequence(stream);
    dp.setDataManager(getDataManager());
    dp.setImpl(di);
    return dp;
  }

  public final Document getDocument(String docId, ContentHandler handler, boolean read)
    throws BusinessObjectException
  {
    // Same as the stream variant, but the document is loaded through the SAX handler, which the
    // proxy keeps.
    DocumentProxy dp = new DocumentProxy(docId, this, read, "unspecified");
    DocumentImpl di = (DocumentImpl)getDataManager().loadDocument(this, docId, read, handler);
    dp.setContentHandler(handler);
    dp.setDataManager(getDataManager());
    dp.setImpl(di);
    return dp;
  }

  public final TypedArrayList getAllDocuments() throws BusinessObjectException
  {
    // list type 8: the documents of this collection
    TypedArrayList list = getDataManager().loadList(DataManagerConstants.DOCUMENT_LIST, this);
    // Any warning the data manager attached to the loaded list is recorded on this object.
    setWarning(getDataManager().getListWarning(list));
    return list;
  }

  public final DataSource getDataSource() throws BusinessObjectException
  {
    if (m_dataSource == null)
    {
      // Creates a native or SQL data source proxy named after the descriptor's data source and
      // keeps it until setDataObject sees a different parent database.
      m_dataSource = isNative() ? (DataSource)new NativeDataSourceProxy(m_collectionData.getDatasource().getName(), null) :
                                  (DataSource)new SQLDataSourceProxy(m_collectionData.getDatasource().getName(), null);
      ((AbstractProxy)m_dataSource).setDataManager(getDataManager());
    }

    return m_dataSource;
  }

  public final void deleteAllDocuments() throws BusinessObjectException
  {
    getDataManager().deleteAllDocuments(this);
  }

  public DataReport deleteDocuments(Document[] documents, HashMap properties)
    throws BusinessObjectException
  {
    return getDataManager().deleteDocuments(documents, this, properties);
  }

  public final String getDescription()
  {
    return m_collectionData.getDescription();
  }

  public boolean isValidating()
  {
    // True when the descriptor lists at least one validation document URI; this does not look at
    // m_validationType.
    return (m_collectionData.getValidatingDocuments().getValidationDocumentUriCount() > 0);
  }

  /**
   * Adds a document to the collection.
   */
  public final void addDocument(Document document) throws BusinessObjectException
  {
    // Binary and implicit-validation flags are taken from the document itself; afterwards the
    // document shares this collection's data manager, which requires it to be a DocumentProxy.
    getDataManager().saveDocument(this, document, false, document.isBinary(),
      document.useImplicitValidation());

    ((DocumentProxy)document).setDataManager(getDataManager());
  }

  /**
   * Adds a number of documents to the collection.
   */
  public final synchronized DataReport addDocuments(Document[] documents, HashMap properties)
    throws BusinessObjectException
  {
    // Synchronized on this instance, so two batch adds through the same object run one after
    // another.
    return getDataManager().saveDocuments(this, documents, properties);
  }

  public final void setDataSource(DataSource dataSource) throws BusinessObjectException
  {
    // A data source can be set only while none is held or the held one has an empty id; otherwise
    // this throws.
    if (m_dataSource != null && m_dataSource.getId().length() != 0)
      throw new BusinessObjectException("The data source reference cannot be changed");
    m_dataSource = dataSource;
  }

  public final void setDescription(String newDescription)
  {
    m_collectionData.setDescription(newDescription);
  }

  public final int getDocumentCount() throws BusinessObjectException
  {
    return getDataManager().countDocuments(this);
  }

  public final boolean containsDocument(String docId) throws BusinessObjectException
  {
    return getDataManager().containsDocument(this, docId);
  }

  public final TypedArrayList getNodeDataStructure() throws BusinessObjectException
  {
    // Built on the first call and again after each setDataObject.
    if (m_nodeDataList == null)
      buildNodeDataStructure();

    return m_nodeDataList;
  }

  final void buildNodeDataStructure()
  {
    // Native versus SQL is decided here by runtime type, not by isNative().
    boolean isNative = (this instanceof NativeCollection);
    int i;

    // Cleared first so repeated builds do not collect indexed nodes twice.
    m_indexedNodes.clear();

    if (isNative)
      m_nodeDataList = new TypedArrayList(NativeNodeData.class);
    else
      m_nodeDataList = new TypedArrayList(SQLNodeData.class);

    // Lets a child find its parent's impl by node number, so a parent must be built before its
    // children.
    Map nodes = new HashMap(); // maps node numbers to node impls

    NodeDefinitions nodeDefs = m_collectionData.getNodeDefinitions();

    // With no node definitions the result is an empty list, not null.
    if (nodeDefs == null)
      return;

    for (i = 0; i < nodeDefs.getNodeCount(); i++)
    {
      NodeDefinitionData nddo = nodeDefs.getNode(i);

      if (isNative)
      {
        int pId;
        NativeNodeDataImpl parentNndi, nxnd;

        nxnd = new NativeNodeDataImpl(nddo);
        // For native nodes the storage annotation must be a TLXNodeStorageAnnotation; its indexed
        // flag decides membership in m_indexedNodes.
        if (((TLXNodeStorageAnnotation)nddo.getStorageAnnotation()).getIndexed())
          m_indexedNodes.add(nxnd);
        nodes.put(new Integer(nddo.getNumber()), nxnd);

        pId = nddo.getParentNode();
        // Parent number -1 marks a root, which goes into the top-level list; any other node is
        // linked to its parent in both directions.
        if (pId == -1)
          m_nodeDataList.add(nxnd);
        else
        {
          parentNndi = (NativeNodeDataImpl)nodes.get(new Integer(pId));
          if (parentNndi != null)
          {
            parentNndi.addChildNode(nxnd);
            nxnd.setParentNode(parentNndi);
          }
          else
            nodeDefs.addNode(nddo);
        }
      }
      else
      // is SQL
      {
        int pId;
        SQLNodeDataImpl parentSqlndi;

        SQLNodeDataImpl sndi = new SQLNodeDataImpl(nddo);
        nodes.put(new Integer(nddo.getNumber()), sndi);

        pId = nddo.getParentNode();
        // Same linking as the native branch; here the parent must already be built from an earlier
        // definition.
        if (pId == -1)
          m_nodeDataList.add(sndi);
        else
        {
          parentSqlndi = (SQLNodeDataImpl)nodes.get(new Integer(pId));
          parentSqlndi.addChildNode(sndi);
          sndi.setParentNode(parentSqlndi);
        }
      }
    }
  }

  public final void setNewId(String id)
  {
    m_newId = id;
  }

  public final String getNewId()
  {
    return m_newId;
  }

  public final Properties getPermissionsByGroup(String group)
  {
    // Requires setDataObject to have run first, since m_groupPermissions is null before that.
    String s = (String)m_groupPermissions.get(group);
    Properties returnVal = new Properties();

    // Starts from the all-false defaults, then sets each whitespace-separated name in the group's
    // stored string to "true"; e.g. "Read_Collection Read_Document" gives those two true and the
    // other five false, and an unknown group gets all seven false.
    returnVal.putAll(DEFAULT_PERMISSIONS);

    if (s != null)
    {
      StringTokenizer st = new StringTokenizer(s);
      while (st.hasMoreTokens())
        returnVal.setProperty(st.nextToken(), Boolean.TRUE.toString());
    }

    return returnVal;
  }

  // updates a group's permissions
  public final void updatePermissionsByGroup(String group, Properties grant)
    throws BusinessObjectException
  {
    BusinessObjectException bo = null;

    try
    {
      // The in-memory map is updated only after the save succeeds, so a failed save leaves the
      // cached permissions as they were.
      getDataManager().savePermissionsByGroup(this, group, grant);
    }
    catch (Exception archException)
    {
      // create the appropriate exception
      GroupPermissionSaveException boException = new GroupPermissionSaveException(archException);
      // Any save failure is wrapped in a GroupPermissionSaveException carrying the group name,
      // then in a BusinessObjectException that is thrown after the try block.
      boException.setArguments(group);
      bo = new BusinessObjectException(boException);
    }

    if (bo == null) // no exceptions...add the group/priv pair to the map
      m_groupPermissions.put(group, grantedPermissions(grant));

    else
      // throw the exception created earlier
      throw bo;
  }

  public final DataReport updateDocuments(Document[] updatedDocs, HashMap properties)
    throws BusinessObjectException
  {
    // Same data manager call as addDocuments, but without synchronization.
    return getDataManager().saveDocuments(this, updatedDocs, properties);
  }

  public final void setStopOnError(boolean stopOnError)
  {
    m_stopOnError = stopOnError;
  }

  public final boolean stopOnError()
  {
    return m_stopOnError;
  }

  public final int getSampleDocumentType()
  {
    return m_validationType;
  }

  public final void setDtdURI(String uri)
  {
    // A null URI switches the type back to 0 but keeps the earlier URI, so getSampleDocumentURI
    // can still return it.
    if (uri == null)
      m_validationType = 0;
    else
    {
      // DTD validation
      m_validationType = 3;
      m_sampleValidatingDocumentURI = uri;
    }
  }

  public final void setSchemaURI(String uri, String[] roots, String[] rootNsUris)
  {
    // A null URI resets the type to 0 and keeps the earlier URI and root arrays; otherwise the
    // arrays are stored as given, not copied.
    if (uri == null)
      m_validationType = 0;
    else
    {
      // schema validation
      m_validationType = 2;
      m_sampleValidatingDocumentURI = uri;
      m_schemaRootElements = roots;
      m_schemaRootNamespaceURIs = rootNsUris;
    }

  }

  public final String getSampleDocumentURI()
  {
    return m_sampleValidatingDocumentURI;
  }

  public final String[] getSampleDocumentRoots()
  {
    // Returns the stored array itself, the one set by setSchemaURI.
    return m_schemaRootElements;
  }

  public final String[] getSampleDocumentRootNamespaceURIs()
  {
    return m_schemaRootNamespaceURIs;
  }
  
  /* (non-Javadoc)
   * @see com.drabenix.tlapi.boa.Collection#isFullTextEnabled()
   */
  public boolean isFullTextEnabled()
  {
    if(m_FTInfo == null)
    {
      return false;
    }
    else
    {
      // The enabled state comes from the FullTextData object itself.
      return m_FTInfo.isEnabled();
    }
  }

  
  /* (non-Javadoc)
   * @see com.drabenix.tlapi.boa.Collection#disableFullTextIndex()
   */
  public final void disableFullTextIndex()
  {
    // Clears the local info in place without a data manager call; with no info nothing happens.
    if(m_FTInfo != null)
    {
      m_FTInfo.clear();
    }
  }

  /* (non-Javadoc)
   * @see com.drabenix.tlapi.boa.Collection#getFullTextInfo()
   */
  public FullTextData getFullTextInfo()
  {
    return m_FTInfo;
  }

  /* (non-Javadoc)
   * @see com.drabenix.tlapi.boa.Collection#setFullTextInfo(java.lang.String, java.lang.Boolean, int)
   */
  public FullTextData setFullTextInfo(String language, Boolean hasStemming, int minWordLength)
  {
    // The assertion runs only when assertions are enabled; without them a null hasStemming fails
    // at booleanValue.
    assert(language != null && hasStemming != null);
    // The first call creates the object; later calls update it in place, so references handed out
    // earlier see the new values.
    if(m_FTInfo == null)
    {
      m_FTInfo = new FullTextData(language, hasStemming.booleanValue(), minWordLength);
    }
    else
    {
      m_FTInfo.setData(language, hasStemming.booleanValue(), minWordLength);
    }
    
    return m_FTInfo;
  }

  /**
   * Resets the full-text info to an empty default.
   */
  private FullTextData setFullTextInfo()
  {
    // Resets to defaults: a new object when none exists, otherwise a fresh default's entries are
    // copied into the existing one with putAll.
    if(m_FTInfo == null)
    {
      m_FTInfo = new FullTextData();
    }
    else
    {
      m_FTInfo.putAll(new FullTextData());
    }
    
    return m_FTInfo;
  }

  /* (non-Javadoc)
   * @see com.drabenix.tlapi.boa.Collection#refreshFullTextInfo()
   */
  public FullTextData refreshFullTextInfo() throws BusinessObjectException
  {
      // Fetched settings overwrite the local info through setFullTextInfo; when the data manager
      // returns null the local info is reset to defaults, and the minimum word length is unboxed,
      // so it must not be null.
      FullTextData data = getDataManager().getFTInfo(this);
      if(data != null)
      {
        int minWordLength = data.getMinWordLength().intValue();
        data = setFullTextInfo(data.getLanguage(), data.hasStemming(), minWordLength);
      }
      else
      {
        data = setFullTextInfo();
      }
      
      return data;
  }
  
  /* (non-Javadoc)
   * @see com.drabenix.tlapi.boa.Collection#getFTLanguages()
   */
  public List getFTLanguages()
  {
      // Delegates to the static lookup with this collection's data manager.
      return DataManager.getFTLanguages(getDataManager());
  }
}
