package com.drabenix.tlapi.boa.impl;

import com.drabenix.error.TLMessageEnabled;
import com.drabenix.error.boa.ImplRequiredException;
import com.drabenix.error.boa.InvalidValidationTypeException;
import com.drabenix.error.boa.MarshalFailureException;
import com.drabenix.error.boa.MultipleSessionsForIdException;
import com.drabenix.error.boa.MultipleTransactionsForIdException;
import com.drabenix.error.boa.NoSessionFoundException;
import com.drabenix.error.boa.NoTransactionFoundException;
import com.drabenix.error.boa.NotSupportedException;
import com.drabenix.error.boa.ParsingFailedException;
import com.drabenix.error.boa.ResultNotReturnedException;
import com.drabenix.error.boa.UnknownListTypeException;
import com.drabenix.error.boa.UnknownOwnerException;
import com.drabenix.error.boa.ValidateFailureException;
import com.drabenix.error.eis.ExecutionException;
import com.drabenix.error.server.InvalidLoginOrPasswordException;
import com.drabenix.error.server.NoSuchSessionException;
import com.drabenix.error.system.UnreachableHostException;
import com.drabenix.server.dataobjects.AdapterDescriptor;
import com.drabenix.server.dataobjects.BackupDescriptor;
import com.drabenix.server.dataobjects.CollectionDescriptor;
import com.drabenix.server.dataobjects.DatabaseDescriptor;
import com.drabenix.server.dataobjects.DatasourceDescriptor;
import com.drabenix.server.dataobjects.GroupDescriptor;
import com.drabenix.server.dataobjects.PathaliasDescriptor;
import com.drabenix.server.dataobjects.UserDescriptor;
import com.drabenix.server.dataobjects.WordIndex;
import com.drabenix.server.dataobjects.cache.CacheDataSourceInstanceData;
import com.drabenix.server.dataobjects.cache.CacheStorageData;
import com.drabenix.server.dataobjects.cache.Status;
import com.drabenix.server.dataobjects.cache.service.CacheServiceDescriptor;
import com.drabenix.server.dataobjects.sql.SQLDatasourceInstanceData;
import com.drabenix.server.dataobjects.sql.SQLStorageData;
import com.drabenix.server.dataobjects.tlx.TLXDatasourceInstanceData;
import com.drabenix.tlapi.AnnotatedOutputSequence;
import com.drabenix.tlapi.XQueryContentHandler;
import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.BackupInstruction;
import com.drabenix.tlapi.boa.BusinessObject;
import com.drabenix.tlapi.boa.BusinessObjectWarning;
import com.drabenix.tlapi.boa.CacheDataSource;
import com.drabenix.tlapi.boa.CacheService;
import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.Configuration;
import com.drabenix.tlapi.boa.DataReport;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.Document;
import com.drabenix.tlapi.boa.Group;
import com.drabenix.tlapi.boa.Log;
import com.drabenix.tlapi.boa.MiscDataSource;
import com.drabenix.tlapi.boa.NativeCollection;
import com.drabenix.tlapi.boa.NativeDataSource;
import com.drabenix.tlapi.boa.NodeData;
import com.drabenix.tlapi.boa.PathAlias;
import com.drabenix.tlapi.boa.SQLCollection;
import com.drabenix.tlapi.boa.SQLColumn;
import com.drabenix.tlapi.boa.SQLDataSource;
import com.drabenix.tlapi.boa.SQLTable;
import com.drabenix.tlapi.boa.Securable;
import com.drabenix.tlapi.boa.Server;
import com.drabenix.tlapi.boa.Session;
import com.drabenix.tlapi.boa.StoredProcedure;
import com.drabenix.tlapi.boa.Transaction;
import com.drabenix.tlapi.boa.User;
import com.drabenix.tlapi.boa.ValidatingDocument;
import com.drabenix.tlapi.boa.WordList;
import com.drabenix.tlapi.boa.dataobjects.CallFunction;
import com.drabenix.tlapi.boa.dataobjects.Functions;
import com.drabenix.tlapi.boa.dataobjects.Name;
import com.drabenix.tlapi.boa.dataobjects.PotentialPrimaryKeyColumns;
import com.drabenix.tlapi.boa.dataobjects.PrimaryKeys;
import com.drabenix.tlapi.boa.exceptions.AuthenticationException;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.boa.exceptions.ConnectionException;
import com.drabenix.tlapi.boa.exceptions.LicenseExpiredException;
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.DataSource;
import com.drabenix.tlapi.xql.DataSourceFactory;
import com.drabenix.tlapi.xql.PreparedStatement;
import com.drabenix.tlapi.xql.QueryOption;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLAuthenticationException;
import com.drabenix.tlapi.xql.XQLConnectionException;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.tlapi.xql.XQLWarning;
import com.drabenix.tlapi.xql.impl.CachedResultSet;
import com.drabenix.tlapi.xql.impl.ConnectionImpl;
import com.drabenix.tlapi.xql.impl.ResultSetImpl;
import com.drabenix.tlapi.xql.impl.StatementImpl;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.ISODateParser;
import com.drabenix.util.TypedArrayList;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.config.ConfigurationParser;
import com.drabenix.util.config.ConfigurationParserException;
import com.drabenix.util.config.ConfigurationProperties;
import com.drabenix.util.config.dataobject.ConfigurationSettings;
import com.drabenix.util.config.dataobject.Root;
import com.drabenix.util.exception.ChainableException;
import com.drabenix.util.io.StreamHelper;
import com.drabenix.util.ntask.Processor;
import com.drabenix.util.ntask.ProcessorContext;
import com.drabenix.util.ntask.ProcessorFactory;
import com.drabenix.util.ntask.Worker;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceByPass;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.ExternalVariable;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSourceStream;
import com.drabenix.xquery.io.QueryIOException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import org.apache.xerces.parsers.SAXParser;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This class wraps the XQL access API and encapsulates the low-level
 * XQL calls needed to perform operations on the various BOA objects.
 *
 * Manages Business Objects. 
 *
 * Loads, lists and deletes business objects through XQL queries. Every query runs while holding
 * the static LOCK_CONNECTION, so only one query at a time is in flight across all DataManager
 * instances. Most calls get a peer connection and close it, with its statement, in a finally
 * block. Session lists (types 10 and 19) are the exception: they reuse m_xqlConnection and leave
 * it open.
 *
 * Each operation opens a peer connection, runs one statement and closes both in finally; most hold
 * the static LOCK_CONNECTION for the whole exchange, so calls are serialized across all instances.
 *
 * Class which acts as a bridge between the front-end user interface code and
 * the back-end XYZ DMS.  The regular DMS user API calls have been wrapped
 * into a single, synchronized format, facilitating simplified interaction
 * with the system.
 *
 * Runs XQuery statements on the server and turns the results into business objects. Each operation
 * opens a peer connection and a statement, then closes both, unless the connection is the shared
 * one.
 *
 * Each pipe takes element, attribute and text callbacks from the XML output sequence and builds
 * the structure returned by its getStore.
 */
public class DataManager implements DataManagerConstants {

  /**
   * Lock guarding the use of the server connections.
   */
  private static final boolean[] LOCK_CONNECTION = new boolean[]{};

  private Properties m_dsProperties;

  private DataSource m_xqlDataSource;

  private Connection m_xqlConnection;

  private static final PrepareQuery m_prepareQuery = new PrepareQuery();

  private String m_sessionId;

  private String m_currentlyRunningRequestId;

  private Map m_listWarnings;

  /**
   * When set (system property "debug.boa"), update queries are executed so that their results are checked.
   */
  private static final boolean PRINT_QUERY_RESULTS = Boolean.valueOf(System.getProperty("debug.boa", "false")).booleanValue();

  private Marshaller m_marshaller;

  /**
   * Whether the connection uses transactions by default.
   */
  private boolean m_defaultTransactionUsage = true;

  private final Hashtable _QueryOptions = new Hashtable();

  private String m_specVersion;

  /**
   * Static and reassigned by every constructor, so all instances write through the most recently
   * created writer.
   */
  private static PrintWriter m_logWriter;

  private static final boolean[] LOCK_LOGWRITER = {false};

  private static int UNIQUE_ID = 0;

  private static int WORKER_ID = 0;

  /**
   * Settings of the background processor pool.
   */
  protected static final ProcessorContext processor_context = new ProcessorContext() {
    // The pool grows from 1 to at most 3 workers, and an idle worker may be kept for up to 5000 ms
    // (5 s).
    public int getMaximumPoolSize() {
      return 3;
    }

    public int getMinimumPoolSize() {
      return 1;
    }

    public long getMaximumIdleTime() {
      return 5000L;
    }

    // Both logging hooks discard their input, so processor messages and exceptions are never
    // reported.
    public void logInfo(final Object source, final String message) {
    }

    public void logException(final Exception exception, final String message) {
    }

    // Daemon workers do not keep the JVM alive on exit.
    public boolean isDaemon() {
      return true;
    }
  };

  /**
   * Each instance owns its own processor, named with the counter value at creation; the first
   * instance gets DataManager.Processor[0].
   */
  private final Processor m_processor = ProcessorFactory.getProcessorFactory()
      .createProcessor("DataManager.Processor[" + UNIQUE_ID++ + "]", processor_context);

  public static final String QO_CHAR_ENCODING = "Character Encoding";
  public static final String QO_BINARY_ENCODING = "Binary Encoding";
  public static final String QO_VALIDATION_VERSION = "Validation Version";
  public static final String QO_ERROR_LEVEL = "Error Level";
  public static final String QO_XML_SPACE = "XML Whitespace Handling";
  public static final String QO_XQUERY_FLAGGER = "XQuery Flagger";
  public static final String QO_DECIMAL_SCALE = "Decimal Precision";
  public static final String QO_INBOUND_XFORMATION = "Inbound Transformation";
  public static final String QO_OUTBOUND_XFORMATION = "Outbound Transformation";
  public static final String QO_LOGGING_LEVEL = "Logging Level";
  public static final String QO_VALIDATION_MODE = "Validation Mode";
  public static final String QO_BASE_URI = "Base URI";
  public static final String QO_NO_RESULT = "Return No Results";

  private static final String[] QO_LIST = new String[]{QO_CHAR_ENCODING, QO_BINARY_ENCODING, QO_VALIDATION_VERSION,
      QO_ERROR_LEVEL, QO_XML_SPACE, QO_XQUERY_FLAGGER, QO_DECIMAL_SCALE, QO_INBOUND_XFORMATION,
      QO_OUTBOUND_XFORMATION, QO_LOGGING_LEVEL, QO_VALIDATION_MODE, QO_BASE_URI, QO_NO_RESULT};

  /**
   * Only the log writer and the list warnings are set; m_dsProperties stays null until the public
   * constructor runs.
   */
  DataManager() {
    m_logWriter = new PrintWriter(System.out, true);
    m_listWarnings = new HashMap();
  }

  public DataManager(final String serverURL, final int port, final int dports) {
    this();

    // A warning is displayed if the debugging output cannot be set up.
    try {
      // If this fails, m_marshaller stays null and construction still succeeds.
      m_marshaller = new Marshaller(m_logWriter);
    } catch (final IOException e) {
      System.err.println("Warning: Unable to print debugging for admin data: ");
    }

    m_dsProperties = new Properties();

    m_dsProperties.setProperty("remoteHost", serverURL);
    m_dsProperties.setProperty("remotePort", String.valueOf(port));
    // The third argument is stored under "port", separately from "remotePort".
    m_dsProperties.setProperty("port", String.valueOf(dports));
  }

  /**
   * Stores the values only; nothing reconnects until the next logon.
   */
  public final void setHostProperties(final String hostName, final int port, final int useSnapShots) throws BusinessObjectException {
    m_dsProperties.setProperty("remoteHost", hostName);
    m_dsProperties.setProperty("remotePort", String.valueOf(port));
    m_dsProperties.setProperty("port", String.valueOf(useSnapShots));
  }

  public final Session logon(final String username, final String password) throws BusinessObjectException {
    SessionImpl session = null;

    try {
      synchronized (LOCK_CONNECTION) {

        try {
          // The credentials stay in m_dsProperties after logon; saveUser reads "user-id" back from
          // here to tell whether the current user's password is being changed.
          m_dsProperties.put("user-id", username);
          m_dsProperties.put("password", password);

          // The data source is rebuilt from m_dsProperties on every logon, so changes made through
          // setHostProperties take effect only at the next logon.
          m_xqlDataSource = DataSourceFactory.getDataSource(m_dsProperties);
          // Resets the object factory
          new DataObjectFactory();
        } catch (final XQLException ex) {
          throw new BusinessObjectException(ex);
        }

        //if there is not user and password just get a connection without a
        // session.
        if (username == null || username.length() == 0) {
          //signon
          if (password != null && password.length() > 0) {
            throw new XQLException(new InvalidLoginOrPasswordException());
          }

          setConnection(m_xqlDataSource.getConnection());

        } else {
          //signon
          setConnection(m_xqlDataSource.getConnection(username, password));
          m_sessionId = m_xqlConnection.getSessionID();
          session = new SessionImpl(m_sessionId, this, username);
        }

        // Isolation level 2 when transactions are used by default, otherwise 0.
        m_xqlConnection.setTransactionIsolation(m_defaultTransactionUsage ? 2 : 0);
      }

      return session;
    } catch (final XQLConnectionException ex) {
      throw new ConnectionException(ex);
    } catch (final XQLAuthenticationException ex) {
      // Map the server error to the matching business object exception.
      final TLMessageEnabled tlException = ex.getTLException();
      if (tlException instanceof ExecutionException) {
        final String errorCode = ((ExecutionException) tlException).getErrorCode();
        // The session error code for an expired license is checked first and becomes
        // LicenseExpiredException; any ExecutionException code not listed here falls through to a
        // plain BusinessObjectException.
        if ("server-session-00005".equals(errorCode)) {
          throw new LicenseExpiredException(ex);
        }
        if ("server-user-00004".equals(errorCode)) {
          throw new AuthenticationException(ex);
        }
        if ("system-security-00001".equals(errorCode)) {
          throw new AuthenticationException(ex);
        }
        if ("system-io-00013".equals(errorCode)) {
          throw new ConnectionException(ex);
        }
        throw new BusinessObjectException(ex);
      }
      // This is the system-level AuthenticationException from the error package, not the
      // business-object class of the same simple name thrown below.
      if (tlException instanceof com.drabenix.error.system.AuthenticationException) {
        throw new AuthenticationException(ex);
      }
      if (tlException instanceof UnreachableHostException) {
        throw new ConnectionException(ex);
      }
      throw new BusinessObjectException(ex);
    } catch (final XQLException ex) {
      throw new BusinessObjectException(ex);
    }
  }

  public final void logoff() throws BusinessObjectException {
    try {
      // Without a session nothing is sent, so calling this twice is harmless.
      if (m_sessionId != null) {
        synchronized (LOCK_CONNECTION) {
          m_xqlConnection.logoff();
          m_sessionId = null;
        }
      }
    } catch (final XQLException e) {
      throw new BusinessObjectException(e);
    }
  }

  public final void disconnect() throws BusinessObjectException {
    try {
      synchronized (LOCK_CONNECTION) {
        logoff();

        // The connection is closed even when there was no session, such as after a logon without
        // user name.
        if (m_xqlConnection != null) {
          m_xqlConnection.close();
        }
      }
    } catch (final XQLException ex) {
      throw new BusinessObjectException(ex);
    }
  }

  public final void registerJavaFunction(final String id, final String content) throws BusinessObjectException {
    Statement statement = null;

    // Prepare the query with the function id
    final String[] arguments = new String[]{id};
    final String query = m_prepareQuery.prepare("register-java-function", arguments, null);

    // getBytes uses the platform default charset, so the module bytes depend on the JVM's encoding
    // setting.
    final BufferedInputStream module_data = new BufferedInputStream(new ByteArrayInputStream(content.getBytes()));

    Connection pooledConnection = null;

    try {
      // obtain pooled connection
      pooledConnection = getPeerConnection(this);

      // form a statement
      statement = pooledConnection.createStatement();

      // execute query with given input stream
      if (PRINT_QUERY_RESULTS) {
        // In debug mode the update is run as a query and its result drained, so a server error
        // inside the result is raised here rather than lost.
        statement.execute(query, module_data);
        drainToCheckForException(statement.getResultSet(), query);
      } else {
        statement.executeUpdate(query, module_data);
      }
    } catch (final XQLException ex) {
      throw new BusinessObjectException(ex);
    } finally {
      closeStatement(statement);
      closeConnection(pooledConnection);
    }
  }

  public final TypedArrayList listJavaFunctions(final String[] ids) throws BusinessObjectException {
    Statement statement = null;
    Connection pooledConnection = null;
    ResultSetImpl resultSet = null;
    JFPipe jfP = null;

    // ids {a, b} give //function[@descriptor-id=('a','b')].
    final String query = m_prepareQuery.prepare("list-java-functions") + "//function[@descriptor-id=("
                         + quotedIdSet(ids) + ")]";

    try {

      // collects the function descriptions of the result
      jfP = new JFPipe();

      // obtain a pooled connection
      pooledConnection = getPeerConnection(this);

      // form a statement
      statement = pooledConnection.createStatement();

      // obtain the resultset containing each id
      resultSet = (ResultSetImpl) statement.execute(query);

      // Transfer the outputs to the pipe.
      if (resultSet.next()) {
        resultSet.processOutputSequence(jfP);
      }
    } catch (final XQLException ex) {
      throw new BusinessObjectException(ex);
    } finally {
      closeStatement(statement);
      closeConnection(pooledConnection);
    }

    // The store holds whatever the pipe received, and stays empty when the result set had no first
    // item.
    return jfP.getStore();
  }

  public final void unregisterJavaFunction(final String[] ids) throws BusinessObjectException {
    // A null array is a no-op: no connection is taken and nothing is sent.
    if (ids == null) {
      return;
    }

    Connection pooledConnection = null;
    Statement statement = null;

    final int size = ids.length;
    // The count argument is "2" for two ids; an empty array gives an empty list and count "0".
    final String[] args = new String[]{quotedIdSet(ids), Integer.toString(size)};
    final String query = m_prepareQuery.prepare("unregister-java-functions", args, null);

    // unregister the functions in the server
    try {
      // obtain a pooled connection
      pooledConnection = getPeerConnection(this);

      // form a statement
      statement = pooledConnection.createStatement();
      // The "id" variable is bound once for every element, in array order.
      for (int i = 0; i < ids.length; i++) {
        statement.addStringVariable("id", ids[i]);
      }

      if (PRINT_QUERY_RESULTS) {
        statement.execute(query);
        drainToCheckForException(statement.getResultSet(), query);
      } else {
        statement.executeUpdate(query);
      }
    } catch (final XQLException ex) {
      throw new BusinessObjectException(ex);
    } finally {
      closeStatement(statement);
      closeConnection(pooledConnection);
    }
  }

  /**
   * Builds a quoted, comma-separated list; ids {a, b'c} give 'a','b''c'. Quotes in each id are
   * doubled so that it stays inside its string literal.
   */
  private static String quotedIdSet(final String[] ids) {
    final StringBuffer idSet = new StringBuffer();
    for (int i = 0; i < ids.length; i++) {
      if (i != 0) {
        idSet.append(',');
      }
      idSet.append("'");
      idSet.append(String.valueOf(ids[i]).replace("'", "''"));
      idSet.append("'");
    }
    return idSet.toString();
  }

  public final void undeployAdapter(final String id) throws BusinessObjectException {
    // A null id is a no-op, as in unregisterJavaFunction.
    if (id == null) {
      return;
    }

    Connection pooledConnection = null;
    Statement statement = null;

    final String[] arguments = new String[]{id};
    final String query = m_prepareQuery.prepare("undeploy-adapter", arguments, null);

    // undeploy the adapter in the server
    try {
      // obtain a pooled connection
      pooledConnection = getPeerConnection(this);

      // form a statement
      statement = pooledConnection.createStatement();
      statement.addStringVariable("id", id);

      if (PRINT_QUERY_RESULTS) {
        statement.execute(query);
        drainToCheckForException(statement.getResultSet(), query);
      } else {
        statement.executeUpdate(query);
      }
    } catch (final XQLException ex) {
      throw new BusinessObjectException(ex);
    } finally {
      closeStatement(statement);
      closeConnection(pooledConnection);
    }
  }

  public final Status getCacheStatus(final String snapshotName, final String databaseURI) throws BusinessObjectException {
    Connection pooledConnection = null;
    Statement statement = null;

    // Prepare the query with the database URI; quotes in it are doubled so that it stays inside the literal.
    final String query = "import module namespace cache = \"xdms:data-sources:"
                         + String.valueOf(databaseURI).replace("\"", "\"\"")
                         + ":cache\"; \n"
                         + "declare variable $uri as string external; \n"
                         + "cache:list-cache-population-status( $uri, true() )";

    try {
      pooledConnection = getPeerConnection(this, true);

      statement = pooledConnection.createStatement();
      // The snapshot name is bound as the external $uri variable instead of being spliced into the
      // query text.
      statement.setVariable("uri", "string", snapshotName);

      final ResultSet resultSet = statement.execute(query);

      final Status status = DataObjectFactory.createStatus(resultSet);
      return status;
    } catch (final Exception ex) {
      // Wrap any failure.
      throw new BusinessObjectException(ex);
    } finally {
      closeStatement(statement);
      closeConnection(pooledConnection);
    }
  }

  /**
   * Reads a log for the given date. Without a handler the result is returned as a stream,
   * otherwise it is sent to the handler and null is returned.
   */
  public final InputStream getLog(final Log log, final Calendar date, final OutputSequence handler)
      throws BusinessObjectException {
    DocumentInputStream stream = null;

    // Figure out the query string based on the input log name.
    try {
      String query = null;
      final String logname = log.getId();
      if ("logmanager.loggers.auditlog".equals(logname)) {
        query = m_prepareQuery.prepare("read-audit-log");
      } else if ("logmanager.loggers.tracelog".equals(logname)) {
        query = m_prepareQuery.prepare("read-trace-log");
      } else {
        final NotSupportedException ex = new NotSupportedException();
        ex.setArguments(log.getId());
        throw new BusinessObjectException(ex);
      }

      // Get the date in the proper format.
      final String dateStr = ISODateParser.getInstance().parse(date).substring(0, 10);

      synchronized (LOCK_CONNECTION) {
        final Connection pooledConnection = getPeerConnection(this, true);

        Statement statement = null;
        if (handler == null) {
          statement = pooledConnection.createStatement();
          statement.setVariable("date", "xs:date", dateStr);

          // Execute the query.
          final ResultSetImpl logResult;
          logResult = (ResultSetImpl) statement.execute(query);
          assert logResult != null : "Error: the result set should not be NULL.";
          final InputStream instream = processResultSet(query, logResult, true);
          // The statement and connection stay open here and are handed to the returned stream
          // together with the result data.
          stream = new DocumentInputStream(instream, statement, pooledConnection);
        } else {
          statement = pooledConnection.createStatement();
          statement.setVariable("date", "xs:date", dateStr);

          // Execute the query.
          final ResultSetImpl logResult;
          logResult = (ResultSetImpl) statement.execute(query);
          assert logResult != null : "Error: the result set should not be NULL.";

          // Only the first item of the result set is passed to the handler; an empty result sends
          // nothing and still returns null.
          if (logResult.next()) {
            logResult.processOutputSequence(handler);
          }
          statement.close();
          statement = null;
          closeConnection(pooledConnection);
        }
      }

      return stream;
    } catch (final XQLException e) {
      throw new BusinessObjectException(e);
    }
  }

  /**
   * Reads a log for the given date. Without a handler the result is returned as a stream,
   * otherwise it is sent to the handler and null is returned.
   */
  public final InputStream getLog(final Log log, final Calendar date, final ContentHandler handler)
      throws BusinessObjectException {
    DocumentInputStream stream = null;

    // Figure out the query string based on the input log name.
    try {
      String query = null;
      final String logname = log.getId();
      if ("logmanager.loggers.auditlog".equals(logname)) {
        query = m_prepareQuery.prepare("read-audit-log");
      } else if ("logmanager.loggers.tracelog".equals(logname)) {
        query = m_prepareQuery.prepare("read-trace-log");
      } else {
        final NotSupportedException ex = new NotSupportedException();
        ex.setArguments(log.getId());
        throw new BusinessObjectException(ex);
      }

      // Get the date in the proper format.
      final String dateStr = ISODateParser.getInstance().parse(date).substring(0, 10);

      synchronized (LOCK_CONNECTION) {
        final Connection pooledConnection = getPeerConnection(this, true);

        Statement statement = null;
        ResultSet logResult;
        if (handler == null) {
          statement = pooledConnection.createStatement();
          statement.setVariable("date", "xs:date", dateStr);

          // Execute the query.
          logResult = statement.execute(query);
          assert logResult != null : "Error: the result set should not be NULL.";
          final InputStream instream = processResultSet(query, logResult, true);
          // Same as the OutputSequence variant: the open statement and connection are handed to
          // the returned stream.
          stream = new DocumentInputStream(instream, statement, pooledConnection);
        } else {
          statement = pooledConnection.createStatement();
          statement.setVariable("date", "xs:date", dateStr);

          // Execute the query.
          logResult = statement.execute(query);
          assert logResult != null : "Error: the result set should not be NULL.";

          // Only the first item is sent to the ContentHandler; with an empty result the handler
          // receives nothing.
          if (logResult.next()) {
            logResult.process(handler);
          }
          statement.close();
          statement = null;
          closeConnection(pooledConnection);
        }
      }

      return stream;
    } catch (final XQLException e) {
      throw new BusinessObjectException(e);
    }

  }

  public final void clearLog(final Log log) throws BusinessObjectException {
    Connection pooledConnection = null;
    Statement statement = null;

    // Figure out the query string based on the input log name.
    String query;
    final String logname = log.getId();
    // Only the audit and trace logs can be cleared; any other log id is rejected before a
    // connection is taken.
    if ("logmanager.loggers.auditlog".equals(logname)) {
      query = m_prepareQuery.prepare("clear-audit-log");
    } else if ("logmanager.loggers.tracelog".equals(logname)) {
      query = m_prepareQuery.prepare("clear-trace-log");
    } else {
      final NotSupportedException ex = new NotSupportedException();
      ex.setArguments(log.getId());
      throw new BusinessObjectException(ex);
    }
    synchronized (LOCK_CONNECTION) {

      try {
        // obtain a pooled connection
        pooledConnection = getPeerConnection(this);
        statement = pooledConnection.createStatement();

        // Execute the query
        statement.executeUpdate(query);
      } catch (final XQLException ex) {
        throw new BusinessObjectException(ex);
      } finally {
        closeStatement(statement);
        closeConnection(pooledConnection);
      }
    }
  }

  public String getServerProductVersion() throws BusinessObjectException {
    String queryResult = null;
    Statement statement = null;
    ResultSet resultSet = null;
    String query = "tig:product-version()";

    // Acquire the connection lock.
    synchronized (LOCK_CONNECTION) {

      Connection pooledConnection = null;
      try {
        // obtain a pooled connection
        pooledConnection = getPeerConnection(this);
        statement = pooledConnection.createStatement();

        // Get the result set
        resultSet = statement.execute(query);
        // A result with no item is an error rather than a null version.
        if (resultSet.next()) {
          queryResult = resultSet.getString();
        } else {
          throw new BusinessObjectException("Unable to obtain the Product Version of the Server.");
        }
      } catch (final XQLException ex) {
        throw new BusinessObjectException(ex);
      } finally {
        closeStatement(statement);
        closeResultSet(resultSet);
        closeConnection(pooledConnection);
      }
    }

    return queryResult;
  }

  
  public String getServerXQueryVersion() throws BusinessObjectException {
    String queryResult = null;
    Statement statement = null;
    ResultSet resultSet = null;
    String query = "tig:default-xquery-version()";

    // Acquire the connection lock.
    synchronized (LOCK_CONNECTION) {

      Connection pooledConnection = null;
      try {
        // obtain a pooled connection
        pooledConnection = getPeerConnection(this);
        statement = pooledConnection.createStatement();

        // Get the result set
        resultSet = statement.execute(query);
        // A result with no item is an error rather than a null version.
        if (resultSet.next()) {
          queryResult = resultSet.getString();
        } else {
          throw new BusinessObjectException("Unable to obtain the Product Version of the Server.");
        }
      } catch (final XQLException ex) {
        throw new BusinessObjectException(ex);
      } finally {
        closeStatement(statement);
        closeResultSet(resultSet);
        closeConnection(pooledConnection);
      }
    }

    return queryResult;
  }

  public String getServerDatabaseVersion() throws BusinessObjectException {
    String queryResult = null;
    Statement statement = null;
    ResultSet resultSet = null;
    String query = "tig:database-version()";

    // Acquire the connection lock.
    synchronized (LOCK_CONNECTION) {

      Connection pooledConnection = null;
      try {
        // obtain a pooled connection
        pooledConnection = getPeerConnection(this);
        statement = pooledConnection.createStatement();

        // Get the result set
        resultSet = statement.execute(query);
        // A result with no item is an error rather than a null version.
        if (resultSet.next()) {
          queryResult = resultSet.getString();
        } else {
          throw new BusinessObjectException("Unable to obtain the Database Version of the Server.");
        }
      } catch (final XQLException ex) {
        throw new BusinessObjectException(ex);
      } finally {
        closeStatement(statement);
        closeResultSet(resultSet);
        closeConnection(pooledConnection);
      }
    }

    return queryResult;
  }


  /**
   * Creates the user, or alters it when alter is true.
   */
  public User saveUser(final User user, final boolean alter) throws BusinessObjectException {
    Statement statement = null;
    String query;

    // Get the proper query based on the operation required.
    if (alter) {
      query = m_prepareQuery.prepare("alter-user");
    } else {
      query = m_prepareQuery.prepare("create-user");
    }

    synchronized (LOCK_CONNECTION) {

      Connection pooledConnection = null;
      try {
        // obtain a pooled connection
        pooledConnection = getPeerConnection(this);

        // form a statement
        statement = pooledConnection.createStatement();

        // Bind the id, name and password as input streams.
        final InputStream[] streams = new InputStream[3];
        // Array order is id, name, password; the names are encoded with the platform default
        // charset.
        streams[0] = new ByteArrayInputStream(user.getId().getBytes());
        streams[1] = new ByteArrayInputStream(user.getName().getBytes());

        final String pwUserObj = user.getPassword();
        // Any value other than the hidden placeholder, null and empty included, counts as a
        // password change for the re-logon check below.
        final boolean passwordChange = !UserImpl.HIDDEN_PASSWORD.equals(pwUserObj);

        byte[] password;
        // The hidden placeholder, null and the empty string all send an empty password stream.
        if (UserImpl.HIDDEN_PASSWORD.equals(pwUserObj) ||
            pwUserObj == null || pwUserObj.length() == 0) {
          password = new byte[0];
        } else {
          password = pwUserObj.getBytes();
        }

        streams[2] = new ByteArrayInputStream(password);

        // The server flag is "locked", the inverse of isEnabled.
        statement.setVariable("locked", "xs:boolean", String.valueOf(!user.isEnabled()));

        String uri = user.getDefaultDatabaseURI();
        // On create a null default URI is sent as null; only on alter is it turned into "".
        if (uri == null && alter) {
          // an empty string is sent when no default is set
          uri = "";
        }
        statement.setVariable("defaultURI", "xs:string", uri);

        final TypedArrayList groupsOfUsers = user.getGroups();
        // Groups are sent only when creating; on alter the group list is left untouched.
        if (!alter) {
          // Get a String value from the group object and send that out
          // as a value.
          String groupId = null;
          // Only the first group goes with the create call; with no groups, null is bound.
          if (groupsOfUsers != null && groupsOfUsers.size() > 0) {
            groupId = ((Group) groupsOfUsers.get(0)).getId();
          }
          statement.setVariable("groups", "xs:string*", groupId);
        }

        if (PRINT_QUERY_RESULTS) {
          drainToCheckForException(statement.execute(query, streams), query);
        } else {
          statement.executeUpdate(query, streams);
        }

        // Warnings from the statement are attached to the user before the statement is closed in
        // the finally block.
        addWarningToBusinessObject(statement, user);

        // The user needs to logoff and logon if the current session's
        // password was changed.
        // Make initial call to create the user, then add each group
        // afterward.

        if (alter) {
          // If the user is changing his current password, we need to logoff
          // and logon again.
          if (passwordChange && m_dsProperties.getProperty("user-id").equals(user.getId())) {
            logoff();
            logon(user.getId(), user.getPassword());
          }
        } else {
          if (groupsOfUsers != null && groupsOfUsers.size() > 1) {
            // The first group was set in the same call; the others are
            // added afterwards, in one call.
            final TypedArrayList otherGroups = new TypedArrayList(Group.class);
            for (int i = 1; i < groupsOfUsers.size(); i++) {
              otherGroups.add(groupsOfUsers.get(i));
            }
            addGroupsToUser(user, otherGroups);
          }
        }
      } catch (final XQLException ex) {
        throw new BusinessObjectException(ex);
      } finally {
        closeStatement(statement);
        closeConnection(pooledConnection);
      }
    }
    return user;
  }

  /**
   * Creates the group, or alters it when alter is true.
   */
  public Group saveGroup(final Group group, final boolean alter) throws BusinessObjectException {
    Statement statement = null;
    String query;

    // Get the proper query based on the operation required.
    if (alter) {
      query = m_prepareQuery.prepare("alter-group");
    } else {
      query = m_prepareQuery.prepare("create-group");
    }

    synchronized (LOCK_CONNECTION) {

      Connection pooledConnection = null;
      try {
        // obtain a pooled connection
        pooledConnection = getPeerConnection(this);

        // form a statement
        statement = pooledConnection.createStatement();

        // Bind the variables for storage into database document
        final String id = group.getId();
        final String description = group.getDescription();

        // The group id is bound as the "name" variable and the description as "comment".
        statement.setVariable("name", "xs:string", id);
        statement.setVariable("comment", "xs:string", description);

        // Execute the query
        if (PRINT_QUERY_RESULTS) {
          statement.execute(query);
          drainToCheckForException(statement.getResultSet(), query);
        } else {
          statement.executeUpdate(query);
        }

        // Warnings are collected before the statement is closed.
        addWarningToBusinessObject(statement, group);
      } catch (final XQLException ex) {
        throw new BusinessObjectException(ex);
      } finally {
        closeStatement(statement);
        closeConnection(pooledConnection);
      }
    }

    return group;
  }

  public Server saveServer() {
    return null;
  }


  /**
   * Saves the (new) contents of this Database object in its native data source.
   * If <code>isUpdate</code> is true, save() will "update" an existing object; 
   * otherwise, it will "save" a new object.
   *
   * @param data the database to save
   * @param isUpdate boolean indicating this is an update, or a new save.
   *
   * @return the input Database object.
   *
   * @throws BusinessObjectException An exception occurred.
   */
  public Database saveDatabase(Database data, boolean isUpdate)
    throws BusinessObjectException {

    //The statement is returned by the database and contains the query itself.
    Statement statement = null;
    String query;

    //Prepare the appropriate query.
    if (isUpdate) {
      query = m_prepareQuery.prepare("update-database");
    } else {
      query = m_prepareQuery.prepare("create-database");
    }
    synchronized (LOCK_CONNECTION) {
	    ResultSet rs = null;
	    Connection cxn = null;
	    try {
	      //get the connection
	      cxn = getPeerConnection(this);
	      //retrieve a Statement object
	      statement = cxn.createStatement();
	
	      //set variables that were defined when the query was prepared
	      String parameterName;
	
	      parameterName = "name";
	      statement.setVariable(parameterName, "xs:string", data.getId());
	
	      //the description is stored as the database comment
	      parameterName = "comment";
	      statement.setVariable(parameterName, "xs:string",
	          data.getDescription());
	
	      if (isUpdate) {
	        parameterName = "new-name";
	        statement.setVariable(parameterName, "xs:string", data.getNewId());
	      }
	
	      //make the XQL call to execute this query, either drain the results, 
	      //if in debug mode, or print any returned message
	      if (PRINT_QUERY_RESULTS) {
	        statement.execute(query);
	        this.drainToCheckForException(statement.getResultSet(), query);
	      } else {
	        rs = statement.execute(query);
	        //if a message is returned, dump it to the console
	        if (rs.next()) {
	          System.out.println(rs.getString());
	        }
	        //now close this resultset
	        closeResultSet(rs);
	      }
	      addWarningToBusinessObject(statement, data);
	    } catch (XQLException e) {
	      throw new BusinessObjectException(e);
	    } finally {
	      closeStatement(statement);
	      closeConnection(cxn);
	    }
    } //end of synchronized block
    return data;
  } //end saveDatabase


//****************************************************************************
// 
// C O L L E C T I O N    S A V E  O P E R A T I O N S


	/**
   * Saves the contents of this NativeCollection object in this data source.
   * If <code>isUpdate</code> is true, this <code>save</code> method will 
   * update an existing object; otherwise, it will save a new object.
   * 
   * @param db the parent database of the collection
   * @param data the collection to update
   * @param isUpdate boolean indicating this is an update, or a new save.
   *
   * @return the input Collection object.
   * 
   * @throws BusinessObjectException An exception occurred.
   */  
  public Collection saveNativeCollection(
    Database db,
    NativeCollection data, 
    boolean isUpdate) throws BusinessObjectException {

    //The statement is returned by the database and contains the query itself.
    Statement statement = null;

    //Prepare the appropriate query.
    String query = null;

    
    //get the collection configuration from the proxy version of the collection
    String enableCompression;
    if(data.isCompressionEnabled()) {
    	enableCompression = "10";
    } else {
    	enableCompression = "0";
    }
    String collectionConfigurationData = 
      ((NativeCollectionProxy) data).buildNativeCollectionConfiguration(
        isUpdate, enableCompression);
    
	//get a reference to a connection
	Connection cxn = null;
    
    synchronized (LOCK_CONNECTION) {
    
		try {
		  ByteArrayInputStream template = null;
		  InputStream[] templateAsStream = null;
		  int sampleDocumentType = data.getSampleDocumentType();
	
		  try {
		    cxn = getPeerConnection(this);
	
		    String newCollectionId = constructURI(db.getId(), data.getId(), null);
	
		    if (isUpdate) {
		      //get the query string from the prepare query dictionary - the query 
		      //name indicates if the collection configuration was supplied or not
		      statement = cxn.createStatement();
		      
		      if (collectionConfigurationData == null) {
		        query = m_prepareQuery.prepare(
		          "update-collection-configuration-noSD");
		      } else {
		        query = m_prepareQuery.prepare("update-collection-configuration");
		      }
	
		      //set the variables in the update query
		      statement.setVariable("name", "xs:string", newCollectionId);
		      statement.setVariable("new-name", "xs:string", data.getNewId());
		      statement.setVariable("description", "xs:string", data.getDescription());
		
		      if (collectionConfigurationData != null) {
		        template = new ByteArrayInputStream(
		          collectionConfigurationData.getBytes());
		        //wrap the stream in a parameter array
		        templateAsStream = new InputStream[]{template};
		      }
	
		    } else {//the update flag is false, meaning this is a "save new object"
		      //get the collection template from the data object and pass it to the
		      //server so that it can be inserted into the database
		      template = new ByteArrayInputStream(
		        collectionConfigurationData.getBytes());
		      //determine what type of collection is being created and then construct
		      //the appropriate query from the prepared list of queries, based on the
		      //type of sample document used to create the collection
		      switch (sampleDocumentType) {
		        case 0: //empty collection
		          //get the query string
		          query = m_prepareQuery.prepare("create-empty-collection");
		          //build the statement object
		          statement =
		            buildCreateEmptyCollectionQuery(db, (Collection) data, cxn);
		          //the parameter array will contain only the config template itself
		          templateAsStream = new InputStream[1];
		          templateAsStream[0] = template;
		          break;
		
		        case 1: //instance document
		          //get the query string
		          query = m_prepareQuery.prepare("create-collection-from-document");
		          //build the statement object
		          statement =
		            buildCreateNativeCollectionFromXMLQuery(db, data, cxn);
		          //the parameter array will now contain the config template and sample 
		          //document
		          templateAsStream = new InputStream[2];
		          //add the template
		          templateAsStream[0] = template;
		          //add the sample as stream
		          templateAsStream[1] =
		            data.getSampleDocumentAsStream();
		          break;
		
		        case 2: //schema document
		          //the schema location is passed as a path parameter of the query
		          String[] constandPaths = new String[1];
		          constandPaths[0] = this.getPathToURL(data.getSampleDocumentURI());
		          //get the query template and piggy back the path anchor onto the query,
		          //then use the query string to instantiate the statement
		          query =
		            m_prepareQuery.prepare(
		              "create-collection-from-schema",
		              constandPaths,
		              null);
		          //build the statement object
		          statement =
		            buildCreateNativeCollectionFromSchemaQuery(db, data, cxn);
		          //the parameter array will contain only the config template itself
		          templateAsStream = new InputStream[1];
		          templateAsStream[0] = template;
		          break;
		
		        case 3: //DTD document
		          //get the query string
		          query = m_prepareQuery.prepare("create-collection-from-dtd");
		          //build the statement object
		          statement =
		            this.buildCreateNativeCollectionFromDTDQuery(db, (Collection) data, cxn);
		          //the parameter array will contain only the config template itself
		          templateAsStream = new InputStream[1];
		          templateAsStream[0] = template;
		          break;
		
		        default:
		          //invalid sample document type
		          throw new BusinessObjectException(new InvalidValidationTypeException());
		      }
		    }//end of create vs update
		
		    //now that the query is prepared and all variables are set, just make the 
		    //XQL call to execute this query, either drain the results, if in debug 
		    //mode, or use executeUpdate()
		    if (PRINT_QUERY_RESULTS) {
		      if (templateAsStream != null) {
		        statement.execute(query, templateAsStream);
		      } else {
		        statement.execute(query);
		      }
		      this.drainToCheckForException(statement.getResultSet(), query);
		    } else {
		      statement.executeUpdate(query, templateAsStream);
		    }
		
		    //now after everything else is done, rename the collection
		    CollectionProxy dataAsProxy = (CollectionProxy) data;
		    //apply the new name to the collection object
		    dataAsProxy.rename();
		    
		    //finally, save all of the fulltext data
		    saveFTInfo(data);
  		
		    addWarningToBusinessObject(statement, data);
		
		  } catch (XQLException e) {
		    BusinessObjectException moo = new BusinessObjectException(e);
		    throw moo;
		  }
		} finally {
		  closeStatement(statement);
		  closeConnection(cxn);
		}
	} //end of synchronized block
	return data;
  } //end of save native collection
  
 
	/**
	 * Saves the contents of this Collection object in this data source.
	 * If <code>isUpdate</code> is true, this <code>save</code> method will 
	 * "update" an existing object; otherwise, it will "save" a new object.
	 * 
	 * @param db the parent database of the collection
	 * @param data the collection to update
	 * @param isUpdate boolean indicating this is an update, or a new save.
	 *
	 * @return the input Collection object.
	 * 
	 * @throws BusinessObjectException An exception occurred.
	 */  
	public final SQLCollection saveSQLCollection(
	Database db,
	SQLCollection data, 
	boolean isUpdate) throws BusinessObjectException {

	//The statement is returned by the database and contains the query itself.
	Statement statement = null;
		
	//build the collection configuration
	String collectionConfigurationData =
	buildSQLCollectionConfiguration(data);
	
	ByteArrayInputStream template =
	new ByteArrayInputStream(collectionConfigurationData.getBytes());
	
	//get a reference to a connection
	Connection cxn = null;
	//sync the entire sequence of code so that it is thread safe and only one connection
	//is ever issued at a time
	synchronized (LOCK_CONNECTION) {
	
		try {
		  int sampleDocumentType = data.getSampleDocumentType();
	
		  cxn = getPeerConnection(this);
	
		  try {
		    String query;
		    String newCollectionId = constructURI(db.getId(), data.getId(), null);
		
		    if (isUpdate) {
		      //get the query string from the prepare query dictionary and 
		      //turn it into an XQuery update query for the collection
		      statement = cxn.createStatement();
		      query = m_prepareQuery.prepare(
		        "update-collection-configuration");
		
		      //set the variables in the update query
		      statement.setVariable("name", "xs:string", newCollectionId);
		      statement.setVariable("description", "xs:string", data.getDescription());
		      statement.setVariable("new-name", "xs:string", data.getNewId());
		
		    } else {
		      //determine what type of collection is being created and then construct
		      //the appropriate query from the prepared list of queries, based on the
		      //type of sample document used to create the collection
		      switch (sampleDocumentType) {
		        case 2: //schema document
		          //the schema location is passed as a path parameter of the query
		          String[] constandPaths = new String[1];
		          constandPaths[0] = this.getPathToURL(data.getSampleDocumentURI());
		          //get the query template and piggy back the path anchor onto the query, then use the 
		          //query string to instantiate the statement
		          query = m_prepareQuery.prepare(
		            "create-collection-from-schema",
		            constandPaths,
		            null);
		          //build the statement object
		          statement =
		            buildCreateNativeCollectionFromSchemaQuery(db, data, cxn);
		          break;
		
		        default:
		          //get the query string
		          query = m_prepareQuery.prepare("create-empty-collection");
		          //build the statement object
		          statement = buildCreateEmptyCollectionQuery(db, (Collection) data, cxn);
		          break;
		      }
		
		    }//end of create vs update
		
		    //now that the query is prepared and all variables are set, just make the 
		    //XQL call to execute this query, either drain the results, if in debug 
		    //mode, or use executeUpdate()
		    if (PRINT_QUERY_RESULTS) {
		      statement.execute(query, template);
		      this.drainToCheckForException(statement.getResultSet(), query);
		    } else {
		      statement.executeUpdate(query, template);
		    }
		
		    addWarningToBusinessObject(statement, data);
		
		  } catch (XQLException e) {
		    BusinessObjectException moo = new BusinessObjectException(e);
		    throw moo;
		  }
	
		} finally {
		closeStatement(statement);
		closeConnection(cxn);
		}
	} //end of synchronized block
	
	return data;
	} //end of save sql collection


//****************************************************************************
// 
// N A T I V E    D A T A   S O U R C E    S A V E  O P E R A T I O N S


/**
 * Saves the contents of this NativeDataSource object in this data source.
 * If <code>isUpdate</code> is true, this <code>save</code> method will 
 * "update" an existing object; otherwise, it will "save" a new object.
 *
 * @param adapterObj the parent adapter
 * @param data the data source to save
 * @param isUpdate boolean indicating this is an update, or a new save.
 *
 * @return the input Native Data Source object.
 *
 * @throws BusinessObjectException An exception occurred.
 */
public final NativeDataSource saveNativeDataSource(
Adapter adapterObj,
NativeDataSource data, 
boolean isUpdate) throws BusinessObjectException{

//The statement is returned by the database and contains the query itself.
Statement statement = null;
Connection cxn = null;

//prepare the save query
String query;
if (isUpdate) {
//get the query string from the prepare query dictionary for updating the data source
query = m_prepareQuery.prepare("update-datasource");

} else {
//Add a new DataSource resource to the adapter
query = m_prepareQuery.prepare("create-datasource");
}

//serialize connection use between threads
synchronized (LOCK_CONNECTION) {
try {
  cxn = getPeerConnection(this);
  //create the statement object
  statement = cxn.createStatement();
  //set the values of the prepared variables
  String pathname;

  pathname = "name";
  statement.setVariable(pathname, "xs:string", data.getId());
  pathname = "parent";
  statement.setVariable(pathname, "xs:string", adapterObj.getId());
  pathname = "description";
  statement.setVariable(pathname, "xs:string", data.getDescription());

  //get the configuration data from the data source object and create a 
  //binary stream for execution
  String datasourceConfigurationData = 
    data.buildDataSourceConfiguration();
  ByteArrayInputStream template =
    new ByteArrayInputStream(datasourceConfigurationData.getBytes());
  //wrap the stream in a parameter array
  InputStream[] templateStreamArray = new InputStream[1];
  templateStreamArray[0] = template;
  //make the XQL call to execute this query, either drain the results, if in 
  //debug mode, or use executeUpdate()
  if (PRINT_QUERY_RESULTS) {
    statement.execute(query, templateStreamArray);
    this.drainToCheckForException(statement.getResultSet(), query);
  } else {
    statement.executeUpdate(query, templateStreamArray);
  }

} catch (XQLException e) {
  BusinessObjectException moo = new BusinessObjectException(e);
  throw moo;
} finally {
  closeStatement(statement);
  closeConnection(cxn);
}
} //end of synchronized block
return data;
} //end saveNativeDataSource


//****************************************************************************
// 
// S Q L   D A T A   S O U R C E    S A V E  O P E R A T I O N S

/**
 * Saves the contents of this SQLDataSource object in this data source.
 * If <code>isUpdate</code> is true, this <code>save</code> method will 
 * "update" an existing object; otherwise, it will "save" a new object.
 *
 * @param adapterObj the parent adapter
 * @param data the data source to save
 * @param isUpdate boolean indicating this is an update, or a new save.
 *
 * @return the input SQL Data Source object.
 *
 * @throws BusinessObjectException An exception occurred.
 */
public final SQLDataSource saveSQLDataSource(
Adapter adapterObj,
SQLDataSource data,
boolean isUpdate) throws BusinessObjectException{

//The statement is returned by the database and contains the query itself.
Statement statement = null;
Connection cxn = null;

//prepare the save SQL datasource query
String query;
if (isUpdate) {
//get the query string from the prepare query dictionary for updating the data source
query = m_prepareQuery.prepare("update-datasource");
} else {
//Add a new DataSource resource to the adapter
query = m_prepareQuery.prepare("create-datasource");
}

//serialize connection use between threads
synchronized (LOCK_CONNECTION) {
try {
  cxn = getPeerConnection(this);
  //create the statement object
  statement = cxn.createStatement();
  //set the values of the prepared variables
  String pathname;

  pathname = "name";
  statement.setVariable(pathname, "xs:string", data.getId());
  pathname = "parent";
  statement.setVariable(pathname, "xs:string", adapterObj.getId());
  pathname = "description";
  statement.setVariable(pathname, "xs:string", data.getDescription());

  //get the configuration data from the data source object and create a 
  //binary stream for execution
  String datasourceConfigurationData = 
    data.buildDataSourceConfiguration();
  ByteArrayInputStream template =
    new ByteArrayInputStream(datasourceConfigurationData.getBytes());
  //wrap the stream in a parameter array
  InputStream[] templateStreamArray = new InputStream[1];
  templateStreamArray[0] = template;
  //make the XQL call to execute this query, either drain the results, if in 
  //debug mode, or use executeUpdate()
  if (PRINT_QUERY_RESULTS) {
    statement.execute(query, templateStreamArray);
    this.drainToCheckForException(statement.getResultSet(), query);
  } else {
    statement.executeUpdate(query, templateStreamArray);
  }

  addWarningToBusinessObject(statement, data);

} catch (XQLException e) {
  BusinessObjectException moo = new BusinessObjectException(e);
  throw moo;
} finally {
  closeStatement(statement);
  closeConnection(cxn);
}
} //end of synchronized block
return data;
} //end saveSQLDataSource


//****************************************************************************
// 
// M I S C    D A T A   S O U R C E    S A V E  O P E R A T I O N S


/**
 * Saves the contents of this MiscDataSource object in this data source.
 * If <code>isUpdate</code> is true, this <code>save</code> method will 
 * "update" an existing object; otherwise, it will "save" a new object.
 *
 * @param adapterObj the parent adapter
 * @param data the data source to save
 * @param isUpdate boolean indicating this is an update, or a new save.
 *
 * @return the input Misc Data Source object.
 *
 * @throws BusinessObjectException An exception occurred.
 */
public final com.drabenix.tlapi.boa.DataSource saveMiscDataSource(
Adapter adapterObj,
MiscDataSource data,
boolean isUpdate) throws BusinessObjectException {

//The statement is returned by the database and contains the query itself.
Statement statement = null;
Connection cxn = null;
//prepare the save Misc datasource query
String query;
if (isUpdate) {
//get the query string from the prepare query dictionary for updating the data source
query = m_prepareQuery.prepare("update-datasource");

} else {
//Add a new DataSource resource to the adapter
query = m_prepareQuery.prepare("create-datasource");
}

//serialize connection use between threads
synchronized (LOCK_CONNECTION) {

try {
  cxn = getPeerConnection(this);
  //create the statement object
  statement = cxn.createStatement();
  //set the values of the prepared variables
  String pathname;

  pathname = "name";
  statement.setVariable(pathname, "xs:string", data.getId());
  pathname = "parent";
  statement.setVariable(pathname, "xs:string", adapterObj.getId());
  pathname = "description";
  statement.setVariable(pathname, "xs:string", data.getDescription());

  //get the configuration data from the data source object and create a 
  //binary stream for execution
  String datasourceConfigurationData = 
    data.buildDataSourceConfiguration();
  ByteArrayInputStream template =
    new ByteArrayInputStream(datasourceConfigurationData.getBytes());
  //wrap the stream in a parameter array
  InputStream[] templateStreamArray = new InputStream[1];
  templateStreamArray[0] = template;
  //make the XQL call to execute this query, either drain the results, if in 
  //debug mode, or use executeUpdate()
  if (PRINT_QUERY_RESULTS) {
    statement.execute(query, templateStreamArray);
    this.drainToCheckForException(statement.getResultSet(), query);
  } else {
    statement.executeUpdate(query, templateStreamArray);
  }

  addWarningToBusinessObject(statement, data);

} catch (XQLException e) {
  BusinessObjectException moo = new BusinessObjectException(e);
  throw moo;
} finally {
  closeStatement(statement);
  closeConnection(cxn);
}
} //end of synchronized block
return data;
} //end saveMiscDataSource


    
//****************************************************************************
// 
// D OC U M E N T    S A V E  O P E R A T I O N S


/**
 * Saves the contents of this Document object in this data source.
 * If <code>isUpdate</code> is true, this <code>save</code> method will 
 * "update" an existing object; otherwise, it will "save" a new object.
 *
 * @param data the collection to update
 * @param doc the document to update
 * @param isUpdate boolean indicating this is an update of a document, or a new save.
 * @param isBinary boolean indicating if this is a binary document 
 * @param validate boolean indicating if this document should be validated while inserting
 *
 * @return the input Document object.
 *
 * @throws BusinessObjectException An exception occurred, or the document is
 *  not a proxy implementation.
 */
public Document saveDocument(
Collection data,
Document doc,
boolean isUpdate,
boolean isBinary,
boolean validate) throws BusinessObjectException {

//The statement is returned by the database and contains the query itself.
Statement statement = null;
Connection cxn = null;
String query;
String fullDocumentURI = null;

//a ClassCastException here means the document is not a DocumentProxy
try {
//get a uri for the document before continuing - use the database name, 
//collection name and document id to construct it
fullDocumentURI = constructURI(data.getParentDatabase().getId(), data.getId(), doc.getId());
//now create the path array for this URI
String[] fullDocumentPath = new String[]{fullDocumentURI};

if (isUpdate) {
  //replace the contents of a document
  if (isBinary) {
    //binary replace
    query = m_prepareQuery.prepare("replace-binary-document", fullDocumentPath, null);
  } else if (validate) {
    //the document will be validated as replaced if the validation switch is set
    query = m_prepareQuery.prepare("replace-document-validate", fullDocumentPath, null);
  } else {
    //replace a XML document without validation
    query = m_prepareQuery.prepare("replace-document", fullDocumentPath, null);
  }
} else { //insert a new document
  if (isBinary) {
    //binary insert
    query = m_prepareQuery.prepare("insert-binary-document", fullDocumentPath, null);
  } else if (validate) {
    //XML document insert that has validation
    query = m_prepareQuery.prepare("insert-document-validate", fullDocumentPath, null);
  } else {
    //xml document insert without validation
    query = m_prepareQuery.prepare("insert-document", fullDocumentPath, null);
  }
} //end of define query

synchronized (LOCK_CONNECTION) {
  try {
    //First, make a connection to the server
    cxn = getPeerConnection(this);

    //now get a statement to work with from the connection
    statement = cxn.createStatement();

    //bind the document URI to its placeholder in the query
    String uriVariable = "document-uri";
    statement.setVariable(uriVariable, "xs:string", fullDocumentURI);

    //set the validation version and, unless it is unspecified, the whitespace
    //handling of the document
    statement.setQueryOption(QueryOption.VALIDATION_VERSION, doc.getValidationVersion());
    
    if (!"unspecified".equals(doc.getWhitespaceSpec())) {
      statement.setQueryOption(QueryOption.XMLSPACE, doc.getWhitespaceSpec());
    }

    //The insert statement executes differently based on if this is an insert of a 
    //document with a user-supplied name, or a system generated name.  In the latter 
    //case, the generated document URI comes back in the ResultSet.
    if ((doc.getId() == null) || (doc.getId().length() == 0)) {
      //Set the channel for the document and execute the query
      ResultSet rs = statement.execute(query, doc.getInputStream());
      //there should always be a return value here!
      String CREATEDtextValue;
      assert rs != null : "Error: the result set should not be NULL.";
      //the string value returns the full document URI - we really only 
      //want the last entry in that path, so lastindexof will get that index 
      //and substring will grab the textual representation of that id
      byte[] rsAsBytes = StreamHelper.copy(
        this.processResultSet(query, rs, false));
      CREATEDtextValue = new String(rsAsBytes, "UTF-8");
      int beginIndex = CREATEDtextValue.lastIndexOf('/') + 1;
      CREATEDtextValue = CREATEDtextValue.substring(beginIndex);

      //and now set this new Document ID into the Document object passed in.
      DocumentProxy docProxy = (DocumentProxy) doc;
      docProxy.setSystemGeneratedId(CREATEDtextValue);
    } else {
      //either drain the results, if in debug mode, or use executeUpdate()
      if (PRINT_QUERY_RESULTS) {
        ResultSet rs = statement.execute(query, doc.getInputStream());
        drainToCheckForException(rs, query);
      } else {
        statement.executeUpdate(query, doc.getInputStream());
      }
    }

    addWarningToBusinessObject(statement, doc);
  } catch (IOException e) {
    throw new BusinessObjectException(e);
  } catch (XQLException e) {
    BusinessObjectException moo = new BusinessObjectException(e);
    throw moo;
  } finally {
    closeStatement(statement);
    closeConnection(cxn);
  }
} //end of synchronized block

} catch (ClassCastException cce) {
BusinessObjectException moo = new BusinessObjectException(new ImplRequiredException(cce));
throw moo;
}
return doc;
}//end of save document






/**
 * Saves the contents of one or more Document objects in their native Collection.
 * If the "isUpdate" flag is true, this <code>save</code> method will 
 * "update" existing objects; otherwise, it will "save" new objects.
 *
 * @param data the Collection to update and all sub-objects
 * @param docArray the Document array for insertion
 * @param flags A HashMap containing the necessary binary and validation flags for this operation.
 *
 * @return the result of the operation wrapped in a DataReport object.
 *
 * @throws BusinessObjectException An exception occurred. 
 */
public final synchronized DataReport saveDocuments(
Collection data, 
Document[] docArray,
HashMap flags) throws BusinessObjectException {

//return an empty report if there is nothing to save
if ((docArray == null) || (docArray.length == 0)) {
return new DataReport(new Document[0], new DataReport.ErrorReport());
}
int numberOfDocs = docArray.length;

//The statement is returned by the database and contains the query itself.
Statement statement = null;
Connection cxn = null;
int isolation = 2;

synchronized (LOCK_CONNECTION) {
//Prepare the appropriate query.
try {
  String collectionInstanceDatabaseName = data.getParentDatabase().getId();
  String collectionInstanceCollectionName = data.getId();

  cxn = getPeerConnection(this);
  isolation = cxn.getTransactionIsolation();
  statement = cxn.createStatement();

  String[] dynamicPathPiece = new String[]{Integer.toString(numberOfDocs)};
  String query = null;

  //get the flags for this operation
  boolean useFileName = ((Boolean) flags.get(Collection.FIELD_USE_FILENAME)).booleanValue();
  boolean isBinary = ((Boolean) flags.get("isBinary")).booleanValue();
  boolean isUpdate = ((Boolean) flags.get("isUpdate")).booleanValue();
  boolean implicitValidation = ((Boolean) flags.get("implicitValidation")).booleanValue();

  //Based on the boolean flags set, grab the corresponding query and insert all of the dynamic
  //strings into the appropriate slots
  if (isBinary) {
    if (isUpdate) {
      query = "replace-binary-documents";
    } else {
      query = "insert-binary-documents";
    }
  } else if (!isBinary && !implicitValidation) {
    if (isUpdate) {
      query = "replace-documents";
    } else {
      query = "insert-documents";
    }
  } else if (!isBinary && implicitValidation) {
    if (isUpdate) {
      query = "replace-documents-validate";
    } else {
      query = "insert-documents-validate";
    }
  }
  String preparedQuery = m_prepareQuery.prepare(
    query,
    dynamicPathPiece,
    null);

  //we want to use the doc id as the base URI for documents in two cases
  //(1) the operation is an update and (2) the operation is an insert but 
  //the use filename flag is set and the collection is Native
  boolean useEmbeddedId = (isUpdate || (useFileName && data.isNative()));

  //then build the variable strings for the statement
  for (int count = 0; count < numberOfDocs; ++count) {
    String fullDocumentURI =
      constructURI(
        collectionInstanceDatabaseName,
        collectionInstanceCollectionName,
        useEmbeddedId ? docArray[count].getId() : "");
    //now I have the document URI - either add it to the query or set it
    String URIvariableName = "document-uri";
    if (count == 0) {
      statement.setStringVariable(URIvariableName, fullDocumentURI);
    } else {
      statement.addStringVariable(URIvariableName, fullDocumentURI);
    }
  }

  //the validation version is passed in as an Integer
  String validationVersion =
    ((Integer) flags.get("version")).toString();
  statement.setQueryOption(QueryOption.VALIDATION_VERSION, validationVersion);

  //Based on the error reporting flag passed in, set the appropriate error reporting 
  //level in the query - if stopping on error, only show errors
  String errorReportingLevel = ((Boolean) flags.get("stopOnError")).booleanValue() ? "errors_only" : "nothing";
  statement.setQueryOption(QueryOption.ERROR_REPORT_LEVEL, errorReportingLevel);

  //Set the supplied whitespace handling option
  String whitespaceHandling = ((Boolean) flags.get("whitespace")).booleanValue() ? "preserve" : "strip";
  statement.setQueryOption(QueryOption.XMLSPACE, whitespaceHandling);

  InputStream[] docContent = new InputStream[numberOfDocs];
  for (int count = 0; count < numberOfDocs; ++count) {
    docContent[count] = docArray[count].getInputStream();
  }

  //lower the transaction isolation for the bulk call; it is restored
  //after the call is made
  cxn.setTransactionIsolation(0);
  //now make the call to execute docs insert and just let the normal exception be thrown
  ResultSet rs = statement.execute(preparedQuery, docContent);
  return getDocumentsFromResultSet(rs, data, flags);

} catch (XQLException e) {
  BusinessObjectException moo = new BusinessObjectException(e);
  throw moo;
} finally {
  closeStatement(statement);
  //restore the transaction isolation
  try {
    cxn.setTransactionIsolation(isolation);
  } catch (XQLException e) {
    e.printStackTrace();
  }
  closeConnection(cxn);
}
} //end of synchronized block
} //end of saveDocuments


//end of DAO save methods
//****************************************************************************






//****************************************************************************
// 
// A D A P T E R   S A V E  O P E R A T I O N S


/**
 * Saving an Adapter is not implemented.
 *
 * @return always null.
 */
public Adapter saveAdapter() {
//Nothing to save yet!
return null;
}






//****************************************************************************
// 
// C O N F I G U R A T I O N    S A V E  O P E R A T I O N S


/**
 * Saves the contents of this Configuration object in the server.
 *
 * @param data the configuration to save
 *
 * @return the input Configuration object.
 *
 * @throws BusinessObjectException An exception occurred, like settings data was invalid.
 */
public final Configuration saveConfiguration(Configuration data)
throws BusinessObjectException {

//The statement is returned by the database and contains the query itself.
Statement statement = null;
Connection cxn = null;

String query = m_prepareQuery.prepare(
  "update-configuration-settings");

//serialize connection use between threads
synchronized (LOCK_CONNECTION) {
try {
  cxn = getPeerConnection(this);
  //create the statement object
  statement = cxn.createStatement();

  //get the server settings data from the configuration object
  Object serverSettings = ((ConfigurationImpl) data).getDataObject();
  //marshall the data as a stream
  StringWriter marshalledServerSettings = new StringWriter();
  Marshaller.marshal(serverSettings, marshalledServerSettings);
  String serverSettingsData = marshalledServerSettings.toString();
  //create a binary stream for execution
  ByteArrayInputStream template =
    new ByteArrayInputStream(serverSettingsData.getBytes());
  //make the XQL call to execute this query, either drain the results, if in 
  //debug mode, or use executeUpdate()
  if (PRINT_QUERY_RESULTS) {
    statement.execute(query, template);
    this.drainToCheckForException(statement.getResultSet(), query);
  } else {
    statement.executeUpdate(query, template);
  }
  addWarningToBusinessObject(statement, data);
} catch (MarshalException e) {
  throw new BusinessObjectException(e);
} catch (ValidationException e) {
  throw new BusinessObjectException(e);
} catch (XQLException e) {
  //something bad happened trying to save the contents
  throw new BusinessObjectException(e);
} finally {
  closeStatement(statement);
  closeConnection(cxn);
}
} //end of synchronized block
return data;

}




//****************************************************************************
// 
// P A T H   A L I A S   S A V E  O P E R A T I O N S

/**
 * Saves the contents of this PathAlias object in this data source.
 * If <code>isUpdate</code> is true, this <code>save</code> method will 
 * "update" an existing object; otherwise, it will "save" a new object.
 *
 * @param data the path alias to save
 * @param isUpdate boolean indicating this is an update, or a new save.
 *
 * @return the input PathAlias object.
 *
 * @throws BusinessObjectException An exception occurred.
 */
public PathAlias savePathAlias(
PathAlias data, 
boolean isUpdate) throws BusinessObjectException {

//The statement is returned by the database and contains the query itself.
Statement statement = null;
Connection cxn = null;

//Prepare the appropriate query.
String query;

if (isUpdate) {
//get the query string from the prepare query dictionary for updating the path alias
query = m_prepareQuery.prepare("update-path-alias");

} else {

//get the query string from the prepare query dictionary for creating the path alias
query = m_prepareQuery.prepare("create-path-alias");
}


//serialize connection use between threads
synchronized (LOCK_CONNECTION) {

//now create the db query based on isUpdate bool
try {
  cxn = getPeerConnection(this);
  //create the statement object
  statement = cxn.createStatement();

  //set the values of the prepared variables
  String pathname;

  pathname = "pathAliasId";
  statement.setVariable(pathname, "xs:string", data.getId());

  pathname = "path";
  statement.setVariable(pathname, "xs:string", data.getPath());

  //make the XQL call to execute this query, either drain the results, if in 
  //debug mode, or use executeUpdate()
  if (PRINT_QUERY_RESULTS) {
    statement.execute(query);
    this.drainToCheckForException(statement.getResultSet(), query);
  } else {
    statement.executeUpdate(query);
  }

  addWarningToBusinessObject(statement, data);

} catch (XQLException e) {
  BusinessObjectException moo = new BusinessObjectException(e);
  throw moo;
} finally {
  closeStatement(statement);
  closeConnection(cxn);
}
} //end of synchronized block
return data;
}



public void deleteBackup(String name) throws BusinessObjectException{
	Statement statement = null;
	Connection cxn = null;
	StringBuffer sb = new StringBuffer();
	sb.append("import module namespace backup = 'xdms:data-sources:root:backup-restore'; ");
	sb.append("backup:drop('");
	//quotes are doubled so the value stays inside the string literal
	sb.append(String.valueOf(name).replace("'", "''"));
	sb.append("')");
    String query = sb.toString();
    
	synchronized (LOCK_CONNECTION) {
		try {
		  cxn = getPeerConnection(this);
		  //create the statement object
		  statement = cxn.createStatement();
		  
		  //make the XQL call to execute this query, either with execute(), if in 
		  //debug mode, or use executeUpdate()
		  if (PRINT_QUERY_RESULTS) {
		    statement.execute(query);
		  } else {
		    statement.executeUpdate(query);
		  }
		} catch (XQLException e) {
			throw new BusinessObjectException(e);
		} finally {
		closeStatement(statement);
		closeConnection(cxn);
		}
	} //end of synchronized block
}


public void runBackup(String name, String type) throws BusinessObjectException{
	Statement statement = null;
	Connection cxn = null;
    StringBuffer sb = new StringBuffer();
	sb.append("import module namespace backup = 'xdms:data-sources:root:backup-restore'; ");
	sb.append("backup:run('");
	//quotes are doubled so the values stay inside the string literals
	sb.append(String.valueOf(name).replace("'", "''") + "','");
	sb.append(type.toUpperCase().replace("'", "''") + "',");
	sb.append("false())");
    String query = sb.toString();
    
	synchronized (LOCK_CONNECTION) {
		try {
		  cxn = getPeerConnection(this);
		  //create the statement object
		  statement = cxn.createStatement();
		  
		  //make the XQL call to execute this query, either with execute(), if in 
		  //debug mode, or use executeUpdate()
		  if (PRINT_QUERY_RESULTS) {
		    statement.execute(query);
		  } else {
		    statement.executeUpdate(query);
		  }
		} catch (XQLException e) {
			throw new BusinessObjectException(e);
		} finally {
		closeStatement(statement);
		closeConnection(cxn);
		}
	} //end of synchronized block
}


public void alterBackup(HashMap fields) throws BusinessObjectException{
	Statement statement = null;
	Connection cxn = null;
    StringBuffer sb = new StringBuffer();
    sb.append("import module namespace backup = 'xdms:data-sources:root:backup-restore'; ");
	sb.append("backup:alter('");
	//quotes are doubled so the values stay inside the string literals
	sb.append(String.valueOf(fields.get("name")).replace("'", "''") + "','");
	sb.append(String.valueOf(fields.get("description")).replace("'", "''") + "','");
	sb.append(String.valueOf(fields.get("path-alias")).replace("'", "''") + "',");
	sb.append("("+(fields.get("objectsReview") == null ? "" : fields.get("objectsReview")) + ")");
	sb.append(processBackupSchedule(fields));
	sb.append(")");
    String query = sb.toString();
    
	synchronized (LOCK_CONNECTION) {
		try {
		  cxn = getPeerConnection(this);
		  //create the statement object
		  statement = cxn.createStatement();
		  
		  //make the XQL call to execute this query, either with execute(), if in 
		  //debug mode, or use executeUpdate()
		  if (PRINT_QUERY_RESULTS) {
		    statement.execute(query);
		  } else {
		    statement.executeUpdate(query);
		  }
		} catch (XQLException e) {
			throw new BusinessObjectException(e);
		} finally {
		closeStatement(statement);
		closeConnection(cxn);
		}
	} //end of synchronized block
}




	/**
	 * Escapes a value for use inside an apostrophe-delimited XQuery string literal.
	 */
	private static String quoteLiteral(Object value)
	{
		String s = String.valueOf(value);
		return s.replace("&", "&amp;").replace("'", "''");
	}

	/**
	 * Builds the schedule sequence appended to the backup:create call, or
	 * an empty string when no day has a full or incremental backup.
	 */
	private String processBackupSchedule(HashMap hm)
	{
		String begin = "23:00:00";
		Date beginTime = (Date) hm.get("startTime");
		if (beginTime != null)
		{
			String tempBegin = beginTime.toString();
			if (tempBegin != null && tempBegin.length() > 0)
				begin = tempBegin.substring(11, 19);
		}
		String[] weekDays = { "Monday", "Tuesday", "Wednesday", "Thursday",
				"Friday", "Saturday", "Sunday" };
		Vector<String> full = new Vector<String>();
		Vector<String> incremental = new Vector<String>();
		String status = "active";
		Boolean in = (Boolean) hm.get("inactive");
		if (in != null && in.booleanValue() == true)
			status = "inactive";

		for (int i = 0; i < weekDays.length; i++)
		{
			String aday = (String) hm.get(weekDays[i].toLowerCase());
			if (aday.equalsIgnoreCase("full"))
				full.add(weekDays[i]);
			else if (aday.equalsIgnoreCase("incremental"))
				incremental.add(weekDays[i]);
		}
		if (full.size() == 0 && incremental.size() == 0)
			return "";
		StringBuffer buff = new StringBuffer();
		buff.append(",(");
		if (full.size() > 0)
		{
			buff.append("<schedule type='FULL' status='"+status+"'>");
			buff.append("<recurs every='week' ");
			buff.append(" begin='" + begin + "' period='1' days='");
			for (int i = 0; i < full.size(); i++)
				buff.append(full.elementAt(i) + " ");
			buff.append("'");
			buff.append("/></schedule>");
		}
		if (incremental.size() > 0)
		{
			if (full.size() > 0)
				buff.append(",");
			if (incremental.size() > 0)
			{
				buff.append("<schedule type='INCREMENTAL' status='"+status+"'>");
				buff.append("<recurs every='week' ");
				buff.append(" begin='" + begin + "' period='1' days='");
				for (int i = 0; i < incremental.size(); i++)
					buff.append(incremental.elementAt(i) + " ");
				buff.append("'");
				buff.append("/></schedule>");
			}
		}
		buff.append(")");

		return buff.toString();
	}

	public void createBackup(HashMap hm) throws BusinessObjectException
	{
		StringBuffer buff = new StringBuffer();
		Statement _statement = null;
		Connection _connection = null;

		buff.append("import module namespace backup = 'xdms:data-sources:root:backup-restore'; ");
		buff.append("backup:create('");
		buff.append(quoteLiteral(hm.get("name")) + "','");
		buff.append(quoteLiteral(hm.get("description")) + "','");
		buff.append(quoteLiteral(hm.get("path-alias")) + "'");
		String reviewObjects = (String) hm.get("objectsReview");
		if (reviewObjects != null && reviewObjects.length() > 0)
			buff.append(",(" + reviewObjects + ")");
		buff.append(processBackupSchedule(hm));

		buff.append(")");
		String query = buff.toString();

		synchronized (LOCK_CONNECTION)
		{
			try
			{
				_connection = getPeerConnection(this);
				_statement = _connection.createStatement();
				if (PRINT_QUERY_RESULTS)
				{
					_statement.execute(query);
				} else
				{
					_statement.executeUpdate(query);
				}

			} catch (XQLException e)
			{
				throw new BusinessObjectException(e);
			} finally
			{
				closeStatement(_statement);
				closeConnection(_connection);
			}
		}

	}

    public void createRestore(HashMap hm)
    throws BusinessObjectException
    {
        StringBuffer buff = new StringBuffer();
        Statement _statement = null;
        Connection _connection = null;

        buff.append("import module namespace backup = 'xdms:data-sources:root:backup-restore'; ");

        buff.append("backup:restore('");

        buff.append("file:///"+quoteLiteral(hm.get("full"))+"',");
        
        String increment = (String) hm.get("incremental");
        if (increment!=null && increment.length()>0)
        	buff.append("'file:///"+quoteLiteral(hm.get("incremental"))+"',");
       
        buff.append("(" + hm.get("objectsReview") + ")");
        buff.append(",false())");
        
        String query = buff.toString();

        synchronized (LOCK_CONNECTION)
        {
            try
            {
                _connection = getPeerConnection(this);
                _statement = _connection.createStatement();
                if (PRINT_QUERY_RESULTS)
                {
                    _statement.execute(query);
                } else
                {
                    _statement.executeUpdate(query);

                }

            } catch (XQLException e)
            {
                throw new BusinessObjectException(e);
            } finally
            {
                closeStatement(_statement);
                closeConnection(_connection);

            }
        }

    }

	public final BackupInstruction saveBackupInstruction(BackupInstructionProxy proxy)
	throws BusinessObjectException
	{
		final String[] WEEKDAY_TEXT = { "monday", "tuesday", "wednesday",
				"thursday", "friday", "saturday", "sunday" };
		StringBuffer buff = new StringBuffer();
		Statement _statement = null;
		Connection _connection = null;

		buff.append("declare namespace x = 'root'; ");
		
		for (int i = 0; i < 7; i++)
		{
			buff.append("x:alter-server-backup-schedule('" + 
							WEEKDAY_TEXT[i] + "', '" + 
						BackupInstructionProxy.BACKUP_TYPES.get( 
								new Integer(proxy.getBackupTypeForDay(i))) + 
								"')");
				buff.append(", ");
		}
		
		buff.append("x:alter-server-backup('" + quoteLiteral(proxy.getNewId()) 
					+ "', '"  + quoteLiteral(proxy.getDescription()) 
					+ "', '" + quoteLiteral(proxy.getPathAlias().getId()) + "', " 
					+ "xs:string('" + quoteLiteral(proxy.getTimeOfDayAsString()) 
					+":00'), "
					+ proxy.isActive() + "() )"
				 );

		String query = buff.toString();
		
		synchronized (LOCK_CONNECTION)
		{
			try
			{
				_connection = getPeerConnection(this);
				_statement = _connection.createStatement();
				if (PRINT_QUERY_RESULTS)
				{
					_statement.execute(query);
					drainToCheckForException(_statement.getResultSet(), query);
				} else
				{
					_statement.executeUpdate(query);
				}
				addWarningToBusinessObject(_statement, proxy);

			} catch (XQLException e)
			{
				throw new BusinessObjectException(e);
			} finally
			{
				closeStatement(_statement);
				closeConnection(_connection);
			}
		}

		return proxy;
	}

	public final void savePermissionsByGroup(Securable s, String type, Properties p)
	throws BusinessObjectException
	{
		BusinessObject boss = (BusinessObject) s;
		String uri;
		PreparedStatement pre = null;
		Connection _connection = null;
		try
		{
			if (s instanceof Database)
			{
				uri = constructURI(((Database) s).getId(), null, null);
			} 
			else if (s instanceof Collection)
			{
				Collection c = (Collection) s;
				uri = constructURI(c.getParentDatabase().getId(), c.getId(), null);
			}
			else if (s instanceof StoredProcedure)
			{
				StoredProcedure sp = (StoredProcedure) s;
				uri = sp.getURI();
			} 
			else
			{
				UnknownOwnerException uoe = new UnknownOwnerException();
				uoe.setArguments(s.getClass().toString());
				throw new BusinessObjectException(uoe);
			}
			String query = m_prepareQuery.prepare("update-permissions-by-group");
			synchronized (LOCK_CONNECTION)
			{
				try
				{
					_connection = getPeerConnection(this);
					pre = _connection.createPreparedStatement(query);
					Enumeration e = p.propertyNames();
					boolean null_type = true;
					while (e.hasMoreElements())
					{
						String key = (String) e.nextElement();
						String val = p.getProperty(key);
						if (val.equalsIgnoreCase("true")) {
							pre.addStringVariable("type",key);
							null_type = false;
						}
					}
					if (null_type) pre.setStringVariable("type", null);
					pre.setStringVariable("uri", uri);
					pre.setStringVariable("groups", type);
					if (PRINT_QUERY_RESULTS)
					{
						pre.execute();
						drainToCheckForException(pre.getResultSet(), query);
					} else
					{
						pre.executeUpdate();
					}
					addWarningToBusinessObject(pre, boss);
				} catch (XQLException e)
				{
					throw new BusinessObjectException(e);
				} finally
				{
					closeStatement(pre);
					closeConnection(_connection);
				}
			}
		} catch (ClassCastException ce)
		{
			throw new BusinessObjectException(new ImplRequiredException(ce));
		}
	}

	public final User loadUser(String name) throws BusinessObjectException
	{
		String query = m_prepareQuery.prepare("read-user");
		Statement _statement = null;
		Connection _connection = null;

		synchronized (LOCK_CONNECTION)
		{
			try
			{
				_connection = getPeerConnection(this);
				_statement = _connection.createStatement();
				_statement.setVariable("user-id", "xs:string", name);
				ResultSet rs = _statement.execute(query);

				assert rs != null : "Error: the result set should not be NULL.";

				UserDescriptor descriptor = DataObjectFactory.createUserDescriptor(rs);
				logDataObject(query, descriptor);
				UserImpl impl = new UserImpl(name, this);
				impl.setDataObject(descriptor);
				impl.setPassword(UserImpl.HIDDEN_PASSWORD);
				return impl;
			} catch (ResultNotReturnedException rnre)
			{
				rnre.setArguments("No User found with name: " + name);
				throw new BusinessObjectException(rnre);
			} catch (XQLException xqle)
			{
				throw new BusinessObjectException(xqle);
			} finally
			{
				closeStatement(_statement);
				closeConnection(_connection);
			}
		}
	}

	public final Group loadGroup(String name) throws BusinessObjectException
	{
		String query = m_prepareQuery.prepare("read-group");
		Statement _statement = null;
		Connection _connection = null;
		synchronized (LOCK_CONNECTION)
		{
			try
			{
				_connection = getPeerConnection(this);
				_statement = _connection.createStatement();
				_statement.setVariable("group-id", "xs:string", name);

				ResultSet rs = _statement.execute(query);

				assert rs != null : "Error: the result set should not be NULL.";

				GroupDescriptor descriptor = DataObjectFactory.createGroupDescriptor(rs);
				logDataObject(query, descriptor);
				GroupImpl impl = new GroupImpl(name, this);
				impl.setDataObject(descriptor);
				return impl;
			} catch (ResultNotReturnedException rnre)
			{
				rnre.setArguments("No Group found with name: " + name);
				throw new BusinessObjectException(rnre);
			} catch (XQLException xqle)
			{
				throw new BusinessObjectException(xqle);
			} finally
			{
				closeStatement(_statement);
				closeConnection(_connection);
			}
		}
	}

	public Database loadDatabase(String name) throws BusinessObjectException
	{
		String query = m_prepareQuery.prepare("read-database");
		Statement _statement = null;
		Connection _connection = null;

		synchronized (LOCK_CONNECTION)
		{
			try
			{
				_connection = getPeerConnection(this);
				_statement = _connection.createStatement();
				_statement.setVariable("name", "xs:string", name);

				ResultSet rs = _statement.execute(query);

				assert rs != null : "Error: the result set should not be NULL.";

				DatabaseDescriptor descriptor = DataObjectFactory.createDatabaseDescriptor(rs);
				logDataObject(query, descriptor);
				DatabaseImpl impl = new DatabaseImpl(name, this);
				impl.setDataObject(descriptor);
				return impl;
			} catch (ResultNotReturnedException rnre)
			{
				rnre.setArguments("No Database found with name: " + name);
				throw new BusinessObjectException(rnre);
			} catch (XQLException xqle)
			{
				throw new BusinessObjectException(xqle);
			} finally
			{
				closeStatement(_statement);
				closeConnection(_connection);
			}
		}
	}

	public final TypedArrayList getAllBackupElements(String name)
	throws BusinessObjectException
	{
		StringBuffer buff = new StringBuffer();
		Statement _statement = null;
		Connection _connection = null;
		
		buff.append("import module namespace backup = 'xdms:data-sources:root:backup-restore'; ");
		buff.append("backup:describe('file:///");
		buff.append(quoteLiteral(name) + "')");
		String query = buff.toString();
		
		ResultSetImpl rs = null;
		synchronized (LOCK_CONNECTION)
		{
			try
			{
				_connection = getPeerConnection(this);
				_statement = _connection.createStatement();
				rs = (ResultSetImpl) _statement
				.execute(query);
			} catch (XQLException xqle)
			{
				throw new BusinessObjectException(xqle);
			}
		}

		DescribeBackupPipe sp = null;
		try
		{
			sp = new DescribeBackupPipe();
			if (rs.next())
				rs.processOutputSequence(sp);
		} catch (XQLException e)
		{
			throw new BusinessObjectException(e);
		} finally
		{
			closeStatement(_statement);
			closeConnection(_connection);
		}

		return sp.getStore();
	}

    public TypedArrayList getBackupInfo(ResultSetImpl rs) throws BusinessObjectException
    {
        BackupPipe sp = null;
        try
		{
			sp = new BackupPipe();
			if (rs.next())
				rs.processOutputSequence(sp);

		} catch (XQLException e)
		{
			throw new BusinessObjectException(e);
		}
        return sp.getStore();

    }

    public TypedArrayList getRestoreInfo(ResultSetImpl rs) throws BusinessObjectException
    {
        RestorePipe sp = null;
        try
		{
			sp = new RestorePipe();
			if (rs.next())
				rs.processOutputSequence(sp);

		} catch (XQLException e)
		{
			throw new BusinessObjectException(e);
		}
        return sp.getStore();

    }

	public TypedArrayList getJavaFunctionInfo() throws BusinessObjectException
	{
		Statement _statement = null;
		Connection _connection = null;

		String query = m_prepareQuery.prepare("list-java-functions");

		JFPipe sp = null;
		try
		{
			sp = new JFPipe();
			_connection = getPeerConnection(this);
			_statement = _connection.createStatement();
			ResultSetImpl rs = (ResultSetImpl) _statement.execute(query);

			if (rs.next())
				rs.processOutputSequence(sp);

		} catch (XQLException e)
		{
			throw new BusinessObjectException(e);
		} finally
		{
			closeStatement(_statement);
			closeConnection(_connection);
		}

		return sp.getStore();
	}	

	
	public void getStoredProcedureList(OutputSequence out) throws BusinessObjectException {
		Statement _statement = null;
		Connection _connection = null;

		String query = m_prepareQuery.prepare("list-storedprocs");

		try
		{
			
			_connection = getPeerConnection(this);
			_statement = _connection.createStatement();
			ResultSetImpl rs = (ResultSetImpl) _statement.execute(query);

			if (rs.next())
				rs.processOutputSequence(out);

		} catch (XQLException e)
		{
			throw new BusinessObjectException(e);
		} finally
		{
			closeStatement(_statement);
			closeConnection(_connection);
		}
		
	}
	
	public Functions getStoredProcedureList() throws BusinessObjectException {
		Statement statement = null;
		Connection connection = null;

		String query = m_prepareQuery.prepare("list-storedprocs");

		try
		{
			connection = getPeerConnection(this);
			statement = connection.createStatement();
			return DataObjectFactory.createFunctions( (ResultSetImpl) statement.execute(query));
			
		} catch (Exception e)
		{
			throw new BusinessObjectException(e);
		} finally
		{
			closeStatement(statement);
			closeConnection(connection);
		}
		
	}
	
	
	public List getModuleList() throws BusinessObjectException {
		Statement _statement = null;
		Connection _connection = null;

		String query = "tig:list-modules()";

		try
		{
			
			_connection = getPeerConnection(this);
			_statement = _connection.createStatement();
			ResultSetImpl rs = (ResultSetImpl) _statement.execute(query);

			java.util.List r = new ArrayList();
			while (rs.next())
				r.add(rs.getString());
			return r;
			
		} catch (Exception e)
		{
			throw new BusinessObjectException(e);
		} finally
		{
			closeStatement(_statement);
			closeConnection(_connection);
		}
		
	}

	protected Map getStoredProcedurePermissions(Server server)
			throws BusinessObjectException
	{
		Statement _statement = null;
		Connection _connection = null;

		String query = m_prepareQuery.prepare("list-storedprocs-permissions");

		SPPipe sp = null;
		try
		{
			sp = new SPPipe();
			_connection = getPeerConnection(this);
			_statement = _connection.createStatement();
			ResultSetImpl rs = (ResultSetImpl) _statement.execute(query);

			if (rs.next())
				rs.processOutputSequence(sp);

		} catch (XQLException e)
		{
			throw new BusinessObjectException(e);
		} finally
		{
			closeStatement(_statement);
			closeConnection(_connection);
		}

		return sp.getStore();
	}

	public void saveStoredProcedure(String name, String script)
			throws BusinessObjectException
	{
		Statement _statement = null;
		String query = m_prepareQuery.prepare("save-storedproc");
		Connection _connection = null;

		try
		{
			_connection = getPeerConnection(this);
			_statement = _connection.createStatement();
			_statement.setVariable("name", "xs:string", name);
			_statement.setVariable("query", "xs:string", script);
			_statement.executeUpdate(query);
		} catch (XQLException xqle)
		{
			throw new BusinessObjectException(xqle);
		} finally
		{
			closeStatement(_statement);
			closeConnection(_connection);
		}
	}

	public void deleteStoredProcedure(String name)
			throws BusinessObjectException
	{
		Statement _statement = null;
		String query = m_prepareQuery.prepare("delete-storedproc");
		Connection _connection = null;

		try
		{
			_connection = getPeerConnection(this);
			_statement = _connection.createStatement();
			_statement.setVariable("name", "xs:string", name);

			ResultSet rs = _statement.execute(query);
			if (!rs.next())
				throw new BusinessObjectException("NO RESULT");
			System.out.println("Result is: " + rs.getString());

			rs.close();

		} catch (XQLException xqle)
		{
			throw new BusinessObjectException(xqle);
		} finally
		{
			closeStatement(_statement);
			closeConnection(_connection);
		}
	}

	public Collection loadCollection(Database db, String name, boolean direct)
			throws BusinessObjectException
	{
		String query = m_prepareQuery.prepare("read-collection");
		Statement _statement = null;
		Connection _connection = null;

		synchronized (LOCK_CONNECTION)
		{
			try
			{
				_connection = getPeerConnection(this);
				_statement = _connection.createStatement();
				_statement.setVariable("parent-database", "xs:string", db.getId());
				_statement.setVariable("name", "xs:string", name);

				ResultSet rs = _statement.execute(query);

				assert rs != null : "Error: the result set should not be NULL.";

				CollectionDescriptor descriptor = DataObjectFactory.createCollectionDescriptor(rs);
				logDataObject(query, descriptor);
				CollectionImpl impl;
				Collection result;

				Object storageData = descriptor.getStorageData();
				if (storageData instanceof SQLStorageData)
				{
					impl = new SQLCollectionImpl(name, db, this);
					if (direct)
						result = impl;
					else
						result = new SQLCollectionProxy(name, db, impl);
				} 
				else if (storageData instanceof CacheStorageData)
				{
					impl = new CacheCollectionImpl(name, db, this);
					if (direct)
						result = impl;
					else
						result = new CacheCollectionProxy(name, db, impl);
				} 
				else
				{
					impl = new NativeCollectionImpl(name, db, this);
					if (direct)
						result = impl;
					else
						result = new NativeCollectionProxy(name, db, impl);
				}

				impl.setDataObject(descriptor);
				return result;
			} catch (ResultNotReturnedException rnre)
			{
				rnre.setArguments("No Collection found with name: " + name);
				throw new BusinessObjectException(rnre);
			} catch (XQLException xqle)
			{
				throw new BusinessObjectException(xqle);
			} finally
			{
				closeStatement(_statement);
				closeConnection(_connection);
			}
		}

	}

	public final int countDocuments(Collection collection)
			throws BusinessObjectException
	{
		String query = m_prepareQuery.prepare("count-documents");
		Statement _statement = null;
		Connection _connection = null;

		// Substitute the collection URI into the query template.
		String modifiedQuery = setCollectionURIInQuery(query, collection);

		synchronized (LOCK_CONNECTION)
		{
			try
			{
				_connection = getPeerConnection(this);
				_statement = _connection.createStatement();

				ResultSet rs = _statement.execute(modifiedQuery);

				assert rs != null : "Error: the result set should not be NULL.";
				int result;
				byte[] buffer = StreamHelper.copy(processResultSet(modifiedQuery,
						rs, false));
				result = Integer
						.parseInt(new String(buffer, "UTF-8"));
				return result;

			} catch (Exception xqle)
			{
				throw new BusinessObjectException(xqle);
			} finally
			{
				closeStatement(_statement);
				closeConnection(_connection);
			}
		}
	}



    
    public com.drabenix.tlapi.boa.DataSource loadDataSource(String name, Adapter adapter)
    throws BusinessObjectException
    {
        // Retrieve--------------------------------------------------------
        String  query                 =  m_prepareQuery.prepare("read-datasource");
        Statement   statement         =  null;
        Connection  conn              =  null;
        DataSourceImpl  dsImpl        =  null;
        
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                conn = getPeerConnection(this);
                
                statement = conn.createStatement();
                
                statement.setVariable( "name", "xs:string", name );
                
                ResultSet  resultSet  =  statement.execute(query);
                
                assert  resultSet != null
                    :  "Error: the result set should not be NULL.";
                
                DatasourceDescriptor  dsDescriptor  =  DataObjectFactory.createDatasourceDescriptor( resultSet );
                
                logDataObject( query, dsDescriptor );
                
                // the kind of instance data decides which implementation is created
                if ( dsDescriptor.getInstanceData() != null
                    &&
                    ! ( dsDescriptor.getInstanceData() instanceof TLXDatasourceInstanceData ) )
                {
                    if ( dsDescriptor.getInstanceData() != null
                        &&
                        ! ( dsDescriptor.getInstanceData() instanceof SQLDatasourceInstanceData ) )
                    {
                        if ( dsDescriptor.getInstanceData() != null
                            &&
                            ! ( dsDescriptor.getInstanceData() instanceof CacheDataSourceInstanceData ) )
                        {
                            if ( adapter == null )
                            {
                                adapter  =  new AdapterProxy("Unknown");
                            }
                             
                            dsImpl  =  new MiscDataSourceImpl( name, adapter, this );
                        }
                        else
                        {
                            if ( adapter == null )
                            {
                                adapter  =  new AdapterProxy("Unknown");
                            }
                             
                            dsImpl  =  new CacheDataSourceImpl( name, adapter, this );
                        }
                    }
                    else
                    {
                        if ( adapter == null )
                        {
                            adapter  =  new AdapterProxy("JDBC");
                        }
                         
                        dsImpl  =  new SQLDataSourceImpl( name, adapter, this );
                    }
                }
                else
                {
                    if ( adapter == null )
                    {
                        adapter  =  new AdapterProxy("Native");
                    }
                    
                    dsImpl  =  new NativeDataSourceImpl( name, adapter, this, null, null );
                }
                
                ( (AdapterProxy) adapter ).setDataManager(this);
                
                dsImpl.setDataObject(dsDescriptor);
            }
            catch (ResultNotReturnedException resultNotReturnedException)
            {
                resultNotReturnedException.setArguments("No DataSource found with name: " + name );
                
                throw new BusinessObjectException(resultNotReturnedException);
            }
            catch (XQLException xqlException)
            {
                throw new BusinessObjectException(xqlException);
            }
            finally
            {
                closeStatement(statement);
                
                closeConnection(conn);
            }
        }
        
        return dsImpl;
    }

    public void dropCacheService(com.drabenix.tlapi.boa.DataSource ds, String namespaceUri, String localName)
    throws BusinessObjectException
    {
        Connection  conn      =  null;
        Statement   statement =  null;
        List        wNames    =  new ArrayList();
        
        try
        {
            conn = getPeerConnection(this, true);
            
            statement = conn.createStatement();
            
            statement.setVariable("dsName", "string", ds.getId());
            
            StringBuffer  query = new StringBuffer();
            
            // import module
            query.append("import module namespace cache = \"xdms:data-sources:").append(ds.getId()).append(":cache\"; \n");

            query.append("declare variable $ns as string external; ");

            query.append("declare variable $name as string external; ");

            query.append("cache:drop-service( QName( $ns, $name ) )");
            
            statement.setStringVariable("ns", namespaceUri);

            statement.setStringVariable("name", localName);
            
            statement.executeUpdate(query.toString());
        }
        catch ( Exception e )
        {
            throw new BusinessObjectException(e);
        }
        finally
        {
            closeStatement(statement);
            
            closeConnection(conn);
        }
    }
    
    public void createCacheService(CacheDataSource ds, CacheService service)
    throws BusinessObjectException
    {
        Connection  conn      =  null;
        Statement   statement =  null;
        List        wNames    =  new ArrayList();
        
        try
        {
            conn = getPeerConnection(this, true);
            
            statement = conn.createStatement();
            
            String  configuration = ( (CacheServiceProxy) service ).buildConfiguration();
            
            StringBuffer query = new StringBuffer();
            
            // import module
            query.append("import module namespace cache = \"xdms:data-sources:").append(ds.getId()).append(":cache\"; \n");

            query.append("declare variable $description as string external; ");

            query.append("cache:create-service( ").append( configuration ).append( ", $description )");
            
            statement.setStringVariable("description", service.getDescription());
            
            statement.executeUpdate(query.toString());
        }
        catch ( Exception e )
        {
            throw new BusinessObjectException(e);
        }
        finally
        {
            closeStatement(statement);
            
            closeConnection(conn);
        }
    }

    public List loadCacheServices(com.drabenix.tlapi.boa.DataSource ds)
    throws BusinessObjectException
    {
        Connection  conn      =  null;
        Statement   statement =  null;
        List        services  =  new ArrayList();
        
        try
        {
            conn = getPeerConnection(this, true);
            
            statement = conn.createStatement();
            
            statement.setVariable("dsName", "string", ds.getId());
            
            StringBuffer  query = new StringBuffer();
            
            // import module
            query.append("import module namespace cache = \"xdms:data-sources:").append(ds.getId()).append(":cache\"; \n");

            query.append("cache:list-cached-services()");
            
            ResultSet  resultSet  =  statement.execute(query.toString());
            
            while ( resultSet.next() )
            {
                // create the data object
                CacheServiceDescriptor  csDescriptor =  DataObjectFactory.createCacheServiceDescriptor( resultSet );
                
                String  serviceName  =  csDescriptor.getConfiguration().getService().getName();
                
                // create implementation class
                CacheServiceImpl  csImpl  =  new CacheServiceImpl( serviceName, (CacheDataSource) ds, this );
                
                // set the descriptor
                csImpl.setDataObject( csDescriptor );
                
                services.add( new CacheServiceProxy( serviceName, (CacheDataSource) ds, csImpl ) );
            }
        }
        catch ( Exception e )
        {
            throw new BusinessObjectException(e);
        }
        finally
        {
            closeStatement(statement);
            
            closeConnection(conn);
        }
        
        return services;
    }

    public void refreshCacheCollection(com.drabenix.tlapi.boa.DataSource ds, Collection col)
    throws BusinessObjectException
    {
        Connection  conn      =  null;
        Statement   statement =  null;
        
        try
        {
            conn = getPeerConnection(this, true);
            
            statement = conn.createStatement();
            
            StringBuffer query = new StringBuffer();
            
            // import module
            query.append("import module namespace cache = \"xdms:data-sources:").append(ds.getId()).append(":cache\"; \n");

            query.append("declare variable $uri as string external; ");

            query.append("cache:refresh( $uri )");
            
            statement.setVariable("uri", "string", "tig:///" + col.getParentDatabase().getId() + "/" + col.getId() );
            
            statement.executeUpdate(query.toString());
        }
        catch ( Exception e )
        {
            throw new BusinessObjectException(e);
        }
        finally
        {
            closeStatement(statement);
            
            closeConnection(conn);
        }
    }

    public Functions findWebServiceFunctions(String namespaceUri, String operation, String port)
    throws BusinessObjectException
    {
        StringBuffer  query  =  new StringBuffer();
        
        // construct the xquery
        query.append("import service namespace sw='").append(escapeLiteral(namespaceUri)).append("'");
        
        if ( operation != null && ! "".equals(operation) )
        {
            query.append(" operation ").append(checkName(operation));
        }
        
        if ( port != null && ! "".equals(port) )
        {
            query.append(" port ").append(checkName(port));
        }
        
        query.append("; \n");
        
        query.append("wsdl:describe-in-scope-operations()");
        
        // query the database
        Connection  conn      =  null;
        Statement   statement =  null;
        
        try
        {
            conn = getPeerConnection(this, true);
            
            statement = conn.createStatement();
            
            ResultSet  resultSet  =  statement.execute(query.toString());
            
            return DataObjectFactory.createFunctions( resultSet );
        }
        catch ( Exception e )
        {
            throw new BusinessObjectException(e);
        }
        finally
        {
            closeStatement(statement);
            
            closeConnection(conn);
        }
    }

    private static String escapeLiteral(String value)
    {
        if ( value == null )
        {
            return null;
        }
        
        return value.replace("&", "&amp;").replace("'", "''");
    }

    private static String checkName(String name)
    throws BusinessObjectException
    {
        for ( int i = 0; i < name.length(); i++ )
        {
            char  c  =  name.charAt(i);
            
            if ( ! ( Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == ':' ) )
            {
                throw new BusinessObjectException( new IllegalArgumentException("Invalid name: " + name) );
            }
        }
        
        return name;
    }

    public Functions findModuleFunctions(String namespaceUri)
    throws BusinessObjectException
    {
        StringBuffer  query       =  new StringBuffer();
        Connection    conn        =  null;
        Statement     statement   =  null;
        ResultSet     resultSet   =  null;
        
        // construct the xquery
        
        try
        {
            if ( namespaceUri != null && ! "".equals(namespaceUri) )
            {
                query.append("declare variable $module as string external; ");

                query.append("tig:list-functions( $module )");
            }
            else
            {
                query.append("tig:list-functions()");
            }
            
            // query the database
            conn = getPeerConnection(this, true);
            
            statement = conn.createStatement();
            
            statement.setStringVariable("module", namespaceUri);
            
            resultSet  =  statement.execute(query.toString());
            
            return DataObjectFactory.createFunctions( resultSet );
        }
        catch ( Exception e )
        {
            throw new BusinessObjectException(e);
        }
        finally
        {
            closeStatement(statement);
            
            closeConnection(conn);
        }
    }

    public String findNamepsaceForFunctionPrefix(String prefix) throws BusinessObjectException
    {
        StringBuffer  query  =  new StringBuffer();
        Connection    conn        =  null;
        Statement     statement   =  null;
        ResultSet     resultSet   =  null;
        
        // construct the xquery
        
        try
        {
            query.append("declare variable $prefix as string external; ");

            query.append("fn:namespace-uri-for-prefix ( $prefix, tig:list-functions() treat as element() )");
            
            // query the database
            conn = getPeerConnection(this, true);
            
            statement = conn.createStatement();
            
            statement.setStringVariable("prefix", prefix);
            
            resultSet  =  statement.execute(query.toString());
            
            if ( ! resultSet.next() )
            {
                return null;
            }
            
            return resultSet.getString();
        }
        catch ( Exception e )
        {
            throw new BusinessObjectException(e);
        }
        finally
        {
            closeStatement(statement);
            
            closeConnection(conn);
        }
    }

    public Document loadDocument(Collection collection, String docURI, boolean convertWhitespace)
    throws BusinessObjectException
    {
        String  fqName  =  constructURI( collection.getParentDatabase().getId(), collection.getId(), docURI );

        String[]  parameters = { fqName };
        
        // Retrieve--------------------------------------------------------
        String               query      =  m_prepareQuery.prepare( "read-document",  parameters, null );
        Statement            statement  =  null;
        ResultSet            resultSet  =  null;
        Connection           conn       =  null;
        DocumentImpl         dImpl      =  null;

        synchronized (LOCK_CONNECTION)
        {
            try
            {
                conn = getPeerConnection(this, true);
                
                statement = conn.createStatement();
                
                resultSet = statement.execute( query );
                
                assert  resultSet != null
                    :  "Error: the result set should not be NULL.";
                
                // leave open
                
                InputStream  stream  =  processResultSet( query, resultSet, true );
                
                // an empty byte array stream means the document is fully in memory
                boolean  inMemory = ( stream instanceof ByteArrayInputStream && stream.available() == 0 );  
                
                dImpl = new DocumentImpl( docURI, collection, this, inMemory );
                
                DocumentInputStream  di  =  new DocumentInputStream( stream, statement, conn );
                
                // copy the whole document into memory
                dImpl.setDataStream( new DocumentInputStream( new ByteArrayInputStream( StreamHelper.copy( di ) ) ) );
                
                di.close();
            }
            catch (IOException ioException)
            {
                throw new BusinessObjectException(ioException);
            }
            catch (XQLException xqlException)
            {
                throw new BusinessObjectException(xqlException);
            }
        }

        dImpl.setWhitespaceSpec( "unspecified" );

        return dImpl;
    }


    public Document[] loadDocuments(Collection collection, String[] docURI)
    throws BusinessObjectException
    {
        int  sizeOfDocuments  =  docURI.length;
        
        DocumentImpl[]       docs       =  new DocumentImpl[sizeOfDocuments];
        
        String               query      =  buildLoadDocumentsQuery( collection, docURI );
        
        ResultSet            resultSet    =  null;
        
        Connection           conn         =  null;
        
        Statement            statement    =  null;
        
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                conn = getPeerConnection(this, true);
                
                statement = conn.createStatement();
                
                resultSet = statement.execute( query );
                
                assert  resultSet != null
                    :  "Error: the result set should not be NULL.";
                
                int  count  =  0;
                
                boolean  inMemory;
                
                while ( resultSet.next() )
                {
                    // each item is copied out, as the cursor moves on to the next document's item;
                    // the documents then need neither the statement nor the connection
                    InputStream  stream  =  new ByteArrayInputStream( StreamHelper.copy( resultSet.getStream() ) );
                    
                    // an empty byte array stream means the document is fully in memory
                    inMemory = ( stream.available() == 0 );  
    
                    DocumentImpl  docImpl  =  new DocumentImpl( docURI[count], collection, this, inMemory );
                    
                    DocumentInputStream  dis  =  new DocumentInputStream( stream );
    
                    docImpl.setDataStream( dis );
    
                    docImpl.setWhitespaceSpec( "unspecified" );
                    
                    docs[count] = docImpl;
                    
                    count++;
                }
                
                closeStatement( statement );
                
                closeConnection( conn );
            }
            catch (IOException ioException)
            {
                throw new BusinessObjectException(ioException);
            }
            catch (XQLException xqlException)
            {
                throw new BusinessObjectException(xqlException);
            }
        }
        
        return docs;
        
    }

    private String buildLoadDocumentsQuery(Collection collection, String[] docURI)
    throws BusinessObjectException
    {
        int  sizeOfDocuments  =  docURI.length;
        
        UnsyncStringBuffer  query      =  new UnsyncStringBuffer( sizeOfDocuments );
        
        String               parentId   =  collection.getParentDatabase().getId(); 
        
        String               colId      =  collection.getId();

        // one read-document query per document, separated by commas
        for ( int i = 0; i < sizeOfDocuments; i++ )
        {
            if ( i > 0 )
            {
                query.append(",");
            }

            String  fqName  =  constructURI( parentId, colId, docURI[i] );

            String[]  parameters  =  { fqName };

            query.append( m_prepareQuery.prepare( "read-document", parameters, null ) );
        }

        return query.toString();
    }
    

    public final Document loadDocument(Collection collection, String docURI, boolean convertWhitespace, OutputSequence outputSequence)
    throws BusinessObjectException
    {
        String  fqName  =  constructURI( collection.getParentDatabase().getId(), collection.getId(), docURI );

        String[]  parameters  =  { fqName };

        // Retrieve--------------------------------------------------------
        Statement          statement  =  null;
        Connection         conn       =  null;
        DocumentImpl       dImpl      =  null;
        String             query      =  m_prepareQuery.prepare( "read-document", parameters, null );
        
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                conn = getPeerConnection(this);
                
                statement = conn.createStatement();

                ResultSetImpl  resultSet  =  (ResultSetImpl) statement.execute(query);
                
                assert  resultSet != null
                    :  "Error: the result set should not be NULL.";
                
                dImpl = new DocumentImpl( docURI, collection, this, outputSequence, false );
                
                //Go to the first record
                resultSet.next();
                
                resultSet.processOutputSequence( outputSequence );
            }
            catch (Exception e)
            {
                throw new BusinessObjectException(e);
            }

            finally
            {
                closeStatement(statement);
                closeConnection(conn);
            }
        }

        return dImpl;
    }

    
    public final DataReport loadDocuments(Collection collection, String[] docURI, HashMap context)
    throws BusinessObjectException
    {
        int  sizeOfDocuments  =  docURI.length;
        String               parentId      =  collection.getParentDatabase().getId();
        String               colId         =  collection.getId();
        DataReport            report        =  null;

        try
        {
            synchronized (LOCK_CONNECTION)
            {
                Connection  connection   =  getPeerConnection(this);

                Statement  statement  =  connection.createStatement();

                for (int i = 0; i < sizeOfDocuments; i++)
                {
                    String  fqName  =  constructURI( parentId, colId, docURI[i] );

                    // building query
                    if ( i == 0 )
                    {
                        statement.setStringVariable( "document-uri", fqName );    
                    }
                    else
                    {
                        statement.addStringVariable( "document-uri", fqName );
                    }
                }

                String  errorLevel  =  ( ( (Boolean) context.get( "stopOnError" ) ) ).booleanValue() 
                    ?
                        "errors_only"
                    :
                        "nothing";
                
                statement.setQueryOption( QueryOption.ERROR_REPORT_LEVEL, errorLevel );    

                String[]  parameters  =  { Integer.toString( sizeOfDocuments ) };

                String  query  =  m_prepareQuery.prepare( "read-document_streams", parameters, null );

                // execute query
                ResultSet  resultSet  =  statement.execute(query);

                assert  resultSet != null
                    :  "Error: the result set should not be NULL.";

                // check for process only
                if ( ( (Boolean) context.get( Collection.FIELD_PIPE_ONLY ) ) )
                {
                    m_processor.execute( new DMWorker( resultSet, context ) );
                }
                else
                {
                    report  =  getDocumentStreamsFromResultSet( resultSet, collection );
                    context.put( Collection.FIELD_STATEMENT_REF, statement );
                }
            }

            return report;
        }

        catch (Exception e)
        {
            throw new BusinessObjectException(e);
        }
    }


    public final Document loadDocument(Collection collection, String docURI, boolean convertWhitespace, ContentHandler contentHandler)
    throws BusinessObjectException
    {
        String  fqName  =  constructURI( collection.getParentDatabase().getId(), collection.getId(), docURI );

        String[]  parameters  =  { fqName };

        // Retrieve--------------------------------------------------------
        Statement            statement  =  null;
        Connection           conn       =  null;
        DocumentImpl         dImpl      =  null;
        String               query      =  m_prepareQuery.prepare( "read-document", parameters, null );

        synchronized (LOCK_CONNECTION)
        {
            try
            {
                conn = getPeerConnection(this);
                
                statement = conn.createStatement();

                ResultSetImpl  resultSet  =  (ResultSetImpl) statement.execute(query);
                
                assert  resultSet != null
                    :  "Error: the result set should not be NULL.";
                
                dImpl = new DocumentImpl( docURI, collection, this, contentHandler, false );
                
                //Go to the first record
                resultSet.next();
                
                resultSet.process( contentHandler );
            }
            catch (Exception e)
            {
                throw new BusinessObjectException(e);
            }

            finally
            {
                closeStatement(statement);
                closeConnection(conn);
            }
        }

        return dImpl;
    }

    
    public Adapter loadAdapter( String name )
    throws BusinessObjectException
    {
        // Retrieve--------------------------------------------------------
        String          query         =  m_prepareQuery.prepare( "read-adapter" );
        Statement       statement     =  null;
        Connection      conn          =  null;
        AdapterImpl     adpImpl       =  null;
        
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                conn = getPeerConnection(this);
                
                statement = conn.createStatement();
                
                statement.setVariable( "name", "xs:string", name );
                
                ResultSet  resultSet  =  statement.execute(query);
                
                assert  resultSet != null
                    :  "Error: the result set should not be NULL.";
                
                AdapterDescriptor  rwDescriptor  =  DataObjectFactory.createAdapterDescriptor( resultSet );
                
                logDataObject( query, rwDescriptor );
                
                adpImpl = new AdapterImpl( name, this );
                
                adpImpl.setDataObject(rwDescriptor);
            }
            catch (ResultNotReturnedException resultNotReturnedException)
            {
                resultNotReturnedException.setArguments("No Adapter found with name: " + name );
                
                throw new BusinessObjectException(resultNotReturnedException);
            }
            catch (XQLException xqlException)
            {
                throw new BusinessObjectException(xqlException);
            }
            finally
            {
                closeStatement(statement);
                
                closeConnection(conn);
            }
        }
        
        return adpImpl;
    }


    public final TypedArrayList loadConfigurations()
    throws BusinessObjectException
    {
        // Retrieve--------------------------------------------------------
        Statement   statement  =  null;
        Connection  conn       =  null;
        String      query      =  m_prepareQuery.prepare( "read-configuration-settings" );
        TypedArrayList      listReturned  =  new TypedArrayList(Configuration.class);

        synchronized (LOCK_CONNECTION)
        {
            try
            {
                conn = getPeerConnection(this);
                
                statement = conn.createStatement();
                
                ResultSet  resultSet  =  statement.execute(query);
                
                assert  resultSet != null
                    :  "Error: the result set should not be NULL.";
                
                // convert back to object model
                ConfigurationSettings  cd  =  DataObjectFactory.createConfigurationSettings( resultSet );

                logDataObject( query, cd );
                
                // now for each root, retrieve properties and set configuration
                Root[] roots  =  cd.getRoot();

                try
                {
                    for ( int i = 0, rootLength = roots.length; i < rootLength ; i++ )
                    {
                        // marshall the data object to an xml string
                        ByteArrayOutputStream  bos  =  new ByteArrayOutputStream();

                        PrintWriter  outputStreamWriter  =  new PrintWriter( bos );

                        // marshall the root element to the stream
                        roots[i].marshal( outputStreamWriter );

                        // now use regular object model configuration parser
                        ConfigurationParser  cp  =  new ConfigurationParser( new InputSource( new ByteArrayInputStream( bos.toByteArray() ) ) );

                        // handle retrieving list and creating the implementation object

                        List  cpList  =  cp.getListOfConfigurationProperties();

                        for ( int j = 0, cpListSize = cpList.size(); j < cpListSize; j++)
                        {
                            ConfigurationProperties  configProps  =  (ConfigurationProperties) cpList.get(j);

                            String  configName  =  configProps.getCompositeId().toLowerCase();

                            // create implementation
                            ConfigurationImpl  cImpl  =  new ConfigurationImpl( configName, this );

                            // create proxy
                            Configuration  cProxy  =  new ConfigurationProxy( configName, cImpl );

                            ( (ConfigurationProxy) cProxy ).setDataManager(this);

                            // set the ConfigurationProperties
                            cImpl.setProperties(configProps);

                            // set the ConfigurationSettings
                            cImpl.setDataObject(cd);

                            // added to returned list
                            listReturned.add(cProxy);
                        }
                    }
                }
                catch (ConfigurationParserException configurationParserException)
                {
                    throw new BusinessObjectException( new ParsingFailedException(configurationParserException) );
                }
                
                // Handle Warnings
                BusinessObjectWarning  tlapiWarning  =  new BusinessObjectWarning( resultSet.getWarnings() );
                
                m_listWarnings.put( listReturned, tlapiWarning );
            }
            catch (MarshalException marshallException)
            {
                throw new BusinessObjectException(marshallException);
            }
            catch (ValidationException validationException)
            {
                throw new BusinessObjectException(validationException);
            }
            catch (XQLException xqlException)
            {
                throw new BusinessObjectException(xqlException);
            }
            catch (Throwable e)
            {
                throw new BusinessObjectException( new Exception(e) );
            }
            finally
            {
                closeStatement(statement);
                
                closeConnection(conn);
            }
        }

        return listReturned;
    }


    /**
     * Load a path alias with the given id
     *
     * @param  pathAliasId  the id of the path alias to load
     * @return  a new PathAlias object loaded with its data
     * @exception BusinessObjectException  if any kind of loading error occurs
     */
    public PathAlias loadPathAlias(String pathAliasId) throws BusinessObjectException
    {    
        String q = m_prepareQuery.prepare("read-path-alias");
        PathAliasImpl pathAlias = null;
        Statement statement = null;
        Connection connection = null;
        PathaliasDescriptor dataObject;
        
        synchronized(LOCK_CONNECTION)
        {
            try
            {
                connection = DataManager.getPeerConnection(this);
                statement = connection.createStatement();     
                
                statement.setVariable("pathAliasId","xs:string",pathAliasId);

                ResultSet resultSet = statement.execute(q);

                // Checked only when assertions are enabled.
                assert resultSet != null : 
                    "Error: the result set should not be NULL.";
                
                // When the query returns nothing, the ResultNotReturnedException handled below is
                // raised. It is reported with the path alias id.
                dataObject = DataObjectFactory.createPathaliasDescriptor(resultSet);
                logDataObject(q, dataObject);

                pathAlias = new PathAliasImpl(pathAliasId, this);
                pathAlias.setDataObject(dataObject);
            }
            catch (ResultNotReturnedException e)
            {
                // The exception's arguments are replaced with a message naming the id before it is
                // wrapped.
                e.setArguments("No Path-Alias found with id: " + pathAliasId);
                throw new BusinessObjectException(e);
            }
            catch (XQLException e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(statement);
                closeConnection(connection);
            }
        
            // Reached only when a descriptor was built, so the path alias is set.
            return pathAlias;
        }
    }

    /**
     * This method returns an InputStream corresponding to the source of the xml doc.
     *
     * @param  document  the Document with source to locate.
     * @return  an InputStream for processing the xml doc
     * @exception BusinessObjectException  if any kind of loading error occurs
     */
    public final InputStream loadValidatingDocument(ValidatingDocument document) throws BusinessObjectException
    {    
        String name = document.getDocumentURI();  
        String[] params = {name};
        // The document URI is put into the query text through the prepare parameters, not bound as
        // a variable.
        String q = m_prepareQuery.prepare("read-document", params, null);
        
        Statement statement = null;
        Connection connection = null;
        InputStream xmldoc = null;
        
        synchronized(LOCK_CONNECTION)
        {
            try
            {
                connection = DataManager.getPeerConnection(this);
                statement = connection.createStatement();     
                
                ResultSet resultSet = statement.execute(q);

                assert resultSet != null : 
                    "Error: the result set should not be NULL.";
                
                xmldoc = processResultSet(q, resultSet, false);
            }
            catch (XQLException e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(statement);
                closeConnection(connection);
            }
        
            return xmldoc;
        }
    }    
    

    /**
     * Load a session with the given id
     *
     * @param sessionId  the id of the Session to be loaded
     * @return  a new Session object loaded with its data
     * @exception BusinessObjectException  if any kind of loading error occurs
     */

    public Session loadSession(String sessionId) throws BusinessObjectException
    {    
        String q = m_prepareQuery.prepare("read-session");
        SessionImpl session = null;
        Statement statement = null;
        Connection connection = null;
        
        synchronized(LOCK_CONNECTION)
        {
            try
            {
                connection = DataManager.getPeerConnection(this);
                statement = connection.createStatement();     
                
                // "xs:string?" allows an empty value here, while transactions and path aliases
                // bind "xs:string".
                statement.setVariable("session-id","xs:string?",sessionId);

                ResultSet resultSet = statement.execute(q);

                assert resultSet != null : 
                    "Error: the result set should not be NULL.";
                
                TypedArrayList sessions = DataManagerListBuilder.buildSessionList(resultSet, this, q);
                // Exactly one match is expected. More than one raises
                // MultipleSessionsForIdException and none raises NoSessionFoundException, both
                // with the id as the argument. Neither is caught by the XQLException handler, so
                // they reach the caller directly.
                if (sessions.size() == 1)
                {
                    session = (SessionImpl)sessions.get(0);
                }
                else // We need to throw an exception
                {
                    if (sessions.size() > 1)
                    {
                        MultipleSessionsForIdException e = new MultipleSessionsForIdException();
                        e.setArguments(sessionId);
                        throw new BusinessObjectException(e);
                    }
                    else // sessions.size() == 0
                    {
                        NoSessionFoundException e = new NoSessionFoundException();
                        e.setArguments(sessionId);
                        throw new BusinessObjectException(e);
                    }
                }
            }
            catch (XQLException e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(statement);
                closeConnection(connection);
            }
        
            return session;
        }
    }

    /**
     * Run an AbortQuery request.
     */

    public boolean runAbortQuery() throws BusinessObjectException
    {
        Connection connection = null;
        Statement statement = null;
        
        synchronized(LOCK_CONNECTION)
        {
            try
            {
                connection = DataManager.getPeerConnection(this);
                statement = connection.createStatement();     
            
                // Build query string.
                StringBuffer sBuffer = new StringBuffer();
                sBuffer.append("import module namespace request= 'xdms:modules:requests';");
                sBuffer.append("import module namespace session='xdms:modules:sessions';");
                sBuffer.append("request:abort");
                // The query aborts the first request in this connection's session whose query has
                // no end attribute yet, meaning one still running. At most one request is aborted.
                sBuffer.append("((session:get('" + connection.getSessionID() + "')//tig:query[empty(@end)]/@requestId)[1])");

                ResultSet resultSet = statement.execute(sBuffer.toString());

                assert resultSet != null : 
                    "Error: the result set should not be NULL.";
            
                return resultSet.next() && resultSet.getBoolean();
            }
            catch (XQLException e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(statement);
                closeConnection(connection);
            }
        }
    }

    /**
     * Run an AbortQuery request.
     */

    public boolean runAbortQuery(String id) throws BusinessObjectException
    {
        // The id is escaped for use inside an XQuery string literal
        String q = new StringBuilder()
                            .append("import module namespace request= 'xdms:modules:requests';")
                            .append("request:abort('")
                            .append(String.valueOf(id).replace("&", "&amp;").replace("'", "''"))
                            .append("')")
                            .toString();
        Connection connection = null;
        Statement statement = null;
        
        synchronized(LOCK_CONNECTION)
        {
            try
            {
                connection = DataManager.getPeerConnection(this);
                statement = connection.createStatement();     
                
                ResultSet resultSet = statement.execute(q);

                assert resultSet != null : 
                    "Error: the result set should not be NULL.";
            
                return resultSet.next() && resultSet.getBoolean();
            }
            catch (XQLException e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(statement);
                closeConnection(connection);
            }
        }
    }
    
    /**
     * Load a detailed session with the given id
     *
     * @param sessionId  the id of the Session to be loaded
     * @return  a new Session object loaded with its data
     * @exception BusinessObjectException  if any kind of loading error occurs
     */

    public Session loadSession_Detailed(String sessionId) throws BusinessObjectException
    {    
        // The id is escaped for use inside an XQuery string literal
        String q = new StringBuilder()
                            .append("import module namespace session= 'xdms:modules:sessions';")
                            .append("<sessions>{session:get('")
                            .append(String.valueOf(sessionId).replace("&", "&amp;").replace("'", "''"))
                            .append("')}</sessions>")
                            .toString();
        Connection connection = null;
        Statement statement = null;
        SessionImpl session = null;
        
        synchronized(LOCK_CONNECTION)
        {
            try
            {
                connection = DataManager.getPeerConnection(this);
                statement = connection.createStatement();     
                     
                ResultSet resultSet = statement.execute(q);

                assert resultSet != null : 
                    "Error: the result set should not be NULL.";
                
                TypedArrayList sessions = DataManagerListBuilder.buildSessionList(resultSet, this, q);
                // Same rule as loadSession: one session, otherwise a multiple-match or not-found
                // exception carrying the id.
                if (sessions.size() == 1)
                {
                    session = (SessionImpl)sessions.get(0);
                }
                else // We need to throw an exception
                {
                    if (sessions.size() > 1)
                    {
                        MultipleSessionsForIdException e = new MultipleSessionsForIdException();
                        e.setArguments(sessionId);
                        throw new BusinessObjectException(e);
                    }
                    else // sessions.size() == 0
                    {
                        NoSessionFoundException e = new NoSessionFoundException();
                        e.setArguments(sessionId);
                        throw new BusinessObjectException(e);
                    }
                }
            }
            catch (XQLException e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(statement);
                closeConnection(connection);
            }
        
            return session;
        }
    }

    /**
     * Load a transaction with the given id
     *
     * @param txId  the id of the Transaction to be loaded
     * @return  a new Transaction object loaded with its data
     * @exception BusinessObjectException  if any kind of loading error occurs
     */

    public final Transaction loadTransaction(String txId) throws BusinessObjectException
    {    
        String q = m_prepareQuery.prepare("read-transaction");
        TransactionImpl transaction = null;
        Statement statement = null;
        Connection connection = null;
        
        synchronized(LOCK_CONNECTION)
        {
            try
            {
                connection = DataManager.getPeerConnection(this);
                statement = connection.createStatement();     
                
                statement.setVariable("transaction-id","xs:string",txId);

                ResultSet resultSet = statement.execute(q);

                assert resultSet != null : 
                    "Error: the result set should not be NULL.";
                
                TypedArrayList transactions = DataManagerListBuilder.buildTransactionList(resultSet, this, q);
                // One transaction is expected. More than one raises
                // MultipleTransactionsForIdException and none raises NoTransactionFoundException.
                if (transactions.size() == 1)
                {
                    transaction = (TransactionImpl)transactions.get(0);
                }
                else // We need to throw an exception
                {
                    if (transactions.size() > 1)
                    {
                        MultipleTransactionsForIdException e = new MultipleTransactionsForIdException();
                        e.setArguments(txId);
                        throw new BusinessObjectException(e);
                    }
                    else // transactions.size() == 0
                    {
                        NoTransactionFoundException e = new NoTransactionFoundException();
                        e.setArguments(txId);
                        throw new BusinessObjectException(e);
                    }
                }
            }
            catch (XQLException e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(statement);
                closeConnection(connection);
            }
        
            return transaction;
        }
    }


    /**
     * Load the server's backup instruction
     *
     * @return  a new BackupInstruction object loaded with its data
     * @exception BusinessObjectException  if any kind of loading error occurs
     */

    public final BackupInstruction loadBackupInstruction() throws BusinessObjectException
    {   
        BackupDescriptor backupDescriptor = null;
        Statement statement = null;
        Connection connection = null;
        BackupInstructionImpl backupInstruction = null;
        
        synchronized(LOCK_CONNECTION)
        {
            try
            {
                connection = DataManager.getPeerConnection(this);
                statement = connection.createStatement();     
            
                // This query is a fixed string and is not passed through PrepareQuery. No null
                // check is made on the result set.
                String q = "declare namespace x = 'root'; x:list-server-backup()";
                ResultSet resultSet = statement.execute(q);
             
                backupDescriptor = DataObjectFactory.createBackupDescriptor(resultSet);
                logDataObject(q, backupDescriptor);

                // The backup's name from the descriptor becomes the instruction's id.
                backupInstruction = new BackupInstructionImpl(backupDescriptor.getName(), this);
                backupInstruction.setDataObject(backupDescriptor);
                backupInstruction.setDataManager(this); 
            }
            catch (Exception e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(statement);
                closeConnection(connection);
            }
        
            return backupInstruction;
        }
    }

    /**
     * Load a list of objects of <code>listType</code>.
     *
     * @param  listType  indicates which type of object is returned in the list
     * @return  a TypedArrayList containing TLAPIBusinessObjects of the type indicated by <code>listType</code>
     * @exception BusinessObjectException  if any kind of loading error occurs
     * @see #loadList(int,BusinessObject) loadList(int, BusinessObject)
     */

    public TypedArrayList loadList(int listType) throws BusinessObjectException
    {
        // The query is looked up and run before the type is checked. An unknown type therefore
        // executes its query first, then fails in the default branch below.
        String q = DataManagerListBuilder.getListQuery(new Integer(listType));
        q = m_prepareQuery.prepare(q);
        TypedArrayList list;
        Statement statement = null;

        Connection connection = null;
        // For restoring the isolation level
        int isolationLevel = 2;
        
        synchronized(LOCK_CONNECTION)
        {
            try 
            {  
                switch (listType)
                {
                    // Types 10 and 19 build the same session list, but from this manager's own
                    // connection instead of a peer.
                    case SESSION_LIST :
                    case SESSION_LIST_DETAILED :
                        // Session lists use this manager's own connection
                        connection = m_xqlConnection;
                        isolationLevel = connection.getTransactionIsolation();
                        break;
                    default:
                        connection = DataManager.getPeerConnection(this);
                        isolationLevel = connection.getTransactionIsolation();
                        break;                    
                }
                
                statement = connection.createStatement(); 

                // Set the isolation level
                switch (listType)
                {
                    // Only transaction lists (type 11) change the isolation level. The level read
                    // above is put back in the finally block.
                    case TRANSACTION_LIST :
                        connection.setTransactionIsolation(0);
                        break;
                }
                
                ResultSet resultSet = statement.execute(q);
                
                assert resultSet != null : 
                    "Error: the result set should not be NULL.";
                
                switch (listType)
                {
                    // Types 1 and 15 build the same user list. Type 15 is also accepted, filtered
                    // by parent, by loadList(int, BusinessObject).
                    case USER_LIST: // The same list is returned.
                    case GROUP_MEMBERSHIP_LIST:
                        list = DataManagerListBuilder.buildUserList(resultSet, this, q);
                        break;
                    case GROUP_LIST:
                        list = DataManagerListBuilder.buildGroupList(resultSet, this, q);
                        break;
                    case DATABASE_LIST:
                        list = DataManagerListBuilder.buildDatabaseList(resultSet, this, q);
                        break;
                    case ADAPTER_LIST:
                        list = DataManagerListBuilder.buildAdapterList(resultSet, this, q);
                        break;
                    case DATASOURCE_LIST:
                        // The unfiltered data source list passes no parent adapter.
                        list = DataManagerListBuilder.buildDataSourceList(resultSet, null, this, q);
                        break;
                    case PATHALIAS_LIST:
                        list = DataManagerListBuilder.buildPathAliasList(resultSet, this, q);
                        break;
                    case TRANSACTION_LIST: 
                        list = DataManagerListBuilder.buildTransactionList(resultSet, this, q);
                        break;
                    case SESSION_LIST: // The same list is returned.
                    case SESSION_LIST_DETAILED:
                        list = DataManagerListBuilder.buildSessionList(resultSet, this, q);
                        break;
                    case BACKUP_LIST: 
                        // Backup and restore lists need the concrete ResultSetImpl. Any other
                        // result set class raises a ClassCastException, which is not wrapped.
                        list = getBackupInfo((ResultSetImpl)resultSet);
                        break;
                    case RESTORE_LIST: 
                        list = getRestoreInfo((ResultSetImpl)resultSet);
                        break;
                    case LOCK_LIST:
                        list = DataManagerListBuilder.buildLockList(resultSet, this, q);
                        break;
                    default:
                        UnknownListTypeException e = new UnknownListTypeException ();
                        e.setArguments (listType);
                        throw new BusinessObjectException(e);
                }
                // Save warnings
                if (statement.getWarnings() != null)
                {
                    // Warnings are stored keyed by the returned list object so they can be
                    // retrieved for that list later.
                    m_listWarnings.put(list, new BusinessObjectWarning(statement.getWarnings()));
                }
            }
            catch (XQLException e) 
            {
                throw new BusinessObjectException(e);
            }    
            finally
            {
                // Reset the isolation level
                switch (listType)
                {
                    // A failure while restoring is ignored so that the statement and connection
                    // still get closed. This also absorbs the case where no connection was
                    // obtained.
                    case TRANSACTION_LIST:
                        try
                        {
                            connection.setTransactionIsolation(isolationLevel);
                        }
                        catch (Exception e) {}  // Ignore it.
                        break;
                    default:
                }
        
                closeStatement(statement);    
                
                // Session lists used m_xqlConnection, which must stay open. Every other type
                // closed its peer connection here.
                switch (listType)
                {
                    case SESSION_LIST:
                    case SESSION_LIST_DETAILED:
                        break;
                    default:                
                        closeConnection(connection);
                }
            }
        }
        // The list is always assigned when this is reached, because the default branch throws.
        return list;
    }


    /**
     * Load a list of objects of <code>listType</code>.
     * This list is filtered by the given parent BusinessObject
     *
     * @param  listType  indicates which type of object is returned in the list
     * @param busObj the parent of the requesting object
     * @return  a TypedArrayList containing TLAPIBusinessObjects of the type indicated by <code>listType</code>
     * @exception BusinessObjectException  if any kind of loading error occurs
     * @see #loadList(int) loadList(int)
     */

    public TypedArrayList loadList(int listType, BusinessObject busObj) throws BusinessObjectException
    {
        String q = DataManagerListBuilder.getListQuery(new Integer(listType));
        q = m_prepareQuery.prepare(q);
        TypedArrayList list;
        
        Statement statement = null;
        Connection connection = null;

        synchronized(LOCK_CONNECTION)
        {    
            try 
            {      
                // Document lists (type 8) put the collection URI into the query text instead of
                // binding a "parent" variable. busObj must therefore be a Collection.
                if (listType == DOCUMENT_LIST)
                {   
                    // Get the Connection. 
                    connection = DataManager.getPeerConnection(this);
                    statement = connection.createStatement(); 
                    
                    // Add required URI to the query itself. 
                    q = setCollectionURIInQuery(q, busObj);
                    
                    ResultSet resultSet = statement.execute(q);
                    // The result is read as a single binary stream from the first row. The return
                    // value of next() is not checked.
                    resultSet.next();
                
                    // Log the returned stream before parsing it.
                    if (PRINT_QUERY_RESULTS)
                    {
                        byte[] results = StreamHelper.copy(resultSet.getBinaryStream());
                        logResults(q, results);
                        list = parseDocumentListStream(new ByteArrayInputStream(results),(Collection)busObj,this);
                    }
                    else
                    {
                        list = parseDocumentListStream(resultSet, (Collection) busObj, this);
                    }
                }
                else
                {
                    // Get the Connection. 
                    connection = DataManager.getPeerConnection(this);
                    statement = connection.createStatement(); 
                    
                    // bind parent param
                    String str = busObj.getId(); 
                    // Every other list type is filtered by the parent's id. For type 5, busObj
                    // must be an Adapter; a ClassCastException is not wrapped.
                    statement.setVariable("parent","xs:string",str);
                    
                    ResultSet resultSet = statement.execute(q);
                    
                    assert resultSet != null : 
                        "Error: the result set should not be NULL.";
        
                    switch (listType)
                    {
                        case GROUP_MEMBERSHIP_LIST:
                            list = DataManagerListBuilder.buildUserList(resultSet, this, q);
                            break;
                        case COLLECTION_BY_DATASOURCE_LIST:
                            list = DataManagerListBuilder.buildCollectionListByDatasource(resultSet, this, q);
                            break;
                        case COLLECTION_BY_DATABASE_LIST:
                            // Collections by database are built from the parent id rather than
                            // from the query text.
                            list = DataManagerListBuilder.buildCollectionListByDatabase(resultSet, this, str);
                            break;
                        case DATASOURCE_LIST:
                            list = DataManagerListBuilder.buildDataSourceList(resultSet, (Adapter) busObj, this, q);
                            break;
                        default:
                            UnknownListTypeException e = new UnknownListTypeException ();
                            e.setArguments (listType);
                            throw new BusinessObjectException(e);
                    }
                }
                // Save warnings
                if (statement.getWarnings() != null)
                {
                    m_listWarnings.put(list, new BusinessObjectWarning(statement.getWarnings()));
                }
            }
            catch (IOException e) 
            {
                throw new BusinessObjectException(e);
            }    
            catch (XQLException e) 
            {
                throw new BusinessObjectException(e);
            }    
            finally
            {
                closeStatement(statement);    
                closeConnection(connection);
            }
        }
        return list;
    }

    /**
     * Delete the given user from the TigerLogic XDMS.
     *
     * @param user  the <code>User</code> object to delete
     * @exception BusinessObjectException  if deletion fails for any reason
     */
    public void deleteUser(User user) throws BusinessObjectException
    {
        String q = m_prepareQuery.prepare("drop-user");
        Statement statement = null;
        Connection connection = null;
        
        synchronized(LOCK_CONNECTION)
        {
            try 
            {        
                connection = DataManager.getPeerConnection(this);
                statement = connection.createStatement();
                
                statement.setVariable("user-id","xs:string",user.getId());
                
                // The error check reads the whole result, so deleting with logging on costs a full
                // drain of the stream.
                if (PRINT_QUERY_RESULTS) // Drain the result stream and check it for errors
                {
                    statement.execute(q);
                    drainToCheckForException(statement.getResultSet(), q);
                }
                else // Execute update directly.
                {
                    statement.executeUpdate(q);
                }
                
                // Check for warnings
                addWarningToBusinessObject(statement, user);
            }
            catch (XQLException e) 
            {
                throw new BusinessObjectException(e);
            }    
            finally
            {
                closeStatement(statement);    
                closeConnection(connection);
            }
        }
    }
    
    /**
     * Delete the given Group from the TigerLogic XDMS.
     *
     * @param group  the <code>Group</code> object to delete
     * @exception BusinessObjectException  if deletion fails for any reason
     */
    public void deleteGroup(Group group) throws BusinessObjectException
    {
        String q = m_prepareQuery.prepare("drop-group");
        Statement statement = null;
        Connection connection = null;
        
        synchronized(LOCK_CONNECTION)
        {
            try 
            {        
                connection = DataManager.getPeerConnection(this);
                statement = connection.createStatement();          
                    
                statement.setVariable("name","xs:string",group.getId());
                
                if (PRINT_QUERY_RESULTS) // Drain the result stream and check it for errors
                {
                    statement.execute(q);
                    drainToCheckForException(statement.getResultSet(), q);
                }
                else // Execute update directly.
                {
                    statement.executeUpdate(q);
                }
                
                // Check for warnings
                addWarningToBusinessObject(statement, group);
            }
            catch (XQLException e) 
            {
                throw new BusinessObjectException(e);
            }    
            finally
            {
                closeStatement(statement);    
                closeConnection(connection);
            }
        }
    }
    
    /**
     * Delete the given Database from the TigerLogic XDMS.
     *
     * @param database  the <code>Database</code> object to delete
     * @exception BusinessObjectException  if deletion fails for any reason
     */
    public void deleteDatabase(Database database) throws BusinessObjectException
    {
        String q = m_prepareQuery.prepare("delete-database");
        Statement statement = null;
        Connection connection = null;
        
        synchronized(LOCK_CONNECTION)
        {
            try 
            {        
                connection = DataManager.getPeerConnection(this);
                statement = connection.createStatement();       
                
                statement.setVariable("name","xs:string",database.getId());
                
                if (PRINT_QUERY_RESULTS) // Drain the result stream and check it for errors
                {
                    statement.execute(q);
                    drainToCheckForException(statement.getResultSet(), q);
                }
                else // Execute update directly.
                {
                    statement.executeUpdate(q);
                }
                
                // Clear the variables
                statement.clearVariables();
                
                // Check for warnings
                addWarningToBusinessObject(statement, database);
            }
            catch (XQLException e) 
            {
                throw new BusinessObjectException(e);
            }    
            finally
            {
                closeStatement(statement);        
                closeConnection(connection);
            }
        }
    }
    
    /**
     * Delete the given Collection from the TigerLogic XDMS
     *
     * @param database  the <code>Database</code> object containing the Collection
     * @param coll  the <code>Collection</code> object to delete
     * @exception BusinessObjectException  if deletion fails for any reason
     */

    public void deleteCollection (Database database, Collection coll) throws BusinessObjectException
    {
        String q = m_prepareQuery.prepare("delete-collection");
        Statement statement = null;
        Connection connection = null;
        
        synchronized(LOCK_CONNECTION)
        {
            try 
            {        
                connection = DataManager.getPeerConnection(this);
                statement = connection.createStatement();      
                
                // A collection is identified by a URI built from its database id and its own id,
                // with no document part.
                statement.setVariable("name","xs:string",constructURI(database.getId(), coll.getId(), null));
                
                if (PRINT_QUERY_RESULTS) // Drain the result stream and check it for errors
                {
                    statement.execute(q);
                    drainToCheckForException(statement.getResultSet(), q);
                }
                else // Execute update directly.
                {
                    statement.executeUpdate(q);
                }
                
                // Check for warnings
                addWarningToBusinessObject(statement, coll);
            }
            catch (XQLException e) 
            {
                throw new BusinessObjectException(e);
            }    
            finally
            {
                closeStatement(statement);
                closeConnection(connection);
            }
        }        
    }
    
    
    /**
     * Delete the given <code>DataSource</code> from the TigerLogic XDMS
     *
     * @param source <code>DataSource</code> object to delete
     * @exception BusinessObjectException  if deletion fails for any reason
     */
    public void deleteDataSource(com.drabenix.tlapi.boa.DataSource source) throws BusinessObjectException
    {
        String q = m_prepareQuery.prepare("delete-datasource");
        Statement statement = null;
        Connection connection = null;
        
        synchronized(LOCK_CONNECTION)
        {
            try 
            {        
                connection = DataManager.getPeerConnection(this);
                statement = connection.createStatement();  
                
                statement.setVariable("name","xs:string",source.getId());
                // A data source is identified by its name together with its parent adapter's id.
                statement.setVariable("parent","xs:string",source.getParentAdapter().getId());
                
                if (PRINT_QUERY_RESULTS) // Drain the result stream and check it for errors
                {
                    statement.execute(q);
                    drainToCheckForException(statement.getResultSet(), q);
                }
                else // Execute update directly.
                {
                    statement.executeUpdate(q);
                }
                
                // Check for warnings
                addWarningToBusinessObject(statement, source);
            }
            catch (XQLException e) 
            {
                throw new BusinessObjectException(e);
            }    
            finally
            {
                closeStatement(statement);    
                closeConnection(connection);
            }
        }
    }

    /**
     * Delete the given document from the TigerLogic XDMS
     * @param collection  the <code>Collection</code> object containing the <code>Document</code>
     * @param doc  the <code>Document</code> object
     * @exception BusinessObjectException  if deletion fails for any reason
     */
    public void deleteDocument(Collection collection, Document doc) throws BusinessObjectException
    {
        Statement statement = null;
        Connection connection = null;
        
        // The outer try turns a ClassCastException raised anywhere below, including inside the
        // locked block, into an ImplRequiredException.
        try 
        {
            String uri = constructURI(collection.getParentDatabase().getId(), collection.getId(), doc.getId());
            String[] params = {uri};
            // The URI is used twice: written into the query text through the prepare parameters,
            // and also bound as "document-uri".
            String q = m_prepareQuery.prepare("delete-document", params, null);
            
            synchronized(LOCK_CONNECTION)
            {
                try 
                {        
                    connection = DataManager.getPeerConnection(this);
                    statement = connection.createStatement(); 
                    
                    statement.setVariable("document-uri","xs:string",uri);
                    
                    if (PRINT_QUERY_RESULTS) // Drain the result stream and check it for errors
                    {
                        statement.execute(q);
                        drainToCheckForException(statement.getResultSet(), q);
                    }
                    else // Execute update directly.
                    {
                        statement.executeUpdate(q);
                    }
                    
                    // Check for warnings
                    addWarningToBusinessObject(statement, collection);
                }
                catch (XQLException e) 
                {
                    throw new BusinessObjectException(e);
                }    
                finally
                {
                    closeStatement(statement);
                    closeConnection(connection);
                }
            }        
        }
        catch (ClassCastException e)
        {
            throw new BusinessObjectException(new ImplRequiredException(e));
        }
    }
    
    
    /**
     * Delete a range of TLDocuments from a collection in the TigerLogic XDMS
     * @param documents  the array of <code>Document</code> objects to delete.
     * @param collection  the <code>Collection</code> object containing the <code>Document</code>s
     * @param operatonDetails  a <code>HashMap</code> containing details about the operation
     * @exception BusinessObjectException  if deletion fails for any reason
     */

    public final DataReport deleteDocuments (Document[] documents, Collection collection, HashMap operatonDetails) throws BusinessObjectException
    {   
        DataReport dataReport = null;
        // A null or empty array runs no query and returns a report over an empty document array,
        // so callers never get null.
        if ((documents != null) && (documents.length != 0))
        {
            // The document count is written into the query text. It must match the number of URIs
            // appended to "document-uri" below.
            String[] params = {Integer.toString(documents.length)};
            int docsLength = documents.length; // Cache length for all references.
            Statement statement = null;
            Connection connection = null;
            
            synchronized(LOCK_CONNECTION)
            {
                try 
                {
                    connection = DataManager.getPeerConnection(this);
                    statement = connection.createStatement();
                
                    // Build the document URIs
                    String database = collection.getParentDatabase().getId(); 
                    String collID = collection.getId();
                  
                    // Format parameters
                    for (int i = 0; i < docsLength; i++)
                    {
                        String documentURI = constructURI(database, collID, documents[i].getId());
                        // All URIs go into one "document-uri" variable. The first call creates it
                        // and later calls append to it. For 3 documents the variable holds 3 URIs,
                        // in array order, and the query is prepared with "3".
                        if (i == 0) // Create variable
                        {
                            statement.setStringVariable("document-uri",documentURI);
                        }
                        else // Append to variable
                        {
                            statement.addStringVariable("document-uri",documentURI);
                        }
                    }
                    // Set the correct error reporting level
                    QueryOption queryOption = QueryOption.ERROR_REPORT_LEVEL;
                    // operatonDetails must hold a Boolean under "stopOnError". A missing entry or
                    // a null map fails here with a NullPointerException, outside the XQLException
                    // handler.
                    Boolean stopOnFirstError = (Boolean) operatonDetails.get("stopOnError");
                
                    // true selects "errors_only" reporting and false selects "nothing". The option
                    // is set on the statement before the query is executed.
                    if (stopOnFirstError.booleanValue())
                    {
                        statement.setQueryOption(queryOption,"errors_only");
                    }
                    else
                    {
                        statement.setQueryOption(queryOption,"nothing");
                    }
                    
                    // Add the number of documents expected to the query.
                    String q = m_prepareQuery.prepare("delete-documents", params, null);

                    // Execute delete multiple document query statement
                    // Process the result set
                    ResultSet resultSet = statement.execute(q);
                    // The result may be null. The fallback after the locked block covers that
                    // case.
                    dataReport = processResultSetDelete(resultSet);  
                    
                    // Finish with any warnings that came back
                    addWarningToBusinessObject(statement, collection);
                }
                catch (XQLException e)
                {
                    throw new BusinessObjectException(e);
                }
                finally
                {
                    closeStatement(statement);
                    closeConnection(connection);
                }
            }        

            // A null report from the result set is replaced by a default one sized to the input.
            // With 4 documents this is Boolean[4] plus an empty ErrorReport.
            if (dataReport == null)
            {
                dataReport = (new DataReport(new Boolean[docsLength], new DataReport.ErrorReport())).init();
            }
        }
        else // Provide a valid data report and avoid NPEs
        {
            dataReport = new DataReport (new Document[0], new DataReport.ErrorReport());
        }
        
        return dataReport;
    }



	public final void deleteAllDocuments(Collection collection) throws BusinessObjectException {

		Statement preparedStatement = null;
		Connection _peer_conn = null;
		final String uriName = constructURI(collection.getParentDatabase().getId(), collection.getId(), null);
		final String queryString = m_prepareQuery.prepare("delete-all-documents", null);
		synchronized (LOCK_CONNECTION) {
			try {
				_peer_conn = getPeerConnection(this);
				preparedStatement = _peer_conn.createStatement();
				preparedStatement.setVariable("name", "xs:string", uriName);
				if (PRINT_QUERY_RESULTS) {
					
					preparedStatement.execute(queryString);
					drainToCheckForException(preparedStatement.getResultSet(), queryString);
				
				} else {
					
					preparedStatement.executeUpdate(queryString);
					
				}
				addWarningToBusinessObject(preparedStatement, collection);
			} catch (Exception e) {
				throw new BusinessObjectException(e);
			} finally {
				closeStatement(preparedStatement);
				closeConnection(_peer_conn);
			}
		}

	}

	public final boolean containsDocument(Collection collection, String name)
			throws BusinessObjectException {

		Statement preparedStatement = null;
		Connection _peer_conn = null;
		final String uriName = constructURI(collection.getParentDatabase().getId(), collection.getId(), name);
		final String queryString = m_prepareQuery.prepare("contains-document", null);
		synchronized (LOCK_CONNECTION) {
			try {
				_peer_conn = getPeerConnection(this);
				preparedStatement = _peer_conn.createStatement();
				preparedStatement.setVariable("document-uri", "xs:string", uriName);
				final ResultSet resultSet = preparedStatement.execute(queryString);
				assert (resultSet != null) : "Error: the result set should not be NULL.";
				final InputStream newResult = processResultSet(queryString, resultSet, false);
				addWarningToBusinessObject(preparedStatement, collection);

				/*
				 * The boolean text starts at offset 8 and ends at the next '<'.
				 */
				final String resultString = StreamHelper.copyToString(newResult);
				// If no '<' follows offset 8, indexOf returns -1 and substring throws
				// StringIndexOutOfBoundsException, which none of the catches below wraps.
				// Boolean.valueOf yields true only for "true" in any case, so any other text
				// between offset 8 and the '<' reads as false; for a result whose text from offset
				// 8 is "false</...", the substring is "false".
				final int centerIndex = resultString.indexOf('<', 8);
				final String booleanValue = resultString.substring(8, centerIndex);
				return Boolean.valueOf(booleanValue).booleanValue();

			} catch (final IOException e) {
				throw new BusinessObjectException(e);
			} catch (final XQLException e) {
				throw new BusinessObjectException(e);
			} catch (final ClassCastException e) {
				throw new BusinessObjectException(new ImplRequiredException(e));
			} finally {
				closeStatement(preparedStatement);
				closeConnection(_peer_conn);
			}
		}

	}



	/**
	 * There is nothing to release.
	 */
	public void deleteAdapter() {

		/*
		 * No action.
		 */

	}

	/**
	 * Delete the specified path alias.
	 *
	 * @param pathAlias
	 *			The alias to delete.
	 * @exception BusinessObjectException
	 *				Thrown in the event of failure or transaction/synchronization
	 *				constraints on the system.
	 */
	public void deletePathAlias(PathAlias pathAlias) throws BusinessObjectException {

		final String queryString = m_prepareQuery.prepare("delete-path-alias");
		Statement preparedStatement = null;
		Connection _peer_conn = null;
		synchronized (LOCK_CONNECTION) {
			try {
				_peer_conn = getPeerConnection(this);
				preparedStatement = _peer_conn.createStatement();
				preparedStatement.setVariable("pathAliasId", "xs:string", pathAlias.getId());
				if (PRINT_QUERY_RESULTS) {
					
					preparedStatement.execute(queryString);
					drainToCheckForException(preparedStatement.getResultSet(), queryString);
				
				} else {
					
					preparedStatement.executeUpdate(queryString);
				
				}
				addWarningToBusinessObject(preparedStatement, pathAlias);
			} catch (final XQLException e) {
				throw new BusinessObjectException(e);
			} finally {
				closeStatement(preparedStatement);
				closeConnection(_peer_conn);
			}
		}

	}

	/**
	 * Adds the specified user to the specified groups.
	 *
	 * @param user
	 *			The user to add to the groups.
	 * @param groups
	 *			The groups to add the user to.
	 * @exception BusinessObjectException
	 *				Thrown in the event of failure or transaction/synchronization
	 *				constraints on the system.
	 */
	public void addGroupsToUser(User user, TypedArrayList groups) throws BusinessObjectException {

		final String queryString = m_prepareQuery.prepare("add-group-to-user");
		PreparedStatement preparedStatement = null;
		Connection _peer_conn = null;
		synchronized (LOCK_CONNECTION) {
			try {
				_peer_conn = getPeerConnection(this);
				preparedStatement = _peer_conn.createPreparedStatement(queryString);
				preparedStatement.setVariable("user-id", "xs:string", user.getId());
				for (int i = 0; i < groups.size(); i++) {
					// Each id is appended to the same "groups" variable, building one sequence. An
					// element that is not a Group throws ClassCastException, which escapes
					// unwrapped.
					preparedStatement.addVariable("groups", "xs:string*", ((Group)groups.get(i)).getId());
				}
				// With no groups the variable is still bound explicitly, so the query always has a
				// "groups" value.
				if (groups.size() == 0) {
					preparedStatement.setVariable("groups", "xs:string*", null);
				}
				if (PRINT_QUERY_RESULTS) {
					
					preparedStatement.execute();
					drainToCheckForException(preparedStatement.getResultSet(), queryString);
				
				} else {
					
					preparedStatement.executeUpdate();
				
				}
				addWarningToBusinessObject(preparedStatement, user);
			} catch (final XQLException e) {
				throw new BusinessObjectException(e);
			} finally {
				closeStatement(preparedStatement);
				closeConnection(_peer_conn);
			}
		}

	}

	/**
	 * Removes the specified user from the specified groups.
	 *
	 * @param user
	 *			The user to remove from the groups.
	 * @param groups
	 *			The groups to remove the user from.
	 * @exception BusinessObjectException
	 *				Thrown in the event of failure or transaction/synchronization
	 *				constraints on the system.
	 */
	public final void removeGroupsFromUser(User user, String[] groups) throws BusinessObjectException {

		// Every group is attempted even after a failure; only the first exception is rethrown once
		// all are done, and later ones are dropped. An empty array does nothing.
		BusinessObjectException toThrow = null;
		for (int i = 0; i < groups.length; i++) {
			try {
				removeGroupFromUser(user, groups[i]);
			} catch (final BusinessObjectException e) {
				if (toThrow == null) {
					toThrow = e;
				}
			}
		}
		if (toThrow != null) {
			throw toThrow;
		}
	}

	/**
	 * Removes the specified user from a single group.
	 *
	 * @param user
	 *			The user to remove from the group.
	 * @param group
	 *			The group to remove the user from.
	 * @exception BusinessObjectException
	 *				Thrown in the event of failure or transaction/synchronization
	 *				constraints on the system.
	 */
	private void removeGroupFromUser(User user, String group) throws BusinessObjectException {

		final String queryString = m_prepareQuery.prepare("remove-group-from-user");
		Statement preparedStatement = null;
		Connection _peer_conn = null;
		synchronized (LOCK_CONNECTION) {
			try {
				_peer_conn = getPeerConnection(this);
				preparedStatement = _peer_conn.createStatement();
				preparedStatement.setVariable("user-id", "xs:string", user.getId());
				preparedStatement.setVariable("groups", "xs:string*", group);
				if (PRINT_QUERY_RESULTS) {
					
					preparedStatement.execute(queryString);
					drainToCheckForException(preparedStatement.getResultSet(), queryString);
				
				} else {
					
					preparedStatement.executeUpdate(queryString);
					
				}
				addWarningToBusinessObject(preparedStatement, user);
			} catch (final XQLException e) {
				throw new BusinessObjectException(e);
			} finally {
				closeStatement(preparedStatement);
				closeConnection(_peer_conn);
			}
		}

	}

	/**
	 * Kills the session indicated by the <code>sessionId</code> parameter.
	 *
	 * @param sessionId
	 *			The session ID of the session to kill.
	 * @exception BusinessObjectException
	 *				Thrown in the event of failure or transaction/synchronization
	 *				constraints on the system.
	 */
	public final void killActiveSession(String sessionId) throws BusinessObjectException {

		final String queryString = m_prepareQuery.prepare("kill-active-session");
		Statement preparedStatement = null;
		Connection _peer_conn = null;
		synchronized (LOCK_CONNECTION) {
			try {
				_peer_conn = getPeerConnection(this);
				preparedStatement = _peer_conn.createStatement();
				preparedStatement.setVariable("session-id", "xs:string?", sessionId);
				if (PRINT_QUERY_RESULTS) {
					
					preparedStatement.execute(queryString);
					drainToCheckForException(preparedStatement.getResultSet(), queryString);
				
				} else {
					
					preparedStatement.executeUpdate(queryString);
					
				}
			} catch (final XQLException e) {
				throw new BusinessObjectException(e);
			} finally {
				closeStatement(preparedStatement);
				closeConnection(_peer_conn);
			}
		}

	}

	public final void addValidatingDocument(Collection collection,
			String documentType, String documentName) throws BusinessObjectException {

		Statement preparedStatement = null;
		Connection _peer_conn = null;
		final String queryString;
		// documentType must be non-null; any value other than "schema" is treated as a DTD.
		if (documentType.equals("schema")) {
			queryString = m_prepareQuery.prepare("add-validating-xsd");
		} else {
			queryString = m_prepareQuery.prepare("add-validating-dtd");
		}
		synchronized (LOCK_CONNECTION) {
			try {
				_peer_conn = getPeerConnection(this);
				preparedStatement = _peer_conn.createStatement();
				preparedStatement.setVariable("uri", "xs:string",
						constructURI(collection.getParentDatabase().getId(), collection.getId(), null));
				// The version variable is always bound with no value.
				preparedStatement.setVariable("version", "xs:integer", null);
				if (documentType.equals("schema")) {
					preparedStatement.setVariable("schema-uri", "xs:string", documentName);
				} else {
					preparedStatement.setVariable("dtd-uri", "xs:string", documentName);
				}
				if (PRINT_QUERY_RESULTS) {
					
					preparedStatement.execute(queryString);
					drainToCheckForException(preparedStatement.getResultSet(), queryString);
				
				} else {
					
					preparedStatement.executeUpdate(queryString);
					
				}
				addWarningToBusinessObject(preparedStatement, collection);
			} catch (final XQLException e) {
				throw new BusinessObjectException(e);
			} finally {
				closeStatement(preparedStatement);
				closeConnection(_peer_conn);
			}
		}

	}

	/**
	 * Kills all sessions active in the system.
	 *
	 * @exception BusinessObjectException
	 *				Thrown in the event of failure or transaction/synchronization
	 *				constraints on the system.
	 */
	public final void killAllSessions() throws BusinessObjectException {

		final String queryString = m_prepareQuery.prepare("kill-active-sessions");
		Statement preparedStatement = null;
		synchronized (LOCK_CONNECTION) {
			try {
				// This uses the session connection itself rather than a peer connection and leaves
				// it open; setCurrentSession must have run first or m_xqlConnection is null.
				preparedStatement = m_xqlConnection.createStatement();
				if (PRINT_QUERY_RESULTS) {
					
					preparedStatement.execute(queryString);
					drainToCheckForException(preparedStatement.getResultSet(), queryString);
				
				} else {
					
					preparedStatement.executeUpdate(queryString);
					
				}
			} catch (final XQLException e) {
				throw new BusinessObjectException(e);
			} finally {
				closeStatement(preparedStatement);
			}
		}

	}

	public final Document executeQuery(String queryString, OutputSequence output)
			throws BusinessObjectException {

		StatementImpl preparedStatement = null;
		Connection _peer_conn = null;
		DocumentImpl returnDocument = null;
		synchronized (LOCK_CONNECTION) {
			try {
				_peer_conn = getPeerConnection(this, true);
				preparedStatement = (StatementImpl)_peer_conn.createStatement();
				/*
				 * Set the active query options on the statement.
				 */
				Enumeration options = _QueryOptions.elements();
				while (options.hasMoreElements()) {
					AbstractQueryOptionFactory.QueryOptionEntry optionEntry = (AbstractQueryOptionFactory.QueryOptionEntry) options.nextElement();
					// Only active entries are applied.
					if (optionEntry.isActive()) {
						preparedStatement.setQueryOption(optionEntry.getQueryOption(), optionEntry.getSelection());
					}
				}
				// Add XQuery version declaration, if necessary.
				final String queryString_versioned;
				final String versionSpec = getXQVersionSpec();
				if (versionSpec == null) {
					queryString_versioned = queryString;
				} else {
					// The version declaration goes straight in front of the query text, but the
					// document still records the unversioned queryString.
					queryString_versioned = "xquery version '" + versionSpec + "';" + //$NON-NLS-1$
					queryString;
				}

				final ResultSetImpl resultSet = (ResultSetImpl)preparedStatement.execute(queryString_versioned);
				assert (resultSet != null) : "Error: the result set should not be NULL.";
				if (output != null) {
					returnDocument = new DocumentImpl(queryString, this, output, false);
					if (resultSet.next()) {
						resultSet.processOutputSequence(output);
					} else {
						// An empty result still completes the output so its consumer is not left
						// waiting.
						output.setComplete();
					}
				} else {
					final InputStream newResult = processResultSet(queryString, resultSet, true);
					boolean newResultNull = false;
					// Only an empty ByteArrayInputStream marks the document as empty; any other
					// stream type is always treated as having content.
					if (newResult instanceof ByteArrayInputStream) {
						if (newResult.available() == 0) {
							newResultNull = true;
						}
					}
					returnDocument = new DocumentImpl(queryString, this, output, newResultNull);
					returnDocument.setDataStream(new DocumentInputStream(newResult, preparedStatement, _peer_conn));
				}
			} catch (final IOException e) {
				throw new BusinessObjectException(e);
			} catch (final Exception e) {		
				throw new BusinessObjectException(e);
			} finally {
				// Resources are closed here only when results went to output. With output null,
				// the statement and connection were handed to the DocumentInputStream, which then
				// owns them.
				if (output != null) {
					closeStatement(preparedStatement);
					closeConnection(_peer_conn);
				}
			}
		}
		return returnDocument;

	}

	/**
	 * Execute <code>queryString</code> in the current session with the supplied
	 * <code>context</code> and deliver the output to <code>output</code>.
	 *
	 * @param queryString
	 *			The query to execute.
	 * @param output
	 *			The output sequence to which results should be delivered or
	 *			<code>null</code> if the results should be delivered through a
	 *			string document.
	 * @param context
	 *			The external variable context to use.
	 * @exception BusinessObjectException
	 *				Thrown in the event of failure or transaction/synchronization
	 *				constraints on the system.
	 * @return The resulting document.
	 */
	public final Document executeQuery(String queryString, OutputSequence output, QueryContext context)
			throws BusinessObjectException {

		StatementImpl preparedStatement = null;
		ResultSetImpl resultSet = null;
		Connection _peer_conn = null;
		DocumentImpl returnDocument = null;
		try {
			_peer_conn = getPeerConnection(this, false);
			preparedStatement = (StatementImpl)_peer_conn.createStatement();
			final Iterator bindings = context.getBindings();
			ByteArrayOutputStream out = null;
			OutputSequenceSerializer outSeq = null;
			while (bindings.hasNext()) {
				final ExternalVariable currentBinding = (ExternalVariable) bindings.next();
				String param;
				final SequenceType type = currentBinding.getType();
				// Node-typed and multi-valued bindings are serialized to a UTF-8 string. The
				// buffer and serializer are created once and reset before each later binding, so
				// each binding's text stands alone.
				if (type.isNode() || type.mayBeMultiple()) {
					if (outSeq == null) {
						out = new ByteArrayOutputStream();
						outSeq = new OutputSequenceSerializer(out, "UTF-8", false);
					} else {
						out.reset();
					}
					final InputSequence inSeq = (InputSequence) currentBinding.getValue();
					// A node or sequence binding with no value fails validation before anything is
					// written.
					if (inSeq == null) {
						throw new ValidateFailureException();
					}
					// Each item is stored and completed in turn, with a zero byte written only
					// between items, never after the last; items "a" and "b" give "a", 0x00, "b".
					do {
						inSeq.storeAll(outSeq, 0);
						outSeq.setComplete();
						if (inSeq.hasNext()) {
							out.write(0);
						}
					} while (inSeq.next());
					param = out.toString("UTF-8");
				} else {
					// Single atomic values are bound through their string form.
					param = ((TypedValue)currentBinding.getValue()).asString();
				}
				// The variable is named in Clark form, unlike executeCachedQuery, which binds
				// getName().toString().
				preparedStatement.setVariable(currentBinding.getName().getClarkForm().toString(),
						currentBinding.getType().toString(), param);
			}
			final int streams = context.getStreamCount();
			if (streams > 0) {
				final InputStream[] inputStreams = new InputStream [streams];
				for (int i = 0; i < streams; i++) {
					try {
						inputStreams[i] = ((InputSourceStream) (Object) context.getStream(i)).asInputStream();
					} catch (final FileNotFoundException e1) {
						// The URI is the message text before its last '(' or, failing that, before
						// its last ':'; a message such as "a.xml (No such file)" gives "a.xml "
						// with the trailing space kept. With neither character the URI is null.
						final String message = e1.getMessage();
						String uri = null;
						if (message.indexOf('(') != -1) {
							uri = message.substring(0, message.lastIndexOf('('));
						} else if (message.indexOf(':') != -1) {
							uri = message.substring(0, message.lastIndexOf(':'));
						}
						throw QueryIOException.uriNotLoaded(e1, uri);

					} catch (IOException e1) {
						throw QueryIOException.uriNotLoaded(e1, e1.getMessage());
					}
				}
				resultSet = (ResultSetImpl)preparedStatement.execute(queryString, inputStreams);
			} else {
				resultSet = (ResultSetImpl)preparedStatement.execute(queryString);
			}
			assert (resultSet != null) : "Error: the result set should not be NULL.";
			if (output != null) {
				returnDocument = new DocumentImpl(queryString, this, output, false);
				if (resultSet.next()) {
					resultSet.processOutputSequence(output);
				} else {
					output.setComplete();
				}
			} else {
				final InputStream newResult = processResultSet(queryString, resultSet, true);

				boolean newResultNull = false;
				if (newResult instanceof ByteArrayInputStream) {
					if (newResult.available() == 0) {
						newResultNull = true;
					}
				}
				returnDocument = new DocumentImpl(queryString, this, output, newResultNull);
				// Only the statement is handed to the stream here; the connection argument is
				// null, and with output null the finally block does not close the connection.
				returnDocument.setDataStream(new DocumentInputStream(newResult, preparedStatement, null));
			}
			
			/*
			 * Get warnings from the statement and result set as needed.
			 */
			XQLWarning currentWarn = preparedStatement.getWarnings();
			// The chain is walked until getNextWarning returns null, statement warnings first,
			// then those of the result set.
			while (currentWarn != null) {
				sendLogWarning(currentWarn, context);
				currentWarn = currentWarn.getNextWarning();
			}
			currentWarn = resultSet.getWarnings();
			while (currentWarn != null) {
				sendLogWarning(currentWarn, context);
				currentWarn = currentWarn.getNextWarning();
			}
		} catch (final IOException e) {
			throw new BusinessObjectException(e);
		} catch (final Exception e) {
			// Get warnings from the statement as needed.
			if (preparedStatement != null) {
				try {
					XQLWarning currentWarn = preparedStatement.getWarnings();
					while (currentWarn != null) {
						sendLogWarning(currentWarn, context);
						currentWarn = currentWarn.getNextWarning();
					}
				} catch (Exception e1) {
					// Ignore, as we are already dealing with an exception.
				}
			}
			throw new BusinessObjectException(e);
		} finally {
			if (output != null) {
				closeResultSet(resultSet);
				closeStatement(preparedStatement);
				closeConnection(_peer_conn);
			}
		}
		return returnDocument;

	}

	/**
	 * Send appropriate logging information based on the type of warning received from
	 * the preparedStatement or resultSet.
	 *
	 * @param currentWarn
	 *			The warning to log.
	 * @param context
	 *			The query context to log to.
	 */
	private void sendLogWarning(XQLWarning currentWarn, QueryContext context) {

		// The message code prefix selects the log level.
		final String message = currentWarn.getMessage();
		if (message.startsWith("[system-general-00001]")) {
			context.log(16, currentWarn.getMessage());
		} else if (message.startsWith("[system-general-00002]")) {
			context.log(8, currentWarn.getMessage());
		} else {
			// Any message without one of the two prefixes is logged at level 4.
			context.log(4, currentWarn.getMessage());
		}

	}

	/**
	 * Execute <code>queryString</code> in a cacheable manner in the current session
	 * with the supplied <code>context</code> and deliver the output to
	 * <code>output</code>.
	 *
	 * @param queryString
	 *			The query to execute.
	 * @param context
	 *			The external variable context to use, or <code>null</code>.
	 * @param output
	 *			The output sequence to which results should be delivered or
	 *			<code>null</code> if the results should be delivered through a
	 *			string document.
	 * @return the newly-created cached document.
	 * @throws BusinessObjectException
	 *				Thrown in the event of failure or transaction/synchronization
	 *				constraints on the system.
	 */
	public final CachedDocumentImpl executeCachedQuery(String queryString, QueryContext context, AnnotatedOutputSequence output)
			throws BusinessObjectException {

		StatementImpl preparedStatement = null;
		CachedResultSet resultSet = null;
		Connection _peer_conn = null;
		try {
			_peer_conn = getPeerConnection(this);
			preparedStatement = (StatementImpl)_peer_conn.createStatement();
			// Cached result sets must be switched on before execute, because the result is cast to
			// CachedResultSet below.
			preparedStatement.setCachedResultSets(true);
			InputStream inputStreams [] = null;
			if (context != null) {
				final Iterator bindings = context.getBindings();
				while (bindings.hasNext()) {
					final ExternalVariable currentBinding = (ExternalVariable) bindings.next();
					// Values are bound as given, without the serialization executeQuery applies to
					// node and sequence bindings.
					preparedStatement.setVariable(currentBinding.getName().toString(), currentBinding.getType().toString(),
							currentBinding.getValue());
				}
				final int streams = context.getStreamCount();
				if (streams > 0) {
					inputStreams = new InputStream [streams];
					for (int i = 0; i < streams; i++) {
						inputStreams[i] = ((InputSourceStream) (Object) context.getStream(i)).asInputStream();
					}
				}

			}
			if (inputStreams != null) {
				resultSet = (CachedResultSet)preparedStatement.execute(queryString, inputStreams);
			} else {
				resultSet = (CachedResultSet)preparedStatement.execute(queryString);
			}
			assert (resultSet != null) : "Error: the result set should not be NULL.";
			XQLWarning currentWarn = preparedStatement.getWarnings();
			while (currentWarn != null) {
				sendLogWarning(currentWarn, context);
				currentWarn = currentWarn.getNextWarning();
			}
			// Wrap the cached result set and apply the output sequence, if any.
			final CachedDocumentImpl returnDocument = new CachedDocumentImpl(preparedStatement, resultSet);
			if (output != null) {
				returnDocument.applyOutputSequence(output);
			}
			return returnDocument;
		} catch (final Exception e) {
			/*
			 * Get warnings from the statement as needed.
			 */
			if (preparedStatement != null) {
				try {
					XQLWarning currentWarn = preparedStatement.getWarnings();
					while (currentWarn != null) {
						sendLogWarning(currentWarn, context);
						currentWarn = currentWarn.getNextWarning();
					}
				} catch (Exception e1) {
					// Ignore, as we are already dealing with an exception.
				}
			}

			if (preparedStatement != null) {
				closeStatement(preparedStatement);
			}
			throw new BusinessObjectException(e);
		}

	}

	public final Document executeQuery(String queryString, ContentHandler processor)
				throws BusinessObjectException {
	
			assert (processor != null) : "Error: ContentHandler cannot be null";
			Connection _peer_conn = null;
			Statement preparedStatement = null;
			Document returnDocument = null;
			try {
				// This variant takes no LOCK_CONNECTION lock, and always closes its statement and
				// connection before returning.
				_peer_conn = getPeerConnection( this );
                
				preparedStatement = _peer_conn.createStatement();
	
				final ResultSetImpl resultSet = (ResultSetImpl)preparedStatement.execute(queryString);
	
				assert (resultSet != null) : "Error: the result set should not be NULL.";
				returnDocument = new DocumentImpl(queryString, this, processor, false);
				if (resultSet.next()) {
					resultSet.process(processor);
				} else {
					// With no results the handler receives only endDocument.
					processor.endDocument();
				}
			} catch (final Exception e) {
				throw new BusinessObjectException(e);
			} finally {
				closeStatement(preparedStatement);
				closeConnection(_peer_conn);
			}
			return returnDocument;
	
		}

	/**
	 * Retrieve a {@link com.drabenix.tlapi.boa.BusinessObjectWarning BusinessObjectWarning}
	 * for the supplied {@link com.drabenix.util.TypedArrayList TypedArrayList}, if one was
	 * received.
	 *
	 * @param theList
	 *			The list for which the warning should be retrieved.
	 * @return The warning received or <code>null</code> if no warning was received.
	 */
	public final BusinessObjectWarning getListWarning(TypedArrayList theList) {

		// Removing the entry means each warning is returned once; a second call for the same list
		// returns null.
		return (BusinessObjectWarning) m_listWarnings.remove(theList);

	}

	/**
	 * Enable or disable DTD and XSD validation against all documents in
	 * <code>collection</code> depending on the value of <code>enable</code>.
	 *
	 * @param collection
	 *			The {@link com.drabenix.tlapi.boa.Collection Collection} for which
	 *			validation should be enabled or disabled.
	 * @param enable
	 *			<code>true</code> to enable validation or <code>false</code> to
	 *			disable validation.
	 * @exception BusinessObjectException
	 *				Thrown in the event of failure or transaction/synchronization
	 *				constraints on the system.
	 */
	public final void setValidationEnabled(Collection collection, boolean enable) throws BusinessObjectException {

		final String queryString;
		if (enable) {
			queryString = m_prepareQuery.prepare("enable-validation");
		} else {
			queryString = m_prepareQuery.prepare("disable-validation");
		}
		Statement preparedStatement = null;
		Connection _peer_conn = null;
		synchronized (LOCK_CONNECTION) {
			try {
				_peer_conn = getPeerConnection(this);
				preparedStatement = _peer_conn.createStatement();
				preparedStatement.setVariable("name", "xs:string", constructURI(collection.getParentDatabase().getId(), collection.getId(), null));
				if (PRINT_QUERY_RESULTS) {
					
					preparedStatement.execute(queryString);
					drainToCheckForException(preparedStatement.getResultSet(), queryString);
				
				} else {
					
					preparedStatement.executeUpdate(queryString);
					
				}
				addWarningToBusinessObject(preparedStatement, collection);
			} catch (final XQLException e) {
				throw new BusinessObjectException(e);
			} finally {
				closeStatement(preparedStatement);
				closeConnection(_peer_conn);
			}
		}

	}

	/**
	 * Set the session to <code>sessionId</code>. This DataManager instance will now
	 * perform all operations in the specified session, until this method is called
	 * again.
	 *
	 * @param sessionId
	 *			The session ID of the session to enter.
	 * @exception BusinessObjectException
	 *				Thrown in the event of failure or transaction/synchronization
	 *				constraints on the system.
	 */
	public final void setCurrentSession(String sessionId)
			throws BusinessObjectException {

		synchronized (LOCK_CONNECTION) {
			try {
				setConnection(m_xqlDataSource.getConnection(sessionId));
				// The session id changes only after the new connection is installed, so a failed
				// switch keeps the previous id.
				m_sessionId = sessionId;
			} catch (XQLException e) {
				throw new BusinessObjectException(e);
			}
		}

	}

	/**
	 * Set the default transaction usage mode for this DataManager.
	 *
	 * @param usesTransactions
	 *			Whether this DataManager should operate in transaction mode.
	 * @throws BusinessObjectException
	 *			  Thrown in the event of failure.
	 */
	public final void setDefaultTransactionUsage(boolean usesTransactions)
			throws BusinessObjectException {

		// The mode is stored even with no connection, so it can be applied when one is set later.
		// true maps to isolation 2, false to 0.
		m_defaultTransactionUsage = usesTransactions;
		synchronized (LOCK_CONNECTION) {
			if (m_xqlConnection != null) {
				try {
					m_xqlConnection.setTransactionIsolation(
						(m_defaultTransactionUsage) ? 2 : 0);
				} catch (XQLException e) {
					throw new BusinessObjectException(e);
				}
			}
		}

	}

	/**
	 * Begin, commit, or rollback a transaction in the specified session, depending on
	 * the value of <code>flag</code>.
	 *
	 * @param session
	 *			The {@link com.drabenix.tlapi.boa.Session session} for which the
	 *			transaction should be managed.
	 * @param flag
	 *			<code>0</code> to begin a new transaction, <code>1</code> to end the
	 *			current transaction and commit it, or <code>2</code> to end the
	 *			current transaction and roll it back.
	 * @exception BusinessObjectException
	 *				Thrown in the event of failure or transaction/synchronization
	 *				constraints on the system.
	 */
	public final void manageTransaction(Session session, int flag)
			throws BusinessObjectException {

		synchronized (LOCK_CONNECTION) {
			try {
				switch (flag) {
					case 0 :
						// Each action requires the given session to be the one this DataManager is
						// in; the exception thrown here is not an XQLException, so it propagates
						// unwrapped.
						if (session.getId().equals(m_sessionId)) {
							m_xqlConnection.setAutoCommit(false);
							m_xqlConnection.begin();
						} else {
							throw new BusinessObjectException("Session " + session.getId() + " is not currently active.");
						}
						break;
					case 1 :
						if (session.getId().equals(m_sessionId)) {
							m_xqlConnection.commit();
							m_xqlConnection.setAutoCommit(true);
						} else {
							throw new BusinessObjectException("Session " + session.getId() + " is not currently active.");
						}
						break;
					case 2 :
						if (session.getId().equals(m_sessionId)) {
							m_xqlConnection.rollback();
							m_xqlConnection.setAutoCommit(true);
						} else {
							throw new BusinessObjectException("Session " + session.getId() + " is not currently active.");
						}
						break;
					// Flags other than 0, 1 and 2 are ignored without error.
					default :
						/*
						 * Do nothing and ignore the request.
						 */
						break;
				}
			} catch (com.drabenix.tlapi.xql.XQLException e) {
				throw new BusinessObjectException(e);
			}
		}

	}




    /**
     * Saves the specified word list back to the server.
     */
    public final void saveWordList(WordList wordList)
    throws BusinessObjectException
    {
        PreparedStatement statement = null;
        Connection connection = null;
        
        ByteArrayInputStream newWordlistStream = null;
        String queryString = null;
        
        try
        {
            // Get wordlist xml document input stream to replace currently
            // saved wordlist
            StringWriter strWriter = new StringWriter();
            ((WordIndex)((AbstractImpl)wordList).getDataObject()).marshal(strWriter);
            // getBytes uses the platform default charset to encode the marshalled text.
            byte[] byteArray = strWriter.toString().getBytes();
            newWordlistStream = new ByteArrayInputStream(byteArray);
            
            // Generate a query string
            queryString =
                "declare namespace root = '" + "root" + "'; " + 
                "<call-function>" +	
                "   {" + 
                "       root:create-word-list($1)" +
                "   }" +
                "</call-function>";
        }
        catch(ValidationException ve)
        {
            // Castor validation and marshalling failures are wrapped in BusinessObjectException
            // before any connection is opened.
            throw new BusinessObjectException(new ValidateFailureException(ve));
        }
        catch(MarshalException me)
        {
            throw new BusinessObjectException(new MarshalFailureException(me));
        }
        
        // Marshalling is done before the lock is taken, so the shared lock is held only for the
        // server call.
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                // Get a DMS connection and replace the wordlist
                connection = getPeerConnection(this);
                statement = connection.createPreparedStatement(queryString);
                // XMLSPACE "preserve" keeps whitespace in the streamed document content.
                statement.setQueryOption(QueryOption.XMLSPACE, "preserve");
                
                // With PRINT_QUERY_RESULTS set, the query runs through execute and its result set
                // is passed to drainToCheckForException along with the query text. Otherwise
                // executeUpdate is used and no result set is read.
                if (PRINT_QUERY_RESULTS)
                {
                    statement.execute(newWordlistStream);
                    drainToCheckForException(statement.getResultSet(),
                                             queryString);
                }
                else
                {
                    statement.executeUpdate(newWordlistStream);
                }
            }
            catch(XQLException exception)
            {
                throw new BusinessObjectException(exception);
            }
            finally
            {
                // A statement and connection are taken for each call and closed here on every
                // path, including failure.
                closeStatement(statement);
                closeConnection(connection);
            }
        }
    }

    /**
     * Retrieves the ID's of all of the word list items available.
     */
    public final String[] getWordListIds() throws BusinessObjectException
    {
        Statement statement = null;
        Connection connection = null;
        
        String queryString =
            "declare namespace root = '" + "root" + "'; " +
            "root:list-word-lists()";
        
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                connection = getPeerConnection(this);
                statement = connection.createStatement();
                ResultSet resultSet = statement.execute(queryString);
                
                // One item per word list: its id
                List ids = new ArrayList();
                while (resultSet.next())
                {
                    ids.add(resultSet.getString());
                }
                return (String[]) ids.toArray(new String[ids.size()]);
            }
            catch(XQLException exception)
            {
                throw new BusinessObjectException(exception);
            }
            finally
            {
                closeStatement(statement);
                closeConnection(connection);
            }
        }
    }

    /**
     * Locks the specified document on the DMS server, and adds any warnings to
     * the document that came back.
     */
    public final void lockDocument(Document document)
    throws BusinessObjectException
    {
        Statement statement = null;
        Connection connection = null;
        
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                // The URI sits in a single-quoted literal, so it is escaped with the apostrophe as
                // delimiter.
                String queryString =
                    "declare namespace x = '" + "root" + "'; " +
                    "<call-function> "         +
                    "{ x:lock( xs:string( '"   +
                    escapeLiteral(document.getURI(), '\'') + "') ) } " +
                    "</call-function>";
                
                connection = getPeerConnection(this);
                statement = connection.createStatement();
                if (PRINT_QUERY_RESULTS)
                {
                    statement.execute(queryString);
                    drainToCheckForException(statement.getResultSet(),
                                             queryString);
                }
                else
                {
                    statement.executeUpdate(queryString);
                }
                
                // Add any warning to the business object
                addWarningToBusinessObject(statement, document);
            }
            catch(Exception e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(statement);
                closeConnection(connection);
            }
        }
    }

    /**
     * Unlocks the specified document on the DMS server.
     */
    final void unlockDocument(DocumentProxy document)
    throws BusinessObjectException
    {
        Statement statement = null;
        Connection connection = null;
        
        // The query text is built before the lock is taken, keeping the locked section to the
        // server call.
        StringBuffer queryStringBuffer = new StringBuffer(
            "declare namespace x = '" + "root" + "'; ");
        queryStringBuffer.append("<call-function> ");
        queryStringBuffer.append("{ x:unlock( '");
        queryStringBuffer.append(escapeLiteral(document.getURI(), '\''));
        queryStringBuffer.append("') } ");
        queryStringBuffer.append("</call-function>");
        String queryString = queryStringBuffer.toString();
        
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                connection = getPeerConnection(this);
                statement = connection.createStatement();
                if (PRINT_QUERY_RESULTS)
                {
                    statement.execute(queryString);
                    drainToCheckForException(statement.getResultSet(),
                                             queryString);
                }
                else
                {
                    statement.executeUpdate(queryString);
                }
                
                // Add any warning to the business object
                addWarningToBusinessObject(statement, document);
            }
            catch(Exception e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(statement);
                closeConnection(connection);
            }
        }
    }

    /**
     * Returns the word list corresponding to the specified list ID.
     */
    public final WordList loadWordList(String wordListID)
    throws BusinessObjectException
    {
        Statement statement = null;
        Connection connection = null;
        
        String queryString =
            "declare namespace root = '" + "root" + "'; " +
            "declare variable $id external; " +
            "root:read-word-list($id)";
        
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                connection = getPeerConnection(this);
                statement = connection.createStatement();
                statement.setVariable("id", "xs:string", wordListID);
                
                // No word list of this id: the factory's empty-result error
                WordIndex descriptor =
                    DataObjectFactory.createWordList(statement.execute(queryString));
                logDataObject(queryString, descriptor);
                
                WordListImpl wordList = new WordListImpl(wordListID);
                wordList.setDataObject(descriptor);
                return wordList;
            }
            catch(XQLException exception)
            {
                throw new BusinessObjectException(exception);
            }
            finally
            {
                closeStatement(statement);
                closeConnection(connection);
            }
        }
    }

    /**
     * Create a new type of index for the collection.  That is, given an index
     * position, node, and uniqueness flag, create an index for the specified
     * collection.
     */
    public final void createDataIndex(NativeCollection collection,
                                      String indexPosition,
                                      boolean isUnique)
    throws BusinessObjectException
    {
        Statement statement = null;
        Connection connection = null;
        
        String collectionURI = constructURI(
            collection.getParentDatabase().getId(), // database ID
            collection.getId(),                     // collection ID
            null);                                  // doc. relative path
        
        // Construct the node (path) for the index to be built on
        String indexAtNodePath = constructNodePath(
            collection.getNodeDataStructure(),
            Integer.parseInt(indexPosition));

        // Construct the query string + function call + params to execute
        StringBuffer queryStringBuffer = new StringBuffer("declare namespace root = '");
        queryStringBuffer.append("root");
        queryStringBuffer.append("'; ");
        queryStringBuffer.append("<call-function>");
        queryStringBuffer.append("   {");
        queryStringBuffer.append("       root:create-index( xs:string( '");
        queryStringBuffer.append(escapeLiteral(collectionURI, '\''));
        queryStringBuffer.append("') ,");
        queryStringBuffer.append("                            xs:string('");
        queryStringBuffer.append(escapeLiteral(indexAtNodePath, '\''));
        queryStringBuffer.append("'), ");
        // Appends true or false followed by "()", so the query calls the XQuery boolean function;
        // with isUnique set the tail reads "..., true() )".
        queryStringBuffer.append(Boolean.toString(isUnique));
        queryStringBuffer.append("() )");
        queryStringBuffer.append("   }");
        queryStringBuffer.append("</call-function>");
        String queryString = queryStringBuffer.toString();
        
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                connection = getPeerConnection(this);
                statement = connection.createStatement();
                if (PRINT_QUERY_RESULTS)
                {
                    statement.execute(queryString);
                    drainToCheckForException(statement.getResultSet(),
                                             queryString);
                }
                else
                {
                    statement.executeUpdate(queryString);
                }
                
                // Add any warning to the business object
                addWarningToBusinessObject(statement, collection);
            }
            catch(Exception e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(statement);
                closeConnection(connection);
            }
        }
    }

    /**
     * Creates a new word index on the server with the specified id.
     */
    public final void createWordIndex(NativeCollection collection,
                                      String wordIndexID,
                                      String wordIndexName)
    throws BusinessObjectException
    {
        Statement statement = null;
        Connection connection = null;
        
        // Construct collection uri
        String collectionURI = constructURI(
            collection.getParentDatabase().getId(),   //  database ID         
            collection.getId(), //  collection ID
            null);                //  doc. relative path
        
        // Construct the query string + function call + params to execute
        StringBuffer queryStringBuffer = new StringBuffer("declare namespace root = '");
        queryStringBuffer.append("root");
        queryStringBuffer.append("'; ");
        queryStringBuffer.append("<call-function>");
        queryStringBuffer.append("   {");
        queryStringBuffer.append("       root:create-word-index-by-id( xs:string( '");
        queryStringBuffer.append(escapeLiteral(collectionURI, '\''));
        queryStringBuffer.append("') ,");
        // The ID goes into an xs:int cast, so it must be an integer literal. A non-numeric value
        // is rejected by the server when the query runs, not here.
        queryStringBuffer.append("                                xs:int('");
        queryStringBuffer.append(escapeLiteral(wordIndexID, '\''));
        queryStringBuffer.append("'), xs:string('");
        queryStringBuffer.append(escapeLiteral(wordIndexName, '\''));
        queryStringBuffer.append("') )");
        queryStringBuffer.append("   }");
        queryStringBuffer.append("</call-function>");
        String queryString = queryStringBuffer.toString();
        
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                connection = getPeerConnection(this);
                statement = connection.createStatement();
                if (PRINT_QUERY_RESULTS)
                {
                    statement.execute(queryString);
                    drainToCheckForException(statement.getResultSet(),
                                             queryString);
                }
                else
                {
                    statement.executeUpdate(queryString);
                }
                
                // Add any warning to the business object
                addWarningToBusinessObject(statement, collection);
            }
            catch(Exception e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(statement);
                closeConnection(connection);
            }
        }
    }

    /**
     * Deletes the index with the specified ID from the server.
     */
    public final void deleteIndex(Collection collection, String indexID)
    throws BusinessObjectException
    {
        // Construct collection uri
        String collectionURI = constructURI(
            collection.getParentDatabase().getId(), // database ID         
            collection.getId(),                     // collection ID
            null);                                  // doc. relative path
        
        // Construct the query string + function call + params to execute
        StringBuffer queryStringBuffer = new StringBuffer("declare namespace root = '");
        queryStringBuffer.append("root");
        queryStringBuffer.append("'; ");
        queryStringBuffer.append("<call-function>");
        queryStringBuffer.append("   {");
        queryStringBuffer.append("       root:drop-index-by-id( xs:string( '");
        queryStringBuffer.append(escapeLiteral(collectionURI, '\''));
        queryStringBuffer.append("') ,");
        // As in createWordIndex, indexID must be an integer literal for the xs:int cast.
        queryStringBuffer.append("                            xs:int( '");
        queryStringBuffer.append(escapeLiteral(indexID, '\''));
        queryStringBuffer.append("' ) )");
        queryStringBuffer.append("   }");
        queryStringBuffer.append("</call-function>");
        String queryString = queryStringBuffer.toString();
        
        synchronized (LOCK_CONNECTION)
        {
            Statement statement = null;
            Connection connection = null;
            try
            {
                connection = getPeerConnection(this);
                statement = connection.createStatement();
                if (PRINT_QUERY_RESULTS)
                {
                    statement.execute(queryString);
                    drainToCheckForException(statement.getResultSet(),
                                             queryString);
                }
                else
                {
                    statement.executeUpdate(queryString);
                }
                
                // Add any warning to the business object
                addWarningToBusinessObject(statement, collection);
            }
            catch(Exception e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(statement);
                closeConnection(connection);
            }
        }
    }

    /**
     * Return a list of all the SQL tables and views for this SQL data source.
     */
    public final TypedArrayList getSQLTables(SQLDataSource sqlDataSource)
    throws BusinessObjectException
    {
        TypedArrayList sqlTables = new TypedArrayList(SQLTable.class);
        
        // Setup call-function query, namespaced by the data source ID.
        String queryString = new StringBuilder(
            "declare namespace ns = '").
            append(escapeLiteral(sqlDataSource.getId(), '\'')).
            append("' ; ").                            
            append("<call-function>").
            append("   {").                               
            append("       ns:list-tables-and-views()").    
            append("   }").                               
            append("</call-function>").toString();
        
        Statement statement = null;
        Connection connection = null;
        
        // Lock access to the connection
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                connection = getPeerConnection(this);
                statement = connection.createStatement();
                
                // Always uses execute, whatever PRINT_QUERY_RESULTS says, because the table names
                // come from the result.
                ResultSet resultSet = statement.execute(queryString);
                
                // Run the result set through the data object factory.
                CallFunction call = DataObjectFactory.
                    createSQLTableCallFunction(resultSet);
                
                // Log the marshalling (optional)
                logDataObject(queryString, call);
                
                // Fill tables list with actual table names
                Name[] names = call.getTableAndViewNames().getName();
                for (int i=0; i<names.length; i++)
                {
                    // The content node places the name of the table
                    String name = names[i].getContent();
                    
                    // The IsView node dictates whether or not this SQL table
                    // is actually a view.
                    String isView =
                        (names[i].getIsView()) ? "view" : "table";
                    
                    // Get its schema
                    String schema = names[i].getTableSchema();
                    
                    // Add a table to the list
                    sqlTables.add(
                        new SQLTable(name, isView, sqlDataSource, schema, this));
                }
            }
            catch(Exception exception)
            {
                throw new BusinessObjectException(exception);
            }
            finally
            {
                closeStatement(statement);
                closeConnection(connection);
            }
        }
        
        return sqlTables;
    }

    /**
     * Sets the PrintWriter which will receive the admin data objects and
     * print the data for debugging purposes, and creates a marshaller
     * writing to it.
     */
    public final void setLogPrintWriter(PrintWriter logger)
    {
        synchronized (LOCK_LOGWRITER)
        {
            m_logWriter = logger;
            try
            {
                // Setup the marshaller
                m_marshaller = new Marshaller(m_logWriter);
            }
            catch(IOException ioe)
            {
                // If the marshaller cannot be created, m_logWriter has already been replaced but
                // m_marshaller keeps its earlier value. The failure is only reported on standard
                // error.
                System.err.println("Warning: Unable to print debugging "
                    + "for admin data: " + ioe);
            }
        }
    }

    /**
     * Returns a list of all the columns associated with this table in this
     * database.
     */
    public final TypedArrayList getSQLColumns(SQLDataSource sqlDataSource,
                                              SQLTable sqlTable)
    throws BusinessObjectException
    {
        TypedArrayList sqlColumns = new TypedArrayList(SQLColumn.class);
        
        // Setup the query, namespaced by the data source ID.
        String queryString = new StringBuilder(
            "declare namespace ns = '").
            append(escapeLiteral(sqlDataSource.getId(), '\'')).
            append("' ; ").                                  
            append("<primary-keys>").
            append("   {").                                     
            append("       ns:list-potential-primary-keys('").
            append(escapeLiteral(sqlTable.getTableSchemaName(), '\'')).
            append("', '").                                
            append(escapeLiteral(sqlTable.getName(), '\'')).
            append("')").                                 
            append("   }").                                     
            append("</primary-keys>").toString();
        
        Statement statement = null;
        Connection connection = null;
        
        // Lock access to the connection
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                connection = getPeerConnection(this);
                statement = connection.createStatement();
                
                // Execute statement, then process the result set
                statement.execute(queryString);
                ResultSet resultSet = statement.getResultSet();
                // The assert runs only when assertions are enabled. Otherwise a null result set
                // goes on to DataObjectFactory.
                assert (resultSet != null)
                    : "Error: the result set should not be NULL.";
                
                // Check if there was any warning, and set
                // the warning accordingly
                XQLWarning warning = statement.getWarnings();
                // The warning is set or cleared on every call, so a warning from an earlier call
                // never stays on the table.
                if (warning != null)
                {
                    sqlTable.setWarning(new BusinessObjectWarning(warning));
                }
                else
                {
                    sqlTable.setWarning(null);
                }
                
                // Run the result set through the data object factory.
                PrimaryKeys primaryKeys =
                    DataObjectFactory.createSQLPrimaryKeys(resultSet);
                
                // Log the admin data (optional)
                logDataObject(queryString, primaryKeys);
                
                PotentialPrimaryKeyColumns potentialKeys =
                    primaryKeys.getPotentialPrimaryKeyColumns();
                
                // Fill columns list with the table's columns
                boolean foundPk = false;
                // Only the first primary-key column is moved to the front; all others keep server
                // order. For example, columns a, b(pk), c(pk) come out as b, a, c.
                for (int i=0; i<potentialKeys.getColumnCount(); i++)
                {
                    // Get the column, and if it is the first primary key,
                    // insert it first in the list of SQL columns.
                    SQLColumn column = new SQLColumn(potentialKeys.getColumn(i));
                    if (foundPk == false && column.isPrimaryKey())
                    {
                        sqlColumns.add(0, column);
                        foundPk = true;
                    }
                    else
                    {
                        sqlColumns.add(column);
                    }
                }
            }
            catch(Exception exception)
            {
                throw new BusinessObjectException(exception);
            }
            finally
            {
                closeStatement(statement);
                closeConnection(connection);
            }
        }
        
        return sqlColumns;
    }

    /**
     * Loads the DataBase Diagram associated with specified databaseId
     * and Name from the server into the given output sequence; nothing is
     * written if the query returns no result.
     */
    public final void loadDBDiagramState(String databaseId,
                                         String name,
                                         OutputSequence output)
    throws BusinessObjectException
    {
        Statement statement = null;
        Connection connection = null;
        
        StringBuffer queryStringBuffer = new StringBuffer(
            "doc('tig:///admin/ui/").append(escapeLiteral(databaseId, '\'')).
            append(escapeLiteral(new String(Database.DBDIAGRAM_SEPARATOR), '\'')).
            append(escapeLiteral(name, '\'')).
            append(".xml')");
        
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                // Create a statement and execute the query string.
                connection = getPeerConnection(this);
                statement = connection.createStatement();
                // The cast to ResultSetImpl is needed for processOutputSequence. Only the first
                // result item is written to the output.
                ResultSetImpl resultSet = (ResultSetImpl)statement.execute(queryStringBuffer.toString());
                if (resultSet.next())
                {
                    resultSet.processOutputSequence(output);
                }
            }
            catch(XQLException exception)
            {
                throw new BusinessObjectException(exception);
            }
            catch(BusinessObjectException bfe)
            {
                throw new BusinessObjectException(bfe);
            }
            finally
            {
                closeStatement(statement);
                closeConnection(connection);
            }
        }
        
        return;
    }

    /**
     * Saves the DBDiagram associated with specified databaseId
     * and name with the given data.
     *
     */
    public final void saveDBDiagramState(String databaseId,
                                         String name,
                                         String dbDiagramXML)
    throws BusinessObjectException
    {
        Statement statement = null;
        Connection connection = null;
        
        // Null or empty diagram XML makes the method return without contacting the server and
        // without error.
        if ((dbDiagramXML != null) && (dbDiagramXML.length() != 0))
        {
            // Construct document uri
            String documentURI = new StringBuffer("tig:///admin/ui/").
                append(databaseId).
                append(Database.DBDIAGRAM_SEPARATOR).
                append(name).append(".xml").toString();
            
            StringBuffer docExistsQuery =  new StringBuffer("fn:document-exists('").
                append(escapeLiteral(documentURI, '\'')).append("')");
            
            synchronized (LOCK_CONNECTION)
            {
                try
                {
                    // Create a statement and execute the query string.
                    connection = getPeerConnection(this);
                    statement = connection.createStatement();
                    ResultSetImpl impl =
                        (ResultSetImpl)statement.execute(docExistsQuery.toString());
                    
                    // get the document exists result
                    boolean doesDocumentExist = false;
                    // An empty result counts as "does not exist", so the document is inserted
                    // rather than replaced.
                    if (impl.next())
                    {
                        doesDocumentExist = impl.getBoolean();
                    }
                    
                    // Determine if document exists already or not
                    String queryToUse =
                        (doesDocumentExist == false) ? "insert-document" : "replace-document";
                    queryToUse = m_prepareQuery.prepare(
                       queryToUse, new String[] {documentURI}, null);
                    
                    // Set a variable for the document URI and execute
                    closeStatement(statement);
                    closeConnection(connection);
                    
                    connection = getPeerConnection(this);
                    statement = connection.createStatement();
                    
                    // The URI reaches the update through this variable, not through the query
                    // text, so it needs no escaping here.
                    statement.setVariable(
                        "document-uri", "xs:string", documentURI);
                    // XMLSPACE "preserve" keeps whitespace in the diagram content.
                    statement.setQueryOption(QueryOption.XMLSPACE, "preserve");
                    
                    // Pass the diagram XML as the document content.
                    byte[] byteArray = dbDiagramXML.getBytes();
                    
                    ByteArrayInputStream newDocumentInputStream =
                        new ByteArrayInputStream(byteArray);
                    
                    statement.executeUpdate(queryToUse,
                                            newDocumentInputStream);
                }
                catch(XQLException exception)
                {
                    throw new BusinessObjectException(exception);
                }
                finally
                {
                    closeStatement(statement);
                    closeConnection(connection);
                }
            }
        }
        
        return;
    }

    /**
     * Sets the given replication information.
     */
    protected final boolean saveReplicationInfo(Map replSettings)
    throws BusinessObjectException
    {
        Statement statement = null;
        Connection connection = null;
        boolean success = false;
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                // The role and jms-status are dereferenced, and the Boolean entries unboxed, in
                // the branches that use them. A missing entry there ends in a
                // NullPointerException, which the XQLException handler below does not catch.
                String replicationRole = (String)replSettings.get( "jms-role");
                Boolean toggleStatus = (Boolean)replSettings.get("toggleStatus");
                Boolean switchoverToPublisher = (Boolean)replSettings.get( "switchover-to-publisher");
                Boolean resync = (Boolean)replSettings.get( "resync");
                // The role sits in a double-quoted literal, hence the '"' delimiter.
                String setReplicationRoleQuery = "import module namespace "+
              	  "replication = 'xdms:modules:replication';"+
              	  "replication:set-replication-role(\"" +
              	  escapeLiteral(replicationRole, '"') + "\")";
                
                String jmsStatus = (String)replSettings.get( "jms-status");
                
                // Any role other than subscriber, standby or publisher (compared ignoring case)
                // runs no query and returns false.
                Connection conn = getPeerConnection(this);
                Statement stmt = conn.createStatement();
                
                if (replicationRole.equalsIgnoreCase( "subscriber") ||
                        replicationRole.equalsIgnoreCase( "standby"))
                {
                    try
                    {
                        // A resync replaces the whole sequence: the role and jms-status are not
                        // applied.
                        if (resync)
                        {
                            stmt.executeUpdate(
                                m_prepareQuery.prepare(
                                "RESYNC-REPLICATION"));
                        }
                        else
                        {
                            stmt = conn.createStatement();
                            
                            stmt.executeUpdate(setReplicationRoleQuery);
                            
                            // jms-status is compared case-sensitively. A value other than
                            // "enabled" or "disabled" only sets the role.
                            if(jmsStatus.equals( "enabled"))
                            {
                                stmt = conn.createStatement();
                                stmt.executeUpdate(
                                    m_prepareQuery.prepare(
                                    "enable-replication"));
                            }
                            else if(jmsStatus.equals( "disabled"))
                            {
                                stmt = conn.createStatement();
                                stmt.executeUpdate(
                                    m_prepareQuery.prepare(
                                    "disable-replication"));
                            }
                        }
                        success = true;
                    }
                    finally
                    {
                        closeStatement(stmt);
                        closeConnection(conn);
                    }
                }
                else if (replicationRole.equalsIgnoreCase( "publisher"))
                {
                   try
                    {
                        // A switchover runs alone. The role query, configuration and jms-status
                        // are skipped.
                        if (switchoverToPublisher)
                        {
                            stmt =  conn.createStatement();
                            stmt.executeUpdate(
                                m_prepareQuery.prepare(
                                "switchover-to-publisher"));
                        }
                        else
                        {
                            stmt = conn.createStatement();
                            stmt.executeUpdate(setReplicationRoleQuery);
                            if(jmsStatus.equals( "enabled"))
                            {
                                // With "enabled", the configuration is written before replication
                                // is enabled, and only when toggleStatus is set. With "disabled"
                                // it is always written, after replication is disabled.
                                if (toggleStatus)
                                {
                                    String serverConfig = getServerConfiguration(replSettings);
                                    stmt = conn.createStatement();
                                    stmt.executeUpdate(serverConfig);
                                }
                                
                                stmt = conn.createStatement();
                                stmt.executeUpdate(
                                    m_prepareQuery.prepare(
                                    "enable-replication"));
                            }
                            else if(jmsStatus.equals( "disabled"))
                            {
                                stmt = conn.createStatement();
                                stmt.executeUpdate(
                                    m_prepareQuery.prepare(
                                    "disable-replication"));
                                String serverConfig = getServerConfiguration(replSettings);
                                stmt = conn.createStatement();
                                stmt.executeUpdate(serverConfig);
                            }
                        }
                        success = true;
                    }
                    finally
                    {
                       closeStatement( stmt);
                       closeConnection( conn);
                    }
                }
            }
            catch(XQLException exception)
            {
                success=false;
                throw new BusinessObjectException(exception);
            }

        }
        return success;
    }

   /**
    * Builds the query that configures replication from the given settings.
    */
    final String getServerConfiguration(Map replSettings)
    {
        StringBuffer serverConfig = new StringBuffer();
        // vendor must be present because vendor.equals is called below. Other missing entries are
        // written as the text "null". Only SonicMQ and WebSphereMQ add vendor-specific elements;
        // any other vendor gets just the five common ones.
        String vendor = (String)replSettings.get("vendor");

        serverConfig.append("import module namespace "+
              	  "replication='xdms:modules:replication';");

       // Example: vendor SonicMQ, host mq1 and port 7000 give
       // ...<vendor>SonicMQ</vendor><host>mq1</host><port>7000</port>..., then user-name,
       // password, domain, container and broker, then the closing tag and parenthesis.
       serverConfig.append("replication:configure-replication(<replication-configuration>");
       serverConfig.append("<vendor>"+escapeContent(vendor)+"</vendor>");
       serverConfig.append("<host>"+escapeContent((String)replSettings.get("host"))+"</host>");
       serverConfig.append("<port>"+escapeContent((String)replSettings.get("port"))+"</port>");
       serverConfig.append("<user-name>"+escapeContent((String)replSettings.get("user-name"))+"</user-name>");
       serverConfig.append("<password>"+escapeContent((String)replSettings.get("password"))+"</password>");

        if(vendor.equals("SonicMQ"))
        {
            serverConfig.append("<domain>"+escapeContent((String)replSettings.get("domain"))+"</domain>");
            serverConfig.append("<container>"+escapeContent((String)replSettings.get("container"))+"</container>");
            serverConfig.append("<broker>"+escapeContent((String)replSettings.get("broker"))+"</broker>");
        }

        else if(vendor.equals("WebSphereMQ"))
        {
            serverConfig.append("<queue-manager>"+escapeContent((String)replSettings.get("queue-manager"))+"</queue-manager>");
            serverConfig.append("<channel>"+escapeContent((String)replSettings.get("channel"))+"</channel>");
        }

        serverConfig.append("</replication-configuration>)");
        return serverConfig.toString();
    }

    /**
     * Escapes a value for use inside an XQuery string literal delimited by
     * the given quote character.
     */
    private static String escapeLiteral(String value, char quote)
    {
        // String.valueOf turns a null value into the text "null", so a null argument is sent as
        // that word instead of failing here.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // Only the ampersand and the chosen delimiter are rewritten. XQuery expands entity
            // references inside string literals, and a delimiter written twice stands for itself.
            // For example, with quote '\'' the value O'Neil & Co becomes O''Neil &amp; Co, while a
            // double quote in it is left as is.
            if (c == '&')
            {
                sb.append("&amp;");
            }
            else if (c == quote)
            {
                sb.append(c).append(c);
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Escapes a value for use as the text content of a direct element
     * constructor in an XQuery expression.
     */
    private static String escapeContent(String value)
    {
        // As in escapeLiteral, null becomes the text "null". Each rewrite keeps the value from
        // opening markup or an enclosed expression inside the constructor; for example a{b}<c
        // becomes a{{b}}&lt;c.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '{': sb.append("{{"); break;
                case '}': sb.append("}}"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Enables/Disables the replication.
     *
     * @return the boolean result returned by the query, false if it returned
     *         none.
     */
    protected final boolean setReplicationState (String replicationName,
                                                 boolean enable)
                                                 throws BusinessObjectException
    {
        Statement statement = null;
        Connection connection = null;
        boolean success = false;
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                String queryToUse =
                    (enable == true) ?
                        "enable-replication" : "disable-replication";
                // The text returned by prepare is what gets executed below.
                queryToUse = m_prepareQuery.prepare(queryToUse);
                
                try
                {
                    // Connect and run the query.
                    connection = getPeerConnection(this);
                    statement = connection.createStatement();
                    ResultSet impl = statement.execute(queryToUse);
                    // Only the first result item is read, as a boolean.
                    if (impl.next())
                    {
                        success = impl.getBoolean();
                    }
                }
                finally
                {
                    closeStatement(statement);
                    closeConnection(connection);
                }
            }
            catch(XQLException exception)
            {
                throw new BusinessObjectException(exception);
            }
        }
        
        return success;
    }

    /** Create a new DMS backup. */
    public final void executeBackup(int backupType)
        throws BusinessObjectException
    {
        String bool;
        // Type 0 yields true() and type 1 yields false() in the backup call, e.g.
        // x:run-server-backup(true()). Any other value throws before the lock is taken.
        switch(backupType)
        {
            case 0:
                bool = Boolean.TRUE.toString();
                break;
            case 1:
                bool = Boolean.FALSE.toString();
                break;
            default:
                throw new BusinessObjectException("Unknown backup type: " + backupType);
        }
        Statement statement = null;
        Connection connection = null;
        
        String queryString =
            "declare namespace x = '" + "root" + "'; " +
            "x:run-server-backup(" + bool + "())";
        
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                connection = getPeerConnection(this);
                statement = connection.createStatement();
                if (PRINT_QUERY_RESULTS)
                {
                    statement.execute(queryString);
                    drainToCheckForException(
                        statement.getResultSet(), queryString);
                }
                else
                {
                    statement.executeUpdate(queryString);
                }
            }
            catch(Exception e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(statement);
                closeConnection(connection);
            }
        }
    }


   
   /**
    * Returns the server backup history as a document.
    */
   public final Document getBackupHistory() throws BusinessObjectException
   {
      DocumentImpl result = null;
      synchronized (LOCK_CONNECTION)
      {
         Connection conn = null;
         Statement statement = null;
         ResultSet rs = null;
         try
         {
            conn = getPeerConnection( this, true );
            statement = conn.createStatement();
            final String expr = "declare namespace x = 'root'; <BackupHistory>{x:list-server-backup-status()}</BackupHistory>";
            rs = statement.execute( expr );
            final InputStream inputStream = this.processResultSet( expr, rs, true );
            result = new DocumentImpl( "BackupHistory", null, this, (rs == null) );
            // The statement and connection are not closed here; they travel with the returned
            // stream inside the DocumentInputStream.
            result.setDataStream( new DocumentInputStream( inputStream, statement, conn ) );
            result.setBinary( false );
         }
         catch (Exception ex)
         {
            throw new BusinessObjectException( ex );
         }
      }
      return result;
   }
   
   public Map getJMSDSVendors() throws BusinessObjectException
   {
      Statement statement = null;
      Connection conn = null;
      ResultSet rs = null;
      Map results = new HashMap();
      synchronized (LOCK_CONNECTION)
      {
         try
         {
            conn = getPeerConnection( this );
            statement = conn.createStatement();
            rs = statement.execute(
                  "import module namespace jms = 'xdms:modules:jms';\n" +
                  "for $i in jms:vendor-info()\n" +
                  "where $i/@installed = 'true'\n" +
                  "return concat( $i/@vendor-name, \"=\", $i/@default-port )"
            );
            while (rs.next())
            {
               final String pair = rs.getString();
               // Splits at the first '=', so "v=7676" maps "v" to "7676". A row without '=' makes
               // substring throw, and that is wrapped in a BusinessObjectException. A duplicate
               // vendor name keeps the last port.
               final int index = pair.indexOf( "=" );
               final String key = pair.substring( 0, index );
               final String val = pair.substring( index+1 );
               results.put( key, val );
            }
         }
         catch (Exception exception)
         {
            throw new BusinessObjectException( exception );
         }
         finally
         {
            closeStatement( statement );
            closeConnection( conn );
         }
      }
      return results;
   }

   public List getFTLanguages()
   {
      return getFTLanguages( this );
   }
   public static List getFTLanguages( final DataManager ds )
   {
      // The language list is fetched once and kept. While it is still empty, every call retries
      // the query, and failures leave it unchanged.
      if(FULLTEXT_LANGUAGES.size() == 0)
      {
         Statement statement = null;
         Connection conn = null;
         ResultSet rs = null;
         try
         {
            final String expr = m_prepareQuery.prepare( "fulltext-list-languages" );
            conn = getPeerConnection( ds );
            statement = conn.createStatement();
            rs = statement.execute( expr );
            // Rows are collected locally and added to the shared list only after all of them are
            // read, so a failure partway through adds nothing and the next call queries again.
            final Vector languages = new Vector();
            while (rs.next())
            {
               String line = trimQuotes( rs.getString() );
               // Keeps the text after the first '='. For "a=b" the result is "b"; a line with no
               // '=' is kept whole, because -1 + 1 is 0.
               line = line.substring( line.indexOf( '=' ) + 1, line.length() );
               languages.add( line );
            }
            FULLTEXT_LANGUAGES.addAll( languages );
         }
         catch (BusinessObjectException e)
         {
            // just return fulltext languages as it exists
         }
         catch (XQLException e)
         {
            // just return fulltext languages as it exists
         }
         finally
         {
            ds.closeStatement( statement );
            ds.closeConnection( conn );
         }
      }
      return FULLTEXT_LANGUAGES;
   }

   protected final AbstractBusinessObject.FullTextData getFTInfo( final Collection aCollection ) throws BusinessObjectException
   {
      AbstractBusinessObject.FullTextData fullTextData = null;
      Statement statement = null;
      Connection conn = null;
      synchronized (LOCK_CONNECTION)
      {
         try
         {
            conn = getPeerConnection( this );
            statement = conn.createStatement();
            final String uri = constructURI( aCollection.getParentDatabase().getId(), aCollection.getId(),
                  null );
            ResultSetImpl rs = (ResultSetImpl) statement.execute(
               // check to see if this collection has a fulltext index defined
               new StringBuffer( "import module namespace tlxft = 'xdms:data-sources:root:fulltext';" )
                  .append( "tlxft:has-index('" ).append( escapeLiteral( uri, '\'' ) ).append( "')" ).toString()
                  );
            // Keeps the value of the last item, and stays false when the query returns nothing.
            boolean hasIndex = false;
            while (rs.next())
            {
               hasIndex = rs.getBoolean();
            }
            // if there is an index on the collection, proceed
            if(hasIndex)
            {
               closeStatement( statement );
               statement = conn.createStatement();
               // The attribute query is bound to the collection id, while the index check above
               // uses the full URI.
               statement.setVariable( "name", "xs:string", aCollection.getId() );
               rs = (ResultSetImpl)statement.execute( m_prepareQuery.prepare( "fulltext-attributes-by-collection" ) );
               // language, stemming, min-word-length
               String[] info = new String[3];
               while (rs.next())
               {
                  String line = trimQuotes( rs.getString() );
                  final String value = line.substring( line.indexOf( '=' ) + 1, line.length() );
                  if(line.indexOf( "language" ) > -1)
                  {
                     info[0] = value;
                  }
                  else if(line.indexOf( "stemming" ) > -1)
                  {
                     info[1] = value;
                  }
                  else if(line.indexOf( "min-word-length" ) > -1)
                  {
                     info[2] = value;
                  }
               }
               // A missing stemming row gives false. A missing or non-numeric min-word-length
               // makes parseInt throw NumberFormatException, which is not wrapped.
               fullTextData = aCollection.setFullTextInfo( info[0], Boolean.valueOf( info[1] ),
                     Integer.parseInt( info[2] ) );
            }
         }
         catch (XQLException e)
         {
            throw new BusinessObjectException( e );
         }
         catch (BusinessObjectException e)
         {
            throw new BusinessObjectException( e );
         }
         finally
         {
            closeStatement( statement );
            closeConnection( conn );
         }
      }
      // Null when the collection has no fulltext index.
      return fullTextData;
   }

   /**
    * Removes every double quote, not only the ones at the ends. For example, "\"a=b\"" becomes
    * "a=b".
    */
   private static String trimQuotes( final String aString )
   {
      return aString.replaceAll( "\"", "" );
   }

   protected final boolean saveFTInfo( final Collection aCollection ) throws BusinessObjectException
   {
      boolean isSaved = false;
      Statement statement = null;
      Connection conn = null;
      synchronized (LOCK_CONNECTION)
      {
         try
         {
            conn = getPeerConnection( this );
            statement = conn.createStatement();
            final String uri = constructURI( aCollection.getParentDatabase().getId(), aCollection.getId(),
                  null );
            ResultSetImpl rs = (ResultSetImpl) statement.execute(
               // check to see if this collection has a fulltext index defined
               new StringBuffer( "import module namespace tlxft = 'xdms:data-sources:root:fulltext';" )
                  .append( "tlxft:has-index('" ).append( escapeLiteral( uri, '\'' ) ).append( "')" ).toString()
                  );
            boolean hasIndex = false;
            while (rs.next())
            {
               hasIndex = rs.getBoolean();
            }
            final boolean isToBeIndexed = aCollection.isFullTextEnabled();
            // Any existing index is always dropped first, so saving a collection that is not
            // enabled for fulltext just removes its index.
            if(hasIndex)
            {
               // drop the existing index on the collection
               closeStatement( statement );
               statement = conn.createStatement();
               statement.setVariable( "uri", "xs:string", uri );
               statement.executeUpdate( m_prepareQuery.prepare( "fulltext-drop-index" ) );
            }
            if(isToBeIndexed)
            {
               // if the collection is enabled for indexing, create an index on it
               AbstractBusinessObject.FullTextData ftData = aCollection.getFullTextInfo();
               // Each query gets its own statement, bound with only the variables that query
               // needs.
               closeStatement( statement );
               statement = conn.createStatement();
               statement.setVariable( "uri", "xs:string", uri );
               statement.setVariable( "language", "xs:string", ftData.getLanguage() );
               statement.setVariable( "with-stemming", "xs:boolean", ftData.hasStemming() );
               statement.setVariable( "count", "xs:integer", ftData.getMinWordLength() );
               statement.executeUpdate( m_prepareQuery.prepare( "fulltext-create-index" ) );
               // True only when an index was created.
               isSaved = true;
            }
         }
         catch (XQLException e)
         {
            throw new BusinessObjectException( e );
         }
         catch (BusinessObjectException e)
         {
            throw new BusinessObjectException( e );
         }
         finally
         {
            closeStatement( statement );
            closeConnection( conn );
         }
      }
      return isSaved;
   }

   /**
    * sets the <code>QueryOptions</code> of this <code>DataManager</code> class
    * 
    * @param aQueryOptionsMap
    */
   protected final void setQueryOptions(final Map aQueryOptionsMap)
   {
      // Replaces all options rather than merging. Setting an empty map makes the next
      // getQueryOptions call reinitialize the defaults.
      _QueryOptions.clear();
      updateQueryOptions(aQueryOptionsMap);
   }

   /**
    * returns the map containing key, value pairs of the XQuery optional
    * 'settings'
    * 
    * @return The map containing key, value pairs of the XQuery optional
    *         'settings'.
    * 
    */
   protected final Map getQueryOptions()
   {
      // initialize lazily on first use
      if (_QueryOptions.size() == 0)
         initializeQueryOptionMap();

      // Returns a copy, so changes to the returned map do not affect this manager.
      final Map map = new HashMap();
      Enumeration keys = _QueryOptions.keys();
      while (keys.hasMoreElements())
      {
         Object key = keys.nextElement();
         Object val = _QueryOptions.get(key);
         map.put(key, val);
      }

      return map;
   }

   /**
    * updates the <code>QueryOptions</code> of this <code>DataManager</code>
    * class
    * 
    * @param aQueryOptionsMap
    */
   protected final void updateQueryOptions(final Map aQueryOptionsMap)
   {
      // The backing Hashtable rejects null keys and values, so a map containing nulls makes putAll
      // throw NullPointerException.
      _QueryOptions.putAll(aQueryOptionsMap);
   }

   /**
    * return an array of the supported XQuery version specs
    */
   public static final String[] getXQVersionSpecs()
   {
      // A new array on each call, so callers may change it freely.
      return new String[] {"Nov2003", "Nov2005"};
   }

   /**
    * returns the configured XQuery/XML version
    * 
    * @return The XQuery/XML version
    */
   protected final String getXQVersionSpec()
   {
      return m_specVersion;
   }

   /**
    * sets the XQuery version of this <code>DataManager</code>
    * class
    * 
    * @param aXQVersionNumber
    */
   protected final void setXQVersionSpec(final String aXQVersionNumber)
   {
      m_specVersion = aXQVersionNumber;
   }

   private void closeConnection(final Connection conn)
   {
      // The shared connection is never logged off or closed here; every other connection is logged
      // off and then closed. Errors are only printed, so cleanup in finally blocks always runs to
      // the end.
      if (conn != null && conn != m_xqlConnection)
      {
         try
         {
            conn.logoff();
            conn.close();
         }
         catch (XQLException e)
         {
            e.printStackTrace();
         }
      }
   }

   private void closeResultSet(final ResultSet rs)
   {
      if (rs != null)
      {
         try
         {
            rs.close();
         }
         catch (XQLException e)
         {
            e.printStackTrace(m_logWriter);
         }
      }
   }

   private void closeStatement(final Statement statement)
   {
      if (statement != null)
      {
         try
         {
            statement.close();
         }
         catch (XQLException e)
         {
            e.printStackTrace(m_logWriter);
         }
      }
   }

   private Statement buildCreateEmptyCollectionQuery(final Database db, final Collection collection,
         final Connection conn) throws XQLException, BusinessObjectException
   {
      Statement statement = conn.createStatement();
      setCollectionQueryVariables(db, collection, statement);
      return statement;
   }

   private Statement buildCreateNativeCollectionFromXMLQuery(final Database db,
         final NativeCollection collection, final Connection conn) throws XQLException,
         BusinessObjectException
   {
      Statement statement = conn.createStatement();
      setCollectionQueryVariables(db, collection, statement);
      return statement;
   }

   private Statement buildCreateNativeCollectionFromDTDQuery(final Database db,
         final Collection collection, final Connection conn) throws XQLException,
         BusinessObjectException
   {
      Statement statement = conn.createStatement();
      setCollectionQueryVariables(db, collection, statement);
      statement.setVariable("dtd-uri", "xs:string", collection.getSampleDocumentURI());
      return statement;
   }

   private Statement buildCreateNativeCollectionFromSchemaQuery(final Database db,
         final Collection collection, final Connection conn) throws XQLException,
         BusinessObjectException
   {
      Statement statement = conn.createStatement();

      setCollectionQueryVariables(db, collection, statement);
      statement.setVariable("schema-uri", "xs:string", collection.getSampleDocumentURI());
      // The count is passed as text, typed as xs:integer.
      statement.setVariable("count", "xs:integer", Integer.toString(collection.getSampleDocumentRoots().length));
      // Roots and namespace URIs are added in pairs by position, so the namespace array must be at
      // least as long as the roots array.
      for (int i = 0; i < collection.getSampleDocumentRoots().length; i++)
      {
         statement.addVariable("root", "xs:string*", collection.getSampleDocumentRoots()[i]);
         statement.addVariable("uri", "xs:string*", collection.getSampleDocumentRootNamespaceURIs()[i]);
      }
      // With no roots, both variables are still bound, to null.
      if (collection.getSampleDocumentRoots().length == 0)
      {
         statement.setVariable("root", "xs:string*", null);
         statement.setVariable("uri", "xs:string*", null);
      }
      return statement;
   }

   private void setCollectionQueryVariables(final Database db, final Collection collection,
         final Statement statement) throws XQLException, BusinessObjectException
   {
      statement.setVariable("type", "xs:string", collection.getDataSource().getId());
      statement.setVariable("name", "xs:string", collection.getId());
      statement.setVariable("parent", "xs:string", db.getId());
      statement.setVariable("description", "xs:string", collection.getDescription());
   }

   private String setCollectionURIInQuery(String expr, final BusinessObject aBizObj)
         throws BusinessObjectException
   {
      final Collection collection = (Collection)aBizObj;
      final StringBuffer buff = new StringBuffer();
      final String preURI = expr.substring(0, expr.indexOf("$parent"));
      final String uri = constructURI(collection.getParentDatabase().getId(), collection.getId(),
            null);
      final String postURI = expr
            .substring(expr.indexOf("$parent") + "$parent".length());
      buff.append(preURI);
      buff.append("\"");
      buff.append(uri);
      buff.append("\"");
      buff.append(postURI);

      return buff.toString();
   }

   private static String buildSQLCollectionConfiguration(final SQLCollection sqlColl)
         throws BusinessObjectException
   {
      final StringBuffer buff = new StringBuffer();

      buff.append("<CollectionStorageData type=\"com.drabenix.server.dataobjects.sql.SQLStorageData\">");
      buff.append("<table-name ");
      // The schema attribute is written only when a schema name is set. For example: <table-name
      // table-schema='S'>T</table-name>.
      if (sqlColl.getTableSchemaName() != null)
      {
         buff.append("table-schema='");
         buff.append(sqlColl.getTableSchemaName());
         buff.append("'");
      }
      buff.append(">");
      buff.append(sqlColl.getTableName());
      buff.append("</table-name>");
      buff.append("<primary-keys>");
      // One column element per primary key, in array order; an empty array gives an empty
      // primary-keys element.
      for (int i = 0; i < sqlColl.getPrimaryKeys().length; i++)
      {
         buff.append("<column>");
         buff.append(sqlColl.getPrimaryKeys()[i]);
         buff.append("</column>");
      }
      buff.append("</primary-keys>");
      buff.append("</CollectionStorageData>");
      return buff.toString();
   }

   final void terminateTransaction( final Transaction tx ) throws BusinessObjectException
   {
      final String expr = m_prepareQuery.prepare( "terminate-transaction" );

      Connection conn = null;
      Statement statement = null;
      synchronized (LOCK_CONNECTION)
      {
         try
         {
            conn = getPeerConnection( this );
            assert (conn != null);
            statement = conn.createStatement();
            statement.setVariable( "name", "xs:string", tx.getId() );
            
            // when results are logged, drain the result set to surface errors
            if(PRINT_QUERY_RESULTS)
            {
               statement.execute( expr );
               drainToCheckForException( statement.getResultSet(), expr );
            }
            else
            {
               statement.executeUpdate( expr );
            }
            // Any server warnings are copied onto the transaction.
            addWarningToBusinessObject( statement, tx );
         }
         catch (XQLException e)
         {
            throw new BusinessObjectException( e );
         }
         finally
         {
            closeStatement( statement );
            closeConnection( conn );
         }
      }
   }

   private static String constructURI(final String dbName, final String collName,
         final String docName)
   {
      final StringBuffer uri = new StringBuffer("tig:///");
      uri.append(dbName);
      if (collName != null && collName.length() > 0)
      {
         uri.append("/");
         uri.append(collName);
         if (docName != null && docName.length() > 0)
         {
            uri.append("/");
            uri.append(docName);
         }
      }

      return uri.toString();
   }

   private static String constructNodePath(final TypedArrayList aList, final int aNumber)
   {
      // aNumber must exist somewhere in the tree; otherwise node is null and the next line fails.
      final NodeData node = findNativeNodeData(aList, aNumber);
      final StringBuffer path = new StringBuffer();
      path.append("/");
      // Only the target node can get '@'; ancestors are always written as elements.
      if ("ATTRIBUTE".equals(node.getNodeType()))
         path.append("@");
      if (node.getNamespaceURI() != null)
         path.append("{").append(node.getNamespaceURI()).append("}");
      path.append(node.getLocalName());

      NodeData currentNode = node;
      // The path is built upward by prepending each ancestor. A root "a" with an attribute child
      // "id" gives "/a/@id", and a namespace is written as {uri} before the local name.
      while ((currentNode).getParentNode() != null)
      {
         path.insert(0, ((currentNode).getParentNode()).getLocalName());
         if ((currentNode).getParentNode().getNamespaceURI() != null)
         {
            path.insert(0, "}");
            path.insert(0, ((currentNode).getParentNode()).getNamespaceURI());
            path.insert(0, "{");
         }
         path.insert(0, "/");
         currentNode = (currentNode.getParentNode());
      }

      return path.toString();
   }

   private static NodeData findNativeNodeData(final TypedArrayList aList, final int aNumber)
   {
      NodeData rootNode = null;
      // Depth-first search: each node is checked before its children, so the first match in that
      // order wins when numbers repeat.
      for (int i = 0; i < aList.size(); i++)
      {
         rootNode = (NodeData)aList.get(i);
         if ((rootNode).getNumber() == aNumber)
            return rootNode;

         final TypedArrayList aNodeChildren = rootNode.getNodeChildren();
         if (aNodeChildren != null && aNodeChildren.size() > 0)
         {
            final NodeData fndNode = findNativeNodeData(rootNode.getNodeChildren(), aNumber);
            if (fndNode != null)
               return fndNode;
         }
      }
      // node not found
      return null;
   }

   private InputStream processResultSet(final String query, final ResultSet rs, final boolean allowEmptyResultSet) throws BusinessObjectException
   {
      InputStream stream = null;
      try
      {
         // Only the first item is read; any later items are ignored.
         if (rs.next())
         {
            stream = rs.getBinaryStream();
            if(PRINT_QUERY_RESULTS)
            {
               // The stream is read fully into memory so it can be logged and then handed back as
               // a fresh stream over the same bytes.
               byte[] byteArray = StreamHelper.copy(stream);
               logResults(query, byteArray);
               stream = new ByteArrayInputStream(byteArray);
            }
         }
         else
         {
            // An empty result is an error unless the caller allows it, in which case a zero-length
            // stream is returned.
            if (!allowEmptyResultSet)
               throw new BusinessObjectException(new ResultNotReturnedException());
            stream = new ByteArrayInputStream(new byte[] {});
         }
      }
      catch (IOException e)
      {
         throw new BusinessObjectException(e);
      }
      catch (XQLException e)
      {
         throw new BusinessObjectException(e);
      }
      
      return stream;
   }

   private DataReport processResultSetDelete(final ResultSet rset) throws BusinessObjectException
   {
      Boolean[] delStatus = null;
      DataReport.ErrorReport rptError = new DataReport.ErrorReport();
      ArrayList aList = new ArrayList();
      int index = 0;
      try
      {
         while (rset.next())
         {
            String aValue = rset.getString();
            aValue = aValue.substring(0, aValue.length());
            // The status text must appear after position 0 to count as success.
            final boolean result = aValue.indexOf("success") > 0;
            String uri = aValue.substring(aValue.indexOf("uri=\"") + "uri=\"".length(), aValue.lastIndexOf('/') - 1);
            String nodeName = uri.substring(uri.lastIndexOf('/') + 1, uri.length());
            assert (nodeName.length() > 0) : "invalid/empty Document id";
            Exception ex;
            if (result)
            {
               aList.add(Boolean.TRUE);
               ++index;
            }
            else
            {
               ex = new ResultNotReturnedException();
               ((ResultNotReturnedException)ex).setArguments(nodeName);
               // The index advances once for every item, success or failure, so error indexes
               // match positions in the status array.
               rptError.addErrorAtIndex(ex, new Integer(index++));
               aList.add(Boolean.FALSE);
            }
         }
      }
      catch (XQLException e)
      {
         throw new BusinessObjectException(e);
      }
      delStatus = new Boolean[aList.size()];
      aList.toArray(delStatus);
      return new DataReport(delStatus, rptError);
   }

   private DataReport getDocumentsFromResultSet(final ResultSet rset, 
         final Collection collection, final HashMap dataMap)
         throws BusinessObjectException
   {
      final ArrayList docList = new ArrayList();
      final DataReport.ErrorReport report = new DataReport.ErrorReport();
      int index = 0;
      // dataMap must hold Boolean values under "isBinary" and "whitespace"; a missing key throws
      // NullPointerException.
      final boolean isBinary = ( (Boolean) dataMap.get( "isBinary" ) ).booleanValue();
      final String whitespace = ( (Boolean) dataMap.get( "whitespace" ) ).booleanValue() ? "preserve" : "strip";
      try
      {
         while (rset.next())
         {
            final String aValue = rset.getString();
            final String aValueTemp = aValue.substring(0, aValue.length());
            final boolean result = aValueTemp.indexOf("success") > 0;
            final String uri = aValueTemp.substring(aValueTemp.indexOf("uri=\"")
                  + "uri=\"".length(), aValueTemp.lastIndexOf("\"/>"));
            final String nodeName = uri.substring(uri.lastIndexOf('/') + 1, uri.length());
            assert (nodeName.length() > 0) : "invalid/empty Document id";
            if (result)
            {
               final DocumentProxy document = new DocumentProxy( nodeName, collection, isBinary, whitespace );
               document.setBinary(false);
               docList.add(document);
               ++index;
            }
            else
            {
               Exception ex = null;
               // The server warning message, when present, is preferred over the generic
               // not-returned error.
               final XQLWarning t = rset.getWarnings();
               if (t != null)
                  ex = new Exception(t.getMessage());
               else
               {
                  ex = new ResultNotReturnedException();
                  ((ResultNotReturnedException)ex).setArguments(nodeName);
               }
               report.addErrorAtIndex(ex, new Integer(index++));
               // A null slot keeps the array aligned with the error indexes.
               docList.add(null);
            }
         }
      }
      catch (XQLException xqle)
      {
         // A read failure ends the loop but is not thrown. It is recorded at the next index, and
         // the documents gathered so far are still returned.
         report.addErrorAtIndex(xqle, new Integer(index++));
      }
      final Document[] documents = new Document[docList.size()];
      docList.toArray(documents);
      return new DataReport(documents, report);
   }

   private DataReport getDocumentStreamsFromResultSet(final ResultSet rset,
         final Collection collection) throws BusinessObjectException
   {
      final TypedArrayList docList = new TypedArrayList(Document.class);
      final DataReport.ErrorReport report = new DataReport.ErrorReport();
      int index = 0;
      try
      {
         while (rset.next())
         {
            String aValue = rset.getString();
            aValue = aValue.substring(0, aValue.length());
            final boolean result = aValue.indexOf("success") > 0;
            // Same slicing as the delete report: the URI ends one character before the last '/',
            // which cuts off the closing quote.
            String uri = aValue.substring(aValue.indexOf("uri=\"") + "uri=\"".length(), aValue
                  .lastIndexOf('/') - 1);
            String nodeName = uri.substring(uri.lastIndexOf('/') + 1, uri.length());
            assert (nodeName.length() > 0) : "invalid/empty Document id";
            if (result)
            {
               // the document content follows the status item
               rset.next();
               InputStream stream = null;
               try
               {
                  stream = new ByteArrayInputStream(StreamHelper.copy(rset.getStream()));
               }
               catch (Exception e1)
               {
                  e1.printStackTrace();
               }
               
               DocumentInputStream docStream = new DocumentInputStream(stream);

               // Emptiness is judged by available(), which counts only the bytes readable without
               // blocking. If the stream is null or unreadable, the document is treated as empty.
               boolean isEmpty = true;
               try
               {
                  assert stream != null;
                  isEmpty = stream.available() <= 0;
               }
               catch (IOException ignored)
               {
                  // treat an unreadable stream as empty
               }
               
               DocumentImpl d = new DocumentImpl(nodeName, collection, this, isEmpty);
               d.setDataStream(docStream);
               d.setBinary(false);
               docList.add(d);
               ++index;
            }
            else
            {
               Exception ex = new ResultNotReturnedException();
               ((ResultNotReturnedException)ex).setArguments(nodeName);
               report.addErrorAtIndex(ex, new Integer(index++));
               docList.add(null);
            }
         }
      }
      catch (XQLException e)
      {
         throw new BusinessObjectException(e);
      }
      final Document[] documents = new Document[docList.size()];
      docList.toArray(documents);
      return new DataReport(documents, report);
   }


	/**
	 * Reads the result set as pairs of items: a flag item whose text is "true" when a document
	 * follows, then the document item. Pair i is copied into streams[i], so the caller must supply
	 * at least one pipe per pair.
	 */
	private void getDocumentStreams(ResultSet results, HashMap context)
		throws BusinessObjectException {

		/* Status of a found document, as the non-pipe reader expects it too. */
		final String foundDocument = "status=\"success\"";
		
		InputStream is = null;
		final PipedOutputStream[] streams = (PipedOutputStream[]) context.get("streams");

		// Starts at -1 so the first pass uses index 0. Each later pass relies on the
		// results.next() at the end of the loop body to have already advanced the cursor.
		int i = -1;
		boolean found = true;
		while (found) {
			i++;
			try {
				// Only the first pass positions the cursor here. Calling next() on later passes
				// would skip a flag item.
				if (i == 0)
					results.next();
				InputStream temp = results.getStream();
				StringBuffer buf = new StringBuffer();
				int ch;
				// Each byte is cast to a char, so the flag text is compared as single-byte
				// characters.
				while ((ch = temp.read()) > -1) {
					buf.append((char) ch);
				}
				int len = buf.length();
				char[] b = new char[len];
				buf.getChars(0, len, b, 0);
				if (new String(b).contains(foundDocument)) {
					// The document is the item right after a success status. Any other status
					// leaves the pipe empty, and it is still closed below.
					if (results.next()) {
						is = results.getStream();
						m_logWriter.println("\r\n\r\n");

						while ((ch = is.read()) > -1) {
							m_logWriter.print((char) ch);
							
							try {
								// A write failure means the reading side has closed the pipe.
								// Copying stops, and the rest of this document is still read from
								// the result set to the log only if nothing else fails.
								streams[i].write(ch);
							}
							catch (IOException e) {
								/* Pipe is closed. */
								break;
							}
						}
						
						m_logWriter.print("\r\n\r\n");
					}
				}
				
				// This advance also feeds the next pass: false ends the loop, and true leaves the
				// cursor on the next flag item.
				found = results.next();
			} catch (java.io.IOException e) {
				throw new BusinessObjectException(e);
			} catch (XQLException e) {
				throw new BusinessObjectException(e);
			} finally {
				try {
					is.close();
				} catch (Exception e) {
				}

				// The pipe is flushed and closed on every pass, including failures, so its reader
				// sees end of stream instead of blocking.
				try {
					m_logWriter.println("//------------     cleanup      ---------------//");
					if (streams[i] != null) {
						m_logWriter.println("//----------   closing stream    -------------//");
						streams[i].flush();
						streams[i].close();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	private InputStream[] processResultSet(String qs, ResultSet results)
		throws BusinessObjectException {
		/* Get the document stream from the result set. */
		try {
			InputStream[] result;
			
			// Callers always get a one-element array. With no rows it is an empty stream, never
			// null.
			if (results.next()) {
				result = new InputStream[]{results.getBinaryStream()};
				// The stream can only be read once. It is copied into memory so it can be logged
				// and then handed on as a fresh stream.
				if (PRINT_QUERY_RESULTS) {
					byte[] buf = StreamHelper.copy(result[0]);
					logResults(qs, buf);
					result = new InputStream[]{new ByteArrayInputStream(buf)};
				}
			}
			else {
				result = new ByteArrayInputStream[]{new ByteArrayInputStream(new byte[0])};
			}
			
			return result;
		} catch (IOException e) {
			throw new BusinessObjectException(e);
		} catch (XQLException xql_e) {
			throw new BusinessObjectException(xql_e);
		}
	}

	private boolean replicationExists() throws BusinessObjectException {
		Statement statement = null;
		Connection connection = null;
		boolean result = false;
		
		// Replication queries run while holding LOCK_CONNECTION, the same monitor
		// getPeerConnection takes.
		synchronized (LOCK_CONNECTION) {		
			try {
				/* Check whether replication exists. */
				String queryString = m_prepareQuery.prepare("exists-replication");
				
				try {
					connection = getPeerConnection(this);
					statement = connection.createStatement();
					ResultSet results = statement.execute(queryString);
					if (results.next()) {
						// Stays false when the query returns no item.
						result = results.getBoolean();
					}
				} finally {
					closeStatement(statement);
					closeConnection(connection);
				}
			} catch (XQLException e) {
				throw new BusinessObjectException(e);
			}
		}
		
		return result;
	}
	
	private final boolean createReplicator() throws BusinessObjectException {
		Statement statement = null;
		Connection connection = null;
		boolean result = false;
		
		synchronized (LOCK_CONNECTION) {		
			try {
				/* Initialize replication. */
				String queryString = m_prepareQuery.prepare("initialize-replication");
				
				try {
					connection = getPeerConnection(this);
					statement = connection.createStatement();
					ResultSet results = statement.execute(queryString);
					if (results.next()) {
						result = results.getBoolean();
					}
				} finally {
					closeStatement(statement);
					closeConnection(connection);
				}
			} catch (XQLException e) {
				throw new BusinessObjectException(e);
			}
		}
		
		return result;
	}
	
	public final boolean testReplication(HashMap connSettings) throws BusinessObjectException {
		Statement statement = null;
		Connection connection = null;
		boolean result = false;
		
		/* Build DBA query; values are escaped for XQuery string literals. */
		String vendor = "'" + String.valueOf((String) connSettings.get("vendor")).replace("&", "&amp;").replace("'", "''") + "'";
		String host = "'" + String.valueOf((String) connSettings.get("host")).replace("&", "&amp;").replace("'", "''") + "'";
		// The port is inserted as a bare number. A missing or non-numeric port throws
		// NumberFormatException before any query runs.
		int port = Integer.parseInt((String) connSettings.get("port"));
		String username = "'" + String.valueOf((String) connSettings.get("user-name")).replace("&", "&amp;").replace("'", "''") + "'";
		String password = "'" + String.valueOf((String) connSettings.get("password")).replace("&", "&amp;").replace("'", "''") + "'";
		
		StringBuffer dbaQuery = new StringBuffer();
		dbaQuery.append("import module namespace replication='xdms:modules:replication';");
		dbaQuery.append("replication:verify-connection(");
		dbaQuery.append(vendor + "," + host + "," + port + "," + username + "," + password);
		
		// The queue manager argument is added only for this vendor, matched case-insensitively.
		if ("WebSphereMQ".equalsIgnoreCase((String) connSettings.get("vendor"))) {
			String queueMngr = "'" + String.valueOf((String) connSettings.get("queue-manager")).replace("&", "&amp;").replace("'", "''") + "'";
			dbaQuery.append("," + queueMngr);
		}
		
		dbaQuery.append(")");
		
		String queryString = dbaQuery.toString();
		try {
			connection = getPeerConnection(this);
			statement = connection.createStatement();
			ResultSet results = statement.execute(queryString);
			String res = results.getString();
			
			// Any occurrence of "true" in the returned text counts as success.
			if (res.indexOf("true") != -1) {
				result = true;
			}
			closeConnection(connection);
		} catch (XQLException e) {
			throw new BusinessObjectException(e);
		} finally {
			closeStatement(statement);
			closeConnection(connection);
		}
		
		return result;
	}

	public final DataReport getReplicationStatus() throws BusinessObjectException {
		Statement statement = null;
		Connection connection = null;
		ArrayList arrList = new ArrayList();
		Hashtable hashTable = new Hashtable();
		
		synchronized (LOCK_CONNECTION) {		
			try {
				/* Read replication status. */
				String queryString = m_prepareQuery.prepare("read-replication-status");
				arrList.add(hashTable);
				connection = getPeerConnection(this);
				statement = connection.createStatement();
				ResultSet results = statement.execute(queryString);
				assert results != null : "Error: the result set should not be NULL.";
				if (results.next()) {
					String res = results.getString();
					// Takes the text between the first '>' and the next '<'. For example,
					// "<s>up</s>" gives "up".
					int index = res.indexOf('>');
					hashTable.put("jms-status", res.substring(index + 1, res.indexOf('<', index)));
				}
			} catch (XQLException e) {
				throw new BusinessObjectException(e);
			} finally {
				closeStatement(statement);
				closeConnection(connection);
			}
		}
		
		// The report always holds exactly one table. It is empty when the query returns no item.
		return new DataReport(arrList, new DataReport.ErrorReport());
	}
	
	public final DataReport getReplicationInfo() throws BusinessObjectException {
		Statement statement = null;
		Connection connection = null;
		ArrayList arrList;
		
		synchronized (LOCK_CONNECTION) {		
			try {
				/* Read replication configuration settings. */
				String queryString = m_prepareQuery.prepare("read-replication-info");
				arrList = new ArrayList();
				Hashtable hashTable = new Hashtable();
				arrList.add(hashTable);
				connection = getPeerConnection(this);
				statement = connection.createStatement();
				ResultSet results = statement.execute(queryString);
				assert results != null : "Error: the result set should not be NULL.";
				while (results.next()) {
					String res = results.getString();
					// The key runs from after '<' to the first space, so each item's root element
					// must carry an attribute. For example, "<jms
					// a='1'>on<host>h</host><port>7</port></jms>" gives jms=on, host=h and port=7.
					int beginTag = 1;
					int endTag = res.indexOf(' ');
					String key = res.substring(beginTag, endTag);
					
					beginTag = res.indexOf('>');
					endTag = res.indexOf('<', beginTag);
					String value = res.substring(beginTag + 1, endTag);
					hashTable.put(key, value);
					
					// Explode extended information
					do {
						// Each child is taken as a flat name/text pair. The loop stops when the
						// next '<' opens a closing tag, so nested children are not supported.
						beginTag = endTag + 1;
						endTag = res.indexOf('>', beginTag);
						String key1 = res.substring(beginTag, endTag);
						beginTag = endTag + 1;
						endTag = res.indexOf("</", beginTag);
						String value1 = res.substring(beginTag, endTag);
						
						// Add password confirmation to settings
						if (key1.equalsIgnoreCase("password")) {
							// The password is stored twice, so the settings also carry a matching
							// confirmation value.
							hashTable.put("confirmPassword", value1);
						}
						
						hashTable.put(key1, value1);
						
						beginTag = endTag + 1;
						endTag = res.indexOf('<', beginTag);
					} while (res.charAt(endTag + 1) != '/');
				}
				
				/* Read replication status. */
				queryString = m_prepareQuery.prepare("read-replication-status");
				// The status, role and vendor queries reuse the connection opened above.
				statement = connection.createStatement();
				results = statement.execute(queryString);
				assert results != null : "Error: the result set should not be NULL.";
				if (results.next()) {
					String res = results.getString();
					int index = res.indexOf('>');
					String value1 = res.substring(index + 1, res.indexOf('<', index));
					
					// The flags come from a substring search over the whole status text, not from
					// the extracted value.
					if (res.indexOf("switchover") != -1) {
						hashTable.put("switchover", Boolean.TRUE);
					}
					else {
						hashTable.put("switchover", Boolean.FALSE);
					}
	
					if (res.indexOf("replication-not-in-sync") != -1) {
						hashTable.put("replication-in-sync", Boolean.FALSE);
					}
					else {
						hashTable.put("replication-in-sync", Boolean.TRUE);
					}
					
					hashTable.put("jms-status", value1);
				}
	
				/* Read replication roles. */
				queryString = m_prepareQuery.prepare("read-replication-role");
				statement = connection.createStatement();
				results = statement.execute(queryString);
				assert results != null : "Error: the result set should not be NULL.";
				if (results.next()) {
					String res = results.getString();
					int index = res.indexOf('>');
					hashTable.put("jms-role", res.substring(index + 1, res.indexOf('<', index)));
				}
				
				/* List JMS replication vendors. */
				queryString = m_prepareQuery.prepare("list-replication-vendors");
				statement = connection.createStatement();
				results = statement.execute(queryString);
				assert results != null : "Error: the result set should not be NULL.";
				ArrayList vendors = new ArrayList();
				if (results.next()) {
					String res = results.getString();
					int tagLen = "<tig:name>".length();
					int index;
					while ((index = res.indexOf("<tig:name>")) != -1) {
						int beginTag = index + tagLen;
						int endTag = res.indexOf("</tig:name>", beginTag);
						vendors.add(res.substring(beginTag, endTag));
						// Cutting res at the closing tag makes the next indexOf find the following
						// name.
						res = res.substring(endTag);
					}
				}
				
				/* Add JMS vendor names to hash table. */
				hashTable.put("jms-vendors", vendors);
			} catch (XQLException e) {
				throw new BusinessObjectException(e);
			} finally {
				closeStatement(statement);
				closeConnection(connection);
			}
		}
		
		return new DataReport(arrList, new DataReport.ErrorReport());
	}
	
	public final TypedArrayList getReplicationRelations(String role) 
		throws BusinessObjectException {
		Statement statement = null;
		Connection connection = null;
		TypedArrayList relationships;
		
		try {
			/* Read this replication instance's relationships. */
			connection = getPeerConnection(this);
			statement = connection.createStatement();
			String queryString;
			// Any role other than "subscriber", compared case-insensitively, selects the publisher
			// query.
			if (role.equalsIgnoreCase("subscriber")) {
				queryString = m_prepareQuery.prepare("read-replication-relationships");
			}
			else {
				queryString = m_prepareQuery.prepare("read-replication-relationships-publisher");
			}
			ResultSetImpl results = (ResultSetImpl) statement.execute(queryString);	
			ReplicationRel processor = new ReplicationRel();
			// Only the first result item is passed to the processor. With no item the store stays
			// as the processor created it.
			if (results.next()) {
				results.processOutputSequence(processor);
			}
			
			relationships = processor.getStore();
			closeConnection(connection);
		} catch (XQLException e) {
			throw new BusinessObjectException(e);
		} finally {
			closeStatement(statement);
			closeConnection(connection);
		}
		
		return relationships;
	}
	
	public final DataReport getReplicationMetrics() throws BusinessObjectException {
		Statement statement = null;
		Connection connection = null;
		ArrayList arrList;
		
		synchronized (LOCK_CONNECTION) {		
			try {
				/* Read replication metrics. */
				String queryString = m_prepareQuery.prepare("read-metrics");
				arrList = new ArrayList();
				Hashtable statistics = new Hashtable();
				arrList.add(statistics);
				connection = getPeerConnection(this);
				statement = connection.createStatement();
				ResultSet results = statement.execute(queryString);
				assert results != null : "Error: the result set should not be NULL.";
				while (results.next()) {
					String res = results.getString();
					int beginTag = 1;
					int endTag = res.indexOf(' ');
					String key = res.substring(beginTag, endTag);
					
					beginTag = res.indexOf('>');
					endTag = res.indexOf('<', beginTag);
					String value = res.substring(beginTag + 1, endTag);
					statistics.put(key, value);
					
					/* Parse nodes until no further tag is found. */
					while (true) {
						beginTag = endTag + 1;
						endTag = res.indexOf('>', beginTag);
						// beginTag is just past '<', so the +4 skips the 4-character element
						// prefix.
						String key1 = res.substring(beginTag + 4, endTag); // tig:name start index
						/* If no values are found continue processing. */
						if (key1.indexOf("/") != -1) {
							endTag = res.indexOf("/>", beginTag) + 2;
							continue;
						}
						
						beginTag = endTag + 1;
						if (res.charAt(beginTag) == '<') {
							beginTag = res.indexOf('>', beginTag) + 1; // Skip tig:value element
						}
						endTag = res.indexOf("</", beginTag);
						String value1 = res.substring(beginTag, endTag);
						
						/* If this node has no children then add it to stats. */
						if (key1.indexOf("<") == -1 && value1.indexOf("<") == -1) {
							statistics.put(key1, value1);
						}			
						
						/* Find the next tag; if it is a close tag then skip it. */
						beginTag = endTag + 1;
						endTag = res.indexOf('<', beginTag);
						// One closing tag is stepped over so the next pass starts at an opening
						// tag.
						if (res.charAt(endTag + 1) == '/') {
							beginTag = endTag + 1;
							endTag = res.indexOf('<', beginTag);
						}
						
						if (endTag == -1) {
							break;
						}
					}
				}
			} catch (XQLException e) {
				throw new BusinessObjectException(e);
			} finally {
				closeStatement(statement);
				closeConnection(connection);
			}
		}

		return new DataReport(arrList, new DataReport.ErrorReport());
	}
	
	private void logResults(String qs, byte[] buf) {
		String logQuery = "<Results query='" + qs + "'>";
		// The lock keeps the three lines of one entry together when several threads log at once.
		synchronized (LOCK_LOGWRITER) {
			m_logWriter.println(logQuery);
			// The bytes are decoded with the platform default charset.
			m_logWriter.println(new String(buf));
			m_logWriter.println("</Results>");
			m_logWriter.flush();
		}
	}

	final void logDataObject(String qs, Object obj) {
		if (PRINT_QUERY_RESULTS) {
			String logQuery = "<Results query='" + qs + "'>";
			synchronized (LOCK_LOGWRITER) {
				m_logWriter.println(logQuery);
				try {
					StringWriter strWriter = new StringWriter();
					Marshaller.marshal(obj, strWriter);
					m_logWriter.println(strWriter.toString());
				} catch (Exception e) {
					m_logWriter
							.println("Warning: Unable to print result of this query");
				}
				m_logWriter.println("</Results>");
				m_logWriter.flush();
			}
		}
	}

	/**
	 * The first argument is an explicit index. It does not follow insertion order, for example 12
	 * for "Logging Level" is put before 10.
	 */
	private void initializeQueryOptionMap() {
		_QueryOptions.put("Character Encoding",
				AbstractQueryOptionFactory.createQueryOptionEntry(0, "Character Encoding", "UTF-8"));
		_QueryOptions.put("Binary Encoding",
				AbstractQueryOptionFactory.createQueryOptionEntry(1, "Binary Encoding", "base64"));
		_QueryOptions.put("Validation Version",
				AbstractQueryOptionFactory.createQueryOptionEntry(2, "Validation Version", "0"));
		_QueryOptions.put("Error Level",
				AbstractQueryOptionFactory.createQueryOptionEntry(3, "Error Level", "errors_only"));
		_QueryOptions.put("XML Whitespace Handling",
				AbstractQueryOptionFactory.createQueryOptionEntry(5, "XML Whitespace Handling", "strip"));
		_QueryOptions.put("XQuery Flagger",
				AbstractQueryOptionFactory.createQueryOptionEntry(6, "XQuery Flagger", "false"));
		_QueryOptions.put("Decimal Precision",
				AbstractQueryOptionFactory.createQueryOptionEntry(7, "Decimal Precision", "10"));
		_QueryOptions.put("Inbound Transformation",
				AbstractQueryOptionFactory.createQueryOptionEntry(8, "Inbound Transformation", ""));
		_QueryOptions.put("Outbound Transformation",
				AbstractQueryOptionFactory.createQueryOptionEntry(9, "Outbound Transformation", ""));
		_QueryOptions.put("Logging Level",
				AbstractQueryOptionFactory.createQueryOptionEntry(12, "Logging Level", "error"));
		_QueryOptions.put("Validation Mode",
				AbstractQueryOptionFactory.createQueryOptionEntry(10, "Validation Mode", "skip"));
		_QueryOptions.put("Base URI",
				AbstractQueryOptionFactory.createQueryOptionEntry(11, "Base URI", ""));
		_QueryOptions.put("Return No Results",
				AbstractQueryOptionFactory.createQueryOptionEntry(4, "Return No Results", "false"));
	}

	private void drainToCheckForException(ResultSet results, String qs)
		throws XQLException, BusinessObjectException {
		/* Read every result so that errors in the results are raised. */
		while (results.next()) {
			InputStream is = results.getBinaryStream();
			try {
				if (PRINT_QUERY_RESULTS) {
					// Copying consumes the stream, so the drain is skipped in that case.
					logResults(qs, StreamHelper.copy(is));
					continue;
				}
				StreamHelper.drain(is);
			} catch (IOException e) {
				throw new BusinessObjectException(e);
			}
		}
	}

	
	private final class DMWorker implements Worker {

		final ResultSet m_results;
		final HashMap m_context;

		DMWorker(ResultSet results, HashMap context) {
			m_results = results;
			m_context = context;
		}

		public void execute() {
			Thread.currentThread().setName("DataManagerWorker[" + (WORKER_ID) + "]");
			// The whole streaming pass holds LOCK_CONNECTION, so other replication queries wait
			// until every pipe has been filled.
			synchronized (LOCK_CONNECTION) {
				try {
					getDocumentStreams(m_results, m_context);
				} catch (BusinessObjectException e) {
					/* Rethrow as runtime */
					throw new RuntimeException(e);
				} finally {
					try {
						// The result set is closed whether streaming succeeds or fails.
						m_results.close();
					} catch (XQLException e) {
					}
				}
			}
		}

		public String getId() {
			return null;
		}
	}
	
	private static void addWarningToBusinessObject(
		final Statement m_statement, 
		final BusinessObject businessObject)
		throws XQLException {
			XQLWarning xqlWarning = m_statement.getWarnings();
			if (xqlWarning != null) {
				BusinessObjectWarning bWarning = new BusinessObjectWarning(xqlWarning);
				businessObject.setWarning(bWarning);
			} else {
			        // Clearing the warning means a warning from an earlier statement does not stay
			        // on the object.
			        businessObject.setWarning(null);
			}
	}

	private static List parseDocumentListStream(ResultSet result, DocumentListContentHandler handler) throws BusinessObjectException
	{
		try {
			if (!result.next()) {
				// An empty result is thrown here and then wrapped, together with SAX errors, as a
				// BusinessObjectException.
				throw new ResultNotReturnedException();
			}

			result.process(handler);
		} catch (Exception saxException) {
			throw new BusinessObjectException(saxException);
		}
		return handler.getData();
	}
	
	private TypedArrayList parseDocumentListStream(ResultSet result,
				Collection collObj, DataManager dataManager) throws BusinessObjectException {

		try {
			TypedArrayList list = new TypedArrayList(Document.class);
			DocumentListContentHandler handler = new
				DocumentListContentHandler(list, collObj, dataManager, PROCESS_DOCUMENT_LIST);
			result.process(handler);
			return list;
		} catch (Exception saxException) {
			throw new BusinessObjectException(saxException);
		}
	}
	
	private TypedArrayList parseDocumentListStream(InputStream stream,
				Collection collObj, DataManager dataManager) throws BusinessObjectException {

		try {
			TypedArrayList list = new TypedArrayList(Document.class);
			DocumentListContentHandler handler = new
				DocumentListContentHandler(list, collObj, dataManager, PROCESS_DOCUMENT_LIST);
			SAXParser parser = new SAXParser();
			/* Do not resolve external entities or DTDs. */
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.setContentHandler(handler);
			parser.parse(new InputSource(stream));
			return list;
		} catch (Exception saxException) {
			throw new BusinessObjectException(saxException);
		}
	}
	
	/**
	 * Keeps everything up to and including the last '/'. For example, "a/b/c.xml" gives "a/b/". A
	 * URI with no '/' is returned unchanged.
	 */
	private static String getPathToURL(String fileURI) {
		int index = fileURI.lastIndexOf('/');

		if (index > -1) {
			fileURI = fileURI.substring(0, index + 1);
		}

		return fileURI;
	}
	
	private static Connection getPeerConnection(DataManager dm) throws BusinessObjectException {
		return getPeerConnection(dm, false);
	}
	
	private static Connection getPeerConnection(DataManager dm, boolean create) throws BusinessObjectException {
		synchronized (LOCK_CONNECTION) {
			Connection conn;
			// A separate connection is opened when requested, or when the shared one is in a
			// transaction. Otherwise the shared connection itself is returned.
			if (create || ((ConnectionImpl) dm.m_xqlConnection).isInTransaction()) {
				try {
					conn = dm.m_xqlDataSource.getConnection((String) dm.m_dsProperties.get("user-id"), 
							(String) dm.m_dsProperties.get("password"));
				} catch (Exception e) {
					// Any failure to open the connection is reported as a missing session.
					throw new BusinessObjectException(new NoSuchSessionException());
				}
			}
			else {
				conn = dm.m_xqlConnection; 
			}
			
			return conn;
		}
	}
	
	private void setConnection(Connection conn) {
		m_xqlConnection = conn;
	}
	
	
	public static final String[] getQueryOptionList() {
		// Returns a copy, so callers cannot change the shared list.
		return QO_LIST.clone();
	}


    /**
     * Builds a map from procedure name to group name to a map from translated permission name to a
     * Boolean active flag.
     */
    private static class SPPipe extends OutputSequenceByPass {

	static final byte _PERMISS_START = 1;
	static final byte _PERMISS_NAME = 2;
	static final byte _PERMISS_ACTIVE = 4;
	static final byte _PERMISS_COMPLETE =
	    (byte) (_PERMISS_NAME | _PERMISS_ACTIVE);
	byte permission_state;
	
	byte _type;

	
	Map procedure;
	Map group;
	Boolean permissionActiveAttrib;
	String permissionNameAttrib;


	/*
	 * Dummy Permissions
	 */
	String[] proc_names = 
	    {"ones", "twoPlusTwo", "testStringArgs", "testArgs"};
	// permission name -> procedure permission
	String[][] translation = 
	    {{"Update_Database", "Update_Procedure"},
	     {"Delete_Database", "Drop_Procedure"},
	     {"Create_Collection", "Execute_Procedure"},
	     {"Read_Database", "List_Procedure"}
	    };
	 
	
	
	/*
	 * Procedure Construction
	 */
	final char[] TAG_PROCEDURE =
	    new char[]{'p','r','o','c','e','d','u','r','e'};
	final char[] TAG_GROUP =
	    new char[]{'g','r','o','u','p'};
	final char[] TAG_PERMISSION =
	    new char[]{'p','e','r','m','i','s','s','i','o','n'};

	final byte IDX_PROCEDURE =
	    0;
	final byte IDX_GROUP =
	    1;
	final byte IDX_PERMISSION =
	    2;
	
	final StringBuffer buffer;
	final Map procedures;

	int procedure_count;

	
	public SPPipe() {
	    buffer = new StringBuffer();
	    procedures = new HashMap();
	}
		
	public void storeElement(int off, CharArrayReference prefix, QName name,
				 int type, ElementAnnotation attrs,
				 boolean last) {

	    char[] ele =
		name.getLocalName().getArray();
	    
	    // An unrecognised element leaves _type unchanged, so its attributes are handled as if they
	    // belonged to the last recognised element. The initial value 0 is IDX_PROCEDURE.
	    if(Arrays.equals(ele, TAG_PROCEDURE))
		_type = IDX_PROCEDURE;
	    else if(Arrays.equals(ele, TAG_GROUP))
		_type = IDX_GROUP;
	    else if(Arrays.equals(ele, TAG_PERMISSION))
		_type = IDX_PERMISSION;
	    
	}//storeElement

	public void storeAttribute(int off, CharArrayReference prefix,
				   QName name, CharArrayReference text,
				   int type, TypeAnnotation state, 
				   AttributeMarkup markup, boolean last) {
	    
	    switch(_type) {//switch
	    case IDX_PROCEDURE:
		processAttributeProcedure(name, text, last);
		break;
	    case IDX_GROUP:
		processAttributeGroup(name, text, last);
		break;
	    case IDX_PERMISSION:
		processAttributePermissions(name, text, last);
		break;
	    }
	    
	}//storeAttribute	
	
	private void processAttributeProcedure(QName name,
					       CharArrayReference text,
					       boolean last) {
	    String attrib =	name.getLocalName().toString();
	    
	    if(!"name".equals(attrib))
		return;
	    
	    String value = text.toString();
	    buffer.append(value);
	    
	    if(!last)
		return;
	    
	    String key = buffer.toString();
	    
	    // Later group attributes are stored in this map, so a group needs a procedure before it.
	    procedures.put(key, (procedure = new HashMap()));
	    
	    buffer.delete(0, buffer.length());
	}//processAttributeProcedure
	
	private void processAttributeGroup(QName name,
					       CharArrayReference text,
					       boolean last) {
	    
	    String attrib =	
		name.getLocalName().toString();

	    if(!"name".equals(attrib))
		return;

	    String value =
		text.toString();
	    buffer.append(value);

	    if(!last)
		return;

	    String key =
		buffer.toString();

	    // A repeated group name keeps the map that is already stored.
	    if(!procedure.containsKey(key))
		procedure.put(key, (group = new HashMap()));
	    
	    buffer.delete(0, buffer.length());

	}//processAttributeGroup

	private void processAttributePermissions(QName name,
						CharArrayReference text,
						boolean last) {
	    String attrib =
		name.getLocalName().toString();
	    String value =
		text.toString();

	    if("name".equals(attrib))
		buffer.append(value);

	    if("isActive".equals(attrib))
		buffer.append(value);

	    boolean hasID = false;

	    if(last) {
		// State is only updated on the last attribute of a permission. The buffer then holds the
		// appended name and isActive values.
		hasID = updatePermissionState(attrib,buffer.toString())
		    == _PERMISS_COMPLETE;
		buffer.delete(0, buffer.length());
	    }

	    if(hasID)
		group.put(permissionNameAttrib, permissionActiveAttrib);

	}//processAttributePermissions
	
	public void storeText(int off, CharArrayReference text,
			      int type, boolean last) {
	    switch(_type) {//switch
	    case(IDX_PROCEDURE):
		break;
	    case(IDX_GROUP):
		break;
	    case(IDX_PERMISSION):
		break;
	    }
	}//storeText

	private byte updatePermissionState(String attr, String value) {

	    if("name".equals(attr)) {
		// Bits are only ever set here, and _PERMISS_COMPLETE (6) needs both the name bit and the
		// active bit.
		permission_state |= _PERMISS_NAME;
		permissionNameAttrib = translateToProcedure(value);
	    }

	    if("isActive".equals(attr)) {
		permission_state |= _PERMISS_ACTIVE;
		permissionActiveAttrib =
		    Boolean.valueOf(value);
	    }
	    
	    return permission_state;

	}//updatePermissionState
	

	public Map getStore() {
	    return procedures;

	}//getStore


	private String translateToProcedure(String type) {
	    
	    int length =
		translation.length;

	    for(int i=0;i<length;i++)
		if(translation[i][0].equals(type))
		    return translation[i][1];

	    // A permission name not listed in translation throws rather than being skipped.
	    throw new ArrayIndexOutOfBoundsException("Unknown Permission: "+type);

	}//translateToProcedure

    }//class

  /**
   * Builds a list of function maps. Each holds its attributes plus the keys "arguments",
   * "description", "namespaceURI" and "prefix".
   */
  private final class JFPipe extends OutputSequenceByPass {
      
      HashMap _function;
      int _type;
      ArrayList _arguments;
      HashMap _attrmap;

	final char[] TAG_FUNCTION =
	    new char[]{'f','u','n','c','t','i','o','n',};

	final char[] TAG_DESCRIPTION =
	    new char[]{'d','e','s','c','r','i','p','t','i','o','n',};

	final char[] TAG_ARGUMENTS =
	    new char[]{'a','r','g','u','m','e','n','t','s'};

	final char[] TAG_ARGUMENT =
	    new char[]{'a','r','g','u','m','e','n','t'};

	final int IDX_FUNCTION = 0;
	final int IDX_DESCRIPTION = 1;
	final int IDX_ARGUMENTS = 2;
	final int IDX_ARGUMENT = 3;

	final StringBuffer buffer =
	    new StringBuffer();
	
        final TypedArrayList store =
	    new TypedArrayList(HashMap.class);

	public JFPipe() {}

	public void storeElement(int off, CharArrayReference prefix, QName name,
				 int type, ElementAnnotation attrs,
				 boolean last) {

	    char[] ele =
		name.getLocalName().getArray();
	    
	    if(Arrays.equals(ele, TAG_FUNCTION)) {
		_type = IDX_FUNCTION;
		_function = new HashMap();
		_arguments = new ArrayList();
		// The arguments list is stored before any argument is seen and is filled in place.
		_function.put(new String(TAG_ARGUMENTS), _arguments);
	    } else if(Arrays.equals(ele, TAG_DESCRIPTION)) {
		_type = IDX_DESCRIPTION;
	    } else if(Arrays.equals(ele, TAG_ARGUMENTS)) {
		_type = IDX_ARGUMENTS;
	    } else if(Arrays.equals(ele, TAG_ARGUMENT)) {
		_type = IDX_ARGUMENT;
		// A fresh map is made for each argument element, so attributes from different arguments do
		// not mix.
		_arguments.add(_attrmap = new HashMap());
	    }
	    
	}//storeElement


	public void storeAttribute(int off, CharArrayReference prefix,
				   QName name, CharArrayReference text,
				   int type, TypeAnnotation state, 
				   AttributeMarkup markup, boolean last) {
	    
	    switch(_type) {//switch
	    case IDX_FUNCTION:
	    case IDX_ARGUMENTS:
		processAttributeFunction(name, text);
		break;
	    case IDX_ARGUMENT:	
		processAttributeArgument(name, text);
		break;
	    }
	    
	}//storeAttribute

	public void storeNamespace(int off, CharArrayReference prefix,
				   CharArrayReference uri, int type,
				   AttributeMarkup attrs,
				   boolean last) throws ChainableException {

	    // Namespaces declared before the first function element are dropped.
	    if(_function != null) {
		_function.put("namespaceURI", uri.toString());
		_function.put("prefix", prefix.toString());
	    }


	}//storeNamespace

	private void processAttributeArgument(QName name,
					      CharArrayReference text) {
	    String attrib =
		name.getLocalName().toString();
	    String value =
		text.toString();

	    _attrmap.put(attrib, value);
	}//processAttributeArgument
	
	private void processAttributeFunction(QName name,
					      CharArrayReference text) {
	    String attrib =
		name.getLocalName().toString();
	    String value =
		text.toString();

	    if(attrib.equals("name")) {
		// A function enters the store only when its name attribute arrives. Attributes before or
		// after still land in the same map, because the map is shared, not copied.
		store.add(_function);
	    }

	    _function.put(attrib,value);
	    
	}//processAttributeFunction

	public void storeText(int off, CharArrayReference text,
			      int type, boolean last) {

	    switch(_type) {//switch
	    case IDX_DESCRIPTION:
		processTextDescription(text, last);
		break;
	    }
	    
	}//storeText

	private void processTextDescription(CharArrayReference text,
					    boolean last) {
	    // Description text can arrive in several chunks. They are joined until last is true.
	    buffer.append(text);

	    if(!last)
		return;

	    String str =
		buffer.toString();

	    _function.put("description", str);

	    buffer.delete(0, buffer.length());

	}//processTextDescription

	public TypedArrayList getStore() {
	    return store;
	}

    }//class

    /**
     * Builds a list of maps, each keyed by a database name with a Vector of its collection names.
     */
    private final class DescribeBackupPipe extends OutputSequenceByPass {
    	final char[] TAG_DATABASE_DESCRIPTOR =	new char[]{'d','a','t','a','b','a','s','e','-','d','e','s','c','r','i','p','t','o','r'};
	final char[] TAG_COLLECTION_DESCRIPTOR =	new char[]{'c','o','l','l','e','c','t','i','o','n','-','d','e','s','c','r','i','p','t','o','r',};
	final char[] TAG_NAME =	new char[]{'n','a','m','e'};
	final char[] TAG_DATABASE_NAME =	new char[]{'d','a','t','a','b','a','s','e','-','n','a','m','e'};
	Vector tags =  new Vector();
	Vector collectionlist =  new Vector();
	final int IDX_DATABASE_DESCRIPTOR = 0;
	final int IDX_COLLECTION_DESCRIPTOR = 1;
	final int IDX_NAME = 2;
	final int IDX_DATABASE_NAME = 3;

	final StringBuffer buffer;
	final TypedArrayList store;
	HashMap _descriptor;
	int _type;
	String databasename = "";
	boolean storename = false;
	
	private void initializeTags() {
	    tags.add(String.valueOf(TAG_DATABASE_DESCRIPTOR));
	    tags.add(String.valueOf(TAG_COLLECTION_DESCRIPTOR));
	    tags.add(String.valueOf(TAG_NAME));
	    tags.add(String.valueOf(TAG_DATABASE_NAME));
	}

	
	public DescribeBackupPipe() {
	    buffer = new StringBuffer();
	    store = new TypedArrayList(HashMap.class);
	    initializeTags();
	}
	
	public void storeElement(int off, CharArrayReference prefix, QName name,
				 int type, ElementAnnotation attrs,
				 boolean last) {

	    char[] ele =
		name.getLocalName().getArray();
	    // Reset on every element, so only text that directly follows a name start tag counts as a
	    // name.
	    storename = false;
	    if(Arrays.equals(ele, TAG_DATABASE_DESCRIPTOR)) {
		_type = IDX_DATABASE_DESCRIPTOR;
	    }
	    
	    else if(Arrays.equals(ele, TAG_COLLECTION_DESCRIPTOR)) {
		_type = IDX_COLLECTION_DESCRIPTOR;
	    } else if(Arrays.equals(ele, TAG_NAME)) {
		storename = true;	    
	    } 
	}//storeElement

	public void storeNamespace(int off, CharArrayReference prefix,
				   CharArrayReference uri, int type,
				   AttributeMarkup attrs,
				   boolean last) throws ChainableException {
	    
	}//storeNamespace

	public void storeAttribute(int off, CharArrayReference prefix,
				   QName name, CharArrayReference text,
				   int type, TypeAnnotation state, 
				   AttributeMarkup markup, boolean last) {
	    processAttribute(name, text, _descriptor);
	}//storeAttribute

	
	private void processAttribute(QName name, CharArrayReference text, HashMap map) {
	    String attrib =  name.getLocalName().toString();
	    String value = text.toString();
	    if(attrib.equalsIgnoreCase("database-name")){
		databasename = value;
		// A new descriptor is only started when the current one is not already keyed by this
		// database name.
		if(_descriptor == null || !_descriptor.containsKey(value)) {
		    collectionlist =  new Vector();
		    _descriptor = new HashMap();
		    _descriptor.put(value,collectionlist);
		    store.add(_descriptor);
		}
	    }
	    	   
	}//processAttribute

	public void storeText(int off, CharArrayReference text,
			      int type, boolean last) {
	    if(storename)
		processTextDescription(text, last, "name",_descriptor);
	    else
		processTextDescription(text, last, "",_descriptor);
	}//storeText

	
	private void processTextDescription(CharArrayReference text, boolean last, String type, HashMap map) {
	    
	    buffer.append(text);
	    if(!last){
		return;
	    }
	    
	    // The initial _type of 0 is IDX_DATABASE_DESCRIPTOR. A name under it starts a new
	    // descriptor, and a name under a collection descriptor adds to the current database's list
	    // once.
	    if(_type == IDX_DATABASE_DESCRIPTOR){
		if(type.equalsIgnoreCase("name")){
		    databasename = buffer.toString();
		    collectionlist =  new Vector();
		    _descriptor = new HashMap();
		    _descriptor.put(databasename,collectionlist);
		    store.add(_descriptor);
		}
	    }else if(_type == IDX_COLLECTION_DESCRIPTOR){
		if(type.equalsIgnoreCase("name")){
		    if(_descriptor != null){
			collectionlist = (Vector)_descriptor.get(databasename);
			if(collectionlist != null){
			    String listentry = buffer.toString();
			    if(!collectionlist.contains(listentry))
				collectionlist.add(listentry);
			}
		    }
		}
	    }

		// The buffer is cleared on every last chunk, including text that is not a name.
		buffer.delete(0, buffer.length());
	}
	
	public TypedArrayList getStore() {
	    return store;
	    }
	
	}

        /**
         * Builds one map per restore element, holding its name, uris, attributes, error and
         * derived duration.
         */
        private final class RestorePipe extends OutputSequenceByPass {
    	final char[] TAG_RESTORE_DESCRIPTOR =	new char[]{'r','e','s','t','o','r','e','-','d','e','s','c','r','i','p','t','o','r'};
	final char[] TAG_NAME =	new char[]{'n','a','m','e'};
	final char[] TAG_FULL =	new char[]{'f','u','l','l'};
	final char[] TAG_INCREMENTAL =	new char[]{'i','n','c','r','e','m','e','n','t','a','l',};
	final char[] TAG_URI =  new char[]{'u','r','i','s'};
	final char[] TAG_ERROR =  new char[]{'e','r','r','o','r'};
	final char[] TAG_SOURCE =  new char[]{'s','o','u','r','c','e'};
	final char[] TAG_TYPE =  new char[]{'t','y','p','e'};
	final char[] TAG_STARTTIME =  new char[]{'s','t','a','r','t'};
	final char[] TAG_ENDTIME =  new char[]{'e','n','d'};
	final char[] TAG_STATUS =  new char[]{'s','t','a','t','u','s'};
	final char[] TAG_RESTORE =  new char[]{'r','e','s','t','o','r','e'};
	Vector tags =  new Vector();
	Vector backuplist =  new Vector();
	final int IDX_RESTORE_DESCRIPTOR = 0;
	final int IDX_NAME = 1;
	final int IDX_FULL = 2;
	final int IDX_INCREMENTAL = 3;
	final int IDX_URI = 4;
	final int IDX_ERROR = 5;
	final int IDX_SOURCE = 6;
	final int IDX_TYPE = 7;
	final int IDX_STARTTIME = 8;
	final int IDX_ENDTIME = 9;
	final int IDX_STATUS = 10;
	final int IDX_RESTORE = 11;
	

	final StringBuffer buffer;
	final TypedArrayList store;
	HashMap _descriptor;
	Vector uris;
	int _type;
	String backupname = "";
	
	/**
	 * The order of these adds must match the IDX_ constants, because storeElement and
	 * storeAttribute take the position from tags.indexOf as _type. An unlisted tag gives -1, so
	 * its text and attributes are ignored.
	 */
	private void initializeTags() {
	    tags.add(String.valueOf(TAG_RESTORE_DESCRIPTOR));
	    tags.add(String.valueOf(TAG_NAME));
	    tags.add(String.valueOf(TAG_FULL));
	    tags.add(String.valueOf(TAG_INCREMENTAL));
	    tags.add(String.valueOf(TAG_URI));
	    tags.add(String.valueOf(TAG_ERROR));
	    tags.add(String.valueOf(TAG_SOURCE));
	    tags.add(String.valueOf(TAG_TYPE));
	    tags.add(String.valueOf(TAG_STARTTIME));
	    tags.add(String.valueOf(TAG_ENDTIME));
	    tags.add(String.valueOf(TAG_STATUS));
	    tags.add(String.valueOf(TAG_RESTORE));
	}

	
	public RestorePipe() {
	    buffer = new StringBuffer();
	    store = new TypedArrayList(HashMap.class);
	    initializeTags();
	}
	
	public void storeElement(int off, CharArrayReference prefix, QName name,
				 int type, ElementAnnotation attrs,
				 boolean last) {

	    char[] ele =
		name.getLocalName().getArray();
	    if(Arrays.equals(ele, TAG_RESTORE_DESCRIPTOR)) {
		_type = IDX_RESTORE_DESCRIPTOR;
	    }
	    
	    else if(Arrays.equals(ele, TAG_RESTORE)) {
		uris =  new Vector();
		_type = IDX_RESTORE;
		_descriptor = new HashMap();
		// The name is copied from backupname when the restore element starts, so the name text
		// must come before its restore element.
		_descriptor.put("name",backupname);
		_descriptor.put("uris",uris);
		store.add(_descriptor);
	    	    
	    } else if(Arrays.equals(ele, TAG_NAME)) {
		_type = IDX_NAME;
	    } else{		
		_type = tags.indexOf(String.valueOf(ele));
	    }
	    
	}//storeElement

	public void storeNamespace(int off, CharArrayReference prefix,
				   CharArrayReference uri, int type,
				   AttributeMarkup attrs,
				   boolean last) throws ChainableException {
	    
	}//storeNamespace

	public void storeAttribute(int off, CharArrayReference prefix,
				   QName name, CharArrayReference text,
				   int type, TypeAnnotation state, 
				   AttributeMarkup markup, boolean last) {
	    // _type is replaced by the attribute's index, so text that follows is routed by the last
	    // attribute seen rather than by the enclosing element.
	    _type = tags.indexOf(String.valueOf(name));
	    switch(_type) {
	    case (IDX_FULL):
	    case (IDX_INCREMENTAL):
	    case (IDX_TYPE):
	    case (IDX_STARTTIME):
	    case (IDX_STATUS):
		processAttribute(name, text, _descriptor);
		break;
	    case(IDX_ENDTIME):
		//Client should pass the date in format - yyyy-mm-ddThh24:mi:ss 
		String endvalue = text.toString();
		// A duration is only computed if the start attribute was stored before the end attribute
		// on the same restore element. Both values must be non-empty.
		String startvalue = (String)_descriptor.get("start");
		_descriptor.put("end", endvalue);
		if(startvalue != null && endvalue != null && startvalue.length() > 0 && endvalue.length() > 0){
		    Date datevalue = getDateFromString(endvalue);
		    String duration = getDuration((getDateFromString(startvalue).getTime()), datevalue.getTime());
		    _descriptor.put("duration", duration);
		}
		break;
	    }

	}//storeAttribute

	
	private void processAttribute(QName name, CharArrayReference text, HashMap _descriptor) {
	    String attrib =  name.getLocalName().toString();
	    String value = text.toString();
	    _descriptor.put(attrib, value);
	}//processAttribute

	public void storeText(int off, CharArrayReference text,
			      int type, boolean last) {
	        
	    switch(_type){
	    case (IDX_NAME):
		processTextDescription(text, last, "name", _descriptor);
		break;
	    case (IDX_URI):
		processTextDescription(text, last, "uris", _descriptor);
		break;
	    case (IDX_ERROR):	
		processTextDescription(text, last, "error", _descriptor);
		break;
	    }
	}//storeText

	
	private void processTextDescription(CharArrayReference text, boolean last, String type, HashMap _descriptor) {
	    
	    buffer.append(text);

	    if(!last){
		return;
	    }	   
		// uris is only created by a restore element, so uri text must come after one. Error text
		// goes on the current descriptor.
		if(type.equalsIgnoreCase("uris")){
		    uris.add(buffer.toString());
		}else if(type.equalsIgnoreCase("name")){
		    backupname = buffer.toString();
		}else if(type.equalsIgnoreCase("error")){
		    _descriptor.put("error", buffer.toString());
		}

		buffer.delete(0, buffer.length());
	}


	// formats the time between start and end (milliseconds) as hh:mm:ss
	private String getDuration(long start, long end) {
	    
	    // Example: 3725000 ms is 3725 s, which gives 1 hour, 2 minutes and 5 seconds, so
	    // "01:02:05". Hours of 100 or more print with more than two digits.
	    long millisecs = end-start;
	    long seconds = millisecs/1000;
	    int hours =(int) seconds/3600;
	    long minutes =(seconds-(hours*3600))/60;
	    int secondtime =(int) seconds % 60;
	    StringBuffer secbuf = new StringBuffer();
	    StringBuffer minbuf = new StringBuffer();
	    StringBuffer hourbuf = new StringBuffer();
	    if(hours < 10){
		hourbuf.append("0"+hours);
	    }
	    else{
		hourbuf.append(String.valueOf(hours));
	    }
	    if(minutes < 10){
		minbuf.append("0"+minutes);
	    } else{
		minbuf.append(String.valueOf(minutes));
	    }
	    if(secondtime < 10){
		secbuf.append("0"+secondtime);
	    } else{
		secbuf.append(String.valueOf(secondtime));
	    }
	    return hourbuf.toString()+":"+minbuf.toString()+":"+secbuf.toString();	    
	}
	
	/**
	 * Expects yyyy-MM-ddThh:mm:ss, read from fixed positions 0-4, 5-7, 8-10 and 11-19. For
	 * example, 2005-11-03T01:11:00 becomes "03 Nov 2005 01:11:00" for Date(String), which reads it
	 * in the local time zone. A string shorter than 19 characters throws
	 * StringIndexOutOfBoundsException.
	 */
	private Date getDateFromString(String fulldate) {
	    //Just a convoluted way to get a date from string, should use the common
	    // utility parsing routines
	   
	    //2005-11-03T01:11:00
	    //start = 0 , size = 4
	    String year = fulldate.substring(0,4);
	    String month=getMonth(Integer.parseInt(fulldate.substring(5,7)));
	    String day = fulldate.substring(8,10);
	    String time = fulldate.substring(11,19);
	    StringBuffer buffer =  new StringBuffer();
	    buffer.append(day+" ");
	    buffer.append(month+" ");
	    buffer.append(year+" ");
	    buffer.append(time);
	    return new Date(buffer.toString());

	    
	}

	private String getMonth(int i) {
	   
	    switch(i){
	    case 1: return "Jan";
	    case 2: return "Feb";
	    case 3: return "Mar";
	    case 4: return "Apr";
	    case 5: return "May";
	    case 6: return "Jun";
	    case 7: return "Jul";
	    case 8: return "Aug";
	    case 9: return "Sep";
	    case 10: return "Oct";
	    case 11: return "Nov";
	    case 12: return "Dec";
	    }
	    // Any value outside 1-12 gives an empty month, and Date(String) then rejects the text.
	    return  "";
	}

	
	public TypedArrayList getStore() {
	    return store;
	    }
	
	}


	private final class ReplicationRel extends OutputSequenceByPass {
		Map _replicationInfo;
		int _type;
		final char[] TAG_NEW_REL = { 'r', 'e', 'l', 'a', 't', 'i', 'o', 'n',
				's', 'h', 'i', 'p', '-', 'd', 'a', 't', 'a' };
		final char[] TAG_SERVER = { 't', 'l', 's', 'e', 'r', 'v', 'e', 'r' };
		final char[] TAG_IPADDRESS = { 'i', 'p', 'a', 'd', 'd', 'r', 'e', 's',
				's' };
		final char[] TAG_PORT = { 'p', 'o', 'r', 't' };
		final char[] TAG_MESSAGECOUNT = { 'm', 'e', 's', 's', 'a', 'g', 'e',
				'-', 'c', 'o', 'u', 'n', 't' };
		final char[] TAG_NAME = { 'n', 'a', 'm', 'e' };
		final int IDX_NEW_REL = 0;
		final int IDX_SERVER = 1;
		final int IDX_IPADDRESS = 2;
		final int IDX_PORT = 3;
		final int IDX_MESSAGECOUNT = 4;
		final int IDX_NAME = 5;
		final StringBuffer buffer = new StringBuffer();
		final TypedArrayList store = new TypedArrayList(HashMap.class);

		public ReplicationRel() {
		}

		public void storeElement(int docId, CharArrayReference value,
				QName name, int txr, ElementAnnotation anptext, boolean isNew) {
			char[] target = name.getLocalName().getArray();
			// The type only changes for the tags listed here. Text under any other element is
			// handled by the previous element's type.
			if (Arrays.equals(target, TAG_NEW_REL)) {
				_type = IDX_NEW_REL;
			} else if (Arrays.equals(target, TAG_SERVER)) {
				_type = IDX_SERVER;
				// Each tlserver element starts a new map. Later ipaddress, port and message-count
				// text is written into the most recent one.
				_replicationInfo = new HashMap();
				store.add(_replicationInfo);
			} else if (Arrays.equals(target, TAG_IPADDRESS)) {
				_type = IDX_IPADDRESS;
			} else if (Arrays.equals(target, TAG_PORT)) {
				_type = IDX_PORT;
			} else if (Arrays.equals(target, TAG_MESSAGECOUNT)) {
				_type = IDX_MESSAGECOUNT;
			}
		}

		public void storeAttribute(int docId, CharArrayReference nullUri,
				QName qName, CharArrayReference value, int txr,
				TypeAnnotation anpValue, AttributeMarkup markup, boolean isNew) {
			switch (_type) {
			case IDX_NEW_REL:
			case IDX_NAME:
				// A non-empty attribute on relationship-data adds a separate map whose only entry
				// is "name".
				if (value != null && value.toString().length() > 0) {
					HashMap relMap = new HashMap();
					relMap.put("name", value.toString());
					store.add(relMap);
				}
				break;
			case IDX_SERVER:

				break;
			default:
				break;

			}

		}

		public void storeText(int docId, CharArrayReference value, int txr,
				boolean isNew) {
			if (value == null)
				return;
			// Empty text chunks are skipped, so they never reach the current server map.
			if (value.toString().length() < 1)
				return;
			switch (_type) {
			case IDX_SERVER:
				processTextDescription(value, isNew);
				break;
			case IDX_IPADDRESS:
				_replicationInfo.put("ipaddress", value.toString());
				break;
			case IDX_PORT:
				_replicationInfo.put("port", value.toString());
				break;
			case IDX_MESSAGECOUNT:
				_replicationInfo.put("message-count", value.toString());
				break;
			default:
				break;
			}

		}

		private void processAttributeServer(QName name, CharArrayReference value) {
			String aName = (name.getLocalName()).toString();
			String aValue = value.toString();
			_replicationInfo.put(aName, aValue);
		}

		private void processTextDescription(CharArrayReference value,
				boolean isNew) {
			buffer.append(value);
			if (isNew) {
				_replicationInfo.put("id", buffer.toString());
				buffer.delete(0, buffer.length());
			}
		}

		public TypedArrayList getStore() {

			return store;
		}

	}

	private final class BackupPipe extends OutputSequenceByPass {

		HashMap _descriptor;
		HashMap _backupbase;
		Vector uris;
		int _type;

		final char[] TAG_BACKUP_DESCRIPTOR = { 'b', 'a', 'c', 'k', 'u', 'p',
				'-', 'd', 'e', 's', 'c', 'r', 'i', 'p', 't', 'o', 'r' };
		final char[] TAG_DESCRIPTION = { 'd', 'e', 's', 'c', 'r', 'i', 'p',
				't', 'i', 'o', 'n' };
		final char[] TAG_NAME = { 'n', 'a', 'm', 'e' };
		final char[] TAG_PATH_ALIAS = { 'p', 'a', 't', 'h', '-', 'a', 'l', 'i',
				'a', 's' };
		final char[] TAG_START_TIME = { 's', 't', 'a', 'r', 't', '-', 't', 'i',
				'm', 'e' };
		final char[] TAG_SCHEDULE = { 's', 'c', 'h', 'e', 'd', 'u', 'l', 'e' };
		final char[] TAG_NEW_SCHEDULE = { 'b', 'a', 'c', 'k', 'u', 'p', '-',
				's', 'c', 'h', 'e', 'd', 'u', 'l', 'e' };

		final char[] TAG_SUNDAY = { 's', 'u', 'n', 'd', 'a', 'y' };
		final char[] TAG_MONDAY = { 'm', 'o', 'n', 'd', 'a', 'y' };
		final char[] TAG_TUESDAY = { 't', 'u', 'e', 's', 'd', 'a', 'y' };
		final char[] TAG_WEDNESDAY = { 'w', 'e', 'd', 'n', 'e', 's', 'd', 'a',
				'y' };
		final char[] TAG_THURSDAY = { 't', 'h', 'u', 'r', 's', 'd', 'a', 'y' };
		final char[] TAG_FRIDAY = { 'f', 'r', 'i', 'd', 'a', 'y' };
		final char[] TAG_SATURDAY = { 's', 'a', 't', 'u', 'r', 'd', 'a', 'y' };

		final char[] TAG_FILE = { 'f', 'i', 'l', 'e' };
		final char[] TAG_URI = { 'u', 'r', 'i' };
		final char[] TAG_ERROR = { 'e', 'r', 'r', 'o', 'r' };
		final char[] TAG_BASE = { 'b', 'a', 'c', 'k', 'u', 'p' };
		final char[] TAG_TYPE = { 't', 'y', 'p', 'e' };

		final char[] TAG_BACKUPTYPE = { 'b', 'a', 'c', 'k', 'u', 'p', 'T', 'y',
				'p', 'e' };
		final char[] TAG_STARTTIME = { 's', 't', 'a', 'r', 't' };
		final char[] TAG_ENDTIME = { 'e', 'n', 'd' };
		final char[] TAG_STATUS = { 's', 't', 'a', 't', 'u', 's' };
		final char[] TAG_DAYS = { 'd', 'a', 'y', 's' };

		Vector tags = new Vector();
		Vector backuplist = new Vector();

		final int IDX_BACKUP_DESCRIPTOR = 0;
		final int IDX_DESCRIPTION = 1;
		final int IDX_NAME = 2;
		final int IDX_PATH_ALIAS = 3;
		final int IDX_START_TIME = 4;
		final int IDX_SCHEDULE = 5;
		final int IDX_SUNDAY = 6;
		final int IDX_MONDAY = 7;
		final int IDX_TUESDAY = 8;
		final int IDX_WEDNESDAY = 9;
		final int IDX_THURSDAY = 10;
		final int IDX_FRIDAY = 11;
		final int IDX_SATURDAY = 12;
		final int IDX_FILE = 13;
		final int IDX_URI = 14;
		final int IDX_ERROR = 15;
		final int IDX_BASE = 16;
		final int IDX_TYPE = 17;
		final int IDX_BACKUPTYPE = 18;
		final int IDX_STARTTIME = 19;
		final int IDX_ENDTIME = 20;
		final int IDX_STATUS = 21;
		final int IDX_NEW_SCHEDULE = 22;
		final int IDX_DAYS = 23;

		final StringBuffer buffer = new StringBuffer();
		final TypedArrayList store = new TypedArrayList(HashMap.class);

		String backuptype = "";

		/**
		 * The order here must match the IDX_ constants. Both the indexOf lookup in storeElement
		 * and tags.elementAt in storeText depend on it. For example, index 13 must be "file", so
		 * text under a file element is stored under the key "file".
		 */
		private void initializeTags() {
			tags.add(String.valueOf(TAG_BACKUP_DESCRIPTOR));
			tags.add(String.valueOf(TAG_DESCRIPTION));
			tags.add(String.valueOf(TAG_NAME));
			tags.add(String.valueOf(TAG_PATH_ALIAS));
			tags.add(String.valueOf(TAG_START_TIME));
			tags.add(String.valueOf(TAG_SCHEDULE));
			tags.add(String.valueOf(TAG_SUNDAY));
			tags.add(String.valueOf(TAG_MONDAY));
			tags.add(String.valueOf(TAG_TUESDAY));
			tags.add(String.valueOf(TAG_WEDNESDAY));
			tags.add(String.valueOf(TAG_THURSDAY));
			tags.add(String.valueOf(TAG_FRIDAY));

			tags.add(String.valueOf(TAG_SATURDAY));
			tags.add(String.valueOf(TAG_FILE));
			tags.add(String.valueOf(TAG_URI));
			tags.add(String.valueOf(TAG_ERROR));
			tags.add(String.valueOf(TAG_BASE));
			tags.add(String.valueOf(TAG_TYPE));
			tags.add(String.valueOf(TAG_BACKUPTYPE));
			tags.add(String.valueOf(TAG_STARTTIME));
			tags.add(String.valueOf(TAG_ENDTIME));
			tags.add(String.valueOf(TAG_STATUS));
			tags.add(String.valueOf(TAG_NEW_SCHEDULE));
			tags.add(String.valueOf(TAG_DAYS));

		}

		public BackupPipe() {
			initializeTags();

		}

		public void storeElement(int docId, CharArrayReference value,
				QName name, int txr, ElementAnnotation anptext, boolean isNew) {
			char[] target = name.getLocalName().getArray();
			if (Arrays.equals(target, TAG_BACKUP_DESCRIPTOR)) {
				_type = IDX_BACKUP_DESCRIPTOR;
				_descriptor = new HashMap();
				// Each descriptor gets its own backups and uris lists. Backup elements and URIs
				// that follow attach to the most recent descriptor.
				backuplist = new Vector();
				uris = new Vector();

				_descriptor.put("uris", uris);
				_descriptor.put("backups", backuplist);
				// Every day starts as "EXCLUDE". A later days attribute replaces only the days it
				// lists.
				_descriptor.putAll(storedays());
				store.add(_descriptor);
			} else if (Arrays.equals(target, TAG_DESCRIPTION)) {
				_type = IDX_DESCRIPTION;
			} else if (Arrays.equals(target, TAG_NAME)) {
				_type = IDX_NAME;
			} else if (Arrays.equals(target, TAG_BASE)) {
				_type = IDX_BASE;
				_backupbase = new HashMap();
				backuplist.add(_backupbase);
			} else {
				// Any element not matched above takes its position in tags as its index, so the
				// order in initializeTags must match the IDX_ constants. An unknown element gives
				// -1, which no switch case handles, so its attributes and text are ignored.
				_type = tags.indexOf(String.valueOf(target));
			}

		}

		private final Map storedays() {
			HashMap dmap = new HashMap();
			dmap.put("monday", "EXCLUDE");
			dmap.put("tuesday", "EXCLUDE");
			dmap.put("wednesday", "EXCLUDE");
			dmap.put("thursday", "EXCLUDE");
			dmap.put("friday", "EXCLUDE");
			dmap.put("saturday", "EXCLUDE");
			dmap.put("sunday", "EXCLUDE");
			return dmap;
		}

		public void storeNamespace(int docId, CharArrayReference prefix,
				CharArrayReference uri, int txr, AttributeMarkup markup,
				boolean isNew) throws ChainableException {

		}

		public void storeAttribute(int docId, CharArrayReference nullUri,
				QName qName, CharArrayReference value, int txr,
				TypeAnnotation anpValue, AttributeMarkup markup, boolean isNew) {
			switch (_type) {
			case IDX_BACKUP_DESCRIPTOR:
			case IDX_SCHEDULE:
				processAttribute(qName, value, _descriptor);
				break;
			case IDX_BASE:
				processAttribute(qName, value, _backupbase);
				break;
			default:
				break;
			}

			// This runs for every named attribute whatever _type is. For a descriptor, schedule or
			// backup element, the attribute is also stored under its own name by processAttribute
			// above.
			if (qName != null) {

				String attrName = String.valueOf(qName.getLocalName()
						.getArray());
				// Each token of a days attribute is lower-cased and mapped to the most recent
				// "type" attribute value. That value starts as "" and is kept across elements and
				// descriptors. A type that comes after days in the same element does not apply to
				// those days.
				if (attrName.equalsIgnoreCase("days")) {

					StringTokenizer st = new StringTokenizer(value.toString());
					while (st.hasMoreTokens()) {
						String token = st.nextToken().toLowerCase();

						_descriptor.put(token, backuptype);
					}

				} else if (attrName.equalsIgnoreCase("type")) {
					backuptype = value.toString();
				} else if (attrName.equalsIgnoreCase("begin")) {
					_descriptor.put("start-time", value.toString());
				}

			}

		}

		private void processAttribute(QName name, CharArrayReference value,
				HashMap backupmap) {
			String aName = (name.getLocalName()).toString();
			String aValue = value.toString();
			// Only a status attribute on a schedule element is rewritten. "active", in any case,
			// becomes active=true, and any other value becomes active=false.
			if (aName != null && aName.equalsIgnoreCase("status")
					&& _type == IDX_SCHEDULE) {
				if (aValue != null) {
					if (aValue.equalsIgnoreCase("active")) {

						backupmap.put("active", "true");
						return;
					} else {
						backupmap.put("active", "false");
						return;
					}
				}

			}
			backupmap.put(aName, aValue);
		}

		public void storeText(int docId, CharArrayReference value, int txr,
				boolean isNew) {

			switch (_type) {
			case IDX_DESCRIPTION:
				processTextDescription(value, isNew, "description",
						_descriptor);
				break;
			case IDX_NAME:
				processTextDescription(value, isNew, "name", _descriptor);
				break;
			case IDX_FILE:
			case IDX_ERROR:
				processTextDescription(value, isNew, (String) tags.elementAt(_type), _backupbase);
				break;

			case IDX_PATH_ALIAS:
			case IDX_START_TIME:
				processTextDescription(value, isNew, (String) tags.elementAt(_type), _descriptor);
				break;
			case IDX_URI:
				// URI text is kept only when txr is 2. In every other case it is dropped.
				if (txr == 2) {
					processTextDescription(value, isNew, (String) tags.elementAt(_type), _descriptor);

				}
				break;
			default:
				break;
			}

		}

		private void processTextDescription(CharArrayReference value,
				boolean isNew, String name, HashMap map) {
			// Text may arrive in several chunks. Chunks build up in the shared buffer until isNew
			// is true, and only then is the joined value stored and the buffer cleared.
			buffer.append(value);
			if (isNew) {
				// A uri value is added to the current descriptor's uris list instead of being
				// stored as a map entry.
				if (name.equalsIgnoreCase("uri")) {
					uris.add(buffer.toString());
				} else {
					map.put(name, buffer.toString());
				}
				buffer.delete(0, buffer.length());
			}
		}

		public TypedArrayList getStore() {

			return store;
		}

	}

	private final class DocumentListContentHandler implements
			XQueryContentHandler {

		private final List m_documentList;
		private final Collection m_parent;
		private final DataManager m_manager;
		private ByteArrayOutputStream m_buffer;
		private String m_id;
		private int m_size = 0;
		private DataReport.ErrorReport m_report;
		private final int m_processorType;

		private DocumentListContentHandler(List documentList,
				Collection parent, DataManager manager, int processorType) {
			this.m_documentList = documentList;
			m_parent = parent;
			m_manager = manager;
			m_processorType = processorType;
			// Only stream mode allocates m_buffer, because binary() is fed only in that mode.
			switch (m_processorType) {
			case PROCESS_BULK_QUERY_STREAM: // bulk document stream
				m_buffer = new ByteArrayOutputStream();
				break;
			}
		}

		public void setDocumentLocator(Locator locator) {
		}

		public void startDocument() {
		}

		public void endDocument() {

		}

		public void startPrefixMapping(String prefix, String namespaceURI) {
		}

		public void endPrefixMapping(String prefix) {
		}

		public void binary(String path, byte[] bytes, int start, int length,
				boolean bCompleted) throws SAXException {

			try {
				m_buffer.write(bytes);
				// The document is built only on the final call. It takes the id set by the last
				// success element.
				if (bCompleted) {
					m_buffer.write(bytes);
					byte[] buff = m_buffer.toByteArray();
					ByteArrayInputStream in = new ByteArrayInputStream(buff);
					boolean last = (in.available() == 0) ? true : false;
					DocumentImpl document = new DocumentImpl(m_id, m_parent,
							m_manager, last);
					document.setDataStream(new DocumentInputStream(in));
					document.setBinary(false);
					m_documentList.add(document);
				}
			} catch (IOException e) {
				// The failing bytes are logged before the error is passed on to the SAX caller as
				// a SAXException.
				m_manager.logResults(e.getMessage(), bytes);
				throw new SAXException(e);
			} catch (BusinessObjectException e) {
				m_manager.logResults(e.getMessage(), bytes);
				throw new SAXException(e);
			}
		}

		public void atomicValue(String type, Object value) {
		}

		public void attribute(String uri, String local, String name, String value) {
		}

		public void startElement(String namespaceURI, String localName, String qName,
				Attributes attributes) {
			switch (m_processorType) {
			// The processor type is fixed at construction and selects how each start tag is read.
			case PROCESS_DOCUMENT_LIST: // document list
				processDocumentList(namespaceURI, localName, qName, attributes);
				break;
			case PROCESS_BULK_QUERY: // bulk document
				processBulkQuery(namespaceURI, localName, qName, attributes);
				break;
			case PROCESS_BULK_QUERY_STREAM: // bulk document stream
				processBulkQueryStream(namespaceURI, localName, qName, attributes);
				break;
			}

		}

		public void processBulkQuery(String namespaceURI, String localName, String qName,
				Attributes attributes) {
			int len = attributes.getLength();
			for (int t = 0; t < len; t++) {
				// Attributes with a null namespace are given "" so that getValue("", "uri") and
				// getValue("", "index") match them. This requires the parser to pass an
				// AttributesImpl.
				if (attributes.getURI(t) == null)
					((AttributesImpl) attributes).setURI(t, "");
			}
			if (localName != null && localName.length() > 0) {
				String status = localName;
				if (attributes.getLength() > 0) {
					String uri = attributes.getValue("", "uri");
					// The id is the text after the last '/'. For example, "/db/orders/42.xml"
					// gives "42.xml". A uri with no '/' gives index -1, so the whole string is
					// used.
					int index = uri.lastIndexOf('/');
					String id = uri.substring(index + 1);
					// A failure adds Boolean.FALSE in place of a document, so list positions still
					// match the query. The error is recorded at the position given by the "index"
					// attribute.
					if ("failure".equals(status)) {
						ResultNotReturnedException e = new ResultNotReturnedException();
						e.setArguments(uri);
						Integer o = Integer.valueOf(attributes.getValue("",
								"index"));
						getErrorReport().addErrorAtIndex(e, o);
						m_documentList.add(Boolean.FALSE);
					} else if ("success".equals(status)) {
						DocumentProxy document = new DocumentProxy(id,
								m_parent, false, Collection.WHITESPACE_SPEC_UNSPECIFIED);
						document.setDataManager(m_manager);
						m_documentList.add(document);
					}
				}
			}
		}

		public void processBulkQueryStream(String namespaceURI, String localName,
				String qName, Attributes attributes) {
			int len = attributes.getLength();
			for (int t = 0; t < len; t++) {
				if (attributes.getURI(t) == null)
					((AttributesImpl) attributes).setURI(t, "");
			}
			if (localName != null && localName.length() > 0) {
				String status = localName;
				if (attributes.getLength() > 0) {
					String uri = attributes.getValue("", "uri");
					int index = uri.lastIndexOf('/');
					String id = uri.substring(index + 1);
					if ("failure".equals(status)) {
						ResultNotReturnedException e = new ResultNotReturnedException();
						e.setArguments(uri);
						// In stream mode the placeholder for a failure is null rather than
						// Boolean.FALSE.
						m_documentList.add(null);
						Integer o = Integer.valueOf(attributes.getValue("",
								"index"));
						getErrorReport().addErrorAtIndex(e, o);
					} else if ("success".equals(status)) {
						// Success only remembers the id here. The document is added later, when
						// binary() receives its completed content.
						m_id = id;
					}
				}
			}
		}

		public void endElement(String namespaceURI, String localName, String qName) {
			switch (m_processorType) {
			}
		}

		public void processDocumentList(String namespaceURI, String localName,
				String qName, Attributes attributes) {
			if (attributes != null) {
				for (int u = 0; u < attributes.getLength(); u++) {
					String name = attributes.getLocalName(u);
					if (name.equals("id")) {
						String uri = attributes.getValue(u);
						int index = uri.lastIndexOf('/');
						String id = uri.substring(index + 1);
						DocumentProxy document = new DocumentProxy(id, m_parent,
								false, Collection.WHITESPACE_SPEC_UNSPECIFIED);
						document.setDataManager(m_manager);
						m_documentList.add(document);
						// Only the first "id" attribute of an element creates a proxy.
						break;
					}
				}
			}

		}

		public void endBulkQueryStream(String namespaceURI, String localName, String qName) {
		}

		public void characters(char[] ca, int start, int length) {
		}

		public void ignorableWhitespace(char[] ca, int start, int length) {
		}

		public void processingInstruction(String target, String data) {
		}

		public void skippedEntity(String name) {
		}

		/**
		 * The report is created on first use, so it stays null if no failure is ever reported.
		 */
		public final DataReport.ErrorReport getErrorReport() {
			if (m_report == null) {
				m_report = new DataReport.ErrorReport();
			}
			return m_report;
		}

		public final List getData() {
			return m_documentList;
		}

		/**
		 * This returns the value given to setSize, not the length of the document list.
		 */
		public final int size() {
			return m_size;
		}

		void setSize(int size) {
			m_size = size;
		}
	}

}
