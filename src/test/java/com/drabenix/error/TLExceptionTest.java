package com.drabenix.error;

import static org.junit.Assert.assertTrue;

import com.drabenix.error.boa.NoSessionFoundException;

import org.junit.Test;

/**
 * The rule error reports rest on: a message says which error it is and with what.
 */
public class TLExceptionTest {

	@Test
	public void messageSaysWhichErrorAndWithWhat() {
		final NoSessionFoundException ex = new NoSessionFoundException();
		ex.setArguments("S-42");
		assertTrue(ex.getMessage(), ex.getMessage().contains("S-42"));
		assertTrue(ex.getMessage(), ex.getMessage().contains(ex.getCode()));
	}
}
