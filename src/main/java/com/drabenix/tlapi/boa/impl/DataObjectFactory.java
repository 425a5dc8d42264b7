package com.drabenix.tlapi.boa.impl;

import com.drabenix.error.boa.ResultNotReturnedException;
import com.drabenix.error.boa.UnmarshalFailureException;
import com.drabenix.server.dataobjects.AdapterDescriptor;
import com.drabenix.server.dataobjects.BackupDescriptor;
import com.drabenix.server.dataobjects.CollectionDescriptor;
import com.drabenix.server.dataobjects.DatabaseDescriptor;
import com.drabenix.server.dataobjects.DatasourceDescriptor;
import com.drabenix.server.dataobjects.GroupDescriptor;
import com.drabenix.server.dataobjects.PathaliasDescriptor;
import com.drabenix.server.dataobjects.UserDescriptor;
import com.drabenix.server.dataobjects.WordIndex;
import com.drabenix.server.dataobjects.cache.Status;
import com.drabenix.server.dataobjects.cache.service.CacheServiceDescriptor;
import com.drabenix.tlapi.boa.dataobjects.CallFunction;
import com.drabenix.tlapi.boa.dataobjects.Collections;
import com.drabenix.tlapi.boa.dataobjects.Datasources;
import com.drabenix.tlapi.boa.dataobjects.Functions;
import com.drabenix.tlapi.boa.dataobjects.Groups;
import com.drabenix.tlapi.boa.dataobjects.Items;
import com.drabenix.tlapi.boa.dataobjects.Locks;
import com.drabenix.tlapi.boa.dataobjects.Pathaliases;
import com.drabenix.tlapi.boa.dataobjects.PrimaryKeys;
import com.drabenix.tlapi.boa.dataobjects.Sessions;
import com.drabenix.tlapi.boa.dataobjects.Transactions;
import com.drabenix.tlapi.boa.dataobjects.Users;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.util.config.dataobject.ConfigurationSettings;

import java.io.InputStream;

import org.exolab.castor.xml.UnmarshalHandler;
import org.exolab.castor.xml.Unmarshaller;
import org.xml.sax.InputSource;

/**
 * Builds data objects by unmarshalling XML with Castor, either from a server ResultSet or from a
 * default template on the classpath. The public no-argument methods return template-filled objects
 * for creating new entities. The package-private ResultSet methods map server replies.
 * Unmarshalling failures reach callers as a BusinessObjectException wrapping an
 * UnmarshalFailureException.
 */
public final class DataObjectFactory 
{

	/**
	 * The leading slash makes getResourceAsStream resolve from the classpath root, not relative to
	 * this class's package. The trailing slash is needed because template names are appended
	 * directly: USER resolves to /com/drabenix/tlapi/boa/impl/templates/user.xml.
	 */
	private static final String		TEMPLATE_PACKAGE		= "/com/drabenix/tlapi/boa/impl/templates/";

	private static final String		ADAPTER					= "adapter.xml";

	private static final String		NATIVE_COLLECTION	= "native_collection.xml";

	private static final String		SQL_COLLECTION			= "sql_collection.xml";

	private static final String		DATABASE					= "database.xml";

	private static final String		NATIVE_DATASOURCE		= "native_datasource.xml";

	private static final String		SQL_DATASOURCE			= "sql_datasource.xml";

	private static final String		GROUP						= "group.xml";

	private static final String		USER						= "user.xml";

	private static final String		PATH_ALIAS				= "pathalias.xml";

	private static final String		WORD_LIST				= "wordlist.xml";

	/**
	 * Creates a UserDescriptor and fills it with the default data for a new user
	 * 
	 * @return a fresh UserDescriptor object with default data for user
	 * 
	 * @throws BusinessObjectException
	 */
	public static UserDescriptor createUserDescriptor()
		throws BusinessObjectException
	{
		try
		{
			// Null selects the template branch. The catch also converts the declared
			// ResultNotReturnedException, so this method only throws BusinessObjectException.
			return createUserDescriptor(null);
		}
		catch (Exception exc)
		{
			throw new BusinessObjectException(new UnmarshalFailureException(exc));
		}
	}

	/**
	 * Creates a UserDescriptor and fills it with the data retrieved
	 * from the system
	 * 
	 * @param result Resultset that has user info
	 * 
	 * @return a fresh UserDescriptor with the most up to date info
	 *         from the system
	 * 
	 * @throws BusinessObjectException
	 * @throws ResultNotReturnedException
	 */
	static UserDescriptor createUserDescriptor(final ResultSet result)
		throws BusinessObjectException, ResultNotReturnedException
	{
		// Null means there is no server data, so the defaults come from user.xml. A non-null but
		// empty result throws ResultNotReturnedException instead of falling back.
		if (result != null)
		{
			return (UserDescriptor)unmarshalFromResultSet(UserDescriptor.class, result);
		}
		return (UserDescriptor)unmarshalFromInputStream(UserDescriptor.class,
			getDocumentStream(USER));
	}

	/**
	 * There is no template fallback. A null result fails inside unmarshalFromResultSet and arrives
	 * as a wrapped BusinessObjectException. An empty result throws ResultNotReturnedException.
	 */
	static DatasourceDescriptor createDatasourceDescriptor(final ResultSet result)
		throws BusinessObjectException, ResultNotReturnedException
	{
		return (DatasourceDescriptor)unmarshalFromResultSet(DatasourceDescriptor.class, result);
	}

	public static DatasourceDescriptor createNativeDatasourceDescriptor()
		throws BusinessObjectException
	{
		try
		{
			return createNativeDatasourceDescriptor(null);
		}
		catch (Exception exc)
		{
			throw new BusinessObjectException(new UnmarshalFailureException(exc));
		}
	}

	public static DatasourceDescriptor createSQLDatasourceDescriptor()
		throws BusinessObjectException
	{
		try
		{
			return createSQLDatasourceDescriptor(null);
		}
		catch (Exception exc)
		{
			throw new BusinessObjectException(new UnmarshalFailureException(exc));
		}
	}

	private static DatasourceDescriptor createSQLDatasourceDescriptor(final ResultSet resultSet)
		throws BusinessObjectException, ResultNotReturnedException
	{
		// Both datasource kinds unmarshal server data into the same DatasourceDescriptor class;
		// only the default template differs.
		if (resultSet != null)
		{
			return (DatasourceDescriptor)unmarshalFromResultSet(DatasourceDescriptor.class, resultSet);
		}
		return (DatasourceDescriptor)unmarshalFromInputStream(DatasourceDescriptor.class,
			getDocumentStream(SQL_DATASOURCE));
	}

	private static DatasourceDescriptor createNativeDatasourceDescriptor(final ResultSet resultSet)
		throws BusinessObjectException, ResultNotReturnedException
	{
		if (resultSet != null)
		{
			return (DatasourceDescriptor)unmarshalFromResultSet(DatasourceDescriptor.class, resultSet);
		}
		return (DatasourceDescriptor)unmarshalFromInputStream(DatasourceDescriptor.class,
			getDocumentStream(NATIVE_DATASOURCE));
	}

	/**
	 * Creates an empty GroupDescriptor that can be sent to the system
	 * to add a group
	 * 
	 * @return a fresh standard GroupDescriptor
	 * 
	 * @throws BusinessObjectException
	 */
	public static GroupDescriptor createGroupDescriptor()
		throws BusinessObjectException
	{
		try
		{
			return createGroupDescriptor(null);
		}
		catch (Exception exc)
		{
			throw new BusinessObjectException(new UnmarshalFailureException(exc));
		}
	}

	/**
	 * Creates a GroupDescriptor and fills it with all of the data from
	 * the system
	 * 
	 * @param result ResultSet from the system that has group info
	 * 
	 * @return a fresh GroupDescriptor that has up to date information
	 * 
	 * @throws BusinessObjectException
	 * @throws ResultNotReturnedException
	 */
	static GroupDescriptor createGroupDescriptor(final ResultSet result)
		throws BusinessObjectException, ResultNotReturnedException
	{
		if (result != null)
		{
			return (GroupDescriptor)unmarshalFromResultSet(GroupDescriptor.class, result);
		}
		return (GroupDescriptor)unmarshalFromInputStream(GroupDescriptor.class,
			getDocumentStream(GROUP));
	}

	/**
	 * There is no template fallback: a null resultSet arrives as a wrapped
	 * BusinessObjectException, and an empty one throws ResultNotReturnedException.
	 */
	static CollectionDescriptor createCollectionDescriptor(ResultSet resultSet)
		throws BusinessObjectException, ResultNotReturnedException
	{
		return (CollectionDescriptor)unmarshalFromResultSet(CollectionDescriptor.class, resultSet);
	}

	public static CollectionDescriptor createNativeCollectionDescriptor()
		throws BusinessObjectException
	{
		try
		{
			return createNativeCollectionDescriptor(null);
		}
		catch (Exception exc)
		{
			throw new BusinessObjectException(new UnmarshalFailureException(exc));
		}
	}

	public static CollectionDescriptor createSQLCollectionDescriptor()
		throws BusinessObjectException
	{
		try
		{
			return createSQLCollectionDescriptor(null);
		}
		catch (Exception exc)
		{
			throw new BusinessObjectException(new UnmarshalFailureException(exc));
		}
	}

	private static CollectionDescriptor createNativeCollectionDescriptor(final ResultSet resultSet)
		throws BusinessObjectException, ResultNotReturnedException
	{
		if (resultSet != null)
		{
			return (CollectionDescriptor)unmarshalFromResultSet(CollectionDescriptor.class, resultSet);
		}
		return (CollectionDescriptor)unmarshalFromInputStream(CollectionDescriptor.class,
			getDocumentStream(NATIVE_COLLECTION));
	}

	private static CollectionDescriptor createSQLCollectionDescriptor(final ResultSet resultSet)
		throws BusinessObjectException, ResultNotReturnedException
	{
		if (resultSet != null)
		{
			return (CollectionDescriptor)unmarshalFromResultSet(CollectionDescriptor.class, resultSet);
		}
		return (CollectionDescriptor)unmarshalFromInputStream(CollectionDescriptor.class,
			getDocumentStream(SQL_COLLECTION));
	}

	/**
	 * The catch also wraps ResultNotReturnedException, so callers cannot tell an empty result from
	 * a parse failure.
	 */
	static ConfigurationSettings createConfigurationSettings(ResultSet resultSet)
		throws BusinessObjectException
	{
		try
		{
			return (ConfigurationSettings)unmarshalFromResultSet(ConfigurationSettings.class, resultSet);
		}
		catch (Exception exc)
		{
			throw new BusinessObjectException(new UnmarshalFailureException(exc));
		}
	}

	/**
	 * Creates a DatabaseDescriptor that can be sent to the system to add a
	 * database
	 * 
	 * @return a fresh DatabaseDescriptor that has standard entries
	 * 
	 * @throws BusinessObjectException
	 */
	public static DatabaseDescriptor createDatabaseDescriptor()
		throws BusinessObjectException
	{
		try
		{
			return createDatabaseDescriptor(null);
		}
		catch (Exception exc)
		{
			throw new BusinessObjectException(new UnmarshalFailureException(exc));
		}
	}

	/**
	 * Creates a DatabaseDescriptor filled with info from the system
	 * 
	 * @param result ResultSet from the system that contains information about a
	 *          database
	 * 
	 * @return a DatabaseDescriptor filled with actual database info for
	 *         retrieval from the system
	 * 
	 * @throws BusinessObjectException
	 * @throws ResultNotReturnedException
	 */
	static DatabaseDescriptor createDatabaseDescriptor(final ResultSet result)
		throws BusinessObjectException, ResultNotReturnedException
	{
		if (result != null)
		{
			return (DatabaseDescriptor)unmarshalFromResultSet(DatabaseDescriptor.class, result);
		}
		return (DatabaseDescriptor)unmarshalFromInputStream(DatabaseDescriptor.class,
			getDocumentStream(DATABASE));
	}

	/**
	 * Creates an AdapterDescriptor to be sent to the system to add a new adapter
	 * 
	 * @return an AdapterDescriptor filled with default values
	 * 
	 * @throws BusinessObjectException
	 */
	public static AdapterDescriptor createAdapterDescriptor()
		throws BusinessObjectException
	{
		try
		{
			return createAdapterDescriptor(null);
		}
		catch (Exception exc)
		{
			throw new BusinessObjectException(new UnmarshalFailureException(exc));
		}
	}

	/**
	 * Creates an AdapterDescriptor filled with up to date adapter info from the
	 * system
	 * 
	 * @param result ResultSet from the system that contains information about an
	 *          adapter
	 * 
	 * @return an AdapterDescriptor that contains actual adapter info for 
	 *          retrieval from the system
	 * 
	 * @throws BusinessObjectException
	 * @throws ResultNotReturnedException
	 */
	static AdapterDescriptor createAdapterDescriptor(final ResultSet result)
		throws BusinessObjectException, ResultNotReturnedException
	{
		if (result != null)
		{
			return (AdapterDescriptor)unmarshalFromResultSet(AdapterDescriptor.class, result);
		}
		return (AdapterDescriptor)unmarshalFromInputStream(AdapterDescriptor.class,
			getDocumentStream(ADAPTER));
	}

	/**
	 * An empty result is reported as a BusinessObjectException, not as ResultNotReturnedException,
	 * because of the catch-all below.
	 */
	static Sessions createSessionsDescriptor(final ResultSet result)
		throws BusinessObjectException
	{
		Sessions sessions = null;
		try
		{
			sessions = (Sessions)unmarshalFromResultSet(Sessions.class, result);
		}
		catch (Exception exc)
		{
			throw new BusinessObjectException(new UnmarshalFailureException(exc));
		}

		return sessions;
	}

	public static PathaliasDescriptor createPathaliasDescriptor()
		throws BusinessObjectException
	{
		try
		{
			return createPathaliasDescriptor(null);
		}
		catch (Exception exc)
		{
			throw new BusinessObjectException(new UnmarshalFailureException(exc));
		}
	}

	static PathaliasDescriptor createPathaliasDescriptor(final ResultSet result)
		throws BusinessObjectException, ResultNotReturnedException
	{
		if (result != null)
		{
			return (PathaliasDescriptor)unmarshalFromResultSet(PathaliasDescriptor.class, result);
		}
		return (PathaliasDescriptor)unmarshalFromInputStream(PathaliasDescriptor.class,
			getDocumentStream(PATH_ALIAS));
	}

	/**
	 * Creates an pathaliases object containing the results returned from
	 * the system
	 * 
	 * @param result ResultSet from the system that has pathalias info
	 * 
	 * @return a fresh Pathaliases object that has up to date information
	 * 
	 * @throws BusinessObjectException
	 */
	static Pathaliases createPathaliases(final ResultSet result)
		throws BusinessObjectException
	{
		Pathaliases pathaliases = null;
		try
		{
			pathaliases = (Pathaliases)unmarshalFromResultSet(Pathaliases.class, result);
		}
		catch (Exception exc)
		{
			throw new BusinessObjectException(new UnmarshalFailureException(exc));
		}

		return pathaliases;
	}

	/**
	 * Creates an Users object containing the results returned from
	 * the system
	 * 
	 * @param resultSet ResultSet from the system that has user info
	 * 
	 * @return a fresh Users object that has up to date information
	 * 
	 * @throws BusinessObjectException
	 */
	static Users createUsersDescriptor(final ResultSet resultSet)
		throws BusinessObjectException
	{
		Users users = null;
		try
		{
			users = (Users)unmarshalFromResultSet(Users.class, resultSet);
		}
		catch (Exception exc)
		{
			throw new BusinessObjectException(new UnmarshalFailureException(exc));
		}

		return users;
	}

	/**
	 * Creates an Groups object containing the results returned from
	 * the system
	 * 
	 * @param resultSet ResultSet from the system that has group info
	 * 
	 * @return a fresh Groups object that has up to date information
	 * 
	 * @throws BusinessObjectException
	 */
	static Groups createGroupsDescriptor(final ResultSet resultSet)
		throws BusinessObjectException
	{
		Groups groups = null;
		try
		{
			groups = (Groups)unmarshalFromResultSet(Groups.class, resultSet);
		}
		catch (Exception exc)
		{
			throw new BusinessObjectException(new UnmarshalFailureException(exc));
		}

		return groups;
	}

    /**
     * Passes nullResult as true, so an empty result returns null instead of throwing. Callers must
     * handle a null Status.
     */
    static Status createStatus(final ResultSet resultSet) throws BusinessObjectException, ResultNotReturnedException {
        return (Status) unmarshalFromResultSet(Status.class, resultSet, true);
    }

    /**
     * Creates a CacheServiceDescriptor object using the results returned from the system.
     * The descriptor is read directly from the result stream with the Castor unmarshaller.
     *
     * @param resultSet ResultSet from the system that has cache info
     *
     * @return a CacheServiceDescriptor object that has up to date information
     *
     * @throws BusinessObjectException
     */
    static CacheServiceDescriptor createCacheServiceDescriptor(final ResultSet resultSet) throws BusinessObjectException {
        CacheServiceDescriptor descriptor = null;
        try {
            // This path never calls next(), so there is no empty-result check. Any failure,
            // including a null resultSet, is wrapped. The parser reads raw bytes, so the
            // document's declared encoding is honoured.
            descriptor = (CacheServiceDescriptor)Unmarshaller.unmarshal(CacheServiceDescriptor.class, new InputSource(resultSet.getStream()));
        } catch (Exception e) {
            throw new BusinessObjectException(new UnmarshalFailureException(e));
        }

        return descriptor;
    }


    /**
    * Creates a Functions object containing the results returned
    * from the system
    * 
    * @param resultSet ResultSet from the system with function info
    * 
    * @return a fresh Functions object that has up to date information
    * 
    * @throws BusinessObjectException
    * @throws ResultNotReturnedException
    */
	static Functions createFunctions(final ResultSet resultSet)
		throws BusinessObjectException, ResultNotReturnedException
	{
		// Unlike the list factories that catch Exception, this lets ResultNotReturnedException
		// propagate unwrapped.
		return (Functions)unmarshalFromResultSet(Functions.class, resultSet);
	}

	private static final InputStream getDocumentStream(String templateName)
	{
		// getResourceAsStream returns null when the named template is not on the classpath.
		return DataObjectFactory.class.getResourceAsStream(TEMPLATE_PACKAGE
			+ templateName);
	}

	/**
	 * Creates an Items object containing the results returned
	 * from the system
	 * 
	 * @param resultSet
	 *          ResultSet from the system with info about items in a collection
	 * @return a fresh Items object that has up to date information
	 * @throws BusinessObjectException
	 */
	static Items createItems(final ResultSet resultSet)
		throws BusinessObjectException
	{
		Items items = null;
		try
		{
			items = (Items)unmarshalFromResultSet(Items.class, resultSet);
		}
		catch (Exception exc)
		{
			throw new BusinessObjectException(new UnmarshalFailureException(exc));
		}

		return items;
	}

	/**
	 * Creates an Collections object containing the results returned
	 * from the system
	 * 
	 * @param resultSet
	 *          ResultSet from the system that has collection info
	 * @return a fresh Collections object that has up to date information
	 * @throws BusinessObjectException
	 */
	static Collections createCollections(final ResultSet resultSet)
		throws BusinessObjectException
	{
		Collections collections = null;
		try
		{
			collections = (Collections)unmarshalFromResultSet(Collections.class,
				resultSet);
		}
		catch (Exception exc)
		{
			throw new BusinessObjectException(new UnmarshalFailureException(exc));
		}

		return collections;
	}

	static Datasources createDatasources(ResultSet resultSet)
		throws BusinessObjectException
	{
		try
		{
			return (Datasources)unmarshalFromResultSet(Datasources.class, resultSet);
		}
		catch (Exception exc)
		{
			throw new BusinessObjectException(new UnmarshalFailureException(exc));
		}
	}

	public static WordIndex createWordList()
		throws BusinessObjectException
	{
		// No try block is needed here, because the overload already converts every exception into
		// BusinessObjectException.
		return createWordList(null);
	}

	static WordIndex createWordList(ResultSet resultSet)
		throws BusinessObjectException
	{
		try
		{
			// Null selects the wordlist.xml template. A non-null empty result becomes a wrapped
			// BusinessObjectException, because the catch below takes every exception.
			if (resultSet != null)
			{
				return (WordIndex)unmarshalFromResultSet(WordIndex.class, resultSet);
			}
			return (WordIndex)unmarshalFromInputStream(WordIndex.class,
				getDocumentStream(WORD_LIST));
		}
		catch (Exception exc)
		{
			throw new BusinessObjectException(new UnmarshalFailureException(exc));
		}
	}

	static BackupDescriptor createBackupDescriptor(ResultSet resultSet)
		throws BusinessObjectException
	{
		try
		{
			return (BackupDescriptor)unmarshalFromResultSet(BackupDescriptor.class,
				resultSet);
		}
		catch (Exception exc)
		{
			throw new BusinessObjectException(new UnmarshalFailureException(exc));
		}
	}

	/**
	 * Creates a Locks object containing the results returned from the system
	 * 
	 * @param resultSet
	 *          contains the locks info
	 * @return a Locks object that has up to date information
	 * @throws BusinessObjectException
	 */
	static Locks createLocksDescriptor(ResultSet resultSet)
		throws BusinessObjectException
	{
		Locks locks = null;
		try
		{
			locks = (Locks)unmarshalFromResultSet(Locks.class, resultSet);
		}
		catch (Exception exc)
		{
			throw new BusinessObjectException(new UnmarshalFailureException(exc));
		}

		return locks;
	}

	/**
	 * Creates a CallFunction object containing the results returned from the system
	 * 
	 * @param resultSet
	 *          contains the results info
	 * @return a CallFunction object that has up to date information
	 * @throws BusinessObjectException
	 */
	static CallFunction createSQLTableCallFunction(ResultSet resultSet)
		throws BusinessObjectException
	{
		CallFunction callFunction = null;
		try
		{
			callFunction = (CallFunction)unmarshalFromResultSet(CallFunction.class, 
				resultSet);
		}
		catch (Exception exc)
		{
			throw new BusinessObjectException(new UnmarshalFailureException(exc));
		}

		return callFunction;
	}

	/**
	 * Creates a PrimaryKeys object containing the results returned from the system
	 * 
	 * @param resultSet
	 *          contains the results info
	 * @return a PrimaryKeys object that has up to date information
	 * @throws BusinessObjectException
	 */
	static PrimaryKeys createSQLPrimaryKeys(ResultSet resultSet)
		throws BusinessObjectException
	{
		PrimaryKeys primaryKeys = null;
		try
		{
			primaryKeys = (PrimaryKeys)unmarshalFromResultSet(PrimaryKeys.class, resultSet);
		}
		catch (Exception exc)
		{
			throw new BusinessObjectException(new UnmarshalFailureException(exc));
		}

		return primaryKeys;
	}

	/**
	 * Creates a Transactions object containing the results returned from the system
	 * 
	 * @param resultSet
	 *          contains the results info
	 * @return a Transactions object that has up to date information
	 * @throws BusinessObjectException
	 */
	static Transactions createTransactions(ResultSet resultSet)
		throws BusinessObjectException
	{
		Transactions transactions = null;
		try
		{
			transactions = (Transactions)unmarshalFromResultSet(Transactions.class, resultSet);
		}
		catch (Exception exc)
		{
			throw new BusinessObjectException(new UnmarshalFailureException(exc));
		}

		return transactions;
	}

	private static final Object unmarshalFromResultSet(Class type,
		ResultSet result) throws BusinessObjectException, ResultNotReturnedException
	{
		// By default an empty result is an error, not a null return.
		return unmarshalFromResultSet(type, result, false);
	}

	/**
	 * Unmarshals the row reached by one call to next() into an instance of type. When no row is
	 * reached, a true nullResult returns null and a false one throws ResultNotReturnedException.
	 * Every other failure, including a null result, is wrapped in BusinessObjectException.
	 */
	private static final Object unmarshalFromResultSet(Class type,
        ResultSet result, boolean nullResult) throws BusinessObjectException, ResultNotReturnedException
	{
		try
		{
			// Advances only once, so only the first row is unmarshalled and any later rows are
			// left unread.
			if (result.next())
			{
				// A new Unmarshaller and handler are built on each call, so no parsing state is
				// shared between calls. Using the type's own class loader lets Castor load the
				// mapped classes through the loader that loaded the data object.
				UnmarshalHandler handler = new Unmarshaller(new org.castor.xml.BackwardCompatibilityContext(), type,
					type.getClassLoader()).createHandler();
                // collection descriptors may carry elements not mapped by the class
                handler.setIgnoreExtraElements(CollectionDescriptor.class.equals(type));
				// The result pushes its content as SAX events into the handler. The built object
				// is only complete after process returns.
				result.process(Unmarshaller.getContentHandler(handler));
				return handler.getObject();
			}
            else
            {
            	if (!nullResult)
                {
			        throw new ResultNotReturnedException();
                }
            	else
                {
                	return null;
                }
            }
		}
		catch (ResultNotReturnedException exc)
		{
			throw exc;
		}
		catch (Exception exc)
		{
			throw new BusinessObjectException(new UnmarshalFailureException(exc));
		}
	}

	private static final Object unmarshalFromInputStream(Class type,
		InputStream stream) throws BusinessObjectException
	{
		try
		{
			// Reading from a stream has no empty-result case, so every failure, including one
			// caused by a null stream, becomes a BusinessObjectException.
			return Unmarshaller.unmarshal(type, new InputSource(stream));
		}
		catch (Exception exc)
		{
			throw new BusinessObjectException(new UnmarshalFailureException(exc));
		}
	}

}
