/*
 * Hands out XQL connections, each wrapping an EIS connection obtained from a CCI connection
 * factory, and keeps each handed-out connection and its session ID so they can be shut down
 * together. The CCI factory is either given directly or built lazily by init() from a managed
 * connection factory the first time a connection is requested. Every getConnection path ends in
 * addConnectionChild, which records the connection and its session. close() deregisters from
 * DataSourceFactory, closes the recorded connections, and then opens one more connection to send
 * kill-session queries for the sessions still recorded.
 */
package com.drabenix.tlapi.xql.impl;

import com.drabenix.connector.jca.cci.ConnectionFactoryImpl;
import com.drabenix.connector.jca.cci.ConnectionSpecImpl;
import com.drabenix.connector.jca.cci.EISConnection;
import com.drabenix.error.xql.ConnectionCreateFailedException;
import com.drabenix.error.xql.LogAlreadySetException;
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.DataSource;
import com.drabenix.tlapi.xql.DataSourceFactory;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLConnectionException;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.util.UnsyncStringBuffer;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

import javax.resource.cci.ConnectionFactory;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * XQL DataSource that hands out XQL connections backed by a CCI connection factory.
 */
public final class DataSourceImpl implements DataSource {
    /** The class name of the DataSourceImpl */
    private static final String m_className = DataSourceImpl.class.getName();
    /** The CCI ConnectionFactory parent of this DataSource */
    private ConnectionFactory m_cciConnectionFactoryParent;
    /** This DataSource's child XQL Connections */
    private ArrayList m_xqlConnectionChildren;
    /** The CCI ManagedConnectionFactory */
    private ManagedConnectionFactory m_managedConnectionFactory;
    /** This dataSource's log writer */
    private PrintWriter m_logWriter;
    /** Flag to indicate the log writer has already been set */
    private boolean m_logWriterAlreadySet = false;
    /** Default user name */
    private String m_userName = null;
    /** Default user password */
    private String m_userPassword = null;
    /** The properties object */
    private Properties m_properties;
    /** The session IDs of the XQL Connections handed out by this DataSource */
    private HashSet m_sessions;

    public DataSourceImpl (ConnectionFactory cciConnectionFactoryParent) {
        m_cciConnectionFactoryParent = cciConnectionFactoryParent;
        initObjects ();
    }

    /**
     * Runs the managed-factory constructor first so the child list and session set exist, then
     * reads default credentials from the properties; the CCI factory is not created until a
     * connection is requested.
     */
    public DataSourceImpl (ManagedConnectionFactory managedConnectionFactory, Properties props) {
        this (managedConnectionFactory);
        m_properties = props;
        initFromProperties ();
    }

    public DataSourceImpl (ManagedConnectionFactory managedConnectionFactory) {
        m_managedConnectionFactory = managedConnectionFactory;
        initObjects ();
    }

    /**
     * Reads credentials from the properties before creating the child list and session set; this
     * constructor sets neither a CCI nor a managed factory.
     */
    public DataSourceImpl (Properties props) {
        m_properties = props;
        initFromProperties ();
        initObjects ();
    }

    /**
     * Creates the shared state used by addConnectionChild, removeConnectionChild, notifyLogOff,
     * close and closeSessions; each constructor reaches it exactly once.
     */
    private void initObjects () {
        m_xqlConnectionChildren = new ArrayList ();
	m_sessions = new HashSet ();
    }

    /**
     * Credentials are chosen in this order: the stored user name, then a non-empty "user-name" property,
     * and only then an anonymous connection from the CCI factory. Once the property path is taken,
     * the name and password are stored for all later calls.
     */
    public synchronized Connection getConnection () throws XQLException, XQLConnectionException {
        Connection xqlConnection;

        // A stored user name wins; a null stored password is sent as an empty string because the
        // two-argument overload rejects null.
        if (m_userName != null) {
            xqlConnection = getConnection (m_userName, (m_userPassword != null) ? m_userPassword : "");
        } else {
            // A property is used only when present and non-empty, e.g. user-name "reader" with no
            // user-password property becomes name "reader" and password ""; once stored, later
            // calls take the first branch.
            if (m_properties != null && m_properties.containsKey ("user-name") && !"".equals (m_properties.getProperty ("user-name"))) {
                m_userName = m_properties.getProperty ("user-name");
                m_userPassword = m_properties.getProperty ("user-password");
                m_userPassword = (m_userPassword != null) ? m_userPassword : "";
                xqlConnection = getConnection (m_userName, m_userPassword);
            } else {
                try {
                    // Builds the CCI factory on first use; init re-checks for null under the lock.
                    if (m_cciConnectionFactoryParent == null) {
                        init ();
                    }
                    EISConnection cciConnection = (EISConnection) m_cciConnectionFactoryParent.getConnection ();
                    // A null connection from the CCI factory is reported as
                    // ConnectionCreateFailedException wrapped in XQLConnectionException, logged,
                    // then thrown.
                    if (cciConnection == null) {
                        XQLConnectionException conEx = new XQLConnectionException (new ConnectionCreateFailedException ());
                        logException (conEx);
                        throw conEx;
                    }
                    xqlConnection = new ConnectionImpl (this, cciConnection);
                    addConnectionChild (xqlConnection);
                } catch (javax.resource.ResourceException cciEx) {
                    XQLException xqlEx;
                    // CCI ResourceExceptions are translated to XQLException, logged to this
                    // object's log writer, and rethrown.
                    xqlEx = XQLExceptionFactory.generateXQLException (cciEx);
                    logException (xqlEx);
                    throw xqlEx;
                }
            }
        }

        return (xqlConnection);

    }

    public Connection getConnection (String userName, String password) throws XQLException, XQLConnectionException {
        return (getConnection (userName, password, null));
    }

    public Connection getConnection (String userName, String password, String database) throws XQLException, XQLConnectionException {
        Connection xqlConnection;

        // Both credentials are required; the no-argument overload substitutes "" for a missing
        // password before calling here.
        if (userName == null) {
            throw new IllegalArgumentException ("Error: The parameter 'userName' must not be NULL.");
        } else if (password == null) {
            throw new IllegalArgumentException ("Error: The parameter 'password' must not be NULL.");
        }

        // An explicit database argument wins over the database-name property; with neither, the
        // connection spec gets a null database.
        if (database == null && m_properties != null) {
            database = m_properties.getProperty ("database-name");
        }
        //
        // remember the user name and password in the dataSource properties
        //
        if (m_properties != null) {
            // Writes the credentials back into the shared properties, so the no-argument
            // getConnection picks them up while the stored user name is still null.
            m_properties.setProperty ("user-name", userName);
            m_properties.setProperty ("user-password", password);
        }

        try {
            if (m_cciConnectionFactoryParent == null) {
                init ();
            }

            if (database != null) {
                database = "tig:///" + database;
            }
            ConnectionSpecImpl connectionSpec = new ConnectionSpecImpl (userName, password, database);
            EISConnection cciConnection = (EISConnection) m_cciConnectionFactoryParent.getConnection (connectionSpec);
            if (cciConnection == null) {
                XQLConnectionException conEx = new XQLConnectionException (new ConnectionCreateFailedException ());
                logException (conEx);
                throw conEx;
            }
            xqlConnection = new ConnectionImpl (this, cciConnection);
            addConnectionChild (xqlConnection);
        } catch (javax.resource.ResourceException cciEx) {
            XQLException xqlEx;
            xqlEx = XQLExceptionFactory.generateXQLException (cciEx);
            logException (xqlEx);
            throw xqlEx;
        }

        return (xqlConnection);
    }

    /**
     * Opens a connection without credentials and gives the wrapper the caller's session ID before
     * registering it, so the ID is in place when addConnectionChild reads it.
     */
    public Connection getConnection (String sessionID) throws XQLException, XQLConnectionException {
        if (sessionID == null || sessionID.length () == 0) {
            throw new IllegalArgumentException ("Error: The parameter 'sessionID' must not be NULL or empty.");
        }

        ConnectionImpl xqlConnection;

        try {
            if (m_cciConnectionFactoryParent == null) {
                init ();
            }
            EISConnection cciConnection = (EISConnection) m_cciConnectionFactoryParent.getConnection ();
            if (cciConnection == null) {
                XQLConnectionException conEx = new XQLConnectionException (new ConnectionCreateFailedException ());
                logException (conEx);
                throw conEx;
            }
            xqlConnection = new ConnectionImpl (this, cciConnection);
            xqlConnection.setSessionID (sessionID);
            addConnectionChild (xqlConnection);
        } catch (javax.resource.ResourceException cciEx) {
            XQLException xqlEx;
            xqlEx = XQLExceptionFactory.generateXQLException (cciEx);
            logException (xqlEx);
            throw xqlEx;
        }

        return (xqlConnection);
    }

    /**
     * The factory this data source was made from; null for one made from a CCI factory.
     */
    public ManagedConnectionFactory getManagedConnectionFactory () {
        return (m_managedConnectionFactory);
    }

    /**
     * Before the CCI factory exists, returns the locally kept writer only once setLogWriter has
     * stored one; afterwards it asks the managed factory behind the CCI factory, and a CCI factory
     * of another class yields UnsupportedOperationException.
     */
    public PrintWriter getLogWriter () throws XQLException {

        PrintWriter writer;

        try {
            if (m_cciConnectionFactoryParent == null) {
                writer = (m_logWriterAlreadySet) ? m_logWriter : null;
            } else {
                writer = ((ConnectionFactoryImpl) m_cciConnectionFactoryParent).getManagerConnectionFactory ().getLogWriter ();
            }
        } catch (javax.resource.ResourceException cciEx) {
            throw XQLExceptionFactory.generateXQLException (cciEx);
        } catch (ClassCastException classCastEx) {
            throw new UnsupportedOperationException (classCastEx.toString ());
        }

        return (writer);

    }

    /**
     * The writer can be set once: before the CCI factory exists it is kept locally and init later
     * forwards it; afterwards it goes straight to the managed factory. A second call, or any call
     * when the CCI factory is not a ConnectionFactoryImpl, throws LogAlreadySetException.
     */
    public void setLogWriter (PrintWriter logWriter) throws XQLException {
        if (m_cciConnectionFactoryParent == null && !m_logWriterAlreadySet) {
            m_logWriter = logWriter;
            m_logWriterAlreadySet = true;
        } else if (m_logWriterAlreadySet == false && m_cciConnectionFactoryParent instanceof ConnectionFactoryImpl) {
            setCCILogWriter (logWriter);
        } else {
            throw new XQLException (new LogAlreadySetException ());
        }
    }

    /**
     * Deregistration comes first; each child is then closed with its errors logged and skipped, so
     * one failure does not stop the rest, and closeSessions runs last.
     */
    public void close () throws XQLException {
	//
        // remove this data source from the DataSourceFactory
	//
        DataSourceFactory.close (this);

        //
        // Copy the connection children so that connections can still call back into
        // this data source while they are being closed.
        //
        Connection[] connections;
        synchronized (this) {
            connections = (Connection[]) m_xqlConnectionChildren.toArray (new Connection[m_xqlConnectionChildren.size ()]);
        }

        //
	// close connections
        //
        if (connections != null) {
            for (int i = 0; i < connections.length; i++) {
                try {
                    connections[i].close ();
                } catch (XQLException xqlEx) {
                    logException (xqlEx);
                }
            }
        }

	//
	// kill the remaining sessions
	//
	closeSessions ();

    }

    /**
     * Returns the class name followed by a fixed status text; no connection or session state is
     * reported.
     */
    public String toString () {
        UnsyncStringBuffer strBuffer = new UnsyncStringBuffer ();
        strBuffer.append (m_className + "[Alive and Kicking.]");
	return (strBuffer.toString ());
    }

    /**
     * Prints only to the writer kept in this object; a writer handed straight to the CCI factory
     * by setLogWriter is not stored here, so nothing is printed in that case.
     */
    final void logException (Throwable ex) {
        if (m_logWriter != null) {
            ex.printStackTrace (m_logWriter);
        }
    }

    /**
     * Drops the connection's session ID from m_sessions so closeSessions sends no kill for it; if
     * the ID cannot be read, nothing changes.
     */
    public synchronized void notifyLogOff (Connection connection) {
	assert connection != null : "DataSourceImpl::notifyLogOff(): connection is null.";	
	try {
	    String sessionID = connection.getSessionID ();
	    m_sessions.remove (sessionID);
	} catch (XQLException xqlex) {
	}
    }

    /**
     * Uses a fresh connection from getConnection(), which itself becomes a child and adds its own
     * session. Without a session ID on it nothing is killed; otherwise one query runs per other
     * recorded ID, e.g. with sessions S1, S2 and its own S3, two queries run and S1 and S2 are
     * removed. An XQLException ends the loop and leaves later IDs in the set.
     */
    private synchronized void closeSessions () {
	//
	// kill the remaining sessions
	//
	Connection con = null;
	Statement stmt = null;
	ResultSet rs = null;
	String sessionID = null;
	try {
	    con = getConnection ();
	    sessionID = con.getSessionID ();
	    if (sessionID == null) {
		con.close ();
		return;
	    }
	    stmt = con.createStatement ();
	    UnsyncStringBuffer strBuffer = new UnsyncStringBuffer ();
	    for (Iterator iter = m_sessions.iterator (); iter.hasNext ();) {
		strBuffer.clear ();
		String nextSessionID = (String) iter.next ();
		//
		// Do not kill the session for this connection
		//
		if (nextSessionID.equals (sessionID)) {
		    continue;
		}
		// Builds a query such as tig:kill-session("S1") for the current ID.
		strBuffer.append ("tig:kill-session(\"");
		strBuffer.append (nextSessionID);
		strBuffer.append ("\")");
		rs = stmt.execute (strBuffer.toString ());
		try {
		    rs.next ();
		    rs.getBoolean ();
		} catch (XQLException xqlex) {
		     // A failure to read the result is ignored.
		}
                //
                // Remove the session after output from the previous query
                //
		iter.remove ();
	    }
	} catch (XQLException xQLException) {
	    logException (xQLException);
	} finally {
	    if (rs != null) {
		try {
		    rs.close ();
		} catch (XQLException xQLException) {
		}
	    }
	    if (stmt != null) {
		try {
		    stmt.close ();
		} catch (XQLException xQLException) {}
	    }
	    if (con != null) {
		try {
		    // Logs off only when the connection had a session, then closes it; failures here are
		    // logged, while failures closing the result set or statement are ignored.
		    if (sessionID != null) {
			con.logoff ();
		    }
		    con.close ();
		} catch (XQLException xQLException) {
		    logException (xQLException);
		}
	    }
	}
    }

    /**
     * An empty user-name counts as absent and clears the password; with no user-name property the
     * name stays null but user-password is still read.
     */
    private void initFromProperties () {
        m_userName = m_properties.getProperty ("user-name");
        if (m_userName != null && m_userName.length () == 0) {
            m_userName = null;
            m_userPassword = null;
        } else {
            m_userPassword = m_properties.getProperty ("user-password");
        }
    }

    /**
     * Synchronized with a null re-check so concurrent first calls build only one CCI factory; a
     * writer stored before this point is forwarded to the new factory's managed factory.
     */
    private synchronized void init () throws javax.resource.ResourceException {
        if (m_cciConnectionFactoryParent == null) {
            m_cciConnectionFactoryParent = (ConnectionFactory) m_managedConnectionFactory.createConnectionFactory ();
            if (m_logWriter != null) {
                setCCILogWriter (m_logWriter);
            }
        }
    }

    /**
     * The writer counts as set only after the managed factory accepts it; a ResourceException
     * becomes XQLException and a CCI factory of another class becomes
     * UnsupportedOperationException.
     */
    private void setCCILogWriter (PrintWriter writer) throws XQLException {
        try {
            ((ConnectionFactoryImpl) m_cciConnectionFactoryParent).getManagerConnectionFactory ().setLogWriter (writer);
            m_logWriterAlreadySet = true;
        } catch (javax.resource.ResourceException cciEx) {
            throw XQLExceptionFactory.generateXQLException (cciEx);
        } catch (ClassCastException classCastEx) {
            throw new UnsupportedOperationException (classCastEx.toString ());
        }
    }

    /**
     * Records the connection, then its session ID if it can be read; a null or unreadable ID adds
     * nothing, and a repeated ID is kept once because m_sessions is a set.
     */
    private synchronized void addConnectionChild (Connection childConnection) {
        m_xqlConnectionChildren.add (childConnection);
	String sessionID;
	try {
	    sessionID = childConnection.getSessionID ();
	} catch (XQLException xqlex) {
	    sessionID = null;
	}
	if (sessionID != null) {
	    m_sessions.add (sessionID);
	}
    }

    /**
     * Drops the first entry equal to the given connection and does nothing when none matches; its
     * session ID stays in m_sessions.
     */
    synchronized void removeConnectionChild (Connection childConnection) {
        try {
            m_xqlConnectionChildren.remove (childConnection);
        } catch (Exception ex) {
        }
    }
}
