package com.drabenix.tlapi.stylusstudio;

import com.exln.stylus.io.StylusFile;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.util.io.StreamHelper;
import com.drabenix.xml.types.XSDateTime;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * TLStylusFile provides TLAPI<sup>TM</sup> specific functionality
 * for the <code>
 * com.exln.stylus.io.StylusFile
 * </code> interface.
 * 
 * @see com.exln.stylus.io.StylusFile
 * @see com.drabenix.tlapi.stylusstudio.TLStylusFileSystem
 */
public class TLStylusFile implements StylusFile
{
    /**
     * TLStylusFile to be used as the "root" when the TLStylusFileSystem does
     * not recognize a database, collection or document.  The root file is the
     * parent File of all databases.
     */
    static final int FILETYPE_ROOT = 0;

    /**
     * TLStylusFile used for databases.  There will be one of these for each
     * database in the TLStylusFileSystem.
     */
    static final int FILETYPE_DATABASE = 1;

    /**
     * TLStylusFile used for collections.  There will be one of these for each
     * collection in the TLStylusFileSystem.
     */
    static final int FILETYPE_COLLECTION = 2;

    /**
     * TLStylusFile used for documents.  There will be one of these for each
     * document in the TLStylusFileSystem.
     */
    static final int FILETYPE_DOCUMENT = 3;

    /**
     * Used for debugging purposes.
     */
    static final String[] FILETYPE_NAMES = new String[] { "ROOT", "DATABASE", "COLLECTION", "DOCUMENT" };

    /**
     * The TigerLogic "connection" String used by this TLStylusFile.  Taken
     * from the path if it has one, otherwise the last bind string known to
     * the TLStylusFileSystem is used.
     */
    private String m_bindString;

    /**
     * The path part of the absolute URI.  This does not include the "tig" URI
     * scheme or the XML database name e.g.
     * if the absolute URI is
     * "tig://&lt;user&gt;@localhost:1437/A Central Warehouse/Shipping/fbc43c0093cdeacb-0000019",
     * then the path part is "A Central Warehouse/Shipping/fbc43c0093cdeacb-0000019".
     */
    private String m_path;

    /**
     * The simple name of the document, database or collection.  If the absolute
     * URI is
     * "tig://&lt;user&gt;@localhost:1437/A Central Warehouse/Shipping/fbc43c0093cdeacb-0000019",
     * then the name is "fbc43c0093cdeacb-0000019".
     */
    private String m_name;

    /**
     * The file type of the TLStylusFile, one of FILETYPE_ROOT,
     * FILETYPE_DATABASE, FILETYPE_COLLECTION, or FILETYPE_DOCUMENT.
     */
    private int m_fileType;

    /**
     * true if the User that opened the TigerLogic connection does NOT
     * have update rights on the document, collection or database.
     */
    private boolean m_readOnly;

    /**
     * Returned from length().
     */
    private int m_length;

    /**
     * The content of a document retrieved from TigerLogic.
     */
    private byte[] m_results;

    /*
     * true if this document previously existed in TigerLogic.
     */
    private boolean m_existed;

    /**
     * Name of this class, used for trace points.
     */
    private static final String CLASS_NAME = TLStylusFile.class.getName();

    /**
     * Empty array of TLStylusFile.  Used when a listing has nothing to
     * return or its XQuery fails.
     */
    private static final TLStylusFile[] EMPTY_FILES = new TLStylusFile[] { };

    /**
     * Empty byte array.  Used when TigerLogic open document succeeds, but no
     * data is returned.
     */
    private static final byte[] EMPTY_BYTES = new byte[] { };

    /**
     * XQuery to list all document databases in a TigerLogic
     * XML database other than the admin database.
     */
    private static final String LIST_DATABASES ="tig:list-databases()//tig:name/string()[. != 'admin']";

    /**
     * Creates a new instance of TLStylusFile.  If the
     * <code>
     * path
     * </code>
     * starts with "tig", it is considered an absolute URI and "tig", the
     * XML database name and the slashes immediately proceeding the XML
     * database name are stripped off of the beginning of the
     * <code>
     * path
     * </code>.
     * 
     * @param path The absolute path including the tig database. If it does not
     * then the last accessed database is used as the parent database.
     * 
     */
    public TLStylusFile( String path )
    {
        if ( TLStylusFileSystem.DEBUG )
        {
            trace( "<init>", "path == " + path + " for " + super.toString() );
        }

        // A path starting with "tig" is an absolute URI carrying its own bind string. Any other
        // path is resolved against the last bind string seen by TLStylusFileSystem.
        if ( path.startsWith( "tig" ) )
        {
            if ( m_bindString == null )
            {
                m_bindString = getBindString( path );

                if ( TLStylusFileSystem.lastBindString == null && m_bindString != null && m_bindString.length() > 0 )
                {
                    TLStylusFileSystem.lastBindString = m_bindString;
                }
            }

            // getPath keeps the leading slash, e.g. "/A/B/doc"; the loop below removes it.
            m_path = getPath( path );
        }
        else
        {
            m_path = path;
            // May be null when no absolute URI has been seen yet.
            m_bindString = TLStylusFileSystem.lastBindString;

        }

        int i = 0;

        // All leading slashes go, so "//A/" from a root listing becomes "A/".
        while ( i < m_path.length() && m_path.charAt( i ) == '/' )
        {
            i++;
        }

        if ( i > 0 )
        {
            m_path = m_path.substring( i );
        }

        // An empty path is the root: it has no name and zero length.
        if ( m_path.length() == 0 )
        {
            m_fileType = FILETYPE_ROOT;
            m_length = 0;

            m_name = "";
        }
        else
        {
            // A trailing slash marks a directory. Only one slash is removed, and a slash after the
            // first character then makes it a collection. For example, "A/B/" gives collection
            // "A/B" and "A/" gives database "A".
            if ( m_path.endsWith( "/" ) )
            {
                // path is overwritten too, so the name below comes from the trimmed path rather
                // than the empty segment after the slash.
                path = m_path = m_path.substring( 0, m_path.length() - 1 );

                if ( TLStylusFileSystem.DEBUG )
                {
                    trace( "<init>", "trimmed path == " + m_path );
                }

                final int count = m_path.indexOf( "/", 1 );
                if ( count == -1 )
                {
                    m_fileType = FILETYPE_DATABASE;
                }
                else
                {
                    m_fileType = FILETYPE_COLLECTION;
                }

                m_length = 0;

            }
            else
            {
                // Without a trailing slash the type follows the count of slashes from index 1 on.
                // "A" is a database, "A/B" a collection, and "A/B/doc" or anything deeper a
                // document.
                int count = 0;

                i = 1;
                while ( ( i = m_path.indexOf( '/', i ) ) != -1 )
                {
                    count++;
                    i++;
                }

                if ( count == 0 )
                {
                    m_fileType = FILETYPE_DATABASE;
                }
                else if ( count == 1 )
                {
                    m_fileType = FILETYPE_COLLECTION;
                }
                else
                {
                    m_fileType = FILETYPE_DOCUMENT;
                }

                // -1 means the length is unknown until buildResults loads the content. Directories
                // report 0.
                m_length = -1;
            }

            i = path.lastIndexOf( '/' );

            if ( i == -1 )
            {
                m_name = path; // Should never happen.
            }
            else
            {
                m_name = path.substring( i + 1 );
            }
        }

        if ( TLStylusFileSystem.DEBUG )
        {
            // FILETYPE_NAMES is indexed by m_fileType, so its order must match the FILETYPE_
            // constants.
            trace( "<init>", "m_path == \"" + m_path + "\", m_name == " + m_name + ", m_fileType == " + FILETYPE_NAMES[ m_fileType ] );
        }

        m_readOnly = false; // Just to init to a known value.
    }

    /**
     * Returns the file type of the TLStylusFile, one of
     * FILETYPE_ROOT, FILETYPE_DATABASE, FILETYPE_COLLECTION or
     * FILETYPE_DOCUMENT.
     * 
     * @return the file type of the TLStylusFile.
     */
    int getFileType()
    {
        return m_fileType;
    }

    /**
     * Sets the content of the document represented by this TLStylusFile.
     */
    void setResults( byte[] results )
    {
        this.m_results = results;
    }

    /**
     * Renames this TLStylusFile.
     * 
     * @param path new name of the database, collection or document.
     * 
     * @return true if the rename succeeded.
     */
    boolean rename( String path )
    {
        // A relative path here is resolved against the shared last bind string, not this file's.
        final TLStylusFile future = new TLStylusFile( path );

        // Renaming a document or collection but the future document/collection
        // to be renamed aready exists, so cannot rename.

        boolean result = ! future.exists();

        // Nothing is attempted when the target already exists.
        if ( result )
        {
            final String name = future.getName();

            TLStylusFileSystem.StatementResult queryResults = null;

            try
            {
                switch ( m_fileType )
                {
                    // Roots and databases cannot be renamed; false is returned.
                    case FILETYPE_ROOT:
                        result = false;
                        break;

                    case FILETYPE_DATABASE:
                        result = false;
                        break;

                    case FILETYPE_COLLECTION:
                        // alter-collection receives only the new simple name, so the collection
                        // stays in its database.
                        queryResults = TLStylusFileSystem.execute( m_bindString, "tig:alter-collection(\"tig:///" + escapeLiteral( m_path ) + "\",\"" + escapeLiteral( name ) + "\",(),())", null );

                        result = queryResults.m_resultSet != null && queryResults.m_resultSet.next() && queryResults.m_resultSet.getBoolean();

                        break;

                    case FILETYPE_DOCUMENT:
                        // A document is renamed by inserting a copy under the new URI and then
                        // deleting the old one, in a single query. Its result set is not read, so
                        // true is returned whenever the query throws nothing.
                        queryResults = TLStylusFileSystem.execute( m_bindString, "tig:insert-document(\"tig:///" + escapeLiteral( future.getPath() ) + "\",doc(\"tig:///" + escapeLiteral( m_path ) + "\")),tig:delete-document(\"tig:///" + escapeLiteral( m_path ) + "\")", null );

                        break;
                }
            }
            catch ( XQLException ex )
            {
                if ( TLStylusFileSystem.DEBUG )
                {
                    ex.printStackTrace();
                }

                // Any query failure reports the rename as failed.
                result = false;
            }
            finally
            {
                TLStylusFileSystem.cleanupQuery( queryResults );
            }
        }

        return result;
    }

    /**
     * "Update" the document represented by this TLStylusFile with the
     * document content previously set with <code>setResults</code>.
     */
    void update() throws XQLException
    {
        Statement statement = null;

        try
        {
            // m_existed selects replace-document over insert-document. It reflects the store only
            // after exists() has run on this instance.
            final String query = "tig:" + ( m_existed ? "replace" : "insert" ) + "-document(\"tig:///" + escapeLiteral( m_path ) + "\", $1)";

            // m_results must be set first with setResults; TLStylusFileOutputStream.close does so.
            TLStylusFileSystem.executeUpdate( m_bindString, query, new ByteArrayInputStream( m_results ) );
        }
        finally
        {
            TLStylusFileSystem.cleanupQuery( statement, null );
        }
    }


    /**
     * "Update" the document represented by this TLStylusFile with the document
     * content read from <code>fis</code>.
     * 
     * @param fis the stream of the document content to be written.
     */
    void update( FileInputStream fis ) throws XQLException
    {
        TLStylusFileSystem.StatementResult statement = null;
        String query = null;

        // Same replace/insert choice as update(). copyFromFile refreshes m_existed before calling
        // this.
        query = "tig:" + ( m_existed ? "replace" : "insert" ) + "-document(\"tig:///" + escapeLiteral( m_path ) + "\", $1)";

        try
        {
            // The caller owns fis and closes it.
            TLStylusFileSystem.executeUpdate( m_bindString, query, fis );
        }
        finally
        {
            TLStylusFileSystem.cleanupQuery( statement );
        }
    }

    /**
     * Returns the name of this TLStylusFile.
     * 
     * @return The name of this TLStylusFile.
     */
    @Override
    public String toString()
    {
        return m_name;
    }

    /**
     * Lists the files contained in this TLStylusFile.  If the file type
     * of this TLStylusFile is FILETYPE_DOCUMENT, an empty array is returned.
     * 
     * @return A StylusFile array containing TLStylusFiles i.e.
     *         databases for the FILETYPE_ROOT.
     * 
     * @see #FILETYPE_ROOT
     * @see #FILETYPE_DATABASE
     */
    public StylusFile[] listFiles()
    {
        StylusFile[] files = EMPTY_FILES;

        if ( TLStylusFileSystem.DEBUG )
        {
            trace( "listFiles", "Entry, m_fileType == " + m_fileType );
        }

        String xQuery = null;

        switch ( m_fileType )
        {
            case FILETYPE_ROOT:
                xQuery = LIST_DATABASES;
                break;

            case FILETYPE_DATABASE:
                // For a database m_name equals m_path, so collections are matched by their parent
                // database name.
                xQuery = "for $i in tig:list-collections()/tig:collection-descriptor[@parent-database=\"" + escapeLiteral( m_name ) + "\"] return $i/tig:name/string()";
                break;

            case FILETYPE_COLLECTION:
                // This returns full document URIs; listFilesInternal keeps only their last
                // segment.
                xQuery = "for $i in collection(\"tig:///" + escapeLiteral( m_path ) + "\") return document-uri($i)";
                break;

            case FILETYPE_DOCUMENT:
                break;
        }

        if ( xQuery != null )
        {
            files = listFilesInternal( xQuery );
        }

        return files;
    }

    /**
     * Indicates whether the TLStylusFile represented by
     * this TLStylusFile is a directory, returns true if the
     * the file type is anything but FILETYPE_DOCUMENT.
     * 
     * @return true if the TLStylusFile represented by this
     *         TLStylusFile is a directory
     */
    public boolean isDirectory()
    {
        boolean isDir = ( m_fileType != FILETYPE_DOCUMENT );

        if ( TLStylusFileSystem.DEBUG )
        {
            trace( "isDirectory", "Returning " + isDir );
        }

        return isDir;
    }

    /**
     * Indicates whether the User that opened the TigerLogic connection
     * lacks update rights on this collection.
     * 
     * @return true if this file is read only.
     */
    public boolean isReadOnly()
    {
        if ( TLStylusFileSystem.DEBUG )
        {
            trace( "isReadOnly", "m_readOnly == " + m_readOnly );
        }

        if ( m_fileType == FILETYPE_ROOT || m_fileType == FILETYPE_DATABASE )
        {
            return m_readOnly;
        }

        // The User that opened the TigerLogic connection.
        final String[] dbCollectionName = parsePath( m_path );
        // parsePath yields a collection name at index 1 only for collection and document types, so
        // this method needs one of those.
        final String dbName = dbCollectionName[ 0 ];
        final String collectionName = dbCollectionName[ 1 ];
        // getUser needs a bind string containing '@' with a ':' before it.
        final String user = getUser( m_bindString );

        // Since the current user might be in multiple 'groups',
        // check if the permision wants 'any 'group in this set'. 
        final String xQuery = "tig:list-collections()/tig:collection-descriptor[@parent-database=\"" 
                              + escapeLiteral( dbName ) + "\"][tig:name=\"" + escapeLiteral( collectionName ) 
                              + "\"]/tig:permissions/tig:grant[@permissionName = \"Update_Document\"]/tig:group/string()"
                              + " = "
                              + "tig:list-users()[tig:user-descriptor/tig:login/string() = \"" + escapeLiteral( user ) + "\"]/tig:user-descriptor/tig:group-membership/tig:group/string()";

        TLStylusFileSystem.StatementResult queryResults = null;

        if ( TLStylusFileSystem.DEBUG )
        {
            trace( "isReadOnly", "xQuery == \"" + xQuery + "\"" );
        }

        try
        {
            // The "=" between the two sequences is an XQuery general comparison. It is true if any
            // group granted Update_Document equals any group of the user.
            queryResults = TLStylusFileSystem.execute( m_bindString, xQuery, null );

            // Read-only is the negation of that match; an empty result counts as writable.
            m_readOnly = queryResults.m_resultSet != null && queryResults.m_resultSet.next() ? ! queryResults.m_resultSet.getBoolean() : false;
        }
        catch ( XQLException ex )
        {
            // A failed query also counts as writable.
            m_readOnly = false;
        }
        finally
        {
            TLStylusFileSystem.cleanupQuery( queryResults );
        }

        if ( TLStylusFileSystem.DEBUG )
        {
            trace( "isReadOnly", "Returning " + m_readOnly );
        }

        return m_readOnly;
    }

    /**
     * Creates a document from the file specified by <code>fileName</code>.
     * 
     * @param fileName the document content of this file to be written to
     * the document specified by this path.
     * 
     * @throws IOException the fileType is not FILETYPE_DOCUMENT
     */
    public void copyFromFile( String fileName ) throws IOException
    {
        if ( TLStylusFileSystem.DEBUG )
        {
            trace( "copyFromFile", "fileName == " + fileName );   
        }

        // Only documents hold content.
        if ( m_fileType != FILETYPE_DOCUMENT )
        {
            throw new IOException( "Can only create document in a collection." );
        }

        final File file = new File( fileName );

        final long length = file.length();

        // File.length() is also 0 for a missing file, so a missing file is rejected here as empty
        // rather than failing at open.
        if ( length == 0 )
        {
            throw new IOException( "Empty file." );
        }
        
        // This decides replace versus insert in update. Once true, it is not queried again.
        if ( ! m_existed )
        {
            m_existed = exists();
        }

        FileInputStream fis = new FileInputStream( file );

        try
        {
            update( fis );            
        }
        catch ( XQLException ex )
        {
            // The XQLException is reduced to its message.
            throw new IOException( "Udate failed: " + ex.getMessage() );
        }
        finally
        {
            fis.close();
        }

        if ( TLStylusFileSystem.DEBUG )
        {
            trace( "copyFromFile", "Exit" );   
        }

    }

    /**
     * Copies the contents of the File represented by this TLStylusFile
     * to the file specified by
     * <code>
     * fileName.
     * </code>
     * 
     * @param fileName the name of the file where the contents of this
     * TLStylusFile are to be written.
     */
    public void copyToFile( String fileName ) throws IOException
    {
        if ( TLStylusFileSystem.DEBUG )
        {
            trace( "copyToFile", "fileName == " + fileName );
        }

        // Content is fetched once and cached. Content set through setResults or fetched earlier is
        // written without re-reading the store.
        if ( m_results == null )
        {
            getResults();
        }

        FileOutputStream fos = new FileOutputStream( fileName );
        try
        {
            fos.write( m_results );
        }
        finally
        {
            fos.close();
        }
    }

    /**
     * Returns the time that this TLStylusFile was last modified.
     * 
     * @return A long value representing the time the file was last modified,
     * or 0 if it cannot be determined.
     */
    public long getModifiedTime()
    {
        if ( TLStylusFileSystem.DEBUG )
        {
            trace( "getModifiedTime", "Entry" );
        }

        long time = 0;

        TLStylusFileSystem.StatementResult queryResults = null;
        final String xQuery = "tig:last-update-time(doc(\"tig:///" + escapeLiteral( m_path ) + "\"))";

        try
        {
            queryResults = TLStylusFileSystem.execute( m_bindString, xQuery, null );

            // With no result or a failed query the time stays 0.
            if ( queryResults.m_resultSet != null && queryResults.m_resultSet.next() )
            {
                // The value is parsed from the returned xs:dateTime text by XSDateTime.
                time = ( new XSDateTime( queryResults.m_resultSet.getString() ) ).getDateTime();
            }
        }
        catch ( XQLException ex )
        {
            if ( TLStylusFileSystem.DEBUG )
            {
                ex.printStackTrace();
            }
        }
        finally
        {
            TLStylusFileSystem.cleanupQuery( queryResults );
        }

        if ( TLStylusFileSystem.DEBUG )
        {
            trace( "getModifiedTime", "Returning " + time );
        }

        return time;
    }

    /**
     * Returns the content of this TLStylusFile.
     * 
     * @return The content of this TLStylusFile.
     */
    public InputStream getInputStream() throws IOException
    {
        if ( TLStylusFileSystem.DEBUG )
        {
            trace( "getInputStream", "Entry, m_path == " + m_path );
        }

        if ( m_results == null )
        {
            if ( TLStylusFileSystem.DEBUG )
            {
                trace( "getInputStream", "Retrieving an InputStream" );
            }

            // The content is cached in m_results, and later calls reuse it.
            getResults();
        }

        if ( TLStylusFileSystem.DEBUG )
        {
            // This builds a String from the whole content, so the trace costs as much as the
            // document is large.
            trace( "getInputStream", "Exit, m_results == " + new String( m_results ) );
        }

        // Each call returns a fresh stream over the same cached bytes.
        return new ByteArrayInputStream( m_results );
    }

    /**
     * Returns an output stream for writing data to this TLStylusFile.
     * 
     * @return An output stream for writing data to this TLStylusFile.
     */
    public OutputStream getOutputStream() throws IOException
    {
        if ( TLStylusFileSystem.DEBUG )
        {
            trace( "getOutputStream", "Entry" );
        }

        // Nothing reaches the store until the returned stream is closed.
        m_existed = exists();
        return new TLStylusFileOutputStream( this );
    }

    /**
     * Does nothing, no persistent state is maintained.
     */
    public void close()
    {
        if ( TLStylusFileSystem.DEBUG )
        {
            trace( "close", "Entry/Exit for " + super.toString() );
        }
    }

    /**
     * Returns the name of this TLStylusFile.
     * 
     * @return The name of this TLStylusFile.
     */
    public String getName()
    {
        if ( TLStylusFileSystem.DEBUG )
        {
            trace( "getName", "Returning " + m_name );
        }

        return m_name;
    }

    /**
     * Returns absolute path of this TLStylusFile.  This does not
     * include the "tig" URI scheme or the XML database name e.g.
     * if the absolute URI is
     * "tig://&lt;user&gt;@localhost:1437/A Central Warehouse/Shipping/fbc43c0093cdeacb-0000019",
     * then the returned path is
     * "A Central Warehouse/Shipping/fbc43c0093cdeacb-0000019".
     * 
     * @return The absolute path of this TLStylusFile.
     */
    public String getPath()
    {
        if ( TLStylusFileSystem.DEBUG )
        {
            trace( "getPath", "m_path == " + m_path );
        }

        return m_path;
    }

    /**
     * Returns length in bytes of this TLStylusFile.
     * 
     * @return Length of this TLStylusFile.
     */
    public long length()
    {
        // The server tells a document's size only through its content, so a document whose
        // content has not been fetched (-1) fetches it here; setResults does not change it.
        if ( m_fileType == FILETYPE_DOCUMENT && m_length == -1 )
        {
            try
            {
                getResults();
            }
            catch ( IOException ex )
            {
                // The length stays unknown.
            }
        }

        return m_length;
    }

    /**
     * Returns whether this TLStylusFile is a dots StylusFile.
     * In other words is if it "." or "..".
     * 
     * @return Always returns false.
     */
    public boolean isDots()
    {
        if ( TLStylusFileSystem.DEBUG )
        {
            trace( "isDots", "Returning false" );
        }

        return false;
    }

    /**
     * Returns whether this TLStylusFile is a hidden StylusFile.
     * 
     * @return Always returns false.
     */
    public boolean isHidden()
    {
        if ( TLStylusFileSystem.DEBUG )
        {
            trace( "isHidden", "Returning false" );
        }

        return false;
    }

    /**
     * Returns whether this TLStylusFile is a link.
     * 
     * @return Always returns false.
     */
    public boolean isLink()
    {
        if ( TLStylusFileSystem.DEBUG )
        {
            trace( "isLink", "Returning false" );
        }


        return false;
    }

    /**
     * Returns the database, collection and document names based on the
     * path.  For instance, if the path is
     * "A Central Warehouse/Shipping/fbc43c0093cdeacb-0000019" then 'parsePath' will return [ "A Central Warehouse", "Shipping", "fbc43c0093cdeacb-0000019" ].
     * Or if the path is "A Central Warehouse/Shipping" then 'parsePath' will return [ "A Central Warehouse", "Shipping" ].
     * And if the path is "A Central Warehouse" then 'parsePath' will return [ "A Central Warehouse" ].
     * The number of names returned depends on the file type of this TLStylusFile.
     * 
     * @param path The path from which to extract the database and collection names (and maybe, document name.
     * 
     * @return a String[] containing the extracted database, collection and document names.
     */
    String[] parsePath( String path )
    {
        if ( TLStylusFileSystem.DEBUG )
        {
            trace( "parsePath", "path == " + path + ", m_fileType == " + m_fileType );
        }

        int i = 0;

        if ( path.startsWith( "tig://" ) )
        {
            i = "tig://".length() + 1;
        }
        else if ( path.startsWith( "/" ) )
        {
            // A plain path may start with any number of slashes, and all are skipped.
            while ( i < path.length() && path.charAt( i ) == '/' )
            {
                i++;
            }
        }

        if ( TLStylusFileSystem.DEBUG )
        {
            trace( "parsePath", "trimmed path == " + path );
        }

        int j = path.indexOf( "/", i );

        if ( j == -1 )
        {
            j = path.length();
        }

        final String dbName = path.substring( i, j );
        final String[] names;

        // The number of names follows m_fileType, not the path. A database gets one, a collection
        // two, and every other type three, including the root.
        if ( m_fileType == FILETYPE_DATABASE )
        {
            names = new String[] { dbName };
        }
        else
        {
            i = j + 1;
            j = path.indexOf( "/", i );

            if ( j == -1 )
            {
                j = path.length();
            }

            final String collectionName = path.substring( i, j );

            if ( m_fileType == FILETYPE_COLLECTION )
            {
                names = new String[] { dbName, collectionName };
            }
            else
            {
                // The document id is everything after the second slash, so "A/B/c/d" gives "c/d".
                // A document path needs that second slash; without it j equals the length and
                // substring(j + 1) throws.
                final String documentId = path.substring( j + 1 );

                names = new String[] { dbName, collectionName, documentId };
            }
        }

        if ( TLStylusFileSystem.DEBUG )
        {
            switch ( m_fileType )
            {
                case FILETYPE_DATABASE:
                    trace( "parsePath", "dbName == " + names[ 0 ] );
                    break;

                case FILETYPE_COLLECTION:
                    trace( "parsePath", "dbName == " + names[ 0 ] + ", collectionName == " + names[ 1 ] );
                    break;

                case FILETYPE_DOCUMENT:
                    trace( "parsePath", "dbName == " + names[ 0 ] + ", collectionName == " + names[ 1 ] + ", documentId == " + names[ 2 ] );
                    break;
            }
        }

        return names;
    }

    /**
     * Returns the TLStylusFile.FILETYPE_DATABASE,
     * TLStylusFile.FILETYPE_COLLECTION or
     * TLStylusFile.FILETYPE_DOCUMENT of the given
     * <code>
     * path
     * </code>.
     * A path not ending with a slash is a document; otherwise the
     * trailing slash is removed and a remaining "/" after the first
     * character makes it a collection, else a database.
     * 
     * @param path the path to be examined.
     * 
     * @return the TLStylusFile.FILETYPE_DATABASE,
     * TLStylusFile.FILETYPE_COLLECTION or                    
     * TLStylusFile.FILETYPE_DOCUMENT
     */
    static int fileType( String path )
    {
        int fileType;

        // Unlike the constructor, no slashes are counted: any path without a trailing slash is a
        // document.
        if ( path.endsWith( "/" ) )
        {
            path = path.substring( 0, path.length() - 1 );

            if ( TLStylusFileSystem.DEBUG )
            {
                trace( "<init>", "trimmed path == " + path );
            }

            // The search starts at index 1, so a single leading slash is ignored. "/A/" is a
            // database and "/A/B/" a collection.
            final int count = path.indexOf( "/", 1 );
            if ( count == -1 )
            {
                fileType = FILETYPE_DATABASE;
            }
            else
            {
                fileType = FILETYPE_COLLECTION;
            }
        }
        else
        {
            fileType = FILETYPE_DOCUMENT;
        }

        return fileType;
    }

    /**
     * Returns the bind string for the given <code>
     * path
     * </code>
     * if it starts with "tig://", otherwise the last bind string.
     * 
     * @param path the path to be parsed for a bind string.
     * 
     * @return The bind string for the given path.
     */
    private static final String getBindString( String path )
    {
        if ( TLStylusFileSystem.DEBUG )
        {
            trace( "getBindString", "path == " + path );
        }

        String bindString;

        if ( path.startsWith( "tig://" ) )
        {
            // Start of path and bind string - skip over tig:// uri scheme.
            
            final int startsWith = "tig://".length();
            final int endsWith = path.indexOf( "/", startsWith );
            bindString = path.substring( startsWith, endsWith );
        }
        else
        {
            bindString = TLStylusFileSystem.lastBindString;
        }

        if ( TLStylusFileSystem.DEBUG )
        {
            trace( "getBindString", "Returning " + bindString );
        }

        return bindString;
    }

    /**
     * Returns the user name from a Tigerlogic bind String, i.e. the
     * text before the first ':' that precedes the '@'.
     * 
     * @param bindString the bindString to be parsed.
     * 
     * @return the name of the user.
     */
    private static final String getUser( String bindString )
    {
        // Only the part before the first '@' is searched, so a ':' in the host part is ignored:
        // "u:x@localhost:1437" gives "u". The ':' appended makes "u@localhost:1437" (no password)
        // give "u" too. Without an '@', substring receives -1 and throws.
        int i = ( bindString.substring( 0, bindString.indexOf( '@' ) ) + ":" ).indexOf(':');

        if ( TLStylusFileSystem.DEBUG )
        {
            trace( "getUser", "Returning \"" + bindString.substring( 0, i ) + "\"" );
        }

        return bindString.substring( 0, i );
    }

    /**
     * Indicates whether the database, collection or document for this file exists.
     * 
     * @return true if it exists.
     */
    boolean exists()
    {
        boolean exists = false;

        // The root has no names to parse.
        final String[] dbCollectionName = m_fileType == FILETYPE_ROOT ? null : parsePath( m_path );

        final String xQuery;
        TLStylusFileSystem.StatementResult queryResults = null;

        try
        {
            switch ( m_fileType )
            {
                // The root is never queried and reports false; the empty xQuery only feeds the
                // trace.
                default:
                    xQuery = "";
                    queryResults = null;
                    break;

                case FILETYPE_DATABASE:
                    xQuery = "tig:list-databases()//tig:name[string() = \"" +
                             escapeLiteral( dbCollectionName[ 0 ] ) + "\"]";

                    queryResults = TLStylusFileSystem.execute( m_bindString, xQuery, null );

                    // A database or collection exists when its query returns any item.
                    exists = ( queryResults.m_resultSet != null && queryResults.m_resultSet.next() );

                    break;

                case FILETYPE_COLLECTION:
                    xQuery = "tig:list-collections()/tig:collection-descriptor[@parent-database=\"" + escapeLiteral( dbCollectionName[ 0 ] ) + "\"]/tig:name[string() = \"" + escapeLiteral( dbCollectionName[ 1 ] ) + "\"]";

                    queryResults = TLStylusFileSystem.execute( m_bindString, xQuery, null );

                    exists = ( queryResults.m_resultSet != null && queryResults.m_resultSet.next() );

                    break;

                case FILETYPE_DOCUMENT:
                    xQuery = "document-exists(\"tig:///" + escapeLiteral( dbCollectionName[ 0 ] + "/" + dbCollectionName[ 1 ] + "/" + dbCollectionName[ 2 ] ) + "\")";

                    queryResults = TLStylusFileSystem.execute( m_bindString, xQuery, null );

                    // document-exists returns a boolean, so here the value is read, not just the
                    // presence of a row.
                    exists = ( queryResults.m_resultSet != null && queryResults.m_resultSet.next() ) ? queryResults.m_resultSet.getBoolean() : false;
            }

            if ( TLStylusFileSystem.DEBUG )
            {
                trace( "exists", "xQuery == " + xQuery );
            }
        }
        catch ( XQLException ex )
        {
            // A failed query reports false.
            if ( TLStylusFileSystem.DEBUG )
            {
                ex.printStackTrace();
            }
        }
        finally
        {
            TLStylusFileSystem.cleanupQuery( queryResults );
        }

        if ( TLStylusFileSystem.DEBUG )
        {
            trace( "exists", "Returning " + exists + " for " + super.toString() );
        }

        // As a side effect, this decides replace versus insert in the next update.
        m_existed = exists;

        return exists;
    }

    /**
     * Strips the "tig" URI scheme and the bind string off of 'path', which
     * must start with "tig".  In other words if <code>
     * path
     * </code> is "tig://&lt;user&gt;@localhost:1437/mydb/mycollection/mydocument.xml" then "/mydb/mycollection/mydocument.xml"
     * is returned.
     * 
     * @param path the path to be parsed.
     * 
     * @return The path within the given <code>
     * path
     * </code>
     */
    private static final String getPath( String path )
    {
        if ( TLStylusFileSystem.DEBUG )
        {
            trace( "getPath", "path == " + path );
        }

        assert path.startsWith( "tig" ) : "TLStylusFile::getPath(): Path does not start with tig";

        // Jump over absolute URI scheme ("tig://")
        final int from = path.indexOf( "/", "tig://".length() );
        path = path.substring( from );

        if ( TLStylusFileSystem.DEBUG )
        {
            trace( "getPath", "Exit, returning " + path );
        }

        return path;
    }

    /**
     * Loads this document's content into m_results and m_length. Query errors surface as an
     * IOException carrying only the message.
     */
    private final void getResults() throws IOException
    {
        TLStylusFileSystem.StatementResult queryResults = null;

        try
        {
            queryResults = TLStylusFileSystem.execute( m_bindString, "doc(\"tig:///" + escapeLiteral( m_path ) + "\")", null );

            if ( queryResults != null )
            {
                buildResults( queryResults.m_resultSet );
            }
        }
        catch ( XQLException ex )
        {
            throw new IOException( ex.getMessage() );
        }
        finally
        {
            TLStylusFileSystem.cleanupQuery( queryResults );
        }
    }

    /**
     * Only the first result item is read, as a binary stream. No item gives an empty array and
     * length 0.
     */
    private final void buildResults( ResultSet results ) throws IOException, XQLException
    {
        m_results = results != null && results.next() ? StreamHelper.copy( results.getBinaryStream() ) : EMPTY_BYTES;

        m_length = m_results.length;
    }

    /**
     * Executes the 
     * <code>
     * xQuery
     * </code>
     * , often a FLWR expression or other XQuery expression.  The resultant
     * nodes or atomic values are converted to TLStylusFiles and (after a cast to
     * String) returned in collection that is converted to a StylusFile
     * array on function return.
     * 
     * @param xQuery XQuery expression to be executed..
     * 
     * @return
     *      StylusFile[] of TLStylusFiles representing databases in the
     *      TigerLogic database, the collections in a database or
     *      documents in a collection.
     */
    TLStylusFile[] listFilesInternal( String xQuery )
    {
        if ( TLStylusFileSystem.DEBUG )
        {
            trace( "listFilesInternal", "xQuery == " + xQuery );
        }

        // Used to add names of StylusFiles retrieved from TigerLogic by
        // executing the passed in xQuery.

        final ArrayList files = new ArrayList();

        // Names of listed directories (databases, collections) end with a slash.
        final String slash = ( m_fileType + 1 != FILETYPE_DOCUMENT ) ? "/" : "";

        TLStylusFileSystem.StatementResult queryResults = null;

        try
        {
            queryResults = TLStylusFileSystem.execute( m_bindString, xQuery, null );

            if ( queryResults.m_resultSet != null )
            {
                String fileName;
                String filePath;
                TLStylusFile file;

                while ( queryResults.m_resultSet.next() )
                {
                    fileName = queryResults.m_resultSet.getString(); // Could be a collection name.

                    if ( fileName.startsWith( "tig" ) ) // A document URI rather than a plain name.
                    {
                        final int index = fileName.lastIndexOf( "/" );
                        fileName = fileName.substring( index + 1 ); // Keep only the last segment.
                    }

                    filePath = "tig://" + m_bindString + "/" + m_path + "/" + fileName + slash;

                    if ( TLStylusFileSystem.DEBUG )
                    {
                        trace( "listFilesInternal", "path == " + filePath + ", name == " + fileName );
                    }

                    file = new TLStylusFile( filePath );

                    files.add( file );
                }
            }
        }
        catch ( XQLException ex )
        {
            if ( TLStylusFileSystem.DEBUG )
            {
                ex.printStackTrace();
            }

            // A failure discards entries already collected and returns the empty array; finally
            // still cleans up.
            return EMPTY_FILES;
        }
        finally
        {
            TLStylusFileSystem.cleanupQuery( queryResults );
        }

        return (TLStylusFile[]) files.toArray( new TLStylusFile[ files.size() ] );
    }

    /**
     * Writes a trace message to System.out.
     * 
     * @param method the method where the trace message is made, if the
     * passed in text is not already in method(...) syntax, then "()" is
     * appended to it.
     * @param message the actual message to be written to System.out.
     */
    /**
     * Escapes a value for use inside a double-quoted XQuery string literal.
     * 
     * @param value the value to be placed in the literal.
     * 
     * @return the escaped value.
     */
    private static String escapeLiteral( String value )
    {
        // "&" must be replaced first; otherwise the "&" of each "&quot;" would be escaped again
        // into "&amp;quot;".
        return value.replace( "&", "&amp;" ).replace( "\"", "&quot;" );
    }

    /**
     * This prints unconditionally; every caller checks TLStylusFileSystem.DEBUG first.
     */
    private static void trace( String method, String message )
    {
        if ( ! method.endsWith( ")" ) )
        {
            method += "()";
        }

        System.out.println( CLASS_NAME + "::" + method + ": " + message );
    }

}
