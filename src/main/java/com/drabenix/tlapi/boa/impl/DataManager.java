package com.drabenix.tlapi.boa.impl;

import com.drabenix.error.TLMessageEnabled;
import com.drabenix.error.boa.NotSupportedException;
import com.drabenix.error.eis.ExecutionException;
import com.drabenix.error.server.InvalidLoginOrPasswordException;
import com.drabenix.error.system.UnreachableHostException;
import com.drabenix.server.dataobjects.cache.Status;
import com.drabenix.tlapi.boa.Group;
import com.drabenix.tlapi.boa.Log;
import com.drabenix.tlapi.boa.Server;
import com.drabenix.tlapi.boa.Session;
import com.drabenix.tlapi.boa.User;
import com.drabenix.tlapi.boa.exceptions.AuthenticationException;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.boa.exceptions.ConnectionException;
import com.drabenix.tlapi.boa.exceptions.LicenseExpiredException;
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.DataSource;
import com.drabenix.tlapi.xql.DataSourceFactory;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLAuthenticationException;
import com.drabenix.tlapi.xql.XQLConnectionException;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.tlapi.xql.impl.ResultSetImpl;
import com.drabenix.util.ISODateParser;
import com.drabenix.util.TypedArrayList;
import com.drabenix.util.ntask.Processor;
import com.drabenix.util.ntask.ProcessorContext;
import com.drabenix.util.ntask.ProcessorFactory;
import com.drabenix.xml.io.OutputSequence;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import org.exolab.castor.xml.Marshaller;
import org.xml.sax.ContentHandler;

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
   * Only the log writer is set; m_dsProperties and m_listWarnings stay null until the public
   * constructor runs.
   */
  DataManager() {
    m_logWriter = new PrintWriter(System.out, true);
  }

  public DataManager(final String serverURL, final int port, final int dports) {
    this();

    m_listWarnings = new HashMap();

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

    // Quotes in the id are doubled so that it stays inside the string literal.
    final String query = m_prepareQuery.prepare("list-java-functions") + "//function[@descriptor-id='"
                         + String.valueOf(ids[0]).replace("'", "''") + "']";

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
    // Builds a quoted, comma-separated list; ids {a, b'c} give 'a','b''c' and the count argument
    // "2". An empty array gives an empty list and count "0".
    final StringBuffer idSet = new StringBuffer();
    for (int i = 0; i < size; i++) {
      if (i != 0) {
        idSet.append(',');
      }
      idSet.append("'");
      idSet.append(String.valueOf(ids[i]).replace("'", "''"));
      idSet.append("'");
    }

    final String[] args = new String[]{idSet.toString(), Integer.toString(size)};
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
          if (groupsOfUsers != null) {
            // The first group was set in the same call; the others are
            // added afterwards.
            for (int i = 1; i < groupsOfUsers.size(); i++) {
              addGroupsToUser(user, groupsOfUsers);
            }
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

}
