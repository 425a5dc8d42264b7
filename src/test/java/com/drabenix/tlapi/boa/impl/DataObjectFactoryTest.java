/*
 * Checks that DataObjectFactory builds data objects through the Castor mapping files, both from
 * empty templates and from server replies. The reply helper fakes a one-item ResultSet with a
 * dynamic proxy: it answers next() once with true, then false, and its process() parses the given
 * XML with a namespace-aware SAX parser into the handler the factory passes. The other tests feed
 * replies for sessions, a collection and a datasource, then check the object graph that comes
 * back. They also check that element names choose the concrete storage and annotation classes.
 */
package com.drabenix.tlapi.boa.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drabenix.server.castor.NativeStorageData;
import com.drabenix.server.dataobjects.CollectionDescriptor;
import com.drabenix.server.dataobjects.DatasourceDescriptor;
import com.drabenix.server.dataobjects.NodeDefinitionData;
import com.drabenix.server.dataobjects.sql.SQLDatasourceInstanceData;
import com.drabenix.server.dataobjects.sql.SQLNodeStorageAnnotation;
import com.drabenix.server.dataobjects.sql.SQLStorageData;
import com.drabenix.server.dataobjects.tlx.TLXDatasourceInstanceData;
import com.drabenix.tlapi.boa.dataobjects.QueryType;
import com.drabenix.tlapi.boa.dataobjects.Session;
import com.drabenix.tlapi.boa.dataobjects.Sessions;
import com.drabenix.tlapi.xql.ResultSet;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.URL;

import javax.xml.parsers.SAXParserFactory;

import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.xml.XMLContext;
import org.junit.Test;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The templates and server replies that DataObjectFactory turns into data objects through the
 * Castor mappings (.castor.xml of each data object package).
 */
public class DataObjectFactoryTest
{
	/**
	 * Namespace of the tig: prefixed elements in the session reply.
	 */
	private static final String	TIG	= "http://drabenix.com/namespaces/tig";

	/**
	 * A reply of one item, as the server's result set hands it to Castor: SAX events, namespaces
	 * reported.
	 */
	private static ResultSet reply(final String xml)
	{
		// A one-element array, because the lambda may only capture effectively final locals but
		// must still flip the flag.
		final boolean[] read = { false };
		return (ResultSet)Proxy.newProxyInstance(ResultSet.class.getClassLoader(),
			new Class[] { ResultSet.class }, (proxy, method, args) -> {
				if (method.getName().equals("next"))
				{
					// The first call returns true and every later call returns false, so the
					// factory sees exactly one item.
					boolean hasNext = !read[0];
					read[0] = true;
					return Boolean.valueOf(hasNext);
				}
				if (method.getName().equals("process"))
				{
					SAXParserFactory factory = SAXParserFactory.newInstance();
					factory.setNamespaceAware(true);
					// Namespace awareness is needed so that Castor receives the tig namespace on
					// the session elements.
					XMLReader reader = factory.newSAXParser().getXMLReader();
					// The factory's content handler arrives as the first argument of process.
					reader.setContentHandler((ContentHandler)args[0]);
					reader.parse(new InputSource(new StringReader(xml)));
					return null;
				}
				// Any other ResultSet method fails the test at once, which shows exactly what the
				// factory calls.
				throw new UnsupportedOperationException(method.getName());
			});
	}

	/** A mistake in a mapping file is silent at run time (Castor falls back to introspection). */
	@Test
	public void mappingFilesLoad() throws Exception
	{
		// Each of the four packages keeps its own .castor.xml at the package root on the
		// classpath.
		String[] packages = { "com/drabenix/tlapi/boa/dataobjects", "com/drabenix/server/dataobjects",
			"com/drabenix/server/dataobjects/cache", "com/drabenix/server/dataobjects/cache/service" };
		for (int i = 0; i < packages.length; i++)
		{
			URL url = getClass().getResource("/" + packages[i] + "/.castor.xml");
			assertNotNull(packages[i], url);
			Mapping mapping = new Mapping();
			// Loading and then adding to an XMLContext throws on a malformed mapping, which
			// otherwise would go unnoticed.
			mapping.loadMapping(url);
			new XMLContext().addMapping(mapping);
		}
	}

	@Test
	public void templatesGiveTheirKindOfStorage() throws Exception
	{
		// The chained getters throw a NullPointerException if a template lacks the nested child,
		// so these lines check that each template is complete without asserting values.
		DataObjectFactory.createUserDescriptor().getPersonalInformation().getName();
		DataObjectFactory.createGroupDescriptor();
		DataObjectFactory.createDatabaseDescriptor().getPermissions().getGrantCount();
		DataObjectFactory.createAdapterDescriptor();
		DataObjectFactory.createPathaliasDescriptor();
		DataObjectFactory.createWordList().getUnambiguousPunctuation().addPunctuation(" ");

		Object storage = DataObjectFactory.createNativeCollectionDescriptor().getStorageData();
		// The native collection template carries NativeStorageData, and its compression starts at
		// 0.
		assertEquals(0, ((NativeStorageData)storage).getCompression());
		SQLStorageData sql = (SQLStorageData)DataObjectFactory.createSQLCollectionDescriptor().getStorageData();
		sql.getPrimaryKeys().addColumn("ID");
		// A count of 1 after one add shows that the template's primary-key list starts empty but
		// present.
		assertEquals(1, sql.getPrimaryKeys().getColumnCount());

		TLXDatasourceInstanceData tlx = (TLXDatasourceInstanceData)DataObjectFactory
			.createNativeDatasourceDescriptor().getInstanceData();
		// The native datasource template comes with TLXDatasourceInstanceData and this fixed
		// location.
		assertEquals("admin://path-aliases/", tlx.getDatabaseLocation());
		SQLDatasourceInstanceData sqlData = (SQLDatasourceInstanceData)DataObjectFactory
			.createSQLDatasourceDescriptor().getInstanceData();
		// Shows that the SQL datasource template already has a password element to fill.
		sqlData.getPassword().setContent("pw");
	}

	@Test
	public void sessionReplyKeepsEachSessionAndQuery() throws Exception
	{
		// Two sessions: the first has two queries, one of them without an end time, and the second
		// has no queries and no transactionId.
		Sessions sessions = DataObjectFactory.createSessionsDescriptor(reply(
			"<sessions xmlns:tig='" + TIG + "'>"
				+ "<tig:session id='7' login='admin' startTime='2026-01-02T03:04:05' lastActivityTime='2026-01-02T03:05:00'"
				+ " idleTime='12' transactionId='tx1'>"
				+ "<tig:query requestId='r1' transactionId='tx1' start='2026-01-02T03:04:06' end='2026-01-02T03:04:07'>1 + 1</tig:query>"
				+ "<tig:query requestId='r2' start='2026-01-02T03:04:08'>collection('tig:///db/c')</tig:query>"
				+ "</tig:session>"
				+ "<tig:session id='8' login='bob' startTime='2026-01-02T03:04:05' lastActivityTime='2026-01-02T03:04:05' idleTime='0'/>"
				+ "</sessions>"));

		Session[] list = sessions.getSession();
		assertEquals(2, list.length);
		assertEquals("admin", list[0].getLogin());
		// idleTime is kept as the string "12", not a number.
		assertEquals("12", list[0].getIdleTime());
		QueryType[] queries = list[0].getQuery();
		assertEquals(2, queries.length);
		assertEquals("1 + 1", queries[0].getContent());
		assertNotNull(queries[0].getEndTime());
		assertEquals("r2", queries[1].getRequestId());
		// A query without an end attribute gives a null end time.
		assertNull(queries[1].getEndTime());
		// A session without query children gives an empty array, not null.
		assertEquals(0, list[1].getQuery().length);
	}

	@Test
	public void collectionReplyChoosesStorageByElement() throws Exception
	{
		// The sql-storage-data element must produce SQLStorageData, and the trailing unknown
		// element must be tolerated rather than fail the unmarshal.
		CollectionDescriptor descriptor = DataObjectFactory.createCollectionDescriptor(reply(
			"<collection-descriptor><parent-database>db</parent-database><description>d</description>"
				+ "<datasource name='sqlds'/>"
				+ "<permissions><grant permission='read'><group>g1</group><group>g2</group></grant></permissions>"
				+ "<node-definitions><node number='1' parent-node='-1' node-type='ELEMENT' local-name='ID'"
				+ " schema-type='http://www.w3.org/2001/XMLSchema:int'>"
				+ "<sql-node-storage-annotation sql-type='INTEGER' column-name='ID'/></node></node-definitions>"
				+ "<sql-storage-data><table-name table-schema='PUBLIC'>T</table-name>"
				+ "<primary-keys><column>ID</column></primary-keys></sql-storage-data>"
				+ "<unknown-to-the-client/></collection-descriptor>"));

		assertEquals("sqlds", descriptor.getDatasource().getName());
		// Both group children of the one grant are kept, in a single array.
		assertEquals(2, descriptor.getPermissions().getGrant(0).getGroup().length);
		NodeDefinitionData node = descriptor.getNodeDefinitions().getNode(0);
		// parent-node='-1' is read as the number -1.
		assertEquals(-1, node.getParentNode());
		// The sql-node-storage-annotation element gives an SQLNodeStorageAnnotation with its
		// column-name.
		assertEquals("ID", ((SQLNodeStorageAnnotation)node.getStorageAnnotation()).getColumnName());
		SQLStorageData storage = (SQLStorageData)descriptor.getStorageData();
		assertEquals("T", storage.getTableName().getContent());
		// The table name's text and its table-schema attribute land in separate properties.
		assertEquals("PUBLIC", storage.getTableName().getTableSchema());
		assertEquals("ID", storage.getPrimaryKeys().getColumn(0));
	}

	/** MiscDataSourceImpl rebuilds its settings from what the instance data marshals. */
	@Test
	public void otherAdapterSettingsMarshalAsTheyCame() throws Exception
	{
		// The instance-data children are not specific to any known adapter and arrive as arbitrary
		// elements.
		DatasourceDescriptor descriptor = DataObjectFactory.createDatasourceDescriptor(reply(
			"<datasource-descriptor><description/><instance-data><jms-host>localhost</jms-host>"
				+ "<jms-port>61616</jms-port></instance-data><dependent-collections/></datasource-descriptor>"));

		StringWriter out = new StringWriter();
		descriptor.getInstanceData().marshal(out);
		// Only the tail is compared, because marshal may write an XML declaration first. Element
		// order and text must come out as they came in.
		assertTrue(out.toString(), out.toString().endsWith(
			"<instance-data><jms-host>localhost</jms-host><jms-port>61616</jms-port></instance-data>"));
	}
}
