/*
 * Part of the stand-in for the database server (the real server cannot be had): prepares the
 * client's query text for the in-process XQuery engine (BaseX).
 */
package com.drabenix.standin;

/**
 * Rewrites the client's query text before it is parsed:
 * <ul>
 * <li>calls of doc, collection, document-uri and document-exists (unprefixed or fn:) go to the
 * server's versions in the tig namespace, which know the tig:/// URIs, the stored documents and
 * the input documents; document, as the client's documentation names it, goes to tig's doc;</li>
 * <li>the input document references $1, %1 ... become the n-th input document;</li>
 * <li>the tig module is imported (after an "xquery version" declaration, if any), so the tig:
 * prefix and functions are predeclared.</li>
 * </ul>
 * String literals, comments and direct constructor text are left alone.
 */
final class QueryRewriter
{
	/** The import of the tig module put in front of a query that uses it. */
	private static final String TIG_IMPORT = "import module namespace tig = \"" + TigModule.NAMESPACE + "\";";

	/** Functions whose calls are redirected to the tig module. */
	private static final String[] FUNCTIONS = { "doc", "document", "collection", "document-uri", "document-exists" };

	/**
	 * An external variable declared with an unprefixed atomic type ("as string"): the server reads
	 * the type name as one of XML Schema (xs:string), as it does for the type of a binding.
	 */
	private static final java.util.regex.Pattern BARE_TYPE = java.util.regex.Pattern.compile(
			"(declare\\s+variable\\s+\\$[^\\s;]+\\s+as\\s+)(?=[A-Za-z][\\w.-]*\\s*[?*+]?\\s*external)"
					+ "(?!(item|node|element|attribute|document-node|text|comment|empty-sequence)\\b)");

	private QueryRewriter()
	{
	}

	/**
	 * @param query the client's query text
	 * @param modules namespace URIs of the server's other library modules (see ServerModules)
	 * @return the text the engine parses
	 */
	static String rewrite(String query, Iterable<String> modules)
	{
		final String body = rewriteBody(BARE_TYPE.matcher(query).replaceAll("$1xs:"));
		// the module is parsed with every query that imports it: only when the query calls into it
		final boolean tig = body.contains("tig:") || body.contains("Q{" + TigModule.NAMESPACE + "}");
		// a query that binds the prefix tig itself keeps its binding; the module gets another prefix
		final boolean own = java.util.regex.Pattern.compile("(declare|import\\s+module)\\s+namespace\\s+tig\\s*=")
				.matcher(query).find();
		final StringBuilder imp = new StringBuilder(!tig ? "" : own ? TIG_IMPORT.replace(" tig =", " standin-tig =")
				: TIG_IMPORT);
		int k = 0;
		for (String uri : modules)
		{
			if (uri.equals(TigModule.NAMESPACE) || !mentions(query, uri) || imports(query, uri))
				continue;
			imp.append(" import module namespace standin-m").append(++k).append(" = \"").append(uri).append("\";");
		}
		if (imp.length() == 0)
			return body;
		imp.append('\n');
		// "xquery version ...;" must stay first.
		final int v = versionDeclEnd(body);
		if (v > 0)
			return body.substring(0, v) + "\n" + imp + body.substring(v);
		return imp + body;
	}

	private static boolean mentions(String query, String uri)
	{
		return query.contains("'" + uri + "'") || query.contains("\"" + uri + "\"") || query.contains("Q{" + uri + "}");
	}

	private static boolean imports(String query, String uri)
	{
		return java.util.regex.Pattern.compile("import\\s+module\\s+namespace\\s+[^=]+=\\s*['\"]"
				+ java.util.regex.Pattern.quote(uri) + "['\"]").matcher(query).find();
	}

	private static int versionDeclEnd(String s)
	{
		int i = skipSpaceAndComments(s, 0);
		if (!s.startsWith("xquery", i))
			return -1;
		int j = skipSpaceAndComments(s, i + 6);
		if (!s.startsWith("version", j) && !s.startsWith("encoding", j))
			return -1;
		// find the terminating ';' outside string literals
		for (int k = j; k < s.length(); k++)
		{
			char c = s.charAt(k);
			if (c == '"' || c == '\'')
				k = endOfLiteral(s, k) - 1;
			else if (c == ';')
				return k + 1;
		}
		return -1;
	}

	private static int skipSpaceAndComments(String s, int i)
	{
		while (i < s.length())
		{
			char c = s.charAt(i);
			if (Character.isWhitespace(c))
				i++;
			else if (s.startsWith("(:", i))
				i = endOfComment(s, i);
			else
				break;
		}
		return i;
	}

	/** Index after the comment starting at i ("(:"), comments nest. */
	private static int endOfComment(String s, int i)
	{
		int depth = 0;
		while (i < s.length())
		{
			if (s.startsWith("(:", i))
			{
				depth++;
				i += 2;
			}
			else if (s.startsWith(":)", i))
			{
				depth--;
				i += 2;
				if (depth == 0)
					return i;
			}
			else
				i++;
		}
		return i;
	}

	/** Index after the string literal starting at i (quote char at i; doubled quotes escape). */
	private static int endOfLiteral(String s, int i)
	{
		final char q = s.charAt(i);
		i++;
		while (i < s.length())
		{
			if (s.charAt(i) == q)
			{
				if (i + 1 < s.length() && s.charAt(i + 1) == q)
					i += 2;
				else
					return i + 1;
			}
			else
				i++;
		}
		return i;
	}

	private static boolean isNameChar(char c)
	{
		return Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.' || c == ':' || c == '$' || c == '}'
				|| c == '#' || c == '%';
	}

	/** Words after which a '<' starts a direct constructor rather than a comparison. */
	private static final String[] CONSTRUCTOR_AFTER = { "return", "then", "else", "in", "satisfies", "node",
			"nodes", "with", "into", "before", "after", "and", "or", "to", "div", "mod", "union", "intersect",
			"except", "instance", "treat", "cast", "castable", "eq", "ne", "lt", "le", "gt", "ge", "is" };

	private static String rewriteBody(String s)
	{
		final Scanner sc = new Scanner(s);
		sc.expression(false);
		return sc.m_out.toString();
	}

	/**
	 * Walks the query: expression text (where the rewriting applies), string literals, comments
	 * and direct constructors (whose text is copied, their enclosed expressions walked again).
	 */
	private static final class Scanner
	{
		final String m_s;
		final int m_n;
		int m_i;
		final StringBuilder m_out;
		/** The last significant expression token: 'p' punctuation/none, 'w' word, 'v' value end. */
		char m_prev = 'p';
		String m_prevWord = "";

		Scanner(String s)
		{
			m_s = s;
			m_n = s.length();
			m_out = new StringBuilder(s.length() + 64);
		}

		/** Expression text up to the end, or up to the '}' closing it when inBraces (consumed). */
		void expression(boolean inBraces)
		{
			int depth = 0;
			m_prev = 'p';
			while (m_i < m_n)
			{
				final char c = m_s.charAt(m_i);
				if (c == '"' || c == '\'')
				{
					int e = endOfLiteral(m_s, m_i);
					m_out.append(m_s, m_i, e);
					m_i = e;
					m_prev = 'v';
				}
				else if (c == '(' && m_i + 1 < m_n && m_s.charAt(m_i + 1) == ':')
				{
					int e = endOfComment(m_s, m_i);
					m_out.append(m_s, m_i, e);
					m_i = e;
				}
				else if (c == '{')
				{
					depth++;
					m_out.append(c);
					m_i++;
					m_prev = 'p';
				}
				else if (c == '}')
				{
					if (depth == 0 && inBraces)
					{
						m_out.append(c);
						m_i++;
						return;
					}
					depth--;
					m_out.append(c);
					m_i++;
					m_prev = 'v';
				}
				else if (c == '<' && m_i + 1 < m_n && constructorPosition())
				{
					char d = m_s.charAt(m_i + 1);
					if (Character.isLetter(d) || d == '_')
					{
						element();
						m_prev = 'v';
					}
					else if (m_s.startsWith("<!--", m_i))
					{
						copyUntil("-->");
						m_prev = 'v';
					}
					else if (d == '?')
					{
						copyUntil("?>");
						m_prev = 'v';
					}
					else
					{
						m_out.append(c);
						m_i++;
						m_prev = 'p';
					}
				}
				else if ((c == '$' || c == '%') && m_i + 1 < m_n && Character.isDigit(m_s.charAt(m_i + 1))
						&& (m_i == 0 || !isNameChar(m_s.charAt(m_i - 1))))
				{
					int e = m_i + 1;
					while (e < m_n && Character.isDigit(m_s.charAt(e)))
						e++;
					if (e >= m_n || !isNameChar(m_s.charAt(e)) || m_s.charAt(e) == '$' || m_s.charAt(e) == '%')
					{
						m_out.append("Q{").append(TigModule.NAMESPACE).append("}input(").append(m_s, m_i + 1, e)
								.append(')');
						m_i = e;
						m_prev = 'v';
					}
					else
					{
						m_out.append(c);
						m_i++;
						m_prev = 'p';
					}
				}
				else if (c == '$')
				{
					// a variable reference: its name is never a function call
					int e = m_i + 1;
					while (e < m_n && Character.isWhitespace(m_s.charAt(e)))
						e++;
					while (e < m_n && (Character.isLetterOrDigit(m_s.charAt(e)) || m_s.charAt(e) == '-'
							|| m_s.charAt(e) == '_' || m_s.charAt(e) == '.' || m_s.charAt(e) == ':'))
						e++;
					m_out.append(m_s, m_i, e);
					m_i = e;
					m_prev = 'v';
				}
				else if (Character.isLetter(c) || c == '_')
					word();
				else if (Character.isDigit(c))
				{
					while (m_i < m_n && (Character.isLetterOrDigit(m_s.charAt(m_i)) || m_s.charAt(m_i) == '.'))
						m_out.append(m_s.charAt(m_i++));
					m_prev = 'v';
				}
				else
				{
					m_out.append(c);
					m_i++;
					if (!Character.isWhitespace(c))
						m_prev = (c == ')' || c == ']' || c == '.' || c == '*' || c == '?') ? 'v' : 'p';
				}
			}
		}

		private boolean constructorPosition()
		{
			if (m_prev == 'p')
				return true;
			if (m_prev == 'w')
				for (String k : CONSTRUCTOR_AFTER)
					if (k.equals(m_prevWord))
						return true;
			return false;
		}

		/** A (possibly prefixed) name; a call of a redirected function is rewritten. */
		private void word()
		{
			int e = m_i;
			while (e < m_n && (Character.isLetterOrDigit(m_s.charAt(e)) || m_s.charAt(e) == '-'
					|| m_s.charAt(e) == '_' || m_s.charAt(e) == '.' || m_s.charAt(e) == ':'))
			{
				// "::" (an axis) and ":=" end the name
				if (m_s.charAt(e) == ':' && e + 1 < m_n && (m_s.charAt(e + 1) == ':' || m_s.charAt(e + 1) == '='))
					break;
				e++;
			}
			final String name = m_s.substring(m_i, e);
			final String local = name.startsWith("fn:") ? name.substring(3) : name;
			int p = e;
			while (p < m_n && Character.isWhitespace(m_s.charAt(p)))
				p++;
			if (p < m_n && m_s.charAt(p) == '(' && !(p + 1 < m_n && m_s.charAt(p + 1) == ':') && isRedirected(local)
					&& !(m_prev == 'w' && m_prevWord.equals("function")))
			{
				m_out.append("Q{").append(TigModule.NAMESPACE).append('}').append(local.equals("document") ? "doc" : local);
				m_i = e;
				m_prev = 'w';
				m_prevWord = "";
				return;
			}
			m_out.append(name);
			m_i = e;
			m_prev = 'w';
			m_prevWord = name;
		}

		private void copyUntil(String end)
		{
			int e = m_s.indexOf(end, m_i);
			e = e < 0 ? m_n : e + end.length();
			m_out.append(m_s, m_i, e);
			m_i = e;
		}

		/** A direct element constructor starting at '<'. */
		private void element()
		{
			// start tag: name and attributes
			m_out.append('<');
			m_i++;
			while (m_i < m_n)
			{
				char c = m_s.charAt(m_i);
				if (c == '"' || c == '\'')
					attributeValue(c);
				else if (c == '/' && m_i + 1 < m_n && m_s.charAt(m_i + 1) == '>')
				{
					m_out.append("/>");
					m_i += 2;
					return;
				}
				else if (c == '>')
				{
					m_out.append('>');
					m_i++;
					break;
				}
				else
				{
					m_out.append(c);
					m_i++;
				}
			}
			// content up to the matching end tag
			while (m_i < m_n)
			{
				char c = m_s.charAt(m_i);
				if (c == '{')
				{
					if (m_i + 1 < m_n && m_s.charAt(m_i + 1) == '{')
					{
						m_out.append("{{");
						m_i += 2;
					}
					else
					{
						m_out.append('{');
						m_i++;
						expression(true);
					}
				}
				else if (c == '}' && m_i + 1 < m_n && m_s.charAt(m_i + 1) == '}')
				{
					m_out.append("}}");
					m_i += 2;
				}
				else if (m_s.startsWith("</", m_i))
				{
					copyUntil(">");
					return;
				}
				else if (m_s.startsWith("<!--", m_i))
					copyUntil("-->");
				else if (m_s.startsWith("<![CDATA[", m_i))
					copyUntil("]]>");
				else if (m_s.startsWith("<?", m_i))
					copyUntil("?>");
				else if (c == '<')
					element();
				else
				{
					m_out.append(c);
					m_i++;
				}
			}
		}

		/** An attribute value in a start tag, with its enclosed expressions. */
		private void attributeValue(char quote)
		{
			m_out.append(quote);
			m_i++;
			while (m_i < m_n)
			{
				char c = m_s.charAt(m_i);
				if (c == quote)
				{
					m_out.append(c);
					m_i++;
					if (m_i < m_n && m_s.charAt(m_i) == quote)
					{
						m_out.append(c);
						m_i++;
						continue;
					}
					return;
				}
				if (c == '{')
				{
					if (m_i + 1 < m_n && m_s.charAt(m_i + 1) == '{')
					{
						m_out.append("{{");
						m_i += 2;
						continue;
					}
					m_out.append('{');
					m_i++;
					expression(true);
					continue;
				}
				m_out.append(c);
				m_i++;
			}
		}
	}

	private static boolean isRedirected(String local)
	{
		for (String f : FUNCTIONS)
			if (f.equals(local))
				return true;
		return false;
	}

}
