package com.drabenix.tlapi.stylusstudio;

import com.exln.stylus.io.StylusFile;
import com.exln.stylus.io.StylusFileSystem;
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.DataSourceFactory;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLAuthenticationException;
import com.drabenix.tlapi.xql.XQLConnectionException;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.tlapi.xql.XQLExecuteException;
import com.drabenix.util.UnsyncStringBuffer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Provides support for the Stylus Studio FileChooser user interface and
 * TLStylusFile.  Support includes methods that determine what (if any) connections a user can
 * establish.  TLStylusFileSystem also supports method behaviors and data generated
 * from user args and XQuery execution, including result set generation.  <p>
 *
 *
 * This class is used by the Stylus Studio <code>TLStylusFile</code>
 * and <code>FileChooser</code> classes.  You should not attempt to modify or replace
 * it.<p>
 *
 */

public final class TLStylusFileSystem implements StylusFileSystem {

    // constants
    final static String STYLUS_DEBUG = "TLStylusFileSystem.debug";
    final static String SEPARATOR = "/";
    final static String SCHEME = "tig";
    final static String PREFIX = SCHEME + "://";
    static boolean DEBUG;
    /**
     * The latest bind string, used whenever a caller passes an empty one.
     */
    static String lastBindString;
    /**
     * Shared by all instances and keyed by the full bind string.
     */
    static HashMap connections;
    static FileWriter fileWriter;

    // instance members
    private String m_bindString;  // user [':' password] '@' host (host == host name or host name and port "(host):(port)")
    private String m_currentDirectory;

    // private class variables
    private final static String CLASS_NAME;
    private final static String FILE_CLASS_NAME;
    private final static String CONNECT_PROLOG = "xql:rdtaxql:";
    private final static String LIST_DATABASES = "tig:list-databases()//tig:name/string()[. != 'admin']";
    private final static StylusFile[] EMPTY_FILES = {};
    private final static char SEPARATOR_CHAR = SEPARATOR.charAt(0);
    // Maximum number of attempts for executing a statement (except establishing a connection)
    private static final int RETRIES = 3;

    /**
     * Reads the debug flag and initializes the shared state.
     */
    static {
        String debug = System.getProperties().getProperty(STYLUS_DEBUG);
        // Debug output is on only when the system property is "true", ignoring case.
        DEBUG = debug == null ? false : Boolean.valueOf(debug).booleanValue();
        CLASS_NAME = TLStylusFileSystem.class.getName();
        FILE_CLASS_NAME = TLStylusFile.class.getName();
        connections = new HashMap();
        fileWriter = null;
    }

    /**
     * Default constructor.
     */
    public TLStylusFileSystem() {
        if (DEBUG)
            trace("<init>", "Entry/Exit");
        m_currentDirectory = "";
    }

    /**
     * Returns an XQuery <code>Connection</code> for the <i>bindString</i> connection string.
     */
    static Connection getConnection(String bindString) {
        if (DEBUG)
            trace("getConnection", "bindString == \"" + bindString + "\"");
        Connection connection = null;
        // A null or empty bind string reuses the last one. A bind string without '@' is refused
        // with SecurityException before any cache lookup.
        if (bindString == null || bindString.length() == 0)
            bindString = lastBindString;
        if (bindString == null || bindString.indexOf('@') == -1)
            throw new SecurityException();
        // The cache is keyed by the whole bind string, so the same user and host with a different
        // password gets a separate connection.
        connection = (Connection)connections.get(bindString);
        if (connection != null)
            return connection;
        String connectionString = connectionStringFromBindString(bindString);
        if (DEBUG)
            trace("getConnection", "connectionString == \"" + connectionString + "\"");
        if (connectionString == null)
            return connection;
        int index = bindString.indexOf('@');
        int index2 = bindString.indexOf(':');
        String userName;
        String password;
        // A ':' after the '@' belongs to the host port, not a password. For "u:pw@host:7000" the
        // user is "u" and the password "pw". For "u@host:7000" the password is empty.
        if (index2 == -1 || index2 > index) {
            index2 = index;
            password = "";
        }
        else
            password = bindString.substring(index2 + 1, index);
        userName = bindString.substring(0, index2);
        try {
            connection = DataSourceFactory.getDataSource(connectionString, null).getConnection(userName, password);
            if (DEBUG)
                trace("getConnection", "sessionID == \"" + connection.getSessionID() + "\"");
        }
        catch (XQLAuthenticationException e) {
            // Rejected credentials are reported as SecurityException. Other connection errors fall
            // through and yield null.
            throw new SecurityException();
        }
        catch (XQLException e) {
            // some kind of connection problem
            if (DEBUG)
                e.printStackTrace();
        }
        finally {
            // Only successful connections are cached and become the fallback for later empty bind
            // strings.
            if (connection != null) {
            	lastBindString = bindString;
            	connections.put(lastBindString, connection);
            }
        }
        return connection;
    }

    /**
     * Static read-only query method.
     */
    public static StatementResult execute(String bindString, String queryString, InputStream inputStream) throws XQLException {
        return execute(false, bindString, queryString, inputStream);
    }

    /**
     * Static update method.
     */
    public static void executeUpdate(String bindString, String queryString, InputStream inputStream) throws XQLException {
        // Updates return no result set, so the statement is closed right away.
        cleanupQuery(execute(true, bindString, queryString, inputStream));
    }

    /**
     * Static query/master method.
     */
    public static StatementResult execute(boolean doUpdate, String bindString, String queryString, InputStream inputStream) throws XQLException {
        Connection connection = getConnection(bindString);
        Statement statement = null;
        ResultSet resultSet = null;
        if (connection != null) {
        	// Repeat operation in case of connection issues.
        	boolean success = false;
        	int retryCount = 0;
        	XQLException caughtException = null;
        	// Up to RETRIES (3) attempts are made. Only XQLConnectionException and
        	// XQLExecuteException are retried. After each one, the cached connection is dropped,
        	// logged off and closed, and a fresh one is fetched for the same bind string. Any
        	// other XQLException propagates at once.
        	while (!success && retryCount < RETRIES) {
        		try {
        			statement = connection.createStatement();
        			if (doUpdate)
        				if (inputStream == null)
        					statement.executeUpdate(queryString);
        				else
        					statement.executeUpdate(queryString, inputStream);
        			else
        				resultSet = (inputStream == null ? statement.execute(queryString) : statement.execute(queryString, inputStream));
        			success = true;
        		} catch (XQLException e) {
        			// On connection issues reconnect and repeat the operation
        			cleanupQuery(statement, resultSet);
        			if (e instanceof XQLConnectionException || e instanceof XQLExecuteException) {
        				retryCount++;
        				caughtException = e;
        				connections.values().remove(connection);
        				try {
        					connection.logoff();
        				} catch (XQLException e1) {
        					if (DEBUG)
        						e1.printStackTrace();
        				}
        				try {
        					connection.close();
        				} catch (XQLException e1) {
        					if (DEBUG)
        						e1.printStackTrace();
        				}
        				connection = getConnection(bindString);
        				if (connection == null)
        					break;
        			} else
        				throw e;
        		}
        	}
        	// Every attempt failed, so the exception from the last one is thrown.
        	if (!success)
        		throw caughtException;
        	
        }

        // When no connection could be made, both fields are null, and callers get an empty pair
        // rather than an exception.
        return new StatementResult(statement, resultSet);
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Instance methods (StylusFileSystem)
    ///////////////////////////////////////////////////////////////////////////////////////

    /**
     * Connects to the server identified by <code>bindString</code>.
     *
     * @return true if a connection could be established.
     */
    public boolean connectServer(String bindString) {
        if (DEBUG)
            trace("connectServer", "bindString == \"" + bindString + "\" m_bindString == \"" + m_bindString + "\"");
        // The bind string is stored before connecting, so this instance keeps the new server even
        // when connecting fails.
        m_bindString = bindString;
        Connection connection = getConnection(bindString);
        return connection != null;
    }

    public boolean disconnectServer() {
        if (DEBUG)
            trace("disconnectServer", "Entry m_bindString == \"" + m_bindString + "\"");
        boolean success = true;
        // The cached entry is removed even if logoff or close fails, and false reports that
        // failure. True is returned when nothing was cached.
        Connection connection = (Connection)connections.remove(m_bindString);
        if (connection != null) {
            try {
                connection.logoff();
                connection.close();
            }
            catch (XQLException e) {
                success = false;
            }
        }
        return success;
    }

    public String getServerName() {
        if (DEBUG)
            trace("getServerName", "Entry/Exit, returning " + (m_bindString == null ? lastBindString : m_bindString));
        // Falls back to the most recent bind string used by any instance.
        return m_bindString == null ? lastBindString : m_bindString;
    }

    /**
     * Returns true if <code>scheme</code> is the scheme of this file system.
     */
    public boolean matchesScheme(String scheme) {
        if (DEBUG)
            trace("matchesScheme", "scheme == " + scheme);
        return SCHEME.equals(scheme);
    }

    /**
     * Returns true if the file with the specified absolute filePath exists on the system managed by this file system.
     */
    public boolean exists(String filePath) {
        if (DEBUG)
            trace("exists", "path == " + filePath);
        // An empty path never exists.
        boolean success = filePath.length() > 0;
        if (success) {
        	int index = 0;
        	if (filePath.startsWith(PREFIX)) {
        		filePath = filePath.substring(PREFIX.length());
        		while (filePath.charAt(0) == SEPARATOR_CHAR)
        			filePath = filePath.substring(1);
        		index = filePath.indexOf(SEPARATOR_CHAR);
        		if (index == -1)
        			index = filePath.length();
        	}
        	else {
        		if (!filePath.startsWith(SEPARATOR))
        			filePath = SEPARATOR + filePath;
        	}
            String absolutePath = PREFIX + m_bindString + filePath.substring(index);
            success = existsInternal(absolutePath);     	
        }
        return success;
    }

    /**
     * Returns true if the file with the specified absolute or relative (to the current directory)
     * <code>path</code> is a directory or is non-existent and should be created as a directory.
     *
     * @return true if the file with the specified absolute or relative (to the current directory)
     * <code>path</code> is a directory or is non-existent and should be created as a directory.
     */
    public boolean isDirectory(String path) {
        if (DEBUG)
            trace("isDirectory", "path == " + path);
        // A relative path is a directory only if a current directory is set. It is then checked as
        // current directory + "/" + path.
        boolean isDirectory = isAbsolute(path) ? isDirectoryInternal(path) : haveCurrentDirectory() && isDirectory(absolute(path));
        if (DEBUG)
            trace("isDirectory", "Returning " + isDirectory);
        return isDirectory;
    }

    /**
     * Returns true if the argument <code>path</code> is absolute.
     *
     * @return true if the argument <code>path</code> is absolute.
     */
    public boolean isAbsolute(String path) {
        if (DEBUG)
            trace("isAbsolute", "path == " + path);
        return path.startsWith(SEPARATOR) || path.startsWith(PREFIX);
    }

    /**
     * Returns true if the specified relative or absolute path is within the boundaries of this
     * file system, judged by the number of separators in it.
     *
     * @return true if the specified relative or absolute path is within the boundaries of this
     * file system.
     */
    public boolean isPathValid(String path) {
        if (DEBUG)
            trace("isPathValid", "path == " + path);
        String newPath = path.indexOf(lastBindString) == -1 ? path : path.substring(path.indexOf(lastBindString) + lastBindString.length());
        if (!newPath.startsWith(SEPARATOR)) {
            newPath = SEPARATOR + m_currentDirectory + path;
        }
        if (DEBUG) {
            trace("isPathValid", "newPath == " + newPath);
        }

        // Counts the separators after the first character of the normalized path, plus one. "/a/b/c"
        // gives 3 and is valid, "/a/b/c/d" gives 4 and is not. A leading separator does not count.
        int count = 1;
        int index = 0;
        char separatorChar = SEPARATOR.charAt(0);
        while ((index = newPath.indexOf(separatorChar, index + 1)) != -1)
            ++count;
        return count < 4;
    }

    /**
     * Returns a list of the roots for the specific file system.
     *
     * @return a list of the roots for the specific file system.
     */
    public StylusFile[] listRoots() {
        TLStylusFile root = new TLStylusFile(new UnsyncStringBuffer(PREFIX).append(m_bindString).append(SEPARATOR).toString());
        return root.listFiles();
    }
    public StylusFile[] listRootsObsolete() {
        if (DEBUG)
            trace("listRoots", "Entry");
        StylusFile[] roots = EMPTY_FILES;
        StatementResult statementResult = null;
        try {
            statementResult = execute(lastBindString, LIST_DATABASES, null);
            ArrayList list = new ArrayList();
            // Each database name returned by the query becomes a root under the last bind string.
            // On query failure the empty array is returned.
            while (statementResult.m_resultSet != null && statementResult.m_resultSet.next())
                list.add(new TLStylusFile(new UnsyncStringBuffer(PREFIX).append(lastBindString).append(SEPARATOR).append(statementResult.m_resultSet.getString()).toString()));
            roots = (StylusFile[])list.toArray(new StylusFile[list.size()]);
        }
        catch (XQLException e) {
            e.printStackTrace();
        }
        finally {
            // Runs even on failure, since cleanupQuery accepts a null result.
            cleanupQuery(statementResult);
        }
        if (DEBUG) {
        	UnsyncStringBuffer sb = new UnsyncStringBuffer();
        	for (int i = 0, l = roots.length; i < l; ++i) {
        		if (i > 0)
        			sb.append(", ");
        		sb.append(roots[i]);
        	}
            trace("listRoots", "Exit, listRoots == " + sb.toString());
        }
        return roots;
    }

    /**
     * Retrieves the actual scheme of the package.  For example "http" or "ftp".
     *
     * @return the actual scheme of the package.  For example "http" or "ftp".
     */
    public String getScheme() {
        return SCHEME;
    }

    /**
     * tells the FileChooser whether this filesystem supports servers.
     */
    public boolean supportServer() {
        return true;
    }

    /**
     * tells the FileChooser whether it can change servers.
     */
    public boolean canChangeServers() {
        return true;
    }

    /**
     * tells the FileChooser whether it can create directories.
     */
    public boolean canCreateDirectories() {
        return true;
    }

    /**
     * tells the FileChooser whether this filesystem supports directories.
     */
    public boolean supportsDirectories() {
        return true;
    }

    /**
     * @return the version of the package.
     */
    public int getVersion() {
        return 1;
    }
    /**
     *
     * @return the separator
     */
    public String getSeparator(){
        return SEPARATOR;
    }

    /**
     * returns the UI name of the file system.
     *
     * @return the UI name of the file system.
     */
    public String getName() {
        return "TigerLogic";
    }

    /**
     * Returns the name of the StylusFile implementation class used by this file system.
     *
     * @return the name of the class used.
     */
    public String getFileClassName() {
        return FILE_CLASS_NAME;
    }

    /**
     * sets the current file directory that all lists are based on.
     */
    public void setCurrentDirectory(String newDirectory) {
        m_currentDirectory = newDirectory;
    }

    /**
     * returns the current directory that the file chooser will pass to the listFiles() method.
     *
     * @return the current directory that the file chooser will pass to the listFiles() method.
     */
    public String getCurrentDirectory() {
        return m_currentDirectory;
    }

    /**
     * create the directory.
     *
     * @return true if the directory was created, false otherwise.
     */
    public boolean mkdir(String path) {
        if (DEBUG)
            trace("mkdir", "path == " + path);
        boolean success = false;
        TLStylusFile file = new TLStylusFile(path);
        // Only paths whose file type is 2 are created. Any other type returns false without
        // running a query.
        if (file.getFileType() == 2) {
            String path2 = file.getPath();
            int index = path2.indexOf(SEPARATOR_CHAR);
            // The parent is the part of the file's path before its first separator.
            String parentPath = path2.substring(0, index);
            String query = "tig:create-collection(\"root\", \"" + escapeStringLiteral(file.getName()) + "\", \"" + escapeStringLiteral(parentPath) + "\", (), ())";
            Statement statement = null;
            try {
                Connection connection = getConnection(m_bindString);
                if (connection == null)
                    return false;
                statement = connection.createStatement();
                statement.executeUpdate(query);
                success = true;
            }
            catch (XQLException e) {
            }
            finally {
                if (statement != null) {
                    try {
                        statement.close();
                    }
                    catch (XQLException e) {
                    }
                }
            }
        }
        return success;
    }

    /**
     * Renames the file defined by abstract path name <code>oldPath</code> to the abstract path name <code>newPath</code>.
     *
     * @return true if the file was renamed.
     */
    public boolean renameTo(String oldPath, String newPath)  {
        if (DEBUG)
            trace("renameTo", "oldPath == " + oldPath + ", newPath == " + newPath);
        TLStylusFile file = new TLStylusFile(oldPath);
        return file.rename(newPath);
    }

    /**
     * creates the directory named by <code>path</code>.
     */
    public void buildDirectoryStructure(String path) {
        if (DEBUG)
            trace("buildDirectoryStructure", "path == " + path);
        mkdir(path);
    }

    /**
     * returns the file system specific symbolic resolution of a path; this file
     * system has no shortcuts, so the path is returned unchanged.
     *
     * @return the file system specific symbolic resolution of a path.
     */
    public String resolveShortcuts(String absolutePath) {
        return absolutePath;
    }

    /**
     * Returns a String URL for the actual StylusFile indicated by the String <code>pathName</code>
     */
    public String getURLForPathName(String pathName) {
        if (DEBUG)
            trace("getURLForPathName", "path == " + pathName + ", lastBindString == " + lastBindString);
        String url;
        if (pathName.startsWith(PREFIX))
            url = pathName;
        else {
            String serverName = getServerName();

            UnsyncStringBuffer sb = new UnsyncStringBuffer(PREFIX).append(serverName);
            if (pathName.startsWith(SEPARATOR))
                sb.append(pathName);
            else
                sb.append(SEPARATOR).append(pathName);
            url = sb.toString();
        }
        if (DEBUG)
            trace("getURLForPathName", "Returning " + url);
        return url;
    }

    /**
     * Retrieves the string representation of the this file system.
     */
    public String toString() {
        return CLASS_NAME + "[" + m_currentDirectory + "]";
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // PRIVATE METHODS
    ///////////////////////////////////////////////////////////////////////////////////////

    /**
     * Emits output messages preceded by the name of this class.
     *
     * @param pMethodName The name of the method in which the message is produced.
     * @param pMessage The message to be written.
     */
    private static void trace(String pMethodName, String pMessage) {
        // "()" is appended unless the name already ends in ")".
        if (!pMethodName.endsWith(")"))
            pMethodName += "()";
        System.out.println(CLASS_NAME + "::" + pMethodName + ": " + pMessage);
    }

    private static void fileWrite(String pMethodName, String pMessage) {
        if (!pMethodName.endsWith(")"))
            pMethodName += "()";
        try {
            // The writer is opened once in append mode and kept open. Every message is flushed so
            // output survives an abrupt exit.
            if (fileWriter == null)
                fileWriter = new FileWriter("c:/temp/stylus.txt", true);
            fileWriter.write(CLASS_NAME + "::" + pMethodName + ": " + pMessage + "\n");
            fileWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String connectionStringFromBindString(String bindString) {
        String connectionString = null;
        // The bind string is recorded as the latest even when no connection results from it.
        lastBindString = bindString;
        // Empty input gives only the prolog. getConnection never reaches this branch, since it
        // requires an '@' first.
        if (bindString == null || bindString.length() == 0) {
            connectionString = CONNECT_PROLOG;
        }
        else {
        	String userName;
        	String hostName;
            int index = bindString.indexOf('@');
            if (index == -1) {
            	userName = "";
                hostName = bindString;
            }
            else {
                userName = bindString.substring(0, index);
                hostName = bindString.substring(index + 1);
            }
            if (userName.length() == 0)
                connectionString = null;
            else {
                index = userName.indexOf(':');
                if (index == -1)
                    userName = userName + "@";
                else
                    userName = userName.substring(0, index) + "@" + userName.substring(index + 1);
                connectionString = new StringBuffer(CONNECT_PROLOG).append("//").append(userName).append(':').append(hostName).toString();
            }
        }
        if (DEBUG)
            trace("connectionStringFromBindString", "Returning \"" + connectionString + "\"");
        return connectionString;
    }

    private String absolute(String path) {
        return (isAbsolute(m_currentDirectory) ? "" : SEPARATOR) + m_currentDirectory + SEPARATOR + path;
    }

    /**
     * Escapes a value for use inside a double-quoted XQuery string literal.
     */
    private static String escapeStringLiteral(String value) {
        // XQuery string literals write a double quote as two quotes and treat '&' as the start of
        // an entity reference, so both are rewritten. For example, a"b&c becomes a""b&amp;c.
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0, l = value.length(); i < l; ++i) {
            char c = value.charAt(i);
            if (c == '"')
                sb.append("\"\"");
            else if (c == '&')
                sb.append("&amp;");
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Checks whether an absolute file with absolutePath exists.
     *
     * @param absolutePath Absolute path to the file in question.
     *
     * @return true if the file exists; false otherwise.
     */
    private boolean existsInternal(String absolutePath) {
        if (DEBUG)
            trace("existsInternal", "absolutePath == " + absolutePath);
        TLStylusFile file = new TLStylusFile(absolutePath);
        return file.exists();
    }

    /**
     * Returns true unless the file type of the specified absolute file path is 3.
     */
    private boolean isDirectoryInternal(String absolutePath) {
    	return TLStylusFile.fileType(absolutePath) != 3;
    }
    private boolean haveCurrentDirectory() {
        return m_currentDirectory != null && m_currentDirectory.length() != 0;
    }

    static final void cleanupQuery(StatementResult statementResult) {
        if (statementResult != null)
            cleanupQuery(statementResult.m_statement, statementResult.m_resultSet);
    }

    static final void cleanupQuery(Statement statement, ResultSet resultSet) {
        // The result set is closed before its statement. Close failures are printed, not thrown,
        // so the statement close still runs.
        if (resultSet != null) {
            try {
                resultSet.close();
            }
            catch (XQLException e1) {
                e1.printStackTrace();
            }
        }
        if (statement != null) {
            try {
                statement.close();
            }
            catch (XQLException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Inner class for returning Statement/ResultSet pairs.
     */
    public static class StatementResult {
        Statement m_statement;
        ResultSet m_resultSet;
        StatementResult(Statement statement, ResultSet resultSet) {
            m_statement = statement;
            m_resultSet = resultSet;
        }
        /**
         * Closes the result set first, then the statement, ignoring close errors.
         */
        void close() {
            try {
                m_resultSet.close();
            }
            catch (XQLException e) {
            }
            m_resultSet = null;
            try {
                m_statement.close();
            }
            catch (XQLException e) {
            }
            m_resultSet = null;
        }
    }

    public static void main(String[] args) {
    	// Prints the local file system roots.
    	File[] roots = File.listRoots();
    	for (int i = 0; i < roots.length; ++i)
    		System.out.println("roots[" + i + "] == " + roots[i]);
    }
}
