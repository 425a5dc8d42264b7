package com.drabenix.tlapi.xql;

/**
 * The purpose of this class is to define and alias a set of query options to
 * their official names.
 * 
 */
public final class QueryOption
{

	/*
	 * Query option constants. These constants correspond to a subset of the
	 * well knonw query options defined in XQuery 1.0 and the XSLT 2.0 Requirement
	 * documents. XQJ PFD also defines its own as well. For the purposes of all
	 * well known query options defined in the spec, the Uri is:
	 * namespace:[local-name]. For instance, the Uri for the decimal-scale query
	 * options listed in the XQuery1.0 spec: "namespace:decimal-scale".
	 * 
	 * The "xquery-flagger" and others are not defined with any uri. It is
	 * assumed then that one does not need to specialize the namespace for the
	 * query option. In other words, if the developer so desired would like to
	 * record statment level query options coming from the client with him/her.
	 */

	/**
	 * This query option is used to specify the input character encoding for the
	 * query expression.
	 */
	public static final QueryOption CHARACTER_ENCODING = new QueryOption(
			"http://www.rainingdata.com/TigerLogic/namespaces/tig,character-encoding");

	/**
	 * This query option is used to specify the outbound byte encoding for the
	 * query expression.
	 */
	public static final QueryOption BINARY_ENCODING = new QueryOption(
			"http://www.rainingdata.com/TigerLogic/namespaces/tig,binary-encoding");

	/**
	 * This query option is used to specify the version for which
	 * <code>validate</code> expression should use to validate against a
	 * <code>Document</code> node.
	 */
	public static final QueryOption VALIDATION_VERSION = new QueryOption(
			"http://www.rainingdata.com/TigerLogic/namespaces/tig,validation-version");

	/**
	 * This query option is used to specify the level of error reporting that
	 * should be used. For instance 1 could mean reporting only the
	 * <code>XQL</code> error encountered in the evaluation of the general
	 * expresssion and not the part of the logic that builds the
	 * <code>InputSource</code> built to execute the query expression.
	 */
	public static final QueryOption ERROR_REPORT_LEVEL = new QueryOption(
			"http://www.rainingdata.com/TigerLogic/namespaces/tig,error-reporting-level");

	/**
	 * This query option is used to designate that the
	 * <code>XQLDataSource</code> object need not return any results.
	 */
	public static final QueryOption NO_RESULT = new QueryOption(
			"http://www.rainingdata.com/TigerLogic/namespaces,no-result");

	/**
	 * This options is to indicate whether whitespace text nodes that appear in
	 * a document shall be stripped from the document tree or not. The accepted
	 * string values are <code>preserve</code> and <code>strip</code> (which
	 * is the default) corresponding to whether or not whitespace should be
	 * preserved or stripped respectively.
	 */
	public static final QueryOption XMLSPACE = new QueryOption("xmlspace");

	/**
	 * The "xquery-flagger" query option. It is not defined with any namespace
	 * uri.
	 */
	public static final QueryOption XQUERY_FLAGGER = new QueryOption(
			"xquery-flagger");

	/**
	 * This query option is used to specify the scale, or number of digits after
	 * the decimal to be retained upon calls to <code>getBigDecimal()</code>
	 * which imply the use of the <code>java.math.BigDecimal</code> class. If
	 * this property is not set, then no rounding up/down is performed, and the
	 * value that is returned is the one generated from the native evaluation of
	 * the query expression. An invalid or missing value does not generate any
	 * error, but ignored instead.
	 */
	public static final QueryOption DECIMAL_SCALE = new QueryOption(
			"http://www.rainingdata.com/TigerLogic/namespaces/tig,decimal-digits");

	/**
	 * This query option is used to hint at the transformation style sheet that
	 * will be applied upon the arrival of a Document node from the server.
	 */
	public static final QueryOption INBOUND_TRANSFORMATION = new QueryOption(
			"http://www.rainingdata.com/TigerLogic/namespaces/tig,inbound-transformation");

	/**
	 * This query option is used to hint at the transformation style sheet that
	 * will be applied upon the departure of a Document node from the client.
	 */
	public static final QueryOption OUTBOUND_TRANSFORMATION = new QueryOption(
			"http://www.rainingdata.com/TigerLogic/namespaces/tig,outbound-transformation");

	/**
	 * This query option is used to put the mode built into an
	 * <code>ExpressionFactory</code> which will be passed onto
	 * <code>Expression</code> objects created through the
	 * <code>ExpressionFactory</code> object to change the way
	 * <code>Expression</code> objects are validated. The values for this
	 * option are "strict", "lax", "none", and "default" and have the following
	 * semantics:
	 * <p>
	 * <dl>
	 * <dt>None</dt>
	 * <dd>Disable validation behavior entirely</dd>
	 * <dt>Lax</dt>
	 * <dd>Use validation behavior as defined in XUL 1.0</dd>
	 * <dt>Strict</dt>
	 * <dd>More strict than the XQuery definition of validation behavior</dd>
	 * <dt>Default</dt>
	 * <dd>Leave the mode that is currently being used, in place, i.e., do not
	 * change the mode.</dd>
	 * </dl>
	 * <p>
	 */
	public static final QueryOption VALIDATION_MODE = new QueryOption(
			"validation-mode");

	/**
	 * This query option is used to to specify the base URI for the data to be
	 * validated.
	 * <p>
	 * <pre>
	 *   DEFAULT VALUE: Database access URI
	 *   ACCEPTABLE VALUES: String
	 * </pre>
	 */
	public static final QueryOption BASE_URI = new QueryOption(
			"http://www.rainingdata.com/TigerLogic/namespaces/tig,base-uri");

	/**
	 * Controls the verbosity of logging. The values for this option are "none",
	 * "error", "warning", and "all" and have the following semantics:
	 * <p>
	 * <dl>
	 * <dt>None</dt>
	 * <dd>No logging occurs</dd>
	 * <dt>Error</dt>
	 * <dd>Only log errors</dd>
	 * <dt>Warning</dt>
	 * <dd>Only log warnings and worse</dd>
	 * <dt>All</dt>
	 * <dd>Log everything</dd>
	 * </dl>
	 */
	public static final QueryOption LOGGING_LEVEL = new QueryOption(
			"http://www.rainingdata.com/TigerLogic/namespaces/tig,logging");

	/**
	 * Holds the official option name that the server receives through toString.
	 */
	private String m_queryOption;

	/**
	 * The constructor is private, so the constants above are the only instances. equals is not
	 * overridden, so options compare by identity, and == is a valid test between them. A new
	 * option must be added here as another public static final constant. A new instance cannot be
	 * created from outside the class.
	 */
	private QueryOption(String queryOption)
	{
		m_queryOption = queryOption;
	}

	/**
	 * Returns the official name of this query option.
	 * 
	 * @return The query option name.
	 */
	public final String toString()
	{
		// For most options this is a namespace URI and a local name joined by a comma, with no
		// space. XMLSPACE, XQUERY_FLAGGER and VALIDATION_MODE are bare local names with no
		// namespace. NO_RESULT uses a shorter namespace than the others, without the "/tig"
		// segment. The exact text matters, because a name that differs in any character is a
		// different option. Code that reads these names should split on the last comma, not the
		// first colon, because the URI part already contains colons.
		return m_queryOption;
	}

}
