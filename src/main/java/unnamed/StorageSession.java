package unnamed;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What the S3 and Glacier sessions share: paths kept by the session itself, /container/name, and
 * the {@link FtpSession} members such a service has no use for.
 */
abstract class StorageSession extends SessionBase
{
    /** Connection parameters of the service. */
    CacheMeta connectionParams = null;

    /** Current path, "/" or /container[/folder]. */
    String currentPath = "/";

    private String encoding = "UTF-8";

    StorageSession( String client )
    {
        super( client, "service" );
    }

    /**
     * Set timeout for all connection streams in milliseconds; it applies from the next connect.
     */
    @Override
    public final void setTimeout( int timeout ) throws IOException, ServiceException
    {
        this.timeout = timeout;
    }

    /**
     * The absolute form of a path: relative to the current path, without ".", ".." and doubled or
     * trailing slashes.
     */
    String resolvePath( String path )
    {
        if( path == null ) {
            return currentPath;
        }
        String p = path.replace( '\\', '/' );
        if( !p.startsWith( "/" ) ) {
            p = currentPath + "/" + p;
        }
        List<String> parts = new ArrayList<String>();
        for( String s : p.split( "/" ) ) {
            if( s.length() == 0 || s.equals( "." ) ) {
                continue;
            }
            if( s.equals( ".." ) ) {
                if( !parts.isEmpty() ) {
                    parts.remove( parts.size() - 1 );
                }
                continue;
            }
            parts.add( s );
        }
        return "/" + String.join( "/", parts );
    }

    /**
     * Has no effect; the data is stored as it is.
     */
    @Override
    public final void setTransferType( TransferListener transferMode ) throws IOException, ServiceException
    {
    }

    /**
     * Sets the connection parameters.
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

    /**
     * Lists the names of the entries in a directory.
     */
    @Override
    public final String[] listNames( String path, boolean full ) throws IOException, ServiceException
    {
        try {
            RemoteFile[] list = listEntries( path );
            String[] names = new String[ list.length ];
            for( int i = 0; i < list.length; i++ ) {
                names[ i ] = list[ i ].getName();
            }
            return names;
        } catch( ParseException e ) {
            throw new ServiceException( e.getMessage(), e );
        }
    }

    /**
     * Gets the current directory
     */
    @Override
    public final String getCurrentDirectory() throws IOException, ServiceException
    {
        checkState( true );
        return currentPath;
    }

    /**
     * Reloads the current directory of the session.
     */
    @Override
    public final void reloadDirectory() throws IOException, ServiceException
    {
        checkState( true );
        changeDirectory( currentPath );
    }

    /**
     * Raw commands are not supported.
     */
    @Override
    public final String getReply( String query ) throws ServiceException, IOException
    {
        checkState( true );
        throw new ServiceException( "Operation not supported" );
    }

    /**
     * The service keeps the time of each file itself.
     */
    @Override
    public final void setModificationTime( String path, Date modificationTime ) throws IOException, ServiceException
    {
        checkState( true );
        throw new ServiceException( "Operation not supported" );
    }

    /**
     * Not supported.
     */
    @Override
    public final void setFileProperties( String path, FileProperties permParams ) throws IOException, ServiceException
    {
        checkState( true );
        throw new ServiceException( "Operation not supported" );
    }

    /**
     * Sets the encoding of commands and responses.
     */
    @Override
    public final void setEncoding( String encoding ) throws ServiceException
    {
        this.encoding = encoding;
    }

    /**
     * Not supported.
     */
    @Override
    public final FileProperties getFileProperties( String filename ) throws IOException, ServiceException
    {
        checkState( true );
        throw new ServiceException( "Operation not supported" );
    }
}
