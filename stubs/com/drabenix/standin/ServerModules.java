/*
 * Part of the stand-in for the database server (the real server cannot be had): the XQuery
 * library modules that provide the server's functions.
 */
package com.drabenix.standin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The server's library modules by namespace URI. The engine registers each for every query, so
 * that {@code import module namespace p = 'URI';} finds it without a location. A module other than
 * tig is also imported automatically when the query mentions its URI in quotes without importing
 * it (e.g. {@code declare namespace x = 'root'} then {@code x:f()}). The tig module is always
 * imported, under the prefix tig.
 * <p>
 * A further server module is added to {@link #MODULES} with its namespace URI and its text
 * ({@code module namespace p = "URI"; ...}); it can call the Java side through
 * {@code import module namespace j = "java:com.drabenix.standin.TigFunctions";}.
 */
final class ServerModules
{
	/** The sessions module (session:get). */
	static final String SESSIONS = "xdms:modules:sessions";
	/** The requests module (request:abort). */
	static final String REQUESTS = "xdms:modules:requests";

	/** The server's administration functions ('root'). */
	static final String ROOT = "root";

	/** Namespace URI -> module text. */
	static final Map<String, String> MODULES;

	static
	{
		Map<String, String> m = new LinkedHashMap<>();
		m.put(TigModule.NAMESPACE, TigModule.SOURCE);
		m.put(SESSIONS, "module namespace session = \"" + SESSIONS + "\";\n"
				+ "import module namespace tig = \"" + TigModule.NAMESPACE + "\";\n"
				+ "(:~ The session of this id (tig:session, with a tig:query per recent request; @end is\n"
				+ " : missing while a request runs), empty if there is none. :)\n"
				+ "declare function session:get($id as xs:string?) as element(tig:session)? {\n"
				+ "  tig:list-sessions()/tig:session[@id = $id]\n"
				+ "};\n"
				+ "(:~ All sessions. :)\n"
				+ "declare function session:list() as element(tig:session)* {\n"
				+ "  tig:list-sessions()/tig:session\n"
				+ "};\n");
		m.put(REQUESTS, "module namespace request = \"" + REQUESTS + "\";\n"
				+ "import module namespace tig = \"" + TigModule.NAMESPACE + "\";\n"
				+ "(:~ Stops a running request; false if no request of this id is running. :)\n"
				+ "declare function request:abort($id as xs:string?) as xs:boolean {\n"
				+ "  exists($id) and tig:abort-request($id)\n"
				+ "};\n");
		m.put(ROOT, "module namespace root = \"" + ROOT + "\";\n"
				+ "import module namespace tig = \"" + TigModule.NAMESPACE + "\";\n"
				+ "import module namespace j = \"java:com.drabenix.standin.TigFunctions\";\n"
				+ AdminUsers.ROOT_FUNCTIONS + AdminStorage.ROOT_FUNCTIONS + AdminSources.ROOT_FUNCTIONS
				+ AdminOperations.ROOT_FUNCTIONS);
		AdminStorage.register(m);
		AdminSources.register(m);
		AdminOperations.register(m);
		MODULES = Collections.unmodifiableMap(m);
	}

	private ServerModules()
	{
	}
}
