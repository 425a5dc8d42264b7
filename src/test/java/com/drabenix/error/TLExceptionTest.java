package com.drabenix.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drabenix.connector.jca.EISResourceException;
import com.drabenix.error.boa.NoSessionFoundException;
import com.drabenix.error.eis.AuthenticationException;
import com.drabenix.error.eis.ExecutionException;
import com.drabenix.error.system.UnreachableHostException;
import com.drabenix.tlapi.xql.XQLAuthenticationException;
import com.drabenix.tlapi.xql.XQLConnectionException;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.tlapi.xql.impl.XQLExceptionFactory;

import java.net.ConnectException;

import org.junit.Test;

/**
 * The rules the log-on mapping and error reports rest on.
 */
public class TLExceptionTest {

	@Test
	public void messageSaysWhichErrorAndWithWhat() {
		final NoSessionFoundException ex = new NoSessionFoundException();
		ex.setArguments("S-42");
		assertTrue(ex.getMessage(), ex.getMessage().contains("S-42"));
		assertTrue(ex.getMessage(), ex.getMessage().contains(ex.getCode()));
	}

	@Test
	public void serverLogonRefusalIsAuthenticationWithServerCode() {
		final XQLException ex = XQLExceptionFactory.generateXQLException(
			new EISResourceException(new AuthenticationException("server-user-00004", "bad password")));
		assertTrue(ex instanceof XQLAuthenticationException);
		final TLMessageEnabled tl = ((XQLAuthenticationException) ex).getTLException();
		assertTrue(tl instanceof ExecutionException);
		assertEquals("server-user-00004", ((ExecutionException) tl).getErrorCode());
	}

	@Test
	public void unreachableHostIsConnectionFailure() {
		final UnreachableHostException uhe = new UnreachableHostException(new ConnectException("refused"));
		uhe.setArguments("localhost:1");
		final XQLException ex = XQLExceptionFactory.generateXQLException(new EISResourceException(uhe));
		assertTrue(ex instanceof XQLConnectionException);
		assertTrue(ex.getMessage(), ex.getMessage().contains("localhost:1"));
	}
}
