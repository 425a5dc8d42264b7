/*
 * Tests log-on, user and group administration, sessions, transactions and document locks on the
 * server. Besides the shared `server` connection, many tests open extra connections through
 * newServer, so one session can be inspected, switched or terminated from another. The addUser and
 * addGroup helpers store objects under fresh names. The find and transactionOf helpers look an
 * item up in the server's lists and return null when it is absent. Several tests disconnect their
 * extra connections in finally blocks, so a failed assertion does not leave those sessions open.
 */
package com.drabenix.tlapi.boa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drabenix.standin.ServerHelper;
import com.drabenix.tlapi.boa.exceptions.AuthenticationException;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.boa.exceptions.ConnectionException;
import com.drabenix.tlapi.boa.impl.SessionImpl;
import com.drabenix.util.TypedArrayList;

import java.util.List;

import org.junit.Test;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Log-on, users, groups, sessions and transactions through boa against the stand-in server.
 */
public class UsersSessionsTest extends BoaTestBase
{
	/** A new user with a password, in the given groups, stored on the server. */
	private User addUser(String password, Group... groups) throws BusinessObjectException
	{
		// The user is built locally, and its groups are attached before server.addUser so that
		// they are stored with it.
		User user = BusinessObjectFactory.createUser(freshName("u"));
		user.setName("Test User");
		user.setPassword(password);
		for (Group g : groups)
			user.getGroups().add(g);
		server.addUser(user);
		return user;
	}

	/**
	 * Stores a new group with a fresh id and the given description and returns the local object.
	 */
	private Group addGroup(String description) throws BusinessObjectException
	{
		Group group = BusinessObjectFactory.createGroup(freshName("g"));
		group.setDescription(description);
		server.addGroup(group);
		return group;
	}

	// ----------------------------------------------------------------- log on and off

	@Test
	public void logonLogoffDisconnect() throws Exception
	{
		Server other = newServer();
		Session session = other.connect(USER, PASSWORD);
		assertEquals(USER, session.getUserId());
		// The new session appears in the shared connection's list, and after logoff it is gone
		// while the same Server object can connect again.
		assertTrue(ids(server.getAllSessions()).contains(session.getId()));
		other.logoff();
		assertFalse(ids(server.getAllSessions()).contains(session.getId()));
		other.connect(USER, PASSWORD);
		other.disconnect();
	}

	@Test(expected = AuthenticationException.class)
	public void wrongPasswordIsAuthenticationError() throws Exception
	{
		newServer().connect(USER, PASSWORD + "x");
	}

	@Test(expected = ConnectionException.class)
	public void noServerIsConnectionError() throws Exception
	{
		// Nothing listens on an unused port, so the failure must be a ConnectionException and not
		// an authentication error.
		BusinessObjectFactory.createServer("none", "localhost", ServerHelper.unusedPort()).connect(USER, PASSWORD);
	}

	@Test
	public void passwordWithoutUserIsRefused() throws Exception
	{
		try
		{
			newServer().connect("", PASSWORD);
			fail();
		}
		catch (BusinessObjectException ex)
		{
			// The exact class is compared, so a subclass such as AuthenticationException does not
			// pass.
			assertEquals(BusinessObjectException.class, ex.getClass());
		}
	}

	// ----------------------------------------------------------------- users and groups

	@Test
	public void createReadListChangeDeleteUser() throws Exception
	{
		Group group = addGroup("readers");
		User user = addUser("pw1", group);
		assertTrue(ids(server.getAllUsers()).contains(user.getId()));

		User read = server.getUser(user.getId());
		assertEquals("Test User", read.getName());
		assertTrue(read.isEnabled());
		// The user must belong to exactly the one group it was created with.
		assertEquals(List.of(group.getId()), ids(read.getGroups()));

		read.setName("Changed");
		read.setEnabled(false);
		read.setDefaultDatabaseURI("tig:///admin");
		// update sends the name, the enabled flag and the database URI together, and the next read
		// must show all three.
		read.update();
		User again = server.getUser(user.getId());
		assertEquals("Changed", again.getName());
		assertFalse(again.isEnabled());
		assertEquals("tig:///admin", again.getDefaultDatabaseURI());

		again.delete();
		assertFalse(ids(server.getAllUsers()).contains(user.getId()));
		try
		{
			// Either the lookup or reading the name must throw for the deleted user.
			server.getUser(user.getId()).getName();
			fail();
		}
		catch (BusinessObjectException ex)
		{
			// expected: no such user
		}
	}

	@Test
	public void newUserLogsOnAndChangesOwnPassword() throws Exception
	{
		User user = addUser("first");
		Server own = newServer();
		own.connect(user.getId(), "first");
		try
		{
			User me = own.getUser(user.getId());
			me.setPassword("second");
			// This update changes the password of the user the session itself is logged on as.
			me.update();
			// the session logged on again with the new password and goes on working
			assertEquals(user.getId(), own.getCurrentSession().getUserId());
			assertEquals("Test User", own.getUser(user.getId()).getName());
		}
		finally
		{
			own.disconnect();
		}
		newServer().connect(user.getId(), "second");
		try
		{
			// The old password must be refused once the change is stored.
			newServer().connect(user.getId(), "first");
			fail();
		}
		catch (AuthenticationException ex)
		{
			// expected
		}
	}

	@Test
	public void createReadListChangeDeleteGroup() throws Exception
	{
		Group group = addGroup("first");
		assertTrue(ids(server.getAllGroups()).contains(group.getId()));
		assertEquals("first", server.getGroup(group.getId()).getDescription());

		Group read = server.getGroup(group.getId());
		read.setDescription("second");
		read.update();
		assertEquals("second", server.getGroup(group.getId()).getDescription());

		read.delete();
		assertFalse(ids(server.getAllGroups()).contains(group.getId()));
	}

	@Test
	public void groupMembership() throws Exception
	{
		Group g1 = addGroup("one");
		Group g2 = addGroup("two");
		User user = addUser("pw", g1, g2);
		// Group order follows the order the groups were given to addUser.
		assertEquals(List.of(g1.getId(), g2.getId()), ids(server.getUser(user.getId()).getGroups()));
		assertEquals(List.of(user.getId()), ids(server.getGroup(g2.getId()).getUsers()));

		Group g3 = addGroup("three");
		User read = server.getUser(user.getId());
		// The group list is loaded before the user joins g3 through the group, so the next
		// assertion checks that this already loaded list picks up g3.
		read.getGroups();
		server.getGroup(g3.getId()).addUser(read);
		assertEquals(List.of(g1.getId(), g2.getId(), g3.getId()), ids(read.getGroups()));
		assertEquals(List.of(g1.getId(), g2.getId(), g3.getId()), ids(server.getUser(user.getId()).getGroups()));

		// Membership is removed from both sides, through the user for g1 and through the group for
		// g2.
		read.removeFromGroup(g1);
		server.getGroup(g2.getId()).removeUser(read);
		assertEquals(List.of(g3.getId()), ids(read.getGroups()));
		assertEquals(List.of(g3.getId()), ids(server.getUser(user.getId()).getGroups()));
		assertTrue(server.getGroup(g1.getId()).getUsers().isEmpty());
	}

	@Test
	public void newUserGetsItsOtherGroupsInOneCall() throws Exception
	{
		Group g1 = addGroup("one");
		Group g2 = addGroup("two");
		Group g3 = addGroup("three");
		Log trace = server.getLog("logmanager.loggers.tracelog");
		// The trace is cleared so that only the calls made by addUser are counted.
		trace.clearLog();
		addUser("pw", g1, g2, g3);
		// Splitting on add-groups-to-user( gives one more piece than there are calls, so a length
		// of 2 means all three groups went in a single call.
		assertEquals(2, text(trace.getLogStream()).split("add-groups-to-user\\(").length);
	}

	// ----------------------------------------------------------------- sessions

	private static Session find(TypedArrayList sessions, String id)
	{
		// Linear search by session id that returns null when no session matches.
		for (Object o : sessions)
			if (((Session) o).getId().equals(id))
				return (Session) o;
		return null;
	}

	@Test
	public void listAndReadSessions() throws Exception
	{
		Server other = newServer();
		Session s = other.connect(USER, PASSWORD);
		try
		{
			// One request on the other session gives the detailed listing a query to show.
			other.getProductVersion();
			Session listed = find(server.getAllSessions(), s.getId());
			assertEquals(USER, listed.getUserId());
			assertTrue(listed.getStartTime() > 0 && listed.getLastActivityTime() >= listed.getStartTime());
			// The plain listing carries no query details, so its count is 0 even after the request
			// above.
			assertEquals(0, ((SessionImpl) listed).queryCount());

			SessionImpl detailed = (SessionImpl) find(server.getAllSessions_Detailed(), s.getId());
			// queryCount() - 1 picks the latest query, which must be the product-version request.
			assertTrue(detailed.getQueryContent(detailed.queryCount() - 1).contains("product-version"));
			assertNotNull(detailed.getQueryEndTime(detailed.queryCount() - 1));

			assertEquals(USER, server.getSession(s.getId()).getUserId());
			SessionImpl one = (SessionImpl) server.getSession_Detailed(s.getId());
			assertTrue(one.getQueryContent(0).contains("product-version"));
		}
		finally
		{
			other.disconnect();
		}
	}

	@Test(expected = BusinessObjectException.class)
	public void unknownSessionIsError() throws Exception
	{
		server.getSession("no-such-session");
	}

	@Test
	public void switchCurrentSession() throws Exception
	{
		Server a = newServer();
		Session sa = a.connect(USER, PASSWORD);
		Server b = newServer();
		b.connect(USER, PASSWORD);
		try
		{
			// b takes over a's session, so a query run through b reports a's session id.
			b.setCurrentSession(sa);
			assertEquals(sa.getId(), b.getCurrentSession().getId());
			assertEquals(sa.getId(), text(b, "tig:current-session()"));
		}
		finally
		{
			b.disconnect();
			a.disconnect();
		}
	}

	@Test
	public void terminateOneAndAllSessions() throws Exception
	{
		Server a = newServer();
		Session sa = a.connect(USER, PASSWORD);
		Server b = newServer();
		Session sb = b.connect(USER, PASSWORD);
		Server c = newServer();
		Session sc = c.connect(USER, PASSWORD);

		server.terminateSession(sa.getId());
		assertNull(find(server.getAllSessions(), sa.getId()));
		try
		{
			// Any call on the terminated session must fail.
			a.getProductVersion();
			fail();
		}
		catch (BusinessObjectException ex)
		{
			// expected: the session is gone
		}

		// Terminating through the Session object removes the session just as terminating by id
		// does.
		server.getSession(sb.getId()).terminateSession();
		assertNull(find(server.getAllSessions(), sb.getId()));

		server.terminateAllSessions();
		List<String> left = ids(server.getAllSessions());
		assertFalse(left.contains(sc.getId()));
		// the caller's own session stays
		assertTrue(left.contains(server.getCurrentSession().getId()));
	}

	@Test
	public void abortRunningRequest() throws Exception
	{
		Server other = newServer();
		Session s = other.connect(USER, PASSWORD);
		Exception[] failure = new Exception[1];
		Thread t = new Thread(() -> {
			try
			{
				// Summing up to 9000000000 keeps the query running long enough to be found and
				// aborted, and once aborted it throws instead of returning.
				text(other, "sum(for $i in 1 to 9000000000 return $i mod 7)");
			}
			catch (Exception ex)
			{
				// The exception goes into a one-element array because the lambda cannot assign a
				// local variable, and the main thread checks it after join.
				failure[0] = ex;
			}
		});
		t.start();
		try
		{
			String request = null;
			// Polls up to 200 times, 20 ms apart, for about four seconds, looking for a query of
			// that session with no end time, whose request id is the one to abort.
			for (int i = 0; i < 200 && request == null; i++)
			{
				SessionImpl d = (SessionImpl) server.getSession_Detailed(s.getId());
				for (int q = 0; q < d.queryCount(); q++)
					if (d.getQueryEndTime(q) == null)
						request = d.getQueryRequestId(q);
				Thread.sleep(20);
			}
			assertNotNull(request);
			assertTrue(server.runAbortQuery(request));
			// Waits at most 10 seconds, after which the thread must have ended and its query must
			// have failed.
			t.join(10000);
			assertFalse(t.isAlive());
			assertNotNull(failure[0]);
			// nothing else runs in the caller's own session
			assertFalse(server.runAbortQuery());
		}
		finally
		{
			other.disconnect();
		}
	}

	// ----------------------------------------------------------------- transactions and locks

	@Test
	public void defaultTransactionUsage() throws Exception
	{
		// Reads the isolation attribute of the caller's own session from the session list.
		String isolation = "tig:list-sessions()/*[@id = tig:current-session()]/@isolation/string()";
		server.setTransactionUsageOnConnection(false);
		// Each setting changes the isolation reported on the existing connection, and the setting
		// is left on when the test ends.
		assertEquals("0", text(server, isolation));
		server.setTransactionUsageOnConnection(true);
		assertEquals("2", text(server, isolation));
	}

	/** The open transaction of the session, or null. */
	private Transaction transactionOf(Session session) throws BusinessObjectException
	{
		// Returns the first transaction whose session id matches, or null.
		for (Object o : server.getAllTransactions())
			if (((Transaction) o).getSessionId().equals(session.getId()))
				return (Transaction) o;
		return null;
	}

	@Test
	public void beginCommitRollbackAndList() throws Exception
	{
		Session session = server.getCurrentSession();
		String g1 = freshName("tx");
		session.beginTransaction();
		// The result is discarded into a plain DefaultHandler, since only the group creation
		// matters.
		server.query("declare namespace x = 'root'; x:create-group('" + g1 + "', 'in a transaction')", new DefaultHandler());
		Transaction tx = transactionOf(session);
		assertEquals("active", tx.getStatus());
		assertEquals(USER, server.getTransaction(tx.getId()).getUserId());
		session.rollbackTransaction();
		// After rollback the session has no open transaction, and the group created inside it does
		// not exist.
		assertNull(transactionOf(session));
		assertFalse(ids(server.getAllGroups()).contains(g1));

		session.beginTransaction();
		server.query("declare namespace x = 'root'; x:create-group('" + g1 + "', 'in a transaction')", new DefaultHandler());
		// Committing the same creation makes the group visible, because the first attempt never
		// reached the server.
		session.commitTransaction();
		assertTrue(ids(server.getAllGroups()).contains(g1));
	}

	@Test
	public void abortTransactionOfAnotherSession() throws Exception
	{
		Server other = newServer();
		Session s = other.connect(USER, PASSWORD);
		String g = freshName("tx");
		try
		{
			s.beginTransaction();
			other.query("declare namespace x = 'root'; x:create-group('" + g + "', 'aborted')", new DefaultHandler());
			// The other session's transaction is aborted from the shared connection, through the
			// listing.
			transactionOf(s).abort();
			assertNull(transactionOf(s));
			assertFalse(ids(server.getAllGroups()).contains(g));
		}
		finally
		{
			other.disconnect();
		}
	}

	@Test
	public void locksListed() throws Exception
	{
		String uri = "tig:///admin/users/" + USER + ".xml";
		// get(0) below assumes this lock on the user's own document is the only one held.
		text(server, "tig:lock-document('" + uri + "')");
		try
		{
			Document doc = (Document) server.getLocks().get(0);
			assertEquals(USER + ".xml", doc.getId());
			assertEquals(USER, doc.getLockOwner());
			assertTrue(doc.isLocked());
		}
		finally
		{
			// Unlocking in finally frees the document even if an assertion fails, so the check
			// below sees an empty lock list.
			text(server, "tig:unlock-document('" + uri + "')");
		}
		assertTrue(server.getLocks().isEmpty());
	}
}
