/*
 * Stands in for the database server's connector (client side of its protocol): the functions an
 * interaction can run.
 */
package com.drabenix.connector.jca.cci;

import javax.resource.cci.InteractionSpec;

/**
 * One interaction function: log on, log off, or run a (prepared, callable) query.
 */
public final class EISInteractionSpec implements InteractionSpec
{
	private static final long serialVersionUID = 1L;

	public static final EISInteractionSpec LOGON = new EISInteractionSpec("logon");
	public static final EISInteractionSpec LOGOFF = new EISInteractionSpec("logoff");
	public static final EISInteractionSpec QUERY = new EISInteractionSpec("query");
	public static final EISInteractionSpec PREPARED_QUERY = new EISInteractionSpec("prepared-query");
	public static final EISInteractionSpec CALLABLE_QUERY = new EISInteractionSpec("callable-query");

	private final String m_function;

	private EISInteractionSpec(String function)
	{
		m_function = function;
	}

	public String getFunction()
	{
		return m_function;
	}

	public String toString()
	{
		return m_function;
	}
}
