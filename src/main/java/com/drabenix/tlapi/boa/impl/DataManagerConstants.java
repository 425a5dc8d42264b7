package com.drabenix.tlapi.boa.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This interface contains DataManager constants. These are mostly ones that are used to
 * send / receive messages from the Server.
 */
public interface DataManagerConstants
{
	// used as a return code.
	int ERROR_GENERAL_EXCEPTION = -1;

	// BEGIN TYPES

	// used as a return code. Should not be used for error exception types.
	int USER_LIST = 1;
	/**
	 * These codes must stay unique within this group and must not reuse -1, which is
	 * ERROR_GENERAL_EXCEPTION.
	 */
	int GROUP_LIST = 2;
	int DATABASE_LIST = 3;
	int ADAPTER_LIST = 4;
	int DATASOURCE_LIST = 5;
	int COLLECTION_BY_DATABASE_LIST = 6;
	int VALIDATINGDOCUMENT_LIST = 7;
	int DOCUMENT_LIST = 8;
	int LOCK_LIST = 9;
	int SESSION_LIST = 10;
	int TRANSACTION_LIST = 11;
	int LOG_LIST = 12;
	int PATHALIAS_LIST = 13;
	int FEATURE_LIST = 14;
	int GROUP_MEMBERSHIP_LIST = 15;
	int COLLECTION_BY_DATASOURCE_LIST = 16;
	int COLLECTION_LIST = 17;
	int BACKUP_LIST = 18;
	int SESSION_LIST_DETAILED = 19;
	int RESTORE_LIST = 20;

	// END TYPES

	// BEGIN TRANSACTION CONSTANTS
	int BEGIN_TRANSACTION = 0;
	/**
	 * Transaction values reuse 0 to 3, which overlap the list type codes, so compare them only
	 * against this group.
	 */
	int COMMIT_TRANSACTION = 1;
	int ROLLBACK_TRANSACTION = 2;
	int ABORT_TRANSACTION = 3;

	// END TRANSACTION CONSTANTS

	// BEGIN QUERY PARAMS AND HEADER INFO

	String RELATIVE_URI_PREFIX = "tig:///";

	// END QUERY PARAMS

	// BEGIN REST ADMIN SYSTEM CONSTANTS

	// Used to insert, or update document contents.
	String INSERT_DOCUMENT = "insert-document";
	/**
	 * Each constant stands for a request string. Two constants with the same value could not be
	 * told apart, so keep the values unique.
	 */
	String INSERT_DOCUMENT_VALIDATE = "insert-document-validate";

	String INSERT_DOCUMENTS = "insert-documents";
	String INSERT_DOCUMENTS_VALIDATE = "insert-documents-validate";

	String INSERT_BINARY_DOCUMENT = "insert-binary-document";
	String INSERT_BINARY_DOCUMENTS = "insert-binary-documents";

	String REPLACE_DOCUMENT = "replace-document";
	String REPLACE_DOCUMENT_VALIDATE = "replace-document-validate";

	String REPLACE_DOCUMENTS = "replace-documents";
	String REPLACE_DOCUMENTS_VALIDATE = "replace-documents-validate";

	String REPLACE_BINARY_DOCUMENT = "replace-binary-document";
	String REPLACE_BINARY_DOCUMENTS = "replace-binary-documents";

	// Used to retrieve a document.
	String READ_DOCUMENT = "read-document";

	// Used to retrieve multiple documents.
	String READ_DOCUMENTS = "read-documents";

	String READ_DOCUMENT_STREAMS = "read-document_streams";

	String READ_BINARY_DOCUMENT = "read-binary-document";
	String READ_BINARY_DOCUMENTS = "read-binary-documents";

	// Used to delete document / documents.
	String DELETE_DOCUMENT = "delete-document";
	String DELETE_DOCUMENTS = "delete-documents";
	String DELETE_ALL_DOCUMENTS = "delete-all-documents";

	// Used to check to see if a specific collection contains a document.
	String CONTAINS_DOCUMENT = "contains-document";

	// user security
	String READ_USER = "read-user";
	String CREATE_USER = "create-user";
	String ALTER_USER = "alter-user";
	String ADD_GROUP_TO_USER = "add-group-to-user";
	String REMOVE_GROUP_FROM_USER = "remove-group-from-user";
	String READ_GROUP = "read-group";
	String ALTER_GROUP = "alter-group";
	String DROP_USER = "drop-user";
	String CREATE_GROUP = "create-group";
	String DROP_GROUP = "drop-group";

	// admin methods
	String LIST_ACTIVE_SESSIONS = "list-active-sessions";
	String LIST_ACTIVE_SESSIONS_DETAILED = "list-active-sessions-detailed";
	String LIST_BACKUPS = "list-backups";
	String LIST_RESTORES = "list-restores";
	String LIST_TRANSACTIONS = "list-transactions";
	String READ_TRANSACTION = "read-transaction";
	String READ_SESSION = "read-session";
	String KILL_ACTIVE_SESSION = "kill-active-session";
	String KILL_ACTIVE_SESSIONS = "kill-active-sessions";

	// collection methods
	String CREATE_EMPTY_COLLECTION = "create-empty-collection";
	String CREATE_COLLECTION_FROM_DOCUMENT = "create-collection-from-document";
	String CREATE_COLLECTION_FROM_SCHEMA = "create-collection-from-schema";
	String CREATE_COLLECTION_FROM_DTD = "create-collection-from-dtd";

	// full text index methods
	String FULLTEXT_CREATE_INDEX = "fulltext-create-index";
	/**
	 * A value does not always follow its constant name; this one ends in "languages". Search by
	 * constant, not by string.
	 */
	String FULLTEXT_LIST_LANGS = "fulltext-list-languages";
	String FULLTEXT_ATTRIBUTES_BY_COLLECTION = "fulltext-attributes-by-collection";
	String FULLTEXT_DROP_INDEX = "fulltext-drop-index";

	// collection read / update / delete
	String READ_COLLECTION = "read-collection";
	String COUNT_DOCUMENTS = "count-documents";
	String UPDATE_COLLECTION_CONFIGURATION = "update-collection-configuration";
	String UPDATE_COLLECTION_CONFIGURATION_NOSD = "update-collection-configuration-noSD";
	String DELETE_COLLECTION = "delete-collection";
	String LIST_COLLECTIONS_BY_DATABASE = "list-collections-by-database";
	String LIST_COLLECTIONS_BY_DATASOURCE = "list-collections-by-datasource";

	// database methods
	String READ_DATABASE = "read-database";
	String CREATE_DATABASE = "create-database";
	String DELETE_DATABASE = "delete-database";
	String UPDATE_DATABASE = "update-database";

	// datasource methods
	String READ_DATASOURCE = "read-datasource";
	String CREATE_DATASOURCE = "create-datasource";
	String DELETE_DATASOURCE =   "delete-datasource";
	String UPDATE_DATASOURCE = "update-datasource";

	// validation methods
	String ADD_VALIDATING_SCHEMA = "add-validating-xsd";
	String ADD_VALIDATING_DTD = "add-validating-dtd";
	String ENABLE_VALIDATION = "enable-validation";
	String DISABLE_VALIDATION = "disable-validation";

	// lower level URI's
	String LIST_USERS = "list-users";
	String LIST_LOCKS = "list-locks";
	String LIST_USERS_IN_GROUP = "list-users-in-group";
	String LIST_GROUPS = "list-groups";

	// collection administration.
	String CREATE_PATH_ALIAS = "create-path-alias";
	String UPDATE_PATH_ALIAS = "update-path-alias";
	String READ_PATH_ALIAS = "read-path-alias";
	String DELETE_PATH_ALIAS = "delete-path-alias";
	String LIST_PATH_ALIASES = "list-path-aliases";
	String LIST_DATABASES = "list-databases";
	String READ_CONFIGURATION_SETTINGS = "read-configuration-settings";
	String UPDATE_CONFIGURATION_SETTINGS = "update-configuration-settings";
	/**
	 * The value spells data-sources with a hyphen while the name does not.
	 */
	String LIST_DATASOURCES = "list-data-sources";
	String LIST_ADAPTERS = "list-adapters";
	String READ_ADAPTER = "read-adapter";
	String LIST_DOCUMENTS = "list-documents";


	// read audit and debug logs
	String READ_AUDIT_LOG = "read-audit-log";
	String READ_TRACE_LOG = "read-trace-log";

	// clear audit and debug logs
	String CLEAR_AUDIT_LOG = "clear-audit-log";
	String CLEAR_TRACE_LOG = "clear-trace-log";

    // update permissions
    String UPDATE_PERMISSIONS_BY_GROUP = "update-permissions-by-group";

	// transaction
	String TERMINATE_TRANSACTION = "terminate-transaction";

	// replication
	String EXISTS_REPLICATION = "exists-replication";
	String INITIALIZE_REPLICATION = "initialize-replication";
	String READ_REPLICATION_INFO = "read-replication-info";
	String READ_REPLICATION_STATUS = "read-replication-status";
	String READ_REPLICATION_ROLE = "read-replication-role";
	String READ_REPLICATION_RELATIONSHIPS = "read-replication-relationships";
	String READ_REPLICATION_RELATIONSHIPS_PUBLISHER = "read-replication-relationships-publisher";
	String LIST_REPLICATION_VENDORS = "list-replication-vendors";
	String UPDATE_REPLICATION_INFO = "update-replication-info";
	String ENABLE_REPLICATION = "enable-replication";
	String DISABLE_REPLICATION = "disable-replication";
	String SWITCHOVER_TO_PUBLISHER = "switchover-to-publisher";
	String READ_METRICS = "read-metrics";
	String RESYNC_REPLICATION = "RESYNC-REPLICATION";

	// schema viewer
	String READ_DBDIAGRAM = "read-dbdiagram";

	// xquery
	String READ_XQVERSION = "read-xquery-version";

	// java functions
	String LIST_JAVAFUNCTIONS =   "list-java-functions";
	String REGISTER_JAVAFUNCTION = "register-java-function";
	String UNREGISTER_JAVAFUNCTIONS = "unregister-java-functions";

	// adapter
	String UNDEPLOY_ADAPTER       =  "undeploy-adapter";

	// stored procedures
	String LIST_STOREDPROCEDURES =  "list-storedprocs";
	String LIST_STOREDPROCS_PERMISSIONS = "list-storedprocs-permissions";
	String SAVE_STOREDPROCEDURE = "save-storedproc";
	String DELETE_STOREDPROCEDURE = "delete-storedproc";

	// END REST ADMIN SYSTEM CONSTANTS

	// admin UI collection
	String UI_ADMIN_COLLECTION = "tig:///admin/ui/";

	// the amount of time in milliseconds to wait for a reply from the Server.
	long CONNECTION_TIMEOUT = 90000l;

	// possible values returned from server for request outcomes.
	String SUCCESS = "success";
	String FAILURE = "failure";
	String TRUE_AS_STRING = "true";

	// Possible types of processes that will reply to a query in a number of ways.
	int PROCESS_DOCUMENT_LIST = 0;
	int PROCESS_BULK_QUERY = 1;
	int PROCESS_BULK_QUERY_STREAM = 2;

	/**
	 * Keep this array in step with the three process constants above. As an interface field it is
	 * final, but its elements are not, so an entry written by any caller changes it for every
	 * user.
	 */
	int[] PROCESS_TYPES = new int[] {PROCESS_DOCUMENT_LIST, PROCESS_BULK_QUERY, PROCESS_BULK_QUERY_STREAM};

	// Shared list that can be filled only once and never modified afterwards.
	List FULLTEXT_LANGUAGES = new ArrayList()
	{
	   // There is one flag for the single shared list, and it turns true on the first addAll call.
	   private boolean isInitialized = false;

	   // Removing by object is refused at any time, before or after the list is filled.
	   public boolean remove(Object obj)
	   {
		  throw new UnsupportedOperationException();
	   }

	   public boolean removeAll(Collection collection)
	   {
		   throw new UnsupportedOperationException();
	   }

	   // Single adds always throw, even before the first fill, so addAll is the only way to add
	   // elements.
	   public boolean add(Object obj)
	   {
		   throw new UnsupportedOperationException();
	   }

	   public boolean addAll(Collection collection)
	   {
		  // Only the first addAll succeeds. A second call throws even with an empty collection.
		  if(isInitialized)
		  {
			 throw new UnsupportedOperationException();
		  }

		  // The flag is set before copying. A first call that fails, such as with a null
		  // collection, still locks the list, and so does a first call with an empty collection,
		  // leaving it empty for good.
		  isInitialized = true;
		  return super.addAll(collection);
	   }

	   // The index is ignored and not range-checked, and elements are appended under the same
	   // once-only rule.
	   public boolean addAll(int idx, Collection coll)
	   {
		  // This calls the override above, so the once-only check applies. ArrayList's own
		  // addAll(Collection) does not call back into this method, so there is no recursion.
		  return addAll(coll);
	   }
	};
}
