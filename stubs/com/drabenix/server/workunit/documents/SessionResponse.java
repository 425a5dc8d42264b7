/*
 * Stands in for the database server's reply documents to the connector's session requests.
 */
package com.drabenix.server.workunit.documents;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reader of session replies.
 */
public final class SessionResponse
{
	private SessionResponse()
	{
	}

	/**
	 * Reads the reply to a transaction-parameters request: the parameters now in force,
	 * byte autoCommit, byte isolation, byte autoRollback (returned in that order).
	 */
	public static byte[] readTxnParamsResponse(DataInputStream in) throws IOException
	{
		byte[] params = new byte[3];
		in.readFully(params);
		return params;
	}
}
