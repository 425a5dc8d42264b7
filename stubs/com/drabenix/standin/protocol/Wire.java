/*
 * Part of the stand-in for the database server's protocol: the request/response framing shared by
 * the stand-in connector (com.drabenix.connector.**) and the stand-in server (com.drabenix.standin.**).
 */
package com.drabenix.standin.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Wire constants and framing helpers. All numbers are big-endian.
 * <ul>
 * <li>str = i32 byte length (-1 = null) then UTF-8 bytes</li>
 * <li>bytes = i32 length (-1 = null) then the bytes</li>
 * <li>bool = 1 byte 0/1</li>
 * </ul>
 * Each request is an i32 opcode and its fields; each response starts with a status byte:
 * STATUS_OK then the op's reply fields, or STATUS_ERROR then str code, str message, i32 kind.
 */
public final class Wire
{
	/** str user, str password, str databaseUri -> str sessionId */
	public static final int OP_LOGON = 1;
	/** str sessionId -> (nothing) */
	public static final int OP_LOGOFF = 2;
	/**
	 * str sessionId, str statementId, str query, i32 nOptions {str name, str value},
	 * i32 nVars {str name, str type, str value}, i32 nInputs {bytes}, bool autoCommit, i32 isolation
	 * -> str requestId, str statementId, str contentType, bytes resultStream
	 */
	public static final int OP_QUERY = 3;
	/** str sessionId -> (nothing) */
	public static final int OP_BEGIN = 4;
	/** str sessionId -> (nothing) */
	public static final int OP_COMMIT = 5;
	/** str sessionId -> (nothing) */
	public static final int OP_ROLLBACK = 6;
	/** str sessionId, byte autoCommit, byte isolation, byte autoRollback -> bytes reply */
	public static final int OP_TXPARAMS = 7;
	/** -> (nothing) */
	public static final int OP_NOP = 8;
	/** -> str vendorName, str productName, str productVersion */
	public static final int OP_METADATA = 9;
	/** str sessionId -> (nothing) */
	public static final int OP_ATTACH = 10;

	/** Response status: the op's reply fields follow. */
	public static final int STATUS_OK = 0;
	/** Response status: str code, str message, i32 kind follow. */
	public static final int STATUS_ERROR = 1;

	/** Error kind: eis.ExecutionException. */
	public static final int KIND_EXECUTION = 0;
	/** Error kind: eis.AuthenticationException. */
	public static final int KIND_AUTHENTICATION = 1;
	/** Error kind: eis.ConnectionException. */
	public static final int KIND_CONNECTION = 2;
	/** Error kind: eis.TransactionException. */
	public static final int KIND_TRANSACTION = 3;

	private Wire()
	{
	}

	public static void writeStr(DataOutputStream out, String s) throws IOException
	{
		writeBytes(out, s == null ? null : s.getBytes(StandardCharsets.UTF_8));
	}

	public static String readStr(DataInputStream in) throws IOException
	{
		byte[] b = readBytes(in);
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	public static void writeBytes(DataOutputStream out, byte[] b) throws IOException
	{
		if (b == null)
		{
			out.writeInt(-1);
			return;
		}
		out.writeInt(b.length);
		out.write(b);
	}

	public static byte[] readBytes(DataInputStream in) throws IOException
	{
		int n = in.readInt();
		if (n < 0)
			return null;
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}

	public static void writeBool(DataOutputStream out, boolean b) throws IOException
	{
		out.writeByte(b ? 1 : 0);
	}

	public static boolean readBool(DataInputStream in) throws IOException
	{
		return in.readUnsignedByte() != 0;
	}

	/**
	 * Writes an ERROR response: status, code, message, kind.
	 */
	public static void writeError(DataOutputStream out, String code, String message, int kind) throws IOException
	{
		out.writeByte(STATUS_ERROR);
		writeStr(out, code);
		writeStr(out, message);
		out.writeInt(kind);
	}
}
