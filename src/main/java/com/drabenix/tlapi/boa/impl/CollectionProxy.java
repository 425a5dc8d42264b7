/*
 * Stands in for a collection, holding its id, parent database, description and data source, and
 * passing work either to a CollectionImpl loaded on demand or straight to the data manager.
 * loadImpl fetches the impl only when none is attached, and setImpl remembers a dropped impl so
 * the next load is told the collection was loaded before. Some calls load the impl first; others
 * forward only when an impl is attached and otherwise use the proxy's own fields; the
 * sample-document accessors need an impl already present. createCollection builds a new proxy with
 * an impl of the matching kind.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.DataReport;
import com.drabenix.tlapi.boa.DataSource;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.Document;
import com.drabenix.tlapi.boa.NativeCollection;
import com.drabenix.tlapi.boa.SQLCollection;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;
import com.drabenix.xml.io.OutputSequence;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.xml.sax.ContentHandler;

public abstract class CollectionProxy extends AbstractProxy implements Collection
{
  /**
   * Set by setImpl(null); only whether it is non-null matters, telling loadImpl to ask for a
   * previously loaded collection.
   */
  private Collection  m_oldImpl;
  /**
   * May be null, in which case getParentDatabase reads the database from the impl.
   */
  private final Database     m_database;
  /**
   * Used only while no impl is attached; with an impl, reads and writes go to the impl as well.
   */
  private String      m_description;
  private DataSource m_datasource;
  /**
   * The proxy's own full-text info, separate from any impl's; the full-text methods here never
   * forward.
   */
  private FullTextData m_FTInfo;


  CollectionProxy(String id, Database database)
  {
    super(id);
    m_database = database;
  }

  /**
   * A native data source whose parent adapter id is "cache" in any letter case gets a cache
   * collection, other native sources a native one, and non-native sources an SQL one; each impl
   * starts without a data manager and with a fresh empty descriptor.
   */
  static Collection createCollection(String id, Database db, DataSource ds, boolean isNative)
    throws BusinessObjectException
  {
		CollectionProxy retValue;

    if (isNative)
    {
			if (ds.getParentAdapter().getId().equalsIgnoreCase("cache"))
			{
				CacheCollectionImpl impl = new CacheCollectionImpl(id, db, null);
				retValue = new CacheCollectionProxy(id, db, impl);
				// At this point the impl holds no data source, so setDataObject has nothing to
				// reset.
				impl.setDataObject(DataObjectFactory.createNativeCollectionDescriptor());
			}
			else
			{
				NativeCollectionImpl impl = new NativeCollectionImpl(id, db, null);
				retValue = new NativeCollectionProxy(id, db, impl);
				impl.setDataObject(DataObjectFactory.createNativeCollectionDescriptor());
			}
    }
    else
    {
      SQLCollectionImpl impl = new SQLCollectionImpl(id, db, null);
      retValue = new SQLCollectionProxy(id, db, impl);
      impl.setDataObject(DataObjectFactory.createSQLCollectionDescriptor());
    }

    // The proxy takes the database's data manager, which requires the database to be an
    // AbstractBusinessObject.
    retValue.setDataManager(((AbstractBusinessObject)db).getDataManager());
    // Because an impl is attached, this also passes ds to the impl, which accepts it since it
    // holds no data source yet.
    retValue.setDataSource(ds);

    return retValue;
  }

  public final Database getParentDatabase() throws BusinessObjectException
  {
    // Without a database from construction, the impl is loaded and asked instead.
    if (m_database != null)
      return m_database;
    else
    {
      loadImpl();
      return ((Collection)getImpl()).getParentDatabase();
    }
  }

  public final void delete() throws BusinessObjectException
  {
    // Uses the database given at construction without loading the impl.
    getDataManager().deleteCollection(m_database, this);
  }

  public final Document getDocument(String docId, boolean read)
  {
    // Nothing is loaded here; the proxy gets only the id, this collection and the data manager.
    DocumentProxy dp = new DocumentProxy(docId, this, read, "unspecified");
    dp.setDataManager(getDataManager());
    return dp;
  }

  public final Document getDocument(String docId, OutputSequence stream, boolean read)
    throws BusinessObjectException
  {
    DocumentProxy dp = new DocumentProxy(docId, this, read, "unspecified");
    DocumentImpl di = (DocumentImpl)getDataManager().loadDocument(this, docId, read, stream);
    dp.setOutputSequence(stream);
    dp.setDataManager(getDataManager());
    dp.setImpl(di);
    return dp;
  }

  public final DataReport getDocuments(String[] docIds, HashMap options)
    throws BusinessObjectException
  {
    // Returns the data manager's report as it is, without wrapping entries in DocumentProxy
    // objects as CollectionImpl.getDocuments does.
    return getDataManager().loadDocuments(this, docIds, options);
  }

  public final Document getDocument(String docId, ContentHandler handler, boolean read)
    throws BusinessObjectException
  {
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
    setWarning(getDataManager().getListWarning(list));
    return list;
  }

  public final DataSource getDataSource() throws BusinessObjectException
  {
    // With an impl attached, its data source is returned, which may differ from m_datasource.
    if (getImpl() != null)
      return ((Collection)getImpl()).getDataSource();
    else
      return m_datasource;
  }

  public final void deleteAllDocuments() throws BusinessObjectException
  {
    // Always loads the impl first, then deletes through it.
    loadImpl();
    ((Collection)getImpl()).deleteAllDocuments();
  }

  public final void addDocument(Document document) throws BusinessObjectException
  {
    // Forwards to an attached impl, which also sets the document's data manager; otherwise saves
    // directly through the data manager.
    if (getImpl() != null)
      ((Collection)getImpl()).addDocument(document);
    else
      getDataManager().saveDocument(this, document, false, document.isBinary(),
        document.useImplicitValidation());
  }

  public final synchronized DataReport addDocuments(Document[] documents, HashMap properties)
    throws BusinessObjectException
  {
    // The proxy's lock is held here, and the impl's addDocuments takes the impl's lock as well;
    // the attached impl must be a CollectionImpl.
    CollectionImpl impl = (CollectionImpl)getImpl();
    if (impl != null)
      return impl.addDocuments(documents, properties);
    else
      return getDataManager().saveDocuments(this, documents, properties);
  }

  public final void setDataSource(DataSource dataSource) throws BusinessObjectException
  {
    // Kept locally and forwarded when an impl is attached.
    m_datasource = dataSource;
    if (getImpl() != null)
      ((Collection)getImpl()).setDataSource(dataSource);
  }

  public final void setDescription(String newDescription) throws BusinessObjectException
  {
    m_description = newDescription;
    if (getImpl() != null)
      getImpl().setDescription(newDescription);
  }

  public final String getDescription() throws BusinessObjectException 
  {
  	if (getImpl() != null)
  		return getImpl().getDescription();
  	else
  		return m_description;
  }

  public final int getDocumentCount() throws BusinessObjectException
  {
    return getDataManager().countDocuments(this);
  }

  public final boolean containsDocument(String docId) throws BusinessObjectException
  {
    return getDataManager().containsDocument(this, docId);
  }

  /**
   * Loads the impl first so the node tree can be built from its descriptor.
   */
  public final TypedArrayList getNodeDataStructure() throws BusinessObjectException
  {
    loadImpl();
    return ((Collection)getImpl()).getNodeDataStructure();
  }

  public final void setNewId(String id)
  {
    // Kept locally and on an attached impl; getNewId returns the local value.
    m_newId = id;
    if (getImpl() != null)
      ((Collection)getImpl()).setNewId(id);
  }

  public final String getNewId()
  {
    return m_newId;
  }

  public final Properties getPermissionsByGroup(String group) throws BusinessObjectException
  {
    // Permissions always come from the loaded impl.
    loadImpl();
    return ((Collection)getImpl()).getPermissionsByGroup(group);
  }

  public final void updatePermissionsByGroup(String group, Properties grant)
    throws BusinessObjectException
  {
    loadImpl();
    ((Collection)getImpl()).updatePermissionsByGroup(group, grant);
  }

  final void setImpl(AbstractImpl impl)
  {
    // Remembers the outgoing impl only when clearing it; m_impl is then written directly.
    if (impl == null && getImpl() != null)
      m_oldImpl = (CollectionImpl)getImpl();

    m_impl = impl;
  }

  protected final void loadImpl() throws BusinessObjectException
  {
    if (getImpl() == null)
    {
      // isOld is true only when an impl was dropped through setImpl(null) since the last load, and
      // the flag is consumed here.
      boolean isOld = (m_oldImpl != null);
      m_oldImpl = null;

      Collection cio = getDataManager().loadCollection(m_database, getId(), isOld);
      try
      {
        // The data manager may return either an impl or a proxy; for a proxy, its impl is used.
        m_impl = (CollectionImpl)cio;
      }
      catch (ClassCastException cce)
      {
        // the loaded collection may be a proxy; use its impl
        m_impl = ((CollectionProxy)cio).getImpl();
      }
    }
  }

  public abstract boolean isNative();

  public final void update() throws BusinessObjectException
  {
    // Saves through the native or SQL path according to isNative, passing true, then calls rename.
    if (isNative())
      getDataManager().saveNativeCollection(getParentDatabase(), (NativeCollection)this, true);
    else
      getDataManager().saveSQLCollection(getParentDatabase(), (SQLCollection)this, true);

    rename();
  }

  public DataReport updateDocuments(Document[] updatedDocs, HashMap properties)
    throws BusinessObjectException
  {
    return getDataManager().saveDocuments(this, updatedDocs, properties);
  }

  public final DataReport deleteDocuments(Document[] docs, HashMap properties)
    throws BusinessObjectException
  {
    return getDataManager().deleteDocuments(docs, this, properties);
  }

  public final int getSampleDocumentType() throws BusinessObjectException
  {
    // These sample-document accessors use getImpl() without loadImpl, so an impl must already be
    // attached.
    return ((Collection)getImpl()).getSampleDocumentType();
  }

  public final void setSchemaURI(String uri, String[] rootNames, String[] rootNsUris)
  {
    ((Collection)getImpl()).setSchemaURI(uri, rootNames, rootNsUris);
  }

  public final String[] getSampleDocumentRootNamespaceURIs()
  {
    return ((Collection)getImpl()).getSampleDocumentRootNamespaceURIs();
  }

  /**
   * The attached impl must also be a NativeCollection for the cast to succeed.
   */
  public final void setDtdURI(String URI)
  {
    ((NativeCollection)getImpl()).setDtdURI(URI);
  }

  public final String[] getSampleDocumentRoots()
  {
    return ((Collection)getImpl()).getSampleDocumentRoots();
  }

  public final String getSampleDocumentURI()
  {
    return ((Collection)getImpl()).getSampleDocumentURI();
  }
  
  /* (non-Javadoc)
   * @see com.drabenix.tlapi.boa.Collection#isFullTextEnabled()
   */
  public boolean isFullTextEnabled()
  {
    // Same behaviour as in CollectionImpl, but on this proxy's own m_FTInfo.
    if(m_FTInfo == null)
    {
      return false;
    }
    else
    {
      return m_FTInfo.isEnabled();
    }
  }
  
  /* (non-Javadoc)
   * @see com.drabenix.tlapi.boa.Collection#disableFullTextIndex()
   */
  public final void disableFullTextIndex()
  {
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
    assert(language != null && hasStemming != null);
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
      // Stores the fetched settings on the proxy only; an attached impl's full-text info stays as
      // it was.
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
      // Delegates to the static lookup with this proxy's data manager.
      return DataManager.getFTLanguages(getDataManager());
  }
}
