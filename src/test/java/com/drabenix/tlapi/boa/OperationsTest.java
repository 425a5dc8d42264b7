/*
 * Exercises server administration through boa on a connected server: named backups with per-day
 * schedules, running and restoring them, the server-wide backup instruction, configuration
 * entries, logs and replication settings. Backup tests point a path alias at a fresh JUnit
 * temporary folder, so the files a run writes can be checked on disk. query runs an expression on
 * the server and returns its text; backupSettings and replication build the maps that the server
 * calls take, and listedBackup and info read back what was saved. Order matters within tests: a
 * backup is created before it runs, the full run comes before the incremental one, and the restore
 * takes both run files.
 */
package com.drabenix.tlapi.boa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drabenix.standin.ServerHelper;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xml.io.OutputSequenceByPass;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Backup and restore, the server backup instruction, configuration, logs and replication, through
 * boa against the stand-in server.
 */
public class OperationsTest extends BoaTestBase
{
	/** The folders the path aliases name. */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Day keys for backupSettings, so every weekday gets an explicit entry in the settings map.
	 */
	private static final String[] DAYS = { "monday", "tuesday", "wednesday", "thursday", "friday", "saturday",
			"sunday" };

	/**
	 * Reads the whole result stream of a server query as text, so tests can seed data and check
	 * results with one call each.
	 */
	private String query(String q) throws Exception
	{
		return text(server.query(q).getInputStream());
	}

	/** A new path alias (through boa) naming the folder. */
	private String pathAlias(File dir) throws BusinessObjectException
	{
		return newPathAlias(dir.getAbsolutePath()).getId();
	}

	/**
	 * Every day starts as EXCLUDE and then friday and monday are overwritten, giving one FULL day,
	 * one INCREMENTAL day and five excluded days; callers add "objectsReview" themselves.
	 */
	private static HashMap<String, Object> backupSettings(String name, String alias)
	{
		HashMap<String, Object> m = new HashMap<>();
		m.put("name", name);
		m.put("description", "nightly copy");
		m.put("path-alias", alias);
		for (String d : DAYS)
			m.put(d, "EXCLUDE");
		m.put("friday", "FULL");
		m.put("monday", "INCREMENTAL");
		return m;
	}

	/**
	 * Linear search of all backups by "name"; returns null when none matches, which the delete
	 * check relies on.
	 */
	private Map<?, ?> listedBackup(String name) throws BusinessObjectException
	{
		for (Object o : server.getAllBackups())
			if (name.equals(((Map<?, ?>) o).get("name")))
				return (Map<?, ?>) o;
		return null;
	}

	// ----------------------------------------------------------------- named backups

	@Test
	public void backupCreateAlterListDelete() throws Exception
	{
		String alias = pathAlias(tmp.newFolder());
		String name = freshName("bk");
		HashMap<String, Object> settings = backupSettings(name, alias);
		settings.put("objectsReview", "'tig:///sales','tig:///hr/staff'");
		server.createBackup(settings);
		Map<?, ?> b = listedBackup(name);
		assertEquals(alias, b.get("path-alias"));
		assertEquals("[tig:///sales, tig:///hr/staff]", String.valueOf(b.get("uris")));
		assertEquals("FULL", b.get("friday"));
		assertEquals("INCREMENTAL", b.get("monday"));
		assertEquals("EXCLUDE", b.get("tuesday"));

		// Copies the listed map, so every field read back is sent again; only description and
		// tuesday change, and the asserts after alterBackup check that friday and uris survive.
		HashMap<Object, Object> changed = new HashMap<>(b);
		changed.put("description", "weekly copy");
		changed.put("tuesday", "FULL");
		server.alterBackup(changed);
		b = listedBackup(name);
		assertEquals("weekly copy", b.get("description"));
		assertEquals("FULL", b.get("tuesday"));
		assertEquals("FULL", b.get("friday"));
		assertEquals("[tig:///sales, tig:///hr/staff]", String.valueOf(b.get("uris")));

		server.deleteBackup(name);
		assertNull(listedBackup(name));
	}

	@Test
	public void backupRunDescribeRestore() throws Exception
	{
		File dir = tmp.newFolder();
		String alias = pathAlias(dir);
		String db = freshName("db");
		// Builds one database with one collection holding two documents, so that the full run and
		// the incremental run can be told apart by which files they contain.
		query("tig:create-database('" + db + "', ())");
		query("tig:create-collection((), 'orders', '" + db + "', (), ())");
		query("tig:insert-document('tig:///" + db + "/orders/o1.xml', <order id='1'/>)");
		query("tig:insert-document('tig:///" + db + "/orders/o2.xml', <order id='2'/>)");
		String name = freshName("bk");
		HashMap<String, Object> settings = backupSettings(name, alias);
		settings.put("objectsReview", "'tig:///" + db + "'");
		server.createBackup(settings);

		// Full run, then a change to o2, then the incremental run, so the incremental file holds
		// only o2.
		server.runBackup(name, "full");
		query("tig:replace-document('tig:///" + db + "/orders/o2.xml', <order id='2' v='2'/>)");
		server.runBackup(name, "incremental");
		// Runs are listed in the order they ran: index 0 is the full run, index 1 the incremental
		// one.
		List<?> runs = (List<?>) listedBackup(name).get("backups");
		assertEquals(2, runs.size());
		String full = (String) ((Map<?, ?>) runs.get(0)).get("file");
		String incremental = (String) ((Map<?, ?>) runs.get(1)).get("file");
		assertEquals("FULL", ((Map<?, ?>) runs.get(0)).get("type"));
		assertEquals("INCREMENTAL", ((Map<?, ?>) runs.get(1)).get("type"));
		// the full run copied both documents, the incremental one only the changed one
		assertTrue(new File(full, "data/" + db + "/orders/o1.xml").isFile());
		assertTrue(new File(incremental, "data/" + db + "/orders/o2.xml").isFile());
		assertFalse(new File(incremental, "data/" + db + "/orders/o1.xml").exists());
		assertTrue(full.startsWith(dir.getAbsolutePath()));

		// The full run has one element, a map from the database name to its collections, here just
		// orders.
		List<?> elements = server.getAllBackupElements(full);
		assertEquals(1, elements.size());
		assertEquals("[orders]", String.valueOf(((Map<?, ?>) elements.get(0)).get(db)));

		// Changes made after both runs: o1 is deleted and o2 moves to v='3', so a correct restore
		// must bring o1 back from the full run and o2 at v='2' from the incremental run.
		query("tig:delete-document('tig:///" + db + "/orders/o1.xml')");
		query("tig:replace-document('tig:///" + db + "/orders/o2.xml', <order id='2' v='3'/>)");
		HashMap<String, Object> restore = new HashMap<>();
		restore.put("full", full);
		restore.put("incremental", incremental);
		restore.put("objectsReview", "'tig:///" + db + "/orders'");
		server.createRestore(restore);
		// Ordering by @id makes the expected string independent of the order the collection yields
		// its documents.
		assertEquals("<order id=\"1\"/><order id=\"2\" v=\"2\"/>",
				query("for $d in tig:collection('tig:///" + db + "/orders') order by $d/*/@id return $d"));

		Map<?, ?> done = null;
		// Finds the restore record by its incremental file; if several match, the last one wins.
		for (Object o : server.getAllRestores())
			if (incremental.equals(((Map<?, ?>) o).get("incremental")))
				done = (Map<?, ?>) o;
		assertNotNull(done);
		assertEquals(name, done.get("name"));
		assertEquals(full, done.get("full"));
		assertEquals("completed", done.get("status"));
	}

	// ----------------------------------------------------------------- server backup instruction

	@Test
	public void backupInstructionScheduleSaveReadBack() throws Exception
	{
		String alias = pathAlias(tmp.newFolder());
		BackupInstruction b = server.getBackupInstruction();
		// Only FRIDAY is set; TUESDAY, left untouched, still reads FULL_BACKUP in the next assert.
		b.setBackupTypeForDay(BackupInstruction.FRIDAY, BackupInstruction.INCREMENTAL_BACKUP);
		assertEquals(BackupInstruction.INCREMENTAL_BACKUP, b.getBackupTypeForDay(BackupInstruction.FRIDAY));
		assertEquals(BackupInstruction.FULL_BACKUP, b.getBackupTypeForDay(BackupInstruction.TUESDAY));
		// Stored as 90 and read back as "01:30": 90 = 1 × 60 + 30.
		b.setTimeOfDay(90);
		b.setPathAlias(alias);
		b.setDescription("all databases");
		b.update();
		// The server-side query reads the saved schedule by day name, confirming update wrote to
		// the server and not just to the local object.
		assertEquals("INCREMENTAL FULL", query("declare namespace x = 'root'; "
				+ "string-join((x:server-backup-schedule('friday'), x:server-backup-schedule('tuesday')), ' ')"));

		// Fetched anew so the asserts check what the server stored.
		b = server.getBackupInstruction();
		assertEquals("01:30", b.getTimeOfDayAsString());
		assertEquals(alias, b.getPathAlias().getId());
		assertEquals(BackupInstruction.INCREMENTAL_BACKUP, b.getBackupTypeForDay(BackupInstruction.FRIDAY));
		b.setActive(false);
		b.update();
		// saved again unchanged: read back the same
		b = server.getBackupInstruction();
		assertFalse(b.isActive());
		// The id is kept to check that an update with no changes keeps the same instruction and
		// all its fields.
		String id = b.getId();
		b.update();
		b = server.getBackupInstruction();
		assertFalse(b.isActive());
		assertEquals(BackupInstruction.INCREMENTAL_BACKUP, b.getBackupTypeForDay(BackupInstruction.FRIDAY));
		assertEquals(BackupInstruction.FULL_BACKUP, b.getBackupTypeForDay(BackupInstruction.TUESDAY));
		assertEquals(id, b.getId());
		assertEquals(90, b.getTimeOfDay());
		assertEquals(alias, b.getPathAlias().getId());
		assertEquals("all databases", b.getDescription());
	}

	@Test
	public void backupInstructionRunNowAndHistory() throws Exception
	{
		File dir = tmp.newFolder();
		BackupInstruction b = server.getBackupInstruction();
		b.setPathAlias(pathAlias(dir));
		b.update();
		b.runNow(BackupInstruction.FULL_BACKUP);
		b.runNow(BackupInstruction.INCREMENTAL_BACKUP);
		String history = text(b.getHistory().getInputStream());
		// lastIndexOf takes the last FULL entry, and the INCREMENTAL search starts there, so an
		// earlier FULL from another test cannot satisfy the check.
		int full = history.lastIndexOf("type=\"FULL\"");
		assertTrue(history, full >= 0 && history.indexOf("type=\"INCREMENTAL\"", full) > full);
		assertTrue(history.contains(dir.getAbsolutePath()));
		// Runs land in a folder named by the instruction id inside the aliased folder; since the
		// folder is fresh, it holds exactly the two runs made here.
		assertEquals(2, new File(dir, b.getId()).list().length);
	}

	// ----------------------------------------------------------------- configuration

	@Test
	public void configurationReadOneAndAll() throws Exception
	{
		List<?> all = server.getAllConfiguration();
		Configuration audit = server.getConfiguration("logmanager.loggers.auditlog");
		assertTrue(all.contains(audit));
		assertNotNull(audit.getProperties().getProperty("appenders"));
		// An unknown configuration name gives null rather than an exception.
		assertNull(server.getConfiguration("logmanager.loggers.nolog"));
	}

	@Test
	public void configurationRefreshReadsTheServerAgain() throws Exception
	{
		Configuration audit = server.getConfiguration("logmanager.loggers.auditlog");
		String appenders = audit.getProperties().getProperty("appenders");
		// The change is only local, so refresh must restore the server value read before it.
		audit.getProperties().setProperty("appenders", "not saved");
		audit.refresh();
		assertEquals(appenders, audit.getProperties().getProperty("appenders"));
	}

	@Test
	public void configurationUpdateReadBack() throws Exception
	{
		Configuration c = server.getConfiguration("logmanager.loggers.tracelog");
		c.getProperties().setProperty("level", "DEBUG");
		c.update();
		Configuration a = server.getConfiguration("logmanager.loggers.auditlog");
		a.getProperties().setProperty("max-size", "10MB");
		// Saves through the second path, by id on the server, after the first used
		// Configuration.update.
		server.updateConfiguration(a.getId(), a);
		// A second connection shows that both values reached the server; finally disconnects it
		// even when an assert fails.
		Server other = newServer();
		other.connect(USER, PASSWORD);
		try
		{
			assertEquals("DEBUG", other.getConfiguration("logmanager.loggers.tracelog").getProperties().getProperty("level"));
			assertEquals("10MB", other.getConfiguration("logmanager.loggers.auditlog").getProperties().getProperty("max-size"));
		}
		finally
		{
			other.disconnect();
		}
	}

	// ----------------------------------------------------------------- logs

	@Test
	public void logsAsStreamOutputSequenceAndContentHandler() throws Exception
	{
		assertEquals(2, server.getAllLogs().size());
		Log audit = server.getLog("logmanager.loggers.auditlog");
		// The test's own logon is expected to appear in the audit log.
		assertTrue(text(audit.getLogStream()).contains("kind=\"logon\""));

		Log trace = server.getLog("logmanager.loggers.tracelog");
		String mark = freshName("mark");
		// Evaluating a unique string literal leaves that string in the trace log, where later
		// checks look for it.
		query("'" + mark + "'");
		final List<String> elements = new ArrayList<>();
		// Today's date selects the current log; the first element passed to the sequence is the
		// root "log".
		trace.processOutputSequence(Calendar.getInstance(), new OutputSequenceByPass()
		{
			@Override
			public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
					ElementAnnotation annotation, boolean last)
			{
				elements.add(name.getLocalName().toString());
			}
		});
		assertEquals("log", elements.get(0));
		assertTrue(elements.size() > 1);
		// A one-element array, because the anonymous handler can only change state it reaches
		// through an effectively final local.
		final int[] entries = { 0 };
		trace.process(Calendar.getInstance(), new DefaultHandler()
		{
			@Override
			public void startElement(String uri, String local, String qName, Attributes attributes)
			{
				if ("entry".equals(local))
					entries[0]++;
			}
		});
		assertTrue(entries[0] > 0);

		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		// Tomorrow has no log entries yet, while the default stream still holds the mark.
		assertFalse(text(trace.getLogStream(tomorrow)).contains("<tig:entry"));
		assertTrue(text(trace.getLogStream()).contains(mark));
	}

	@Test
	public void clearLog() throws Exception
	{
		String mark = freshName("mark");
		query("'" + mark + "'");
		Log trace = server.getLog("logmanager.loggers.tracelog");
		// Clearing must drop the mark written just before.
		trace.clearLog();
		assertFalse(text(trace.getLogStream()).contains(mark));
	}

	// ----------------------------------------------------------------- replication

	private static Hashtable<String, Object> replication(String role, String status)
	{
		// The port comes from ServerHelper so a connection test with these settings succeeds;
		// replicationTestConnection swaps in an unused port to make it fail.
		Hashtable<String, Object> h = new Hashtable<>();
		h.put("vendor", "SonicMQ");
		h.put("host", "localhost");
		h.put("port", String.valueOf(ServerHelper.getPort()));
		h.put("user-name", "broker");
		h.put("password", "secret");
		h.put("domain", "domain1");
		h.put("container", "container1");
		h.put("broker", "broker1");
		h.put("jms-role", role);
		h.put("jms-status", status);
		h.put("toggleStatus", Boolean.TRUE);
		h.put("switchover-to-publisher", Boolean.FALSE);
		h.put("resync", Boolean.FALSE);
		return h;
	}

	private Map<?, ?> info() throws BusinessObjectException
	{
		// The first data record carries the saved replication settings.
		return (Map<?, ?>) server.getReplicationInfo().getDataRecords().get(0);
	}

	@Test
	public void replicationTestConnection() throws Exception
	{
		HashMap<String, Object> c = new HashMap<>(replication("publisher", "enabled"));
		assertTrue(server.testReplication(c));
		c.put("port", String.valueOf(ServerHelper.unusedPort()));
		assertFalse(server.testReplication(c));
	}

	@Test
	public void replicationSaveAndReadBack() throws Exception
	{
		assertTrue(server.saveReplicationInfo(replication("publisher", "enabled")));
		Map<?, ?> info = info();
		assertEquals("publisher", info.get("jms-role"));
		assertEquals("enabled", info.get("jms-status"));
		assertEquals("SonicMQ", info.get("vendor"));
		assertEquals("broker1", info.get("broker"));
		// The saved password is also returned under confirmPassword.
		assertEquals("secret", info.get("confirmPassword"));
		assertTrue(((List<?>) info.get("jms-vendors")).contains("WebSphereMQ"));
		assertEquals("enabled", ((Map<?, ?>) server.getReplicationStatus().getDataRecords().get(0)).get("jms-status"));

		// The record at index 1 describes a peer carrying the server's own port and an address.
		Map<?, ?> peer = (Map<?, ?>) server.getReplicationRelations("publisher").get(1);
		assertEquals(String.valueOf(ServerHelper.getPort()), peer.get("port"));
		assertNotNull(peer.get("ipaddress"));
		Map<?, ?> metrics = (Map<?, ?>) server.getReplicationMetrics().getDataRecords().get(0);
		// The message count comes back as a string and must be parsed before comparing.
		assertTrue(Integer.parseInt((String) metrics.get("messages")) > 0);

		// Disabling replication returns true and the stored status becomes "disabled".
		assertTrue(server.setReplicationState(false));
		assertEquals("disabled", info().get("jms-status"));
	}

	@Test
	public void replicationResyncAndSwitchOver() throws Exception
	{
		// Publisher, then standby, then standby disabled leaves replication out of sync; saving
		// again with resync set brings it back in sync.
		server.saveReplicationInfo(replication("publisher", "enabled"));
		server.saveReplicationInfo(replication("standby", "enabled"));
		server.saveReplicationInfo(replication("standby", "disabled"));
		assertEquals(Boolean.FALSE, info().get("replication-in-sync"));
		Hashtable<String, Object> resync = replication("standby", "enabled");
		resync.put("resync", Boolean.TRUE);
		server.saveReplicationInfo(resync);
		assertEquals(Boolean.TRUE, info().get("replication-in-sync"));

		// Saving as publisher with switchover-to-publisher set records the switch under
		// "switchover".
		Hashtable<String, Object> switchOver = replication("publisher", "enabled");
		switchOver.put("switchover-to-publisher", Boolean.TRUE);
		server.saveReplicationInfo(switchOver);
		assertEquals("publisher", info().get("jms-role"));
		assertEquals(Boolean.TRUE, info().get("switchover"));
	}

	@Test
	public void jmsVendors() throws Exception
	{
		// A map from vendor name to a number held as a string.
		Map<?, ?> vendors = server.getJMSDSVendors();
		assertEquals("2506", vendors.get("SonicMQ"));
		assertEquals("1414", vendors.get("WebSphereMQ"));
	}
}
