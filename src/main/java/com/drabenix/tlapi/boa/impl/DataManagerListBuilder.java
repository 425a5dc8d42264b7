package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.DataSource;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.Document;
import com.drabenix.tlapi.boa.PathAlias;
import com.drabenix.tlapi.boa.Transaction;
import com.drabenix.tlapi.boa.dataobjects.Coll;
import com.drabenix.tlapi.boa.dataobjects.Datasources;
import com.drabenix.tlapi.boa.dataobjects.Ds;
import com.drabenix.tlapi.boa.dataobjects.Group;
import com.drabenix.tlapi.boa.dataobjects.Groups;
import com.drabenix.tlapi.boa.dataobjects.Item;
import com.drabenix.tlapi.boa.dataobjects.Items;
import com.drabenix.tlapi.boa.dataobjects.Lock;
import com.drabenix.tlapi.boa.dataobjects.Locks;
import com.drabenix.tlapi.boa.dataobjects.Pathalias;
import com.drabenix.tlapi.boa.dataobjects.Pathaliases;
import com.drabenix.tlapi.boa.dataobjects.Session;
import com.drabenix.tlapi.boa.dataobjects.Sessions;
import com.drabenix.tlapi.boa.dataobjects.TransactionDescriptor;
import com.drabenix.tlapi.boa.dataobjects.Transactions;
import com.drabenix.tlapi.boa.dataobjects.User;
import com.drabenix.tlapi.boa.dataobjects.Users;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.util.TypedArrayList;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Package-private static helpers that turn the result set of one list query into a TypedArrayList
 * of proxies, each bound to the supplied DataManager. Every builder returns a new list, which is
 * empty when the descriptor holds no entries.
 */
final class DataManagerListBuilder implements DataManagerConstants
{
   //associate the list queries with their numeric list identifiers
   //and their file name suffixes.
   private static final Map QUERY_MAP;
    
   static
   {
      // The identifiers 7, 12, 14 and 17 are not mapped, so asking for them yields null.
      QUERY_MAP = new HashMap();
      QUERY_MAP.put( new Integer(10), "list-active-sessions" );
      QUERY_MAP.put( new Integer(19), "list-active-sessions-detailed" );
      QUERY_MAP.put( new Integer(9), "list-locks" );
      QUERY_MAP.put( new Integer(1), "list-users" );
      QUERY_MAP.put( new Integer(2), "list-groups" );
      QUERY_MAP.put( new Integer(15), "list-users-in-group" );
      QUERY_MAP.put( new Integer(11), "list-transactions" );
      QUERY_MAP.put( new Integer(13), "list-path-aliases" );
      QUERY_MAP.put( new Integer(3), "list-databases" );
      QUERY_MAP.put( new Integer(6), "list-collections-by-database" );
      QUERY_MAP.put( new Integer(16), "list-collections-by-datasource" );
      QUERY_MAP.put( new Integer(4), "list-adapters" );
      QUERY_MAP.put( new Integer(8), "list-documents" );
      QUERY_MAP.put( new Integer(5), "list-data-sources" );
      QUERY_MAP.put( new Integer(18), "list-backups" );
      QUERY_MAP.put( new Integer(20), "list-restores" );
   }
   
   
   /**
    * Get the query suffix associated with supplied list query identifier.
    */
   static final String getListQuery( final Integer pLQI )
   {
      // The lookup matches by Integer value, so any Integer with the same value finds the entry.
      // An unmapped or null identifier returns null rather than throwing.
      return (String)QUERY_MAP.get( pLQI );
   }
   
   
   //given a result set built by a user list query, trunk out a list of
   //UserProxy objects.
   static final TypedArrayList buildUserList( final ResultSet pResultSet, final DataManager pDM, final String pDSID ) throws BusinessObjectException
   {
      Users u = DataObjectFactory.createUsersDescriptor( pResultSet );
      pDM.logDataObject( pDSID, u );
      User [] users = u.getUser();
      TypedArrayList rc = new TypedArrayList( com.drabenix.tlapi.boa.User.class );
      for( int i = 0; i < users.length; i++ )
      {
         final String user_id = users[i].getId();
         final UserProxy user = new UserProxy( user_id );
         user.setDataManager( pDM );
         rc.add( user );
      }
      return rc;
   }

   
   //given a result set built by a lock list query, trunk out a list of
   //DocumentProxy objects that represent the locked documents.
   static final TypedArrayList buildLockList( final ResultSet pResultSet, final DataManager pDM, final String pDSID ) throws BusinessObjectException
   {
      Locks l = DataObjectFactory.createLocksDescriptor( pResultSet );
      pDM .logDataObject( pDSID, l );
      Lock [] locks = l.getLock();
      TypedArrayList rc = new TypedArrayList( Document.class );
      for( int i = 0; i < locks.length; i++ )
      {
         // Each lock gets its own database and collection proxies, with no caching. Two locks on
         // documents in the same collection therefore produce two separate collection proxies.
         final Lock lock = locks[i];
         //lock's document uri is in the form /db/database/coll/docname.xml.
         String doc_uri = lock.getDocumentUri().getContent();
         //uri requires further processing to separate db name, collection name and
         //document name
         StringTokenizer strtok = new StringTokenizer( doc_uri, "/" );
         //skip past "db"
         strtok.nextToken();
         //parent database
         DatabaseProxy db = new DatabaseProxy(strtok.nextToken());
         // The uri must have at least four segments, as in /db/database/coll/docname.xml. With
         // fewer, nextToken throws NoSuchElementException and the whole list fails. Segments past
         // the fourth are ignored.
         db.setDataManager( pDM );
         //parent collection
         CollectionProxy coll = new NativeCollectionProxy(strtok.nextToken(), db, null);
         coll.setDataManager( pDM );
         //finally, document name
         DocumentProxy p = new DocumentProxy(strtok.nextToken(), coll, false, "unspecified");
         //cache a reference to the lock info in the document proxy object
         //and pass the proxy to the collection
         p.setLockObject( lock );
         p.setDataManager( pDM );
         rc.add( p );
      }
      return rc;
   }

   
   //given a result set built by a group list query, trunk out a list of
   //GroupProxy objects.
   static final TypedArrayList buildGroupList( final ResultSet pResultSet, final DataManager pDM, final String pDSID ) throws BusinessObjectException
   {
      Groups groups = DataObjectFactory.createGroupsDescriptor( pResultSet );
      pDM .logDataObject( pDSID, groups );
      Group [] grp = groups.getGroup();
      TypedArrayList rc = new TypedArrayList( com.drabenix.tlapi.boa.Group.class );
      for( int i = 0; i < grp.length; i++ )
      {
         final String group_id = grp[i].getId();
         final GroupProxy group = new GroupProxy( group_id );
         group.setDataManager( pDM );
         rc.add( group );
      }
      return rc;
   }
   
   
   //given a result set built by a session list query, trunk out a list of
   //SessionImpl objects.
   static final TypedArrayList buildSessionList( final ResultSet pResultSet, final DataManager pDM, final String pDSID ) throws BusinessObjectException
   {
      Sessions sessions = DataObjectFactory.createSessionsDescriptor( pResultSet );
      pDM .logDataObject( pDSID, sessions );
      Session [] ses = sessions.getSession();
      TypedArrayList rc = new TypedArrayList( com.drabenix.tlapi.boa.Session.class );
      for( int i = 0; i < ses.length; i++ )
      {
         final String session_id = ses[i].getId();
         // Unlike the proxy builders, each session is handed its full data object, not just its id
         // and login.
         final SessionImpl session = new SessionImpl( session_id, pDM, ses[i].getLogin() );
         session.setDataObject( ses[i] );
         rc.add( session );
      }
      return rc;
   }
   
   
   //given a result set built by a path alias list query, trunk out a list of
   //PathAliasProxy objects.
   static final TypedArrayList buildPathAliasList( final ResultSet pResultSet, final DataManager pDM, final String pDSID ) throws BusinessObjectException
   {
      Pathaliases paths = DataObjectFactory.createPathaliases( pResultSet );
      pDM .logDataObject( pDSID, paths );
      Pathalias [] pals = paths.getPathalias();
      TypedArrayList rc = new TypedArrayList( PathAlias.class );
      for( int i = 0; i < pals.length; i++ )
      {
         final String alias_id = pals[i].getId();
         PathAliasProxy paths_proxy = new PathAliasProxy( alias_id );
         paths_proxy.setDataManager( pDM );
         rc.add( paths_proxy );
      }
      return rc;
   }
   
   
   //given a result set built by an adapter list query, trunk out a list of
   //AdapterProxy objects.
   static final TypedArrayList buildAdapterList( final ResultSet pResultSet, final DataManager pDM, final String pDSID ) throws BusinessObjectException
   {
      Items adap = DataObjectFactory.createItems( pResultSet );
      pDM .logDataObject( pDSID, adap );
      Item [] items = adap.getItem();
      TypedArrayList rc = new TypedArrayList( Adapter.class );
      for( int i = 0; i < items.length; i++ )
      {
         final String adapter_id = items[i].getId();
         AdapterProxy adapter = new AdapterProxy( adapter_id );
         adapter.setDataManager( pDM );
         rc.add( adapter );
      }
      return rc;
   }
   
   
   //given a result set built by a datasource list query, trunk out a list of
   //DataSourceProxy objects.
   static final TypedArrayList buildDataSourceList( final ResultSet pResultSet, final Adapter pAdapter, final DataManager pDM, final String pDSID ) throws BusinessObjectException
   {
      Datasources datas = DataObjectFactory.createDatasources( pResultSet );
      pDM .logDataObject( pDSID, datas );
      Ds [] dss = datas.getDs();
      TypedArrayList rc = new TypedArrayList( DataSource.class );
      //create the parameters which control the selection of datasources to add 
      //to the collection.  if an adapter was supplied then return only those 
      //datasources associated with the specified adapter.  otherwise, return
      //all datasources.
      String filter = "";
      // A mask of 1 turns the adapter filter on. With a mask of 0 the short-circuit at the test
      // below skips the comparison, so the empty filter is never compared.
      int mask = 0;
      if( pAdapter != null )
      {
         filter = pAdapter.getId();
         mask = 1;
      }
      
      for( int i = 0; i < dss.length; i++ )
      {
         final String ds_id = dss[i].getId();
         DataSourceProxy datasource = null;
         // The adapter match is case-sensitive, but the type dispatch below ignores case. With
         // filter "Native", a datasource whose adapter is "native" is left out, even though it
         // would be built as a NativeDataSourceProxy.
         if( (mask == 0) || dss[i].getAdapter().equals( filter ) )
         {
            // A new adapter proxy is built for every datasource kept, even when several
            // datasources share one adapter.
            AdapterProxy adapter = new AdapterProxy( dss[i].getAdapter() );
            adapter.setDataManager( pDM );
            // The SQL flag is checked before the adapter name. An SQL datasource on the Native or
            // cache adapter therefore becomes an SQLDataSourceProxy.
            if( dss[i].getIsSQL() )
            {
               datasource = new SQLDataSourceProxy( ds_id, adapter );
            }
            //a non-SQL datasource's type is determined by its adapter name
            else if( dss[i].getAdapter().equalsIgnoreCase( "Native" ) )
            {
               datasource = new NativeDataSourceProxy( ds_id, adapter );
            }
            else if( dss[i].getAdapter().equalsIgnoreCase("cache") )
            {
               datasource = new CacheDataSourceProxy( ds_id, adapter );
            }
            //any other adapter falls back to the misc proxy
            else
            {
               datasource = new MiscDataSourceProxy( ds_id, adapter );
            }
            datasource.setDataManager( pDM );
            rc.add( datasource );
         }
      }
      return rc;
   }

    
   //given a result set built by a transaction list query, trunk out a list of
   //TransactionImpl objects.
   static final TypedArrayList buildTransactionList( final ResultSet pResultSet, final DataManager pDM, final String pDSID ) throws BusinessObjectException
   {
      Transactions tx_desc = DataObjectFactory.createTransactions( pResultSet );
      pDM .logDataObject( pDSID, tx_desc );
      TransactionDescriptor [] txs = tx_desc.getTransactionDescriptor();
      TypedArrayList rc = new TypedArrayList( Transaction.class );
      for( int i = 0; i < txs.length; i++ )
      {
         final String transaction_id = txs[i].getXid();
         final TransactionImpl tx_proxy = new TransactionImpl( transaction_id, pDM );
         tx_proxy.setDataObject( txs[i] );
         rc.add( tx_proxy );
      }
      return rc;
   }
   
   
   //given a result set built by a database list query, trunk out a list of
   //DatabaseProxy objects.
   static final TypedArrayList buildDatabaseList( final ResultSet pResultSet, final DataManager pDM, final String pDSID ) throws BusinessObjectException
   {
      Items dbs = DataObjectFactory.createItems( pResultSet );
      pDM .logDataObject( pDSID, dbs );
      Item [] items = dbs.getItem();
      TypedArrayList rc = new TypedArrayList( Database.class );
      for( int i = 0; i < items.length; i++ )
      {
         final String db_id = items[i].getId();
         // The exact id "admin" is left out of the list. The match is case-sensitive, so "Admin"
         // is kept.
         if ( ! db_id.equals("admin") )
		 {
		    DatabaseProxy db = new DatabaseProxy( db_id );
            db.setDataManager( pDM );
            rc.add( db );
         }
      }
      return rc;
   }
    
   
   //given a result set built by a collection list query, trunk out a list of
   //CollectionProxy objects.
   static final TypedArrayList buildCollectionListByDatabase( final ResultSet pResultSet, final DataManager pDM, final String pDSID ) throws BusinessObjectException
   {
      // Unlike the other builders, this descriptor is not passed to logDataObject.
      Coll [] c = DataObjectFactory.createCollections( pResultSet ).getColl();
      TypedArrayList rc = new TypedArrayList( Collection.class );
      //since a single datasource can service multiple collections, maintain
      //cache of imported datasources
      Map ds_cache = new HashMap();
      //pDSID is the name of the database for which this collection list was requested
      //construct a database proxy to use as the "parent database" for each collection
      DatabaseProxy db = new DatabaseProxy( pDSID );
      db.setDataManager( pDM );

      for( int i = 0; i < c.length; i++ )
      {
         final String coll_id = c[i].getId();
         // The datasource id is read even for the admin database, although nothing is built from
         // it there.
         final String ds_id = c[i].getDatasource();
         //no collections are listed when the admin database is requested
         if ( ! pDSID.equals("admin") )
		 {
		    //check the local ds cache for this datasource.  if it's not
            //present, construct a proxy for it.  this avoids constructing
            //multiple proxy objects for the same datasource.
            DataSourceProxy ds = (DataSourceProxy)ds_cache.get( ds_id );
            // The cache lives only for this call. Within a call, collections that name the same
            // datasource id share one proxy. For example, three collections on datasource "X"
            // build one DataSourceProxy. The datasource is built with no adapter.
            if( ds == null )
            {
               ds = new DataSourceProxy( ds_id, null );
               ds.setDataManager( pDM );
               ds_cache.put( ds_id, ds );
            }
            //create the collection proxy using the requested database
            CollectionProxy coll = null;
            // The SQL flag wins over the cache flag. A collection flagged as both becomes an
            // SQLCollectionProxy, and one flagged as neither becomes native.
            if( c[i].getIsSQL() )
            {
               coll = new SQLCollectionProxy( coll_id, db, null );
            }
            else if( c[i].getIsCache() )
            {
               coll = new CacheCollectionProxy( coll_id, db, null );
            }
            else {
               coll = new NativeCollectionProxy( coll_id, db, null );
            }
            coll.setDescription( c[i].getDescription() );
            coll.setDataSource( ds );
            coll.setDataManager( pDM );
            rc.add( coll );
         }
      }
      return rc;
   }

    
    //given a result set built by a (datasource) collection list query, trunk out a list of
    //CollectionProxy objects.
    static final TypedArrayList buildCollectionListByDatasource( final ResultSet pResultSet, final DataManager pDM, final String pDSID ) throws BusinessObjectException
    {
        Coll [] c = DataObjectFactory.createCollections( pResultSet ).getColl();
        TypedArrayList rc = new TypedArrayList( Collection.class );
        //since a single database can contain multiple collections, maintain
        //cache of imported databases
        Map db_cache = new HashMap();
        //pDSID is the name of the datasource for which this collection list was requested
        //construct a datasource proxy to use as the datasource for each collection
        DataSourceProxy ds = new DataSourceProxy( pDSID, null );
        ds.setDataManager( pDM );
        
        for( int i = 0; i < c.length; i++ )
        {
            final String coll_id = c[i].getId();
            // A null parent database would make the admin check throw NullPointerException.
            final String db_id = c[i].getParentDatabase();
            //collections whose parent database is admin are left out
            if ( ! db_id.equals("admin") )
            {
                //check the local db cache for this database.  if it's not
                //present, construct a proxy for it.  this avoids constructing
                //multiple proxy objects for the same database.
                DatabaseProxy db = (DatabaseProxy)db_cache.get(db_id);
                // Collections in the same parent database share one proxy within this call. For
                // example, collections in "a", "b" and "a" produce two DatabaseProxy objects.
                if( db == null )
                {
                    db = new DatabaseProxy(db_id);
                    db.setDataManager(pDM);
                    db_cache.put(db_id, db);
                }
                //create the collection proxy using its parent database
                CollectionProxy coll = null;
                // The SQL flag wins over the cache flag, as in the list by database.
                if( c[i].getIsSQL() )
                {
                    coll = new SQLCollectionProxy( coll_id, db, null );
                }
                else if( c[i].getIsCache() )
                {
                    coll = new CacheCollectionProxy( coll_id, db, null );
                }
                else {
                    coll = new NativeCollectionProxy( coll_id, db, null );
                }
                coll.setDescription( c[i].getDescription() );
                coll.setDataSource( ds );
                coll.setDataManager( pDM );
                rc.add( coll );
            }
        }
        return rc;
    }    
}
