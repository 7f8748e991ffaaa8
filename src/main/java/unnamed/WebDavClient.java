package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.webdav.lib.Lock;
import org.apache.webdav.lib.PropertyName;
import org.apache.webdav.lib.properties.LockDiscoveryProperty;

/**
 * WebDAV implementation of {@link FtpSession}. Commands are sent over an HTTP or HTTPS connection
 * through a {@link DavSession}; every transfer is done in binary mode.
 */
public class WebDavClient implements FtpSession
{
    /** Logs the commands, responses and warnings. */
    private static Log log = LogFactory.getLog( WebDavClient.class );

    private boolean ready = true;

    /** Current path on the server. */
    private String currentPath = "";

    private String rootPath = null;

    /** Connection to the WebDAV Server. */
    private HttpURL connection;

    /** Depth set on the session when retrying with NTLM credentials. */
    private int depth = 6;

    /** Session on the WebDAV server, null while not connected. */
    private DavSession session = null;

    private File localDir = new File( "." );

    private long timeout = 60000;
    private FlowController transferState = new FlowController();

    private long bufferSize = 0x8000;

    /** Connection parameters to access the physical server. */
    private CacheMeta connectionParams = null;

    /** Type of file, that should be transfered to or from the WebDAV server. */
    private TransferListener transferMode = TransferListener.BINARY;
    private boolean resume = false;

    /** Character encoding of commands and responses. */
    private String encoding = "UTF-8";

    /** Used to notify frontend about current action and warning messages. */
    private SessionListener listener = null;

    /** Line separator handed to the session in binary mode. */
    private String lineSeparator = String.valueOf( ( char ) 10 );


    /**
     * Handles all exceptions and rethrows them with a plainly detailed message.
     * @param e exception triggered during a read/write operation.
     * @throws ServiceException for HTTP status errors and other non-IO exceptions.
     * @throws IOException if the exception is an IOException.
     */
    private static void handleException( Exception e ) throws ServiceException, IOException
    {
        // Always logs and then throws; this method never returns normally.
        log.error( e.getMessage(), e );
        String message;
        // HTTP status errors are tested first and become ServiceException, with a prefix for 405,
        // 401 and 404. IOException and ServiceException are rethrown unchanged. Anything else is
        // wrapped in a ServiceException that keeps the cause.
        if( e instanceof HttpException ) {
            HttpException he = ( HttpException ) e;
            if( he.getReasonCode() == 405 )
            {
                message = "Warning: Not WebDAV-enabled? " + he.getMessage();
            } else if( he.getReasonCode() == 401 )
            {
                message = "Warning: Unauthorized. " + he.getMessage();
            } else if( he.getReasonCode() == 404 )
            {
                message = "Info: Path not found. " + he.getMessage();
            } else {
                message = "Warning: " + he.getMessage();
            }
            throw new ServiceException( message );
        } else if( e instanceof IOException ) {
            throw( IOException ) e;
        } else if( e instanceof ServiceException ) {
            throw( ServiceException ) e;
        } else {
            throw new ServiceException( e.getMessage(), e );
        }
    }

    /**
     * Shows the active locks of a resource.
     * @param path specified path on the WebDAV Sever.
     * @throws ServiceException triggered temporary disconnection proposal during a read/write operation (recoverable exception).
     * @throws IOException triggered exception to abandonment (fatal exception).
     */
    public final void showLocks( String path ) throws ServiceException, IOException
    {
        try {
            Lock[] l;
            String resolvedPath = resolvePath( path );
            LockDiscoveryProperty lock;
            // A missing lockdiscovery property and an empty lock list both end the method with a
            // report, not an exception.
            if( ( lock = session.getLockDiscovery( resolvedPath ) ) == null ) {
                report( "Server did not return a LockDiscoveryProperty.", false );
                report( session.getStatus(), false );
                return;
            }
            if( ( l = lock.getActiveLocks() ) == null || l.length == 0 ) {
                report( "No locks on " + resolvedPath, false );
                return;
            }
            report( "Locks for " + resolvedPath + ":", false );
            report( "------------------------------------------------------------", false );
            for( int i = 0; i < l.length; i++ ) {
                // scope: 0 exclusive, 1 shared, -1 unknown
                int scope;
                // A scope other than 0, 1 or -1, or a type other than 0 or -1, ends the listing
                // after a warning, so later locks are not shown.
                if( ( scope = l[ i ].getLockScope() ) == 0 ) {
                    report( "Exclusive ", false );
                } else if( scope == 1 ) {
                    report( "Shared ", false );
                } else if( scope == -1 ) {
                    report( "Unknown scope ", false );
                } else {
                    warn( "!!! Internal error !!!" );
                    return;
                }
                // type: 0 write, -1 unknown
                int type;
                if( ( type = l[ i ].getLockType() ) == 0 ) {
                    report( "write lock", false );
                } else if( type == -1 ) {
                    report( "unknown type", false );
                } else {
                    warn( "!!! Internal error !!!" );
                    return;
                }
                int depth;
                // Integer.MAX_VALUE is printed as infinite depth and -1 is skipped. A timeout of
                // -1 is likewise not printed.
                if( ( depth = l[ i ].getDepth() ) == Integer.MAX_VALUE ) {
                    report( "   depth: infinity", false );
                } else if( depth == -1 ) {
                    ; // unknown depth is not shown
                } else {
                    report( "   depth: " + depth, false );
                }
                String owner;
                if( ( owner = l[ i ].getOwner() ) != null ) {
                    report( "   owner: " + owner, false );
                }
                int timeout;
                if( ( timeout = l[ i ].getTimeout() ) != -1 ) {
                    report( "   timeout: " + timeout, false );
                }
                String token;
                if( ( token = l[ i ].getLockToken() ) != null ) {
                    report( "   token: " + token, false );
                }
            }
        } catch( Exception e ) {
            handleException( e );
        }
    }

    /**
     * Locks a resource.
     * @param path specified path on the WebDAV Sever.
     * @param timeout lock timeout, "-tinf..." for infinity, null for 120.
     * @param scope code to inform the WebDAV Server about either a shared or exclusive lock.
     * @param owner current user.
     * @throws ServiceException triggered temporary disconnection proposal during a read/write operation (recoverable exception).
     * @throws IOException triggered exception to abandonment (fatal exception).
     */
    public final void lock( String path, String timeout, String scope, String owner ) throws ServiceException, IOException
    {
        try {
            int seconds = Integer.MAX_VALUE;
            // Timeout strings carry a two-character prefix. Anything starting with "-tinf", in any
            // case, means infinity (Integer.MAX_VALUE), and null means 120 seconds. Otherwise the
            // prefix is cut and the rest parsed, so "-t300" gives 300. A non-numeric rest throws
            // NumberFormatException, which handleException wraps in a ServiceException.
            if( timeout != null && timeout.length() >= 5 && timeout.toLowerCase().substring( 0, 5 ).equals( "-tinf" ) ) {
                seconds = Integer.MAX_VALUE;
            } else {
                if( timeout == null ) {
                    seconds = 120;
                } else {
                    seconds = Integer.parseInt( timeout.substring( 2 ) );
                }
            }
            // 0 exclusive, 1 shared
            int sc = 0;
            // Scope also drops a two-character prefix: "-sshared", in any case, selects shared (1)
            // and anything else exclusive (0). A non-null scope or owner shorter than two
            // characters throws, and that ends up as a ServiceException.
            if( scope != null && scope.substring( 2 ).toLowerCase().equals( "shared" ) ) {
                sc = 1;
            }
            String ow = owner != null ? owner.substring( 2 ) : owner;
            String resolvedPath = resolvePath( path );
            String msg = "";
            msg += "Locking '" + resolvedPath + "' ";
            if( ow != null ) {
                msg += "owner:'" + ow + "' ";
            }
            msg += "scope:" + ( short ) sc + " timeout:" + seconds + " :";
            report( msg, true );
            // The last argument is Integer.MAX_VALUE, the value showLocks prints as "depth:
            // infinity".
            if( session.lock( resolvedPath, ow, seconds, ( short ) sc, Integer.MAX_VALUE ) ) {
                report( "Succeeded", false );
            } else {
                throw new ServiceException( "Failed: status=" + session.getStatus() );
            }
        } catch( Exception e ) {
            handleException( e );
            return;
        }
    }

    /**
     * Unlocks a resource.
     * @param path specified path on the WebDAV Sever.
     * @param owner current user.
     * @throws ServiceException triggered temporary disconnection proposal during a read/write operation (recoverable exception).
     * @throws IOException triggered exception to abandonment (fatal exception).
     */
    public final void unlock( String path, String owner ) throws ServiceException, IOException
    {
        try {
            // As in lock, the owner loses its first two characters, and a null owner is passed on
            // as null.
            String ow = owner != null ? owner.substring( 2 ) : owner;
            String resolvedPath = resolvePath( path );
            String msg = "Unlocking '" + resolvedPath + "'";
            if( owner != null ) {
                msg = msg + " owner:" + ow + ": ";
            } else {
                msg += ": ";
            }
            report( msg, true );
            if( session.unlock( resolvedPath, ow ) ) {
                report( "Succeeded", false );
            } else {
                throw new ServiceException( "Failed: status=" + session.getStatus() );
            }
        } catch( Exception e ) {
            handleException( e );
            return;
        }
    }

    /**
     * Resolves a path. This method removes all possible relative indications from a string.
     * @param path Path
     * @return String Unrelative path string.
     * @throws IOException if not connected yet.
     */
    private String resolvePath( String path ) throws IOException
    {
        // Without a session every path-based operation fails here with IOException, including
        // those that skip checkState.
        if( session == null ) {
            throw new IOException( "Not connected yet." );
        }
        if( path == null ) {
            path = session.getPath();
        }
        // Relative paths are appended to currentPath, so "docs" under "/dav/" becomes "/dav/docs".
        if( !path.startsWith( "/" ) ) {
            path = this.currentPath + path;
        }
        return normalizePath( path );
    }

    /**
     * Sets the current path.
     * @param currentPath current path on server.
     */
    private void setCurrentPath( String currentPath )
    {
        // The slash is added before normalizing, so currentPath always ends in "/". resolvePath
        // relies on this when it appends relative names.
        if( !currentPath.endsWith( "/" ) ) {
            currentPath += "/";
        }
        this.currentPath = normalizePath( currentPath );
    }

    /**
     * Normalizes the path.
     * @param path Path to normalize.
     * @return The normalized path.
     */
    private static String normalizePath( String path )
    {
        if( path == null ) {
            return null;
        }
        String normalized = path;
        // Backslashes become slashes first, so the segment matching below sees only one kind of
        // separator.
        if( normalized.indexOf( '\\' ) >= 0 ) {
            normalized = normalized.replace( '\\', '/' );
        }
        if( !normalized.startsWith( "/" ) ) {
            normalized = "/" + normalized;
        }
        int index;
        // The steps run in this order: "/./" segments first, then "/../", then repeated slashes.
        // Each "/./" is removed by cutting two characters at the match, so "/a/./b" becomes
        // "/a/b".
        while( ( index = normalized.indexOf( "/./" ) ) >= 0 ) {
            normalized = normalized.substring( 0, index ) + normalized.substring( index + 2 );
        }
        // Each "/../" removes itself and the segment before it. In "/a/b/../c" the match is at 4
        // and the previous slash at 2, giving "/a" + "/c" = "/a/c". A "/../" at the very start
        // returns "/" and drops everything after it, so "/../x" gives "/". A trailing "/.." or
        // "/." with no slash after it is left in place.
        while( ( index = normalized.indexOf( "/../" ) ) >= 0 ) {
            if( index == 0 ) {
                return "/";
            }
            int index2 = normalized.lastIndexOf( '/', index - 1 );
            normalized = normalized.substring( 0, index2 ) + normalized.substring( index + 3 );
        }
        // Repeated slashes are collapsed last and a trailing slash is kept, so "/dav//docs/" gives
        // "/dav/docs/".
        while( ( index = normalized.indexOf( "//" ) ) >= 0 ) {
            normalized = normalized.substring( 0, index ) + normalized.substring( index + 1 );
        }
        return normalized;
    }

    /**
     * Creates the connection for the given parameters: protocol 6 is HTTP, protocol 7 is HTTPS.
     * Returns null for any other protocol.
     */
    private static HttpURL createConnection( CacheMeta connection ) throws URIException
    {
        HttpURL con = null;
        String path = connection.path;
        // A null or empty path becomes the separator, and every path gets a trailing separator, so
        // "dav" becomes "dav/" when the separator is "/".
        if( path == null || path.equals( "" ) ) {
            path = connection.getSeparator();
        }
        if( !path.endsWith( connection.getSeparator() ) ) {
            path += connection.getSeparator();
        }
        // Any protocol other than 6 or 7 leaves con null.
        if( connection.protocol == Protocols.WEBDAV ) {
            con = new HttpURL( connection.getUsername(), connection.getPassword(), connection.getServerName(), connection.getPort(), path );
        } else if( connection.protocol == Protocols.WEBDAV_HTTPS ) {
            con = new HttpsURL( connection.getUsername(), connection.getPassword(), connection.getServerName(), connection.getPort(), path );
        }
        return con;
    }

    /** Returns the timeout of current connection stream in milliseconds. */
    @Override
    public final int getTimeout() { return ( int ) timeout; }

    /**
     * Set timeout for all connection streams in milliseconds.
     * @param timeout
     * @throws IOException
     */
    @Override
    public final void setTimeout( int timeout ) throws IOException, ServiceException
    {
        // The value is in milliseconds; it is kept for getTimeout and later sessions and is
        // applied at once to a live session.
        this.timeout = timeout;
        if( session != null ) {
            session.setTimeout( this.timeout );
        }
    }

    private void checkState( boolean shouldBeConnected ) throws ServiceException
    {
        if( shouldBeConnected && !isLoggedIn() ) {
            throw new ServiceException( "The WebDav client has not yet connected to the server.  The requested action cannot be performed "
                    + "until after a connection has been established." );
        } else if( !shouldBeConnected && isLoggedIn() ) {
            throw new ServiceException( "The WebDav client has already been connected to the server.  The requested action must be performed "
                    + "before a connection is established." );
        }
    }

    /**
     * Sets the progress listener of the transfer state; the size limit is not used.
     * @param progressListener ProgressListener
     * @param sizeLimit long
     */
    @Override
    public final void setProgressListener( ProgressListener progressListener, long sizeLimit )
    {
        this.transferState.listener = progressListener;
    }

    /**
     * Sets the progress listener of the transfer state.
     * @param progressListener ProgressListener
     */
    @Override
    public final void setProgressListener( ProgressListener progressListener )
    {
        this.transferState.listener = progressListener;
    }

    /**
     * Has no effect for WebDAV.
     * @param isSecure boolean
     */
    @Override
    public final void setSecure( boolean isSecure ) {}

    /**
     * Connects to the server, or reconnects the existing session. On status 401 the login is retried with NTLM credentials.
     * @throws IOException
     */
    @Override
    public final void connect() throws IOException, ServiceException
    {
        // Only allowed while not logged in, that is while session is null.
        checkState( false );
        String server = connectionParams.getServerName();
        int port = connectionParams.getPort();
        report( "Connecting to " + server + ", Port=" + port + ", Path=" + connectionParams.path, true );
        try {
            connection = createConnection( connectionParams );
            if( session == null ) {
                session = new DavSession( connection, connectionParams, listener );
                // The first session is given depth 0; the NTLM retry uses the depth field instead.
                try {
                    session.setDepth( 0 );
                } catch( HttpException e ) {
                    // A remote path not made yet leaves the session at the root, as the other
                    // protocols stay where they are when the site's path is missing.
                    if( e.getReasonCode() != 404 || connection.getPath().equals( "/" ) ) {
                        throw e;
                    }
                    warn( "Info: Path not found. " + connection.getPath() );
                    connection.setPath( "/" );
                    session = new DavSession( connection, connectionParams, listener );
                    session.setDepth( 0 );
                }
                setCurrentPath( session.getPath() );
                // A root with no resource type is disconnected. A root that is not a collection
                // clears session and connection, so isLoggedIn stays false.
                if( session.getResourceType() == null ) {
                    session.disconnect();
                    throw new ServiceException( "Remote path's resource type is not properly defined. You may specify a better remote path at " + Messages.translate( "Sites" ) + " -> " + Messages.translate( "Site Manager" ) + " -> " + Messages.translate("General")+ " -> " + Messages.translate( "Remote Path" ) );
                } else if( !session.getResourceType().isCollection() ) {
                    session = null;
                    connection = null;
                    throw new ServiceException( "Error: the remote path is not a collection! Use connect only for collections!" );
                }
            } else {
                session.disconnect();
                session.reconnect( connection );
            }
        } catch( HttpException e )
        {
            // Only status 401 is retried. The old session is dropped even if its disconnect fails.
            // A fresh connection and session are then built, with the user's credentials set on
            // the connection and as NTLM credentials that include the local host name.
            if( e.getReasonCode() == 401 ) {
                warn( "HttpException.getReasonCode(): " + e.getReasonCode() + ", retrying with NTLM credentials" );
                try {
                    try {
                        if( session != null ) {
                            session.disconnect();
                        }
                    } catch( IOException e3 )
                    {
                        // the old session is dropped anyway
                    } finally {
                        session = null;
                        connection = null;
                    }
                    connection = createConnection( connectionParams );
                    connection.setUserinfo( connectionParams.getUsername(), connectionParams.getPassword() );
                    session = new DavSession( connection, connectionParams, listener );
                    session.setCredentials( new NTCredentials( connectionParams.getUsername(), connectionParams.getPassword(), InetAddress.getLocalHost().getHostName(), connectionParams.getServerName() ) );
                    session.setDepth( depth );
                    setCurrentPath( session.getPath() );
                    if( !session.getResourceType().isCollection() ) {
                        session = null;
                        connection = null;
                        throw new ServiceException( "Error: the remote path is not a collection! Use connect only for collections!" );
                    }
                } catch( Exception e2 )
                {
                    session = null;
                    connection = null;
                    handleException( e2 );
                }
                return;
            }
            // Any other status code goes through handleException.
            session = null;
            connection = null;
            handleException( e );
            return;
        } catch( Exception e )
        {
            session = null;
            connection = null;
            handleException( e );
            return;
        }
    }

    /**
     * Gets the file size.
     * @param filename String
     * @return long
     * @throws IOException
     */
    @Override
    public final long getFileSize( String filename ) throws IOException, ServiceException
    {
        checkState( true );
        try {
            // Moves the session to filename as given, unresolved, before reading its length.
            session.changeDirectory( filename );
            return session.getContentLength();
        } catch( Exception e )
        {
            handleException( e );
            return 0;
        }
    }

    /**
     * Sets the transfer mode; the given mode is ignored and binary mode is used.
     * @param transferMode TransferListener
     * @throws IOException
     */
    @Override
    public final void setTransferType( TransferListener transferMode ) throws IOException, ServiceException
    {
        // The mode argument is ignored; the client and session are always put in binary mode
        // (session code 2).
        this.transferMode = TransferListener.BINARY; // only binary is supported for webdav
        if( session != null ) {
            session.transferMode = 2;
            // A null lineSeparator keeps the session's own separator.
            session.lineSeparator = lineSeparator != null ? lineSeparator : session.lineSeparator;
        }
    }

    /**
     * Sets the WebDavClient session transfer mode to binary. The method checks at first the current transferMode attribute.
     * @throws IOException
     */
    private void ensureBinaryMode() throws IOException, ServiceException
    {
        // Resets the client field when it is not binary, otherwise only corrects the session's
        // mode.
        if( !TransferListener.BINARY.equals( transferMode ) ) {
            setTransferType( TransferListener.BINARY );
        } else if( session != null && session.transferMode != 2 ) {
            session.transferMode = 2;
        }
    }

    /**
     * Sets the connection parameters.
     * @param logger CacheMeta
     */
    @Override
    public final void setConnectionInfo( ConnectionInfo logger ) throws IOException, ServiceException
    {
        this.connectionParams = CacheMeta.of( logger );
    }

    @Override
    public final CacheMeta getConnectionInfo()
    {
        return connectionParams;
    }

    /** Marks the next transfer to resume. */
    @Override
    public final void markResume() throws ServiceException
    {
        // Only arms resume for the next transfer. isConnected reports the flag and close clears
        // it.
        resume = true;
        return;
    }

    @Override
    public final void cancelTransfer()
    {
        log.debug( "cancel Transfer performed" );
        transferState.pause();
    }

    /**
     * Uploads the data of the entry to the remote path.
     * @param entry FileEntry
     * @param remotePath String
     * @param overwrite boolean
     * @param listener ProgressCallback
     * @return always null
     * @throws IOException
     * @throws ServiceException
     */
    @Override
    public final RemoteStream upload( FileNode entry, String remotePath, boolean overwrite, ProgressCallback listener ) throws IOException, ServiceException
    {
        checkState( true );
        transferState.resume();
        try {
            ensureBinaryMode();
            report( "PUT  to " + remotePath + ", Transfer Mode:" + TransferListener.BINARY.getName(), true );
            long offset = 0;
            // On resume the upload starts at the current remote size. getFileSize also moves the
            // session to remotePath.
            if( resume ) {
                offset = getFileSize( remotePath );
            }
            // remotePath is passed as given, not through resolvePath.
            if( !session.upload( entry.openInputStream(), remotePath, transferState, overwrite, resume, offset, entry.getSize(), connectionParams.secure, listener ) ) {
                throw new ServiceException( "Failed: status=" + session.getStatus() );
            }
            report( "Succeeded", false );
        } catch( Exception e )
        {
            handleException( e );
            return null;
        } finally
        {
            // Cleared even on failure, so a resume request applies to one transfer only.
            resume = false;
        }
        return null;
    }

    /**
     * Changes into the given directory (or the current one if null) and returns its entries.
     * @param path String
     * @return DavSession[]
     * @throws IOException
     * @throws ServiceException
     */
    private DavSession[] listResources( String path ) throws ServiceException, IOException
    {
        try {
            if( path != null ) {
                // A slash is appended so the path resolves as a collection. Null lists the current
                // path, since "./" under "/dav/" normalizes to "/dav/".
                path = resolvePath( path + "/" );
                session.changeDirectory( path );
            } else {
                path = resolvePath( "./" );
                session.changeDirectory( path );
            }
            Vector ve = session.getEntries();
            DavSession[] list = new DavSession[ ve.size() ];
            ve.toArray( list );
            return list;
        } catch( Exception e )
        {
            handleException( e );
        }
        return null;
    }

    /**
     * Listing the file content of a remote path.
     * @param remotePath String The path to list files in.
     * @return RemoteFile[] The list of files.
     * @exception IOException
     * @exception ParseException
     */
    @Override
    public final RemoteFile[] listEntries( String remotePath ) throws IOException, ServiceException, ParseException
    {
        checkState( true );
        // The path is resolved here and again, with a slash appended, in listResources, so
        // "/dav/docs" is listed as "/dav/docs/".
        remotePath = resolvePath( remotePath );
        report( "LIST " + remotePath, true );
        final DavSession[] list = listResources( remotePath );
        List fileList = new ArrayList( list.length );
        for( int i = 0; i < list.length; i++ ) {
            DavSession child = list[ i ];
            String childname = child.getName();
            // Entries named ".", ".." or "" are dropped.
            if( !childname.equals( "." ) && !childname.equals( ".." ) && !childname.equals( "" ) ) {
                Date d = new Date( child.getLastModified() );
                // 2 is a directory, 1 a file
                short ftype = ( short ) ( child.isDirectory() ? 2 : 1 );
                RemoteFile f = RemoteFile.create( ftype, child.toString(), child.getPath(), child.getContentLength(), d );
                f.setPermissions( child.getPermissions() );
                // skip the listed directory itself
                if( f.isDirectory() && remotePath != null ) {
                    // The trailing slash is removed before comparing, so an entry "/dav/docs/"
                    // matches the listed "/dav/docs" and is skipped.
                    String completeFileName = f.getPath();
                    int mLen = completeFileName.length();
                    if( completeFileName.charAt( mLen - 1 ) == '/' ) {
                        completeFileName = completeFileName.substring( 0, mLen - 1 );
                    }
                    if( remotePath.equals( completeFileName ) ) {
                        continue;
                    }
                }
                fileList.add( f );
            }
        }
        RemoteFile[] remoteFiles = new RemoteFile[ fileList.size() ];
        fileList.toArray( remoteFiles );
        report( "Succeeded", false );
        return remoteFiles;
    }


    /**
     * Lists the paths of the entries in a directory.
     */
    @Override
    public final String[] listNames( String path, boolean forceListRefresh ) throws IOException, ServiceException
    {
        checkState( true );
        // Unlike listEntries, nothing is filtered here; every path the session returns is
        // included.
        DavSession[] list = listResources( resolvePath( path ) );
        String[] res = new String[ list.length ];
        for( int i = 0; i < list.length; i++ ) {
            DavSession child = list[ i ];
            res[ i ] = child.getPath();
        }
        return res;
    }

    @Override
    public final void rename( String path, String newPath ) throws IOException, ServiceException
    {
        // There is no checkState here; a missing session surfaces as IOException from resolvePath.
        try {
            path = resolvePath( path );
            newPath = resolvePath( newPath );
            report( "RENAME " + path + " to " + newPath, true );
            if( !session.rename( path, newPath ) ) {
                throw new ServiceException( "Failed: status=" + session.getStatus() );
            }
            report( "Succeeded", false );
        } catch( Exception e )
        {
            handleException( e );
        }
    }

    /** Deletes a directory, trying the path with a trailing separator first. */
    @Override
    public final void removeDirectory( String path ) throws IOException, ServiceException
    {
        checkState( true );
        try {
            String nPath = resolvePath( path );
            // The DELETE with a trailing separator is tried first. If it returns false, the plain
            // path is tried, and only that second failure is an error.
            if( !nPath.endsWith( connectionParams.getSeparator() ) ) {
                String nPath2 = nPath + connectionParams.getSeparator();
                report( "DELETE " + nPath2, true );
                if( session.delete( nPath2 ) ) {
                    report( "Succeeded", false );
                    return;
                }
            }
            report( "DELETE " + nPath, true );
            if( !session.delete( nPath ) ) {
                throw new ServiceException( "Failed: status=" + session.getStatus() );
            }
            report( "Succeeded", false );
        } catch( Exception e )
        {
            handleException( e );
        }
    }

    /** Creates a directory. */
    @Override
    public final void createDirectory( String path, FileFilter2 filter ) throws IOException, ServiceException
    {
        checkState( true );
        try {
            path = resolvePath( path );
            report( "MKDIR " + path, true );
            if( !session.createDirectory( path ) ) {
                throw new ServiceException( "Failed: status=" + session.getStatus() );
            }
            report( "Succeeded", false );
        } catch( Exception e )
        {
            handleException( e );
        }
    }

    /**
     * Changes the current directory. If the path does not exist or is not a collection, the previous path is restored.
     * @param path String directory to change to.
     * @exception IOException
     */
    @Override
    public final void changeDirectory( String path ) throws IOException, ServiceException
    {
        checkState( true );
        // The session path is saved before anything changes, so both the not-a-collection case and
        // the not-found case return to it.
        String p = session.getPath();
        try {
            // A slash is appended so the target resolves as a collection. Only an existing
            // directory updates currentPath.
            String resolvedPath = resolvePath( path + "/" );
            report( "CHDIR " + path, true );
            session.changeDirectory( resolvedPath );
            if( session.exists() ) {
                if( session.isDirectory() ) {
                    setCurrentPath( session.getPath() );
                    return;
                }
                warn( "Warning: Not a collection" );
                session.changeDirectory( p );
                return;
            }
            warn( "Info: Path not found" );
            session.changeDirectory( p );
        } catch( Exception e )
        {
            handleException( e );
            try {
                session.changeDirectory( p );
            } catch( Exception e2 )
            {
                handleException( e2 );
            }
        }
    }

    /**
     * Gets the current directory
     * @return String
     * @throws IOException
     */
    @Override
    public final String getCurrentDirectory() throws IOException, ServiceException
    {
        checkState( true );
        report( "Current path:" + session.getPath(), false );
        return session.getPath();
    }

    /**
     * Disconnects the session from the server.
     * @throws IOException
     */
    @Override
    public final void logout() throws IOException, ServiceException
    {
        report( "Disconnect", true );
        try {
            // Not connected, or already quit: there is nothing to disconnect.
            if( session != null ) {
                session.disconnect();
            }
        } catch( IOException e )
        {
            return;
        } finally
        {
            // Cleared in finally, so the client counts as logged out even when disconnect throws;
            // that IOException is swallowed.
            connection = null;
            session = null;
        }
    }

    /**
     * Reloads the current path of the session.
     * @throws IOException
     */
    @Override
    public final void reloadDirectory() throws IOException, ServiceException
    {
        checkState( true );
        // Re-enters the session's own path.
        session.changeDirectory( session.getPath() );
    }

    /**
     * Add a session listener which is notified of the activity on this connection
     */
    @Override
    public final void addListener( ConnectionListener listener )
    {
        this.listener = listener;
    }

    /**
     * Cancels the transfer and disconnects.
     * @throws IOException
     */
    @Override
    public final void quit() throws IOException, ServiceException
    {
        // The transfer is paused before the session is dropped.
        cancelTransfer();
        logout();
    }

    /**
     * Raw commands are not supported.
     * @param query String
     * @throws IOException
     * @return String
     */
    @Override
    public final String getReply( String query ) throws ServiceException, IOException
    {
        // checkState runs first, so an unconnected caller gets the not-connected message instead
        // of "not supported".
        checkState( true );
        throw new ServiceException( "Operation not supported" );
    }


    /**
     * Copies a resource on the server; only supported if the other session uses the same connection parameters.
     * @param nSrc String
     * @param session FtpSession
     * @param nDest String
     * @param moveContents boolean
     * @param size long
     * @param permParams FileProperties
     * @throws IOException
     * @throws ServiceException
     */
    @Override
    public final void transfer( String nSrc, FtpSession session, String nDest, boolean moveContents, long size, FileProperties permParams )
            throws IOException, ServiceException
    {
        checkState( true );
        // The parameter named session shadows the field, so the server-side COPY goes through
        // this.session. A copy is only done when both sessions carry equal connection parameters.
        ConnectionInfo otherParams = session.getConnectionInfo();
        if( otherParams.equals( connectionParams ) ) {
            try {
                nSrc = resolvePath( nSrc );
                nDest = resolvePath( nDest );
                report( "COPY '" + nSrc + "' to '" + nDest + "': ", true );
                if( this.session.copy( nSrc, nDest ) ) {
                    report( "Succeeded", false );
                    return;
                }
                throw new ServiceException( "Failed: status=" + this.session.getStatus() );
            } catch( Exception e )
            {
                handleException( e );
            }
            return;
        }
        throw new ServiceException( "Operation not supported" );
    }

    /**
     * Returns whether the next transfer resumes.
     * @return boolean
     */
    @Override
    public final boolean isResumeMarked()
    {
        return resume;
    }

    /**
     * Resets the resume flag.
     */
    @Override
    public final void unmarkResume()
    {
        resume = false;
    }

    /**
     * Connection status.
     * @return boolean true if a session exists
     */
    @Override
    public final boolean isLoggedIn()
    {
        if( session != null ) {
            return true;
        }
        return false;
    }

    /**
     * Disconnects from the server.
     * @throws IOException
     */
    @Override
    public final void keepAlive() throws IOException, ServiceException
    {
        logout();
    }

    /**
     * Sets the last modification time of a resource through the DAV property getlastmodified.
     * @param path String
     * @param modificationTime Date
     * @throws IOException
     */
    @Override
    public final void setModificationTime( String path, Date modificationTime ) throws IOException, ServiceException
    {
        // The date is formatted with the first of DavSession.formats and written as the DAV:
        // getlastmodified property. There is no checkState; a missing session surfaces from
        // resolvePath.
        String sime = DavSession.formats[ 0 ].format( modificationTime );
        String propertyLocal = "getlastmodified";
        try {
            path = resolvePath( path );
            report( "Putting property(" + propertyLocal + ", " + sime + ") to '" + path + "': ", true );
            Hashtable<PropertyName, String> pr = new Hashtable<PropertyName, String>();
            pr.put( new PropertyName( "DAV:", propertyLocal ), sime );
            if( session.setProperties( path, pr, true ) ) {
                report( "Succeeded", false );
            } else {
                throw new ServiceException( "Failed: status=" + session.getStatus() );
            }
        } catch( Exception e )
        {
            handleException( e );
        }
    }

    /**
     * Gets the methods allowed by the remote server.
     * @throws IOException
     * @return String[]
     */
    @Override
    public final String[] listFeatures() throws IOException, ServiceException
    {
        checkState( true );
        ArrayList v = new ArrayList();
        try {
            boolean allowed = false;
            if( session != null ) {
                // The listing is only produced when hasMethod("*") is true.
                allowed = session.hasMethod( "*" );
            } else {
                warn( "Not connected yet." );
            }
            if( allowed ) {
                String allMethods = "";
                report( "Allowed methods by http OPTIONS: ", false );
                // Methods are joined with ", " for the report. Only the methods are returned; DAV
                // features are reported but not returned.
                Enumeration en = session.getAllowedMethods();
                for( ; en.hasMoreElements(); ) {
                    String s = en.nextElement().toString();
                    allMethods += s;
                    v.add( s );
                    if( en.hasMoreElements() ) {
                        allMethods += ", ";
                    }
                }
                report( allMethods, false );
                String allFeatures = "";
                en = session.getDavFeatures();
                if( en.hasMoreElements() ) {
                    report( "DAV: ", false );
                }
                for( ; en.hasMoreElements(); ) {
                    String s = en.nextElement().toString();
                    allFeatures += s;
                    if( en.hasMoreElements() ) {
                        allFeatures += ", ";
                    }
                }
                if( !allFeatures.equals( "" ) ) {
                    report( allFeatures, false );
                }
            }
        } catch( Exception e )
        {
            handleException( e );
        }
        String[] res = new String[ v.size() ];
        v.toArray( res );
        return res;
    }

    /**
     * Not supported.
     * @param path String
     * @param permParams FileProperties
     * @throws IOException
     */
    @Override
    public final void setFileProperties( String path, FileProperties permParams ) throws IOException, ServiceException
    {
        checkState( true );
        throw new ServiceException( "Operation not supported" );
    }

    /**
     * Sets the encoding type of commands and responses.
     * @param encoding String
     */
    @Override
    public final void setEncoding( String encoding ) throws ServiceException
    {
        this.encoding = encoding;
    }

    /**
     * Logs a command or response and passes it to the listener.
     * @param command text to report
     * @param isCommand true for a command, false for a response
     */
    private void report( String command, boolean isCommand )
    {
        log.info( command );
        if( listener != null ) {
            if( isCommand ) {
                listener.onCommand( command );
            } else {
                listener.onResponse( command );
            }
        }
    }

    private void warn( String message )
    {
        log.warn( message );
        if( listener != null ) {
            listener.onWarning( message );
        }
    }

    /**
     * Deletes a resource.
     * @param path String
     * @throws IOException
     */
    @Override
    public final void delete( String path ) throws IOException, ServiceException
    {
        checkState( true );
        try {
            // A single DELETE on the resolved path, with no trailing-separator attempt as in
            // removeDirectory.
            path = resolvePath( path );
            report( "DELETE '" + path + "': ", true );
            if( !session.delete( path ) ) {
                throw new ServiceException( "Failed: status=" + session.getStatus() );
            }
            report( "Succeeded", false );
        } catch( Exception e )
        {
            handleException( e );
        }
    }

    /**
     * Downloads the remote path into the named local target.
     * @param name String local target
     * @param remotePath String the remote path
     * @param opts DownloadOptions
     * @return always null
     * @exception IOException
     */
    @Override
    public final DownloadResult download( String name, String remotePath, DownloadOptions opts ) throws IOException, ServiceException
    {
        checkState( true );
        transferState.resume();
        try {
            remotePath = resolvePath( remotePath );
            ensureBinaryMode();
            report( "GET " + remotePath + ", Transfer Mode:" + TransferListener.BINARY.getName(), true );
            if( !session.download( remotePath, name, transferState, resume, opts ) ) {
                throw new ServiceException( "Failed: status=" + session.getStatus() );
            }
            report( "Succeeded", false );
        } catch( Exception e )
        {
            handleException( e );
            return null;
        } finally
        {
            resume = false;
        }
        return null;
    }

    /** Sets the line separator handed to the session. */
    @Override
    public final void setLineSeparator( String separator )
    {
        this.lineSeparator = separator;
    }

    @Override
    public final FileProperties getFileProperties( String filename ) throws IOException, ServiceException
    {
        // Callers get an unchecked exception here, not the ServiceException used by the other
        // unsupported operations.
        throw new UnsupportedOperationException( "Not supported yet." );
    }
}
