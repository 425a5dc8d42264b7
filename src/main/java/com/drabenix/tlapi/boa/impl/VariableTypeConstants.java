package com.drabenix.tlapi.boa.impl;

/**
 * Holds the types of the variables used when building the variable
 * language expressions.
 */
interface VariableTypeConstants
{
	/** aKey */
	static final String DOCUMENT_URI = "xs:string";

	/** aKey */
	static final String USER_ID = "xs:string";

	/** aKey */
	static final String GROUP_ID = "xs:string";

	/** aKey */
	static final String NAME = "xs:string";
	
	/** aKey */
	static final String PASSWORD = "xs:string";
	
	/** aKey */
	static final String DEFAULT_DBURI = "xs:string";
	
	/** aKey */
	static final String LOCKED = "xs:boolean";
	
	/** aKey */
	static final String GROUPS = "xs:string*";

	/** aKey */
	static final String COMMENT = "xs:string";

	/** aKey */
	static final String SESSION_ID = "xs:string?";

	/** aKey */
	static final String DESCRIPTION = "xs:string";
	/** aKey */
	static final String TYPE = "xs:string";
	/** aKey */
	static final String SCHEMA_URI = "xs:string";
	/** aKey */
	static final String ROOT = "xs:string";
	/** aKey */
	static final String ROOT_ARRAY = "xs:string*";

	/** aKey */
	static final String DTD_URI = "xs:string";

	/** aKey */
	static final String PARENT_DATABASE = "xs:string";

	/** aKey */
	static final String PATH_ALIAS_ID = "xs:string";
	/** aKey */
	static final String PATH = "xs:string";

	/** aKey */
	static final String PARENT = "xs:string";
	
	/** aKey */
	static final String NEW_NAME = "xs:string";
	/** aKey */
	static final String URI = "xs:string";
	/** aKey */
	static final String URI_ARRAY = "xs:string*";

	/** aKey */
	static final String VERSION = "xs:integer";

	/** aKey */
	static final String TRANSACTION_ID = "xs:string";

	/** aKey */
	static final String DESCRIPTOR = "xs:string";

	/** aKey */
	static final String ID = "xs:string";

	/** aKey */
	static final String QUERY = "xs:string";

	/** aKey */
	static final String BOOLEAN = "xs:boolean";
	
	/** aKey */
	static final String INTEGER = "xs:integer";
}
