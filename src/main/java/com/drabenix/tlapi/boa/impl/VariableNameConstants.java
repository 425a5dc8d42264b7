package com.drabenix.tlapi.boa.impl;

/**
 * Holds the names of the variables used when building the variable
 * language expressions.
 */
interface VariableNameConstants
{
	/** aKey */
	String DOCUMENT_URI = "document-uri";

	/** aKey */
	String USER_ID = "user-id";

	/** aKey */
	String GROUP_ID = "group-id";

	/** aKey */
	String NAME = "name";

	/** aKey */
	String PASSWORD = "password";

	/** aKey */
	String DEFAULT_DBURI = "defaultURI";

	/** aKey */
	String LOCKED = "locked";

	/** aKey */
	String GROUPS = "groups";

	/** aKey */
	String COMMENT = "comment";

	/** aKey */
	String SESSION_ID = "session-id";

	/** aKey */
	String DESCRIPTION = "description";
	/** aKey */
	String TYPE = "type";
	/** aKey */
	String SCHEMA_URI = "schema-uri";
	/** aKey */
	String ROOT = "root";

	/** aKey */
	String DTD_URI = "dtd-uri";

	/** aKey */
	String PARENT_DATABASE = "parent-database";

	/** aKey */
	String PATH_ALIAS_ID = "pathAliasId";
	/** aKey */
	String PATH = "path";

	/** aKey */
	String PARENT = "parent";
	/** aKey */
	String NEW_NAME = "new-name";
	/** aKey */
	String URI = "uri";

	/** aKey */
	String VERSION = "version";

	/** aKey */
	String TRANSACTION_ID = "transaction-id";

	/** aKey */
	String ID = "id";

	/** aKey */
	String DESCRIPTOR = "descriptor";

	/** aKey */
	String QUERY = "query";

	/** aKey */
	String LANGUAGE = "language";

	/** aKey */
	String STEMMING = "with-stemming";
	
	/** aKey */
	String COUNT = "count";
}
