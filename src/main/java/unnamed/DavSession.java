package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.webdav.lib.PropertyName;
import org.apache.webdav.lib.ResponseEntity;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.methods.PropPatchMethod;
import org.apache.webdav.lib.properties.LockDiscoveryProperty;

/**
 * A resource on a WebDAV server and the session it is reached through (Jakarta Slide's
 * {@link WebdavResource}), with the calls {@link WebDavClient} makes: moving along the server,
 * listing, transfers paced by a {@link TransferLimiter}, and the WebDAV methods by path.
 */
public class DavSession extends WebdavResource
{
    private static Log log = LogFactory.getLog( DavSession.class );

    /** Transfer mode, 2 is binary. */
    public int transferMode = 2;

    /** Line separator for transfers that are not binary. */
    public String lineSeparator = System.getProperty( "line.separator" );

    /** Socket timeout in milliseconds, 0 for none. */
    private int timeout = 0;

    /**
     * Creates the session for the URL; nothing is sent before {@link #setDepth} loads the resource.
     */
    public DavSession( HttpURL url, CacheMeta params, SessionListener listener )
    {
        super( ( HttpClient ) null );
        this.httpURL = url;
    }

    /** A member found while listing; it shares the session's connection. */
    private DavSession( HttpClient client, DavSession parent )
    {
        super( client );
        this.timeout = parent.timeout;
    }

    @Override
    protected WebdavResource createWebdavResource( HttpClient client )
    {
        DavSession child = new DavSession( client, this );
        child.setProxy( proxyHost, proxyPort );
        child.setProxyCredentials( proxyCredentials );
        return child;
    }

    /**
     * Slide names a member after what follows the last slash of its href, which is nothing for a
     * collection's "/docs/"; the hrefs are handed on without that slash.
     */
    @Override
    protected void setWebdavProperties( Enumeration responses ) throws HttpException, IOException
    {
        Vector trimmed = new Vector();
        while( responses.hasMoreElements() ) {
            final ResponseEntity r = ( ResponseEntity ) responses.nextElement();
            trimmed.add( new ResponseEntity()
            {
                public String getHref()
                {
                    String href = r.getHref();
                    return href.length() > 1 && href.endsWith( "/" ) ? href.substring( 0, href.length() - 1 ) : href;
                }

                public int getStatusCode() { return r.getStatusCode(); }

                public Enumeration getProperties() { return r.getProperties(); }

                public Enumeration getHistories() { return r.getHistories(); }

                public Enumeration getWorkspaces() { return r.getWorkspaces(); }
            } );
        }
        super.setWebdavProperties( trimmed.elements() );
    }

    @Override
    public HttpClient getSessionInstance( HttpURL url, boolean reset ) throws IOException
    {
        HttpClient c = super.getSessionInstance( url, reset );
        c.setTimeout( timeout );
        return c;
    }

    /**
     * Loads the properties of the current resource, and of its members down to the given depth.
     */
    public void setDepth( int depth ) throws HttpException, IOException
    {
        try {
            setProperties( depth );
        } catch( HttpException e ) {
            throw statusException( e );
        }
    }

    /** Sets the socket timeout in milliseconds. */
    public void setTimeout( long timeout )
    {
        this.timeout = ( int ) timeout;
        if( client != null ) {
            client.setTimeout( this.timeout );
        }
    }

    /**
     * Moves to the path and loads its properties. A path the server does not have leaves
     * {@link #exists()} false instead of throwing.
     */
    public void changeDirectory( String path ) throws HttpException, IOException
    {
        try {
            setPath( path );
        } catch( HttpException e ) {
            if( e.getReasonCode() != 404 ) {
                throw statusException( e );
            }
            setExistence( false );
        }
    }

    /** Points the session at another URL and loads it. */
    public void reconnect( HttpURL url ) throws HttpException, IOException
    {
        setHttpURL( url );
    }

    public void disconnect() throws IOException
    {
        close();
    }

    /** The members of the current collection, as sessions. */
    public Vector getEntries() throws HttpException, IOException
    {
        WebdavResource[] members;
        try {
            members = listWebdavResources();
        } catch( HttpException e ) {
            throw statusException( e );
        }
        Vector v = new Vector( members.length );
        for( int i = 0; i < members.length; i++ ) {
            v.add( members[ i ] );
        }
        return v;
    }

    public long getContentLength()
    {
        return getGetContentLength();
    }

    public long getLastModified()
    {
        return getGetLastModified();
    }

    public boolean isDirectory()
    {
        return isCollection();
    }

    /** WebDAV has no permission string. */
    public String getPermissions()
    {
        return null;
    }

    /** Status code and text of the latest request. */
    public String getStatus()
    {
        return getStatusMessage();
    }

    /** The same failure, with the status of the request as its message. */
    private HttpException statusException( HttpException e )
    {
        if( e.getMessage() != null ) {
            return e;
        }
        HttpException he = new HttpException( getStatusMessage() );
        he.setReasonCode( e.getReasonCode() );
        he.initCause( e );
        return he;
    }

    /** The name of the resource. */
    @Override
    public String toString()
    {
        return getName();
    }

    public LockDiscoveryProperty getLockDiscovery( String path ) throws HttpException, IOException
    {
        return lockDiscoveryPropertyFindMethod( path );
    }

    public boolean lock( String path, String owner, int timeout, short scope, int depth ) throws HttpException, IOException
    {
        return lockMethod( path, owner, timeout, scope, depth );
    }

    public boolean unlock( String path, String owner ) throws HttpException, IOException
    {
        return unlockMethod( path, owner );
    }

    public boolean rename( String from, String to ) throws HttpException, IOException
    {
        return moveMethod( from, to );
    }

    public boolean copy( String from, String to ) throws HttpException, IOException
    {
        return copyMethod( from, to );
    }

    public boolean delete( String path ) throws HttpException, IOException
    {
        return deleteMethod( path );
    }

    public boolean createDirectory( String path ) throws HttpException, IOException
    {
        return mkcolMethod( path );
    }

    /**
     * Sets (or removes) the properties of the path. Succeeds only when the server applied every
     * property; a property it refuses inside the multistatus answer becomes the status.
     */
    public boolean setProperties( String path, Hashtable properties, boolean set ) throws HttpException, IOException
    {
        setClient();
        PropPatchMethod method = new PropPatchMethod( URIUtil.encodePath( path ) );
        generateIfHeader( method );
        for( Enumeration e = properties.keys(); e.hasMoreElements(); ) {
            PropertyName name = ( PropertyName ) e.nextElement();
            if( set ) {
                method.addPropertyToSet( name.getLocalName(), ( String ) properties.get( name ), "P", name.getNamespaceURI() );
            } else {
                method.addPropertyToRemove( name.getLocalName(), "P", name.getNamespaceURI() );
            }
        }
        generateTransactionHeader( method );
        int status = client.executeMethod( method );
        setStatusCode( status );
        if( status < 200 || status >= 300 ) {
            return false;
        }
        for( Enumeration e = method.getResponses(); e.hasMoreElements(); ) {
            int code = ( ( ResponseEntity ) e.nextElement() ).getStatusCode();
            if( code < 200 || code >= 300 ) {
                setStatusCode( code );
                return false;
            }
        }
        return true;
    }

    /** Sends OPTIONS for the path ("*" for the server); the answer is kept for getAllowedMethods and getDavFeatures. */
    public boolean hasMethod( String path ) throws HttpException, IOException
    {
        return optionsMethod( path );
    }

    public Enumeration getDavFeatures()
    {
        return getDavCapabilities();
    }

    /**
     * Uploads the stream to the path. With resume, the first offset bytes of the stream are skipped
     * and the rest is sent as the range from offset to size. Without overwrite an existing resource
     * is left alone and the upload fails.
     */
    public boolean upload( InputStream in, String path, FlowController flow, boolean overwrite, boolean resume, long offset, long size,
            boolean secure, ProgressCallback callback ) throws HttpException, IOException, CancelException
    {
        setClient();
        PutMethod put = new PutMethod( URIUtil.encodePathQuery( path ) );
        generateIfHeader( put );
        long start = 0;
        if( resume && offset > 0 && offset < size ) {
            start = offset;
            long skipped = 0;
            while( skipped < start ) {
                long n = in.skip( start - skipped );
                if( n <= 0 ) {
                    throw new IOException( "Cannot skip to " + start + " in the local file" );
                }
                skipped += n;
            }
            put.setRequestHeader( "Content-Range", "bytes " + start + "-" + ( size - 1 ) + "/" + size );
        } else if( !overwrite ) {
            put.setRequestHeader( "If-None-Match", "*" );
        }
        long length = size - start;
        put.setRequestContentLength( length <= Integer.MAX_VALUE ? ( int ) length : PutMethod.CONTENT_LENGTH_CHUNKED );
        PacedInputStream body = new PacedInputStream( in, flow, callback, start );
        put.setRequestBody( body );
        try {
            int status = client.executeMethod( put );
            setStatusCode( status );
            return status >= 200 && status < 300;
        } catch( IOException e ) {
            if( body.cancel != null ) {
                throw body.cancel;
            }
            throw e;
        } finally {
            put.releaseConnection();
            in.close();
        }
    }

    /**
     * Downloads the path into the local file. With resume, an existing local file is continued
     * from its length when the server answers the range.
     */
    public boolean download( String path, String localName, FlowController flow, boolean resume, DownloadOptions options )
            throws HttpException, IOException, CancelException
    {
        setClient();
        File local = new File( localName );
        long start = resume && local.exists() ? local.length() : 0;
        GetMethod get = new GetMethod( URIUtil.encodePathQuery( path ) );
        generateTransactionHeader( get );
        if( start > 0 ) {
            get.setRequestHeader( "Range", "bytes=" + start + "-" );
        }
        try {
            int status = client.executeMethod( get );
            setStatusCode( status );
            if( status < 200 || status >= 300 ) {
                return false;
            }
            boolean append = start > 0 && status == 206;
            long done = append ? start : 0;
            InputStream in = get.getResponseBodyAsStream();
            OutputStream out = new FileOutputStream( local, append );
            try {
                byte[] buffer = new byte[ 0x8000 ];
                int n;
                while( in != null && ( n = in.read( buffer ) ) >= 0 ) {
                    out.write( buffer, 0, n );
                    done += n;
                    flow.tryAdvance( done );
                }
            } finally {
                out.close();
            }
            return true;
        } finally {
            get.releaseConnection();
        }
    }

    /** Request body that reports each read to the transfer's pacing and progress. */
    private static final class PacedInputStream extends FilterInputStream
    {
        private final FlowController flow;
        private final ProgressCallback callback;
        private long done;
        CancelException cancel;

        PacedInputStream( InputStream in, FlowController flow, ProgressCallback callback, long done )
        {
            super( in );
            this.flow = flow;
            this.callback = callback;
            this.done = done;
        }

        @Override
        public int read() throws IOException
        {
            byte[] b = new byte[ 1 ];
            return read( b, 0, 1 ) < 0 ? -1 : b[ 0 ] & 0xff;
        }

        @Override
        public int read( byte[] b, int off, int len ) throws IOException
        {
            int n = super.read( b, off, len );
            if( n > 0 ) {
                done += n;
                try {
                    flow.tryAdvance( done );
                } catch( CancelException e ) {
                    cancel = e;
                    log.debug( "upload cancelled" );
                    throw new IOException( "Transfer cancelled" );
                }
                if( callback != null ) {
                    callback.onProgress( done );
                }
            }
            return n;
        }
    }
}
