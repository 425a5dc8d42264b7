/*
 * Stands in for the database server's connector (client side of its protocol): makes the request
 * and response records of the interactions.
 */
package com.drabenix.connector.jca.cci;

import java.io.InputStream;

/**
 * Creates request and response records.
 */
public final class EISRecordFactory
{
	public RequestRecord.Logon createLogonRequestRecord(String user, String password, String database)
	{
		return new RequestRecord.Logon(user, password, database);
	}

	/**
	 * @param function the interaction function (EISInteractionSpec.getFunction())
	 */
	public ResponseRecord createResponseRecord(String function)
	{
		return new ResponseRecord(function);
	}

	/**
	 * @param statement the query text, or null to set it later
	 * @param data the input documents, or null
	 */
	public RequestRecord.Query createQueryRequestRecord(String statement, InputStream[] data)
	{
		RequestRecord.Query query = new RequestRecord.Query();
		query.setStatement(statement);
		query.setData(data);
		return query;
	}
}
