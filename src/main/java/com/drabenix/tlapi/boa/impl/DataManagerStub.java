/*
 * Stands in for the DataManager when there is no server: list and load calls read files named
 * "<id>.<type>" from a single test data directory, and save and delete calls write nothing. List
 * calls get ids from getIds and build each object through BusinessObjectFactory. Single loads go
 * through getDocumentStream, then the matching descriptor's unmarshal method, then an Impl bound
 * to the manager stored in the static m_dataManager, so setLiveDataManager has to run first. A
 * collection is tried as native and then as SQL. Most per-item failures are printed to stderr,
 * then dropped from lists or returned as null.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.dataobjects.AdapterDescriptor;
import com.drabenix.server.dataobjects.CollectionDescriptor;
import com.drabenix.server.dataobjects.DatabaseDescriptor;
import com.drabenix.server.dataobjects.DatasourceDescriptor;
import com.drabenix.server.dataobjects.PathaliasDescriptor;
import com.drabenix.server.dataobjects.UserDescriptor;
import com.drabenix.server.dataobjects.types.AccessLevel;
import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.BackupInstruction;
import com.drabenix.tlapi.boa.BusinessObject;
import com.drabenix.tlapi.boa.BusinessObjectFactory;
import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.Configuration;
import com.drabenix.tlapi.boa.DataSource;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.Document;
import com.drabenix.tlapi.boa.Group;
import com.drabenix.tlapi.boa.Log;
import com.drabenix.tlapi.boa.NativeCollection;
import com.drabenix.tlapi.boa.NativeDataSource;
import com.drabenix.tlapi.boa.PathAlias;
import com.drabenix.tlapi.boa.SQLCollection;
import com.drabenix.tlapi.boa.Server;
import com.drabenix.tlapi.boa.Session;
import com.drabenix.tlapi.boa.User;
import com.drabenix.tlapi.boa.ValidatingDocument;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

/**
 * DataManagerStub is used to simulate the DataManager in disconnected mode.
 * The load methods load objects from files in the TestDataDirectory.
 * The save methods do not persist anything.
 *
 */
final public class DataManagerStub extends DataManager
{
	/**
	 * TestDataDirectory for disconnected mode.  The default directory is 'w:\connector\testdata'
	 * You can change this by setting the TestDataDirectory system property
	 */
	private final static File TESTDATA_DIRECTORY;
	/**
	 * Shared by all instances and handed to every Impl this class creates, so those objects call
	 * back into the live manager rather than this stub; it stays null until setLiveDataManager
	 * runs.
	 */
	private static DataManager m_dataManager = null;

	static {
	    // Read once, when the class is loaded, so setting the property after that has no effect on
	    // TESTDATA_DIRECTORY.
	    String testDataDirectoryString = System.getProperty("TestDataDirectory", "w:\\connector\\testdata\\");
	    TESTDATA_DIRECTORY = new File(testDataDirectoryString);
	}

	/**
	 * Nothing to set up, since the directory comes from the static initializer and the live
	 * manager from setLiveDataManager.
	 */
	public DataManagerStub() throws BusinessObjectException
	{}
	   /**
	    * Stores the instance of datamanager constructed in the factory
	    * @param dataManager
	    */
	   public static void setLiveDataManager(DataManager dataManager)
	   {
	       // Overwrites any earlier value; Impls loaded before this call keep the manager they
	       // were given.
	       m_dataManager = dataManager;
	   }


	 /**
	  * List type 8 yields Documents, and for that type the proxy must be a Collection or the cast
	  * fails. List type 6 yields the collections of the proxy, a Database, read as loadCollection
	  * reads them. Any other type returns an empty list typed by the proxy's runtime class.
	  */
	 public final TypedArrayList loadList(int listType, BusinessObject proxy) throws BusinessObjectException{
	 	// Every call logs to standard output, which is how this stub's activity can be traced.
	 	System.out.println("DataManagerStub.loadList(int, BusinessObject) called");
	 	if (listType == DataManagerConstants.DOCUMENT_LIST)
	 	{
	 	  TypedArrayList list = new TypedArrayList(Document.class);
	 	  // The document ids come from the whole directory and are not filtered by the proxy, so
	 	  // every collection gets the same documents.
	 	  String[] docIds = getIds("document");
	 	  // A document that fails to build is printed and skipped, so the list can be shorter than
	 	  // docIds.
	 	  for (int i=0; i<docIds.length; i++)
	 	  {	  		
	 	  	try
	 	  	{
	 	  	  list.add(BusinessObjectFactory.createDocument(docIds[i], (Collection)proxy, false, true));
	 	  	}
	 	  	catch (Exception ex)
	 	  	{
	 	  		ex.printStackTrace();
	 	  	}
	 	  }
		  return list;
	 	}else if (listType == DataManagerConstants.COLLECTION_BY_DATABASE_LIST)
	 	{
	 	  TypedArrayList list = new TypedArrayList(Collection.class);
	 	  String[] ids = getIds("collection");
	 	  // With database "db1", the file "db1_c1.collection" yields id "db1_c1", which matches
	 	  // "db1_"; stripping the prefix gives "c1", and loadCollection rebuilds
	 	  // "db1_c1.collection" from it. The underscore stops "db10_x" from matching "db1".
	 	  String prefix = proxy.getId() + "_";
	 	  for (int i=0; i<ids.length; i++)
	 	  {
	 	  	if (ids[i].startsWith(prefix))
	 	  	  list.add(loadCollection((Database)proxy, ids[i].substring(prefix.length()), false));
	 	  }
	 	  return list;
	 	}else
	 	return new TypedArrayList(proxy.getClass());
	 }
	 
 
	 public final TypedArrayList loadList(int listType)
	 {
	    // Stays null when listType matches none of the branches, so unknown types return null
	    // here, not the empty list that the other overload returns.
	    TypedArrayList list = null;
		System.out.println("DataManagerStub.loadList(int) called");
		if (listType == DataManagerConstants.ADAPTER_LIST)
		{
			list = new TypedArrayList(Adapter.class);
			String[] ids = getIds("adapter");
			for (int i=0; i<ids.length; i++)
			{
			  try
			  {
			    list.add(BusinessObjectFactory.createAdapter(ids[i]));
			  }
			  catch (Exception ex)
              {
                ex.printStackTrace();
              }
			}
			
		}else if (listType == DataManagerConstants.COLLECTION_BY_DATABASE_LIST)
		{
			list = new TypedArrayList(Collection.class);
            String[] ids = getIds("collection");
            for (int i = 0; i < ids.length; i++)
			{
			  try
			  {
                // Every collection gets a fresh placeholder database, adapter and data source. The
                // ids are not split on the database prefix, so "db1_c1.collection" comes back as
                // collection "db1_c1".
                DatabaseProxy dummyDB = new DatabaseProxy("newDatabase");
                Adapter dummyAdapter = new AdapterProxy("adapter1");
                NativeDataSource dummyNDS = BusinessObjectFactory.createNativeDataSource("dummy", dummyAdapter, null, new PathAliasProxy("dummy"));
                list.add(BusinessObjectFactory.createNativeCollection(ids[i],
                  dummyDB, dummyNDS));                 
			  }
			  catch (Exception ex)
              {
                ex.printStackTrace();
              }
			}
		}else if (listType == DataManagerConstants.DATABASE_LIST)
		{	
			list = new TypedArrayList(Database.class);
			String[] ids = getIds("database");
			for (int i=0; i<ids.length; i++)
			{
				try{
				  list.add(BusinessObjectFactory.createDatabase(ids[i]));
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}else if (listType == DataManagerConstants.DATASOURCE_LIST)
		{
			list = new TypedArrayList(DataSource.class);
			String[] ids = getIds("datasource");
			for (int i=0; i<ids.length; i++){
			  try
			  {
			    // Each data source gets a placeholder adapter and path alias; neither is read from
			    // the test data.
			    list.add(BusinessObjectFactory.createNativeDataSource(ids[i], new AdapterProxy("adapter1"), null, new PathAliasProxy("dummy")));
			  }
			  catch (Exception ex)
              {
                ex.printStackTrace();
              }
			}
		}else if (listType == DataManagerConstants.FEATURE_LIST)
		{
			// This type, and the lock, log, transaction and validating document types below,
			// return an empty list right away without reading the directory.
			return new TypedArrayList(Adapter.class);
		}else if (listType == DataManagerConstants.GROUP_LIST)
		{	
			list = new TypedArrayList(Group.class);
			String[] ids = getIds("group");
			for (int i=0; i<ids.length; i++)
			{
			  try
			  {
			    list.add(BusinessObjectFactory.createGroup(ids[i]));
			  }
			  catch (Exception ex)
              {
                ex.printStackTrace();
              }
			}
		}else if (listType == DataManagerConstants.LOCK_LIST)
		{
			return new TypedArrayList(Adapter.class);									
		}else if (listType == DataManagerConstants.LOG_LIST)
		{
			return new TypedArrayList(Adapter.class);									
		}else if (listType == DataManagerConstants.PATHALIAS_LIST)
		{
			list = new TypedArrayList(PathAlias.class);
			String[] ids = getIds("pathalias");
			for (int i=0; i<ids.length; i++)
			{
			  try
			  {
			     list.add(BusinessObjectFactory.createPathAlias(ids[i]));
			  }
			  catch (Exception ex)
              {
                ex.printStackTrace();
              }
			}
		}else if (listType == DataManagerConstants.TRANSACTION_LIST)
		{	
			return new TypedArrayList(Adapter.class);									
		}else if (listType == DataManagerConstants.USER_LIST)
		{
			list = new TypedArrayList(User.class);
			String[] ids = getIds("user");
			for (int i=0; i<ids.length; i++)
			{
			  try
			  {
			    list.add(BusinessObjectFactory.createUser(ids[i]));
			  }
			  catch (Exception ex)
              {
                ex.printStackTrace();
              }
			}
		}else if (listType == DataManagerConstants.VALIDATINGDOCUMENT_LIST)
		{	
			return new TypedArrayList(Adapter.class);									
		}
		return list;
	}

    public final Database saveDatabase(Database db, boolean writeThrough){
    	System.out.println("DataManagerStub.saveDatabase(Database, boolean) called");
    		// The argument is returned unchanged and nothing is stored.
    		return db;
    }

    final public User saveUser(User user, boolean writeThrough){
    	System.out.println("DataManagerStub.saveUser() called");
		// Only the non-write-through path calls the hook, and addToPropertyValue is empty, so
		// neither path keeps anything.
		if(!writeThrough){
		    addToPropertyValue();
		}
    	return user;
    }

    final public Group saveGroup(Group group, boolean writeThrough){
         System.out.println("DataManagerStub.saveGroup() called");
 		// Same as saveUser: the hook is reached only when writeThrough is false, and it does
 		// nothing.
 		if(!writeThrough){
		    addToPropertyValue();
		}
        return group;
    }


    /**
     * The delete methods here have empty bodies, so a deleted object can still be loaded from its
     * test file.
     */
    public final void deletePathAlias(PathAlias pathAlias){

    }


    public final void deleteAdapter(){
    }

    public final void deleteDocument(Collection collection, Document document) throws BusinessObjectException{
    }


    public final void deleteDataSource(DataSource dataSource){
    }

    public final void deleteCollection(Database parentDatabase, Collection parentCollection){
       
    }

    public final void deleteDatabase(Database database){
    	
    }

    final public void deleteGroup(Group group){
         System.out.println("DataManagerStub.deleteGroup() called");
 	     // removeFromPropertyValue is empty, so the group file and any loaded group stay as they
 	     // were.
 	     removeFromPropertyValue();
    }

    public final Log loadLog(){
    	
    	// These load methods return null without reading any file, so callers must allow for a
    	// null result.
    	return null;
    }

    final public void deleteUser(User user){
   	  System.out.println("DataManagerStub.deleteUser() called");
 	  // Like deleteGroup, this only logs and calls the empty hook.
 	  removeFromPropertyValue();
    }

    public final AccessLevel loadAccessLevel(){
      
      return null;
    }

    public final Properties loadPermissions(){
      
     return null;
    }

    public final TypedArrayList loadBackupInstructions(){
    	
    	return null;
    }

    final public Session loadSession(String id){
        
    	return null;
    }

    public final ValidatingDocument loadValidatingDocument(){
    	
    	return null;
    }

    final public PathAlias loadPathAlias(String id){
       System.out.println("DataManagerStub.loadPathAlias() called");
       try
       {
         // A missing file, an unreadable file or a failed unmarshal all end in the catch below, so
         // every failure returns null.
         InputStream stream = getDocumentStream(id + ".pathalias");
         PathaliasDescriptor pd = PathaliasDescriptor.unmarshalPathaliasDescriptor(new InputStreamReader(stream));
         // The impl is bound to m_dataManager and not to this stub, so later calls on it reach the
         // live manager.
         PathAliasImpl pai = new PathAliasImpl(id, m_dataManager);
         pai.setDataObject(pd);
         return pai;
       }
       catch (Exception xe)
       {
         xe.printStackTrace();
       }
       return null;
    }

    public final Configuration loadConfiguration(){
      
     return null;
    }

	final public Adapter loadAdapter(String id){
		System.out.println("DataManagerStub.loadAdapter() called");
	  try
	  {
		// Reads "<id>.adapter", so "a1" opens "a1.adapter"; any failure is printed and gives null.
		InputStream fis = getDocumentStream(id + ".adapter");
		AdapterDescriptor ad = AdapterDescriptor.unmarshalAdapterDescriptor(new InputStreamReader(fis));
		AdapterImpl ai = new AdapterImpl(id, m_dataManager);
		ai.setDataObject(ad);
		return ai;
	  }
	  catch (Exception ex)
	  {
	    ex.printStackTrace();
	  }
	  return null;
	}

    final public Document loadDocument(Collection parentCollection, String id, boolean loadDetails) throws BusinessObjectException{
       
     // No document file is read, so this always returns null.
     return null;
    }

    public final DataSource loadDataSource(String id, Adapter adapter){
   	  System.out.println("DataManagerStub.loadDataSource() called");
      try
	  {
	  	InputStream fis = getDocumentStream(id + ".datasource");
		DatasourceDescriptor dd = DatasourceDescriptor.unmarshalDatasourceDescriptor(new InputStreamReader(fis));
		// The adapter comes from the caller, not from the file, and the last two constructor
		// arguments are passed as null.
		NativeDataSourceImpl ndsi = new NativeDataSourceImpl(id, adapter, m_dataManager, null, null);
		ndsi.setDataObject(dd);
		return ndsi;
	  }
	  catch (Exception ex)
	  {
	    ex.printStackTrace();
	  }
	  return null;
    }


    final public Server saveServer(){
  
      return null;
    }

    final public Collection saveNativeCollection(Database db, NativeCollection collection, boolean writeThrough){
    	
    	// The collection passes through unchanged, and db and writeThrough are ignored.
    	return collection;
    }


    public final DataSource saveDataSource(){
    	
    	return null;
    }

    public final Document saveDocument(Collection collection, Document document, boolean log, boolean saveToFileSystem) throws BusinessObjectException{
    	
    	// Nothing is saved and null comes back, not the document that was passed in.
    	return null;
    }

    public final Configuration saveConfiguration(){
      
    	return null;
    }

    final public Adapter saveAdapter(){
     
    	return null;
    }

    final public PathAlias savePathAlias(PathAlias pathAlias, boolean writeThrough){
   
    	// Returns null rather than the path alias it was given.
    	return null;
    }

    public final BackupInstruction saveBackupInstruction(BackupInstruction backupInstruction){
    	
    	return null;
    }

    final public Server loadServer(){

    	return null;
    }

    final public Database loadDatabase(String id){
  	  try
	  {
		// Reads "<id>.database", so "db1" opens "db1.database"; any failure is printed and gives
		// null.
		InputStream fis = getDocumentStream(id + ".database");
		DatabaseDescriptor dd = DatabaseDescriptor.unmarshalDatabaseDescriptor(new InputStreamReader(fis));
		DatabaseImpl di = new DatabaseImpl(id, m_dataManager);
		di.setDataObject(dd);
		return di;
	  }
	  catch (Exception ex)
	  {
	    ex.printStackTrace();
	  }
	  return null;
    }

    final public Collection loadCollection(Database parentDatabase, String id, boolean loadDetails) throws BusinessObjectException
    {
      try
      {
        // Tries native first; a SQL collection is tried only after the native attempt throws.
        return loadNativeCollection(parentDatabase, id);
      }catch (Exception ex)
      {
      	try
      	{
      		return loadSQLCollection(parentDatabase, id);  		
      	}catch (Exception iex)
      	{
      	  // loadNativeCollection creates its RuntimeException from a message only, so its cause is
      	  // still unset and initCause can attach the SQL failure. Had it been created with a
      	  // cause, initCause would throw IllegalStateException.
      	  ex.initCause(iex);
	      throw new BusinessObjectException(ex);		  	
      	}
      }
    } 	
	
	/**
	 * Reads "<databaseId>_<id>.collection", so database "db1" and collection "c1" give
	 * "db1_c1.collection". It returns the proxy rather than the impl. Any failure is printed and
	 * then thrown as an unchecked exception.
	 */
	private NativeCollection loadNativeCollection(Database parentDatabase, String id)
	{
	  try
	  {
		InputStream fis = getDocumentStream(parentDatabase.getId() + "_" + id + ".collection");
		CollectionDescriptor cd = CollectionDescriptor.unmarshalCollectionDescriptor(new InputStreamReader(fis));
		// The proxy wraps this impl, and the descriptor is then set on the impl itself.
		NativeCollectionImpl cp = new NativeCollectionImpl(id, parentDatabase, m_dataManager);
		NativeCollectionProxy ncp = new NativeCollectionProxy(id, parentDatabase, cp);
		cp.setDataObject(cd);
		return ncp;
	  }
	  catch (Exception ex)
	  {
	    ex.printStackTrace();
	    throw new RuntimeException(ex.toString());
	  }
	}
	
	private SQLCollection loadSQLCollection(Database parentDatabase, String id)
	{
	  try
	  {
		// Same file name scheme as loadNativeCollection, "<databaseId>_<id>.collection", read with
		// the same descriptor type.
		InputStream fis = getDocumentStream(parentDatabase.getId() + "_" + id + ".collection");
		CollectionDescriptor cd = CollectionDescriptor.unmarshalCollectionDescriptor(new InputStreamReader(fis));
		SQLCollectionImpl cp = new SQLCollectionImpl(id, parentDatabase, m_dataManager);
		SQLCollectionProxy sqlcp = new SQLCollectionProxy(id, parentDatabase, cp);
		cp.setDataObject(cd);
		return sqlcp;
	  }
	  catch (Exception ex)
	  {
	    ex.printStackTrace();
	    // Unlike the native loader, this keeps the original exception as the cause, so
	    // loadCollection's BusinessObjectException chain reaches it.
	    throw new RuntimeException(ex);
	  }
	}
	

	/**
	 * Has no body, like the overload below that takes ids.
	 */
	public final void addGroupsToUser()
	{
	}

	public final void removeGroupsFromUser(String userId, String[] groupIds)
	{
	}
    /**
     * @see DataManager#addGroupsToUser
     */
    public final void addGroupsToUser(User user, TypedArrayList groups) throws BusinessObjectException
    {
    	// The user must be a UserImpl whose data object is a UserDescriptor, and each element must
    	// be a Group, or a ClassCastException is thrown. Only the in-memory descriptor changes;
    	// nothing is saved.
    	for (int i=0; i<groups.size(); i++)
    	{
    		String groupId = ((Group)groups.get(i)).getId();
    		((UserDescriptor)((UserImpl)user).getDataObject()).getGroupMembership().addGroup(groupId);
    	}
    }

    
    /**
     * Returns the ids of the "<id>.<type>" files in TESTDATA_DIRECTORY, in name order, so
     * "alice.user" gives the user "alice". No directory gives no ids.
     */
    private final String[] getIds(String type){
           // File.list returns null when the path is missing, is not a directory or cannot be
           // read, and the null check in the loop turns that into zero ids.
           String[] names = TESTDATA_DIRECTORY.list();
           ArrayList ids = new ArrayList();
           String suffix = "." + type;
           for (int i = 0; (names != null) && (i < names.length); i++)
           {
             // The length check skips a file named only ".user", which would otherwise give an
             // empty id.
             if (names[i].endsWith(suffix) && names[i].length() > suffix.length())
               ids.add(names[i].substring(0, names[i].length() - suffix.length()));
           }
           // Sorts by String natural order, which is case-sensitive, so "Bob" comes before
           // "alice".
           Collections.sort(ids);
           return (String[]) ids.toArray(new String[ids.size()]);
    }
 	/**
 	 * Resolves the name directly under TESTDATA_DIRECTORY, so "a1.adapter" opens
 	 * TESTDATA_DIRECTORY/a1.adapter. A missing file throws NoSuchFileException, which the load
 	 * methods catch and turn into a null result (the collection loaders rethrow it).
 	 */
 	private final InputStream getDocumentStream(String id) throws IOException
 	{
 		// The argument is the full file name, suffix included. Callers wrap the stream in an
 		// InputStreamReader without a charset, so the platform default charset decodes it.
 		File typeDirectory = new File(TESTDATA_DIRECTORY,  id);
 		// Read whole, so the callers have no file to close.
 		return new ByteArrayInputStream(Files.readAllBytes(typeDirectory.toPath()));
 	}	
 	/**
 	 * Both hooks have empty bodies, so the save and delete calls that reach them change nothing.
 	 */
 	private final void addToPropertyValue(){}
 	private final void removeFromPropertyValue(){}

	private final void storePropertyList(){     
     
	}
}
