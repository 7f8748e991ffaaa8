package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileEntryParser;
import org.apache.commons.net.ftp.parser.DefaultFTPFileEntryParserFactory;
import org.apache.commons.net.ftp.parser.MLSxEntryParser;
import org.apache.commons.net.io.FromNetASCIIInputStream;
import org.apache.commons.net.io.ToNetASCIIOutputStream;

/**
 * FTP and FTPS implementation of {@link FtpSession}: protocol 1 is plain FTP, 2 FTPS with implicit
 * TLS, 3 explicit AUTH SSL and 4 explicit AUTH TLS. Commands go over the control connection; each
 * listing and transfer opens a {@link DataConnection}, passive unless the site's property "passive"
 * is "false". FTPS protects the data connections too (PROT P).
 */
public class FtpClient extends SessionBase
{
    /** Logs the commands, responses and warnings. */
    private static Log log = LogFactory.getLog( FtpClient.class );

    private static final Pattern PASV_REPLY = Pattern.compile( "(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)" );

    private Socket controlSocket = null;
    private BufferedReader reader;
    private Writer writer;
    private boolean loggedIn = false;

    /** Connection parameters of the server. */
    private ConnectionInfo connectionParams = null;

    /** Character encoding of commands and responses. */
    private String encoding = "UTF-8";

    private ConnectionMode connectMode = ConnectionMode.PASV;

    /** Parses the listing text; MLSD listings when the server offers them. */
    private FTPFileEntryParser parser;
    private boolean machineListing = false;

    /** Whether the server tells a file's time to the second (MDTM). */
    private boolean fileTimes = false;

    private int replyCode;
    private String replyText = "";

    /** Whether the protocol code is one of the FTPS codes. */
    static boolean isSecure( ConnectionInfo info )
    {
        return info.protocol == Protocols.FTPS_IMPLICIT || info.protocol == Protocols.FTPS_SSL || info.protocol == Protocols.FTPS_TLS;
    }

    /**
     * Wraps the sockets of an FTPS session in TLS: the control connection and, after PROT P, every
     * data connection. Sockets of plain FTP sites are returned as they are. The server certificate
     * is not checked.
     */
    public static class SocketWrapper
    {
        private SSLContext context;

        private synchronized SSLContext getContext() throws Exception
        {
            if( context == null ) {
                context = SSLContext.getInstance( "TLS" );
                context.init( null, new TrustManager[] { new X509TrustManager() {
                    @Override
                    public void checkClientTrusted( X509Certificate[] chain, String authType ) {}

                    @Override
                    public void checkServerTrusted( X509Certificate[] chain, String authType ) {}

                    @Override
                    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[ 0 ]; }
                } }, null );
            }
            return context;
        }

        /**
         * @param settings the site; its host and port name the TLS session, so that data connections
         * can resume the session of the control connection
         * @param clientMode true for the client side of the handshake
         */
        public Socket wrap( ConnectionInfo settings, Socket socket, boolean clientMode ) throws Exception
        {
            if( !isSecure( settings ) ) {
                return socket;
            }
            SSLSocket ssl = ( SSLSocket ) getContext().getSocketFactory().createSocket( socket, settings.getHost(), settings.getPort(), true );
            ssl.setUseClientMode( clientMode );
            return ssl;
        }
    }

    public FtpClient()
    {
        super( "FTP", "server" );
    }

    /**
     * Set timeout for all connection streams in milliseconds.
     */
    @Override
    public final void setTimeout( int timeout ) throws IOException, ServiceException
    {
        this.timeout = timeout;
        if( controlSocket != null ) {
            controlSocket.setSoTimeout( timeout );
        }
    }

    /**
     * Connects to the server and logs in. FTPS sites secure the control connection, implicitly on
     * connect or after AUTH, and protect the data connections.
     */
    @Override
    public final void connect() throws IOException, ServiceException
    {
        checkState( false );
        String server = connectionParams.getHost();
        int port = connectionParams.getPort();
        report( "Connecting to " + server + ", Port=" + port, true );
        controlSocket = new Socket();
        try {
            controlSocket.connect( new InetSocketAddress( server, port ), timeout );
            controlSocket.setSoTimeout( timeout );
            if( connectionParams.protocol == Protocols.FTPS_IMPLICIT ) {
                secureControl();
            } else {
                openStreams();
            }
            expect( readReply(), 2 );
            if( connectionParams.protocol == Protocols.FTPS_SSL || connectionParams.protocol == Protocols.FTPS_TLS ) {
                int code = command( connectionParams.protocol == Protocols.FTPS_SSL ? "AUTH SSL" : "AUTH TLS" );
                if( code != 234 && code != 334 ) {
                    throw new ServiceException( "The server refused TLS: " + replyText );
                }
                secureControl();
            }
            int code = command( "USER " + connectionParams.getUsername() );
            if( code == 331 ) {
                code = command( "PASS " + connectionParams.getPassword() );
            }
            if( code != 230 && code != 202 ) {
                throw new ServiceException( "Login failed for user " + connectionParams.getUsername() + " at " + server + ":" + port + ": " + replyText );
            }
            if( isSecure( connectionParams ) ) {
                command( "PBSZ 0" );
                expect( command( "PROT P" ), 2 );
            }
            String system = command( "SYST" ) == 215 ? replyText.substring( 4 ) : "UNIX";
            boolean features = command( "FEAT" ) == 211;
            machineListing = features && replyText.toUpperCase().contains( " MLST" );
            fileTimes = features && replyText.toUpperCase().contains( " MDTM" );
            try {
                parser = machineListing ? MLSxEntryParser.getInstance() : new DefaultFTPFileEntryParserFactory().createFileEntryParser( system );
            } catch( RuntimeException e ) {
                // a system type the parsers do not know gets the UNIX parser
                parser = new DefaultFTPFileEntryParserFactory().createUnixFTPEntryParser();
            }
            expect( command( "TYPE I" ), 2 );
            connectMode = "false".equalsIgnoreCase( properties().getProperty( "passive" ) ) ? ConnectionMode.ACTIVE : ConnectionMode.PASV;
            loggedIn = true;
            if( connectionParams.path != null && connectionParams.path.length() > 0 ) {
                changeDirectory( connectionParams.path );
            }
            report( "Succeeded", false );
        } catch( Exception e ) {
            closeControl();
            handleException( e );
        }
    }

    private java.util.Properties properties()
    {
        return connectionParams instanceof CacheMeta ? ( ( CacheMeta ) connectionParams ).properties : new java.util.Properties();
    }

    /** Puts the control connection into TLS and starts the handshake. */
    private void secureControl() throws Exception
    {
        SSLSocket ssl = ( SSLSocket ) Settings.getInstance().getSocketWrapper().wrap( connectionParams, controlSocket, true );
        ssl.startHandshake();
        controlSocket = ssl;
        openStreams();
    }

    private void openStreams() throws IOException
    {
        reader = new BufferedReader( new InputStreamReader( controlSocket.getInputStream(), encoding ) );
        writer = new OutputStreamWriter( controlSocket.getOutputStream(), encoding );
    }

    private void closeControl()
    {
        loggedIn = false;
        if( controlSocket != null ) {
            try {
                controlSocket.close();
            } catch( IOException e ) {
                // dropped anyway
            }
        }
        controlSocket = null;
    }

    /** Reads one reply, all lines of a multi-line reply, and returns its code. */
    private int readReply() throws IOException
    {
        String line = reader.readLine();
        if( line == null ) {
            throw new IOException( "Connection closed by the server" );
        }
        StringBuilder text = new StringBuilder( line );
        if( line.length() > 3 && line.charAt( 3 ) == '-' ) {
            String end = line.substring( 0, 3 ) + " ";
            do {
                line = reader.readLine();
                if( line == null ) {
                    throw new IOException( "Connection closed by the server" );
                }
                text.append( '\n' ).append( line );
            } while( !line.startsWith( end ) );
        }
        replyText = text.toString();
        try {
            replyCode = Integer.parseInt( line.substring( 0, 3 ) );
        } catch( RuntimeException e ) {
            throw new IOException( "Malformed reply: " + replyText );
        }
        report( replyText, false );
        return replyCode;
    }

    /** Sends a command and returns the code of its reply. */
    private int command( String command ) throws IOException
    {
        report( command.startsWith( "PASS " ) ? "PASS ********" : command, true );
        writer.write( command + "\r\n" );
        writer.flush();
        return readReply();
    }

    /** Throws the reply as a ServiceException unless its code is of the given class (2 for 2xx). */
    private void expect( int code, int replyClass ) throws ServiceException
    {
        if( code / 100 != replyClass ) {
            throw new ServiceException( replyText );
        }
    }

    /**
     * Opens the data connection for a command and sends the command: passive connects to the
     * address of the PASV reply, active listens on the control connection's local address. A
     * restart offset above 0 is sent (REST) just before the command.
     */
    private DataConnection openData( String command, long offset ) throws IOException, ServiceException
    {
        DataConnection data;
        if( connectMode == ConnectionMode.PASV ) {
            expect( command( "PASV" ), 2 );
            Matcher m = PASV_REPLY.matcher( replyText );
            if( !m.find() ) {
                throw new ServiceException( "Malformed PASV reply: " + replyText );
            }
            String host = m.group( 1 ) + "." + m.group( 2 ) + "." + m.group( 3 ) + "." + m.group( 4 );
            int port = Integer.parseInt( m.group( 5 ) ) * 256 + Integer.parseInt( m.group( 6 ) );
            Socket socket = new Socket();
            try {
                socket.connect( new InetSocketAddress( host, port ), timeout );
                data = new SocketConnection( socket, connectionParams );
            } catch( Exception e ) {
                socket.close();
                handleException( e );
                return null;
            }
        } else {
            ServerSocket server = new ServerSocket( 0, 1, controlSocket.getLocalAddress() );
            byte[] a = controlSocket.getLocalAddress().getAddress();
            int port = server.getLocalPort();
            try {
                expect( command( "PORT " + ( a[ 0 ] & 0xff ) + "," + ( a[ 1 ] & 0xff ) + "," + ( a[ 2 ] & 0xff ) + "," + ( a[ 3 ] & 0xff ) + ","
                        + ( port >> 8 ) + "," + ( port & 0xff ) ), 2 );
            } catch( ServiceException e ) {
                server.close();
                throw e;
            }
            if( isSecure( connectionParams ) ) {
                data = new ServerConnection2( server, connectionParams );
            } else {
                data = new ServerConnection( server );
            }
        }
        data.setTimeout( timeout );
        if( offset > 0 && command( "REST " + offset ) != 350 ) {
            data.close();
            throw new ServiceException( replyText );
        }
        int code = command( command );
        if( code != 125 && code != 150 ) {
            data.close();
            throw new ServiceException( replyText );
        }
        return data;
    }

    /**
     * Sends the transfer type for the file: ASCII when its extension is on the filters' ASCII
     * list, else binary. True for ASCII.
     */
    private boolean sendType( String path ) throws IOException, ServiceException
    {
        boolean ascii = FilterRules.getInstance().isAscii( path );
        expect( command( ascii ? "TYPE A" : "TYPE I" ), 2 );
        return ascii;
    }

    /** Closes the data connection and reads the reply that ends the transfer. */
    private void closeData( DataConnection data ) throws IOException, ServiceException
    {
        data.close();
        expect( readReply(), 2 );
    }

    /** Closes the data connection after a failed transfer and reads whatever reply comes. */
    private void abortData( DataConnection data )
    {
        try {
            data.close();
            readReply();
        } catch( IOException e ) {
            log.debug( "Failed to end the transfer: " + e.getMessage() );
        }
    }

    /** Copies in to out, telling the transfer state and the callback how far it got. */
    private long copy( InputStream in, OutputStream out, long done, ProgressListener callback ) throws IOException, CancelException
    {
        byte[] buf = new byte[ 0x8000 ];
        int n;
        transferState.resume();
        while( ( n = in.read( buf ) ) > 0 ) {
            out.write( buf, 0, n );
            done += n;
            transferState.tryAdvance( done );
            if( callback != null ) {
                callback.onProgress( done );
            }
        }
        out.flush();
        return done;
    }

    /**
     * Gets the file size.
     */
    @Override
    public final long getFileSize( String filename ) throws IOException, ServiceException
    {
        checkState( true );
        expect( command( "SIZE " + filename ), 2 );
        try {
            return Long.parseLong( replyText.substring( 4 ).trim() );
        } catch( NumberFormatException e ) {
            throw new ServiceException( "Malformed SIZE reply: " + replyText );
        }
    }

    /**
     * Sets the transfer mode; the given mode is ignored and binary mode is used.
     */
    @Override
    public final void setTransferType( TransferListener transferMode ) throws IOException, ServiceException
    {
        if( isLoggedIn() ) {
            expect( command( "TYPE I" ), 2 );
        }
    }

    /**
     * Sets the connection parameters.
     */
    @Override
    public final void setConnectionInfo( ConnectionInfo logger ) throws IOException, ServiceException
    {
        this.connectionParams = logger;
    }

    @Override
    public final ConnectionInfo getConnectionInfo()
    {
        return connectionParams;
    }

    /**
     * Uploads the data of the entry to the remote path. A resumed upload appends what the remote
     * file lacks.
     * @return always null
     */
    @Override
    public final RemoteStream upload( FileNode entry, String remotePath, boolean overwrite, ProgressCallback listener ) throws IOException, ServiceException
    {
        checkState( true );
        try {
            long offset = 0;
            if( resume ) {
                offset = getFileSize( remotePath );
            }
            InputStream in = entry.getInputStream();
            try {
                long skipped = 0;
                while( skipped < offset ) {
                    long n = in.skip( offset - skipped );
                    if( n <= 0 ) {
                        break;
                    }
                    skipped += n;
                }
                boolean ascii = sendType( remotePath );
                DataConnection data = openData( ( offset > 0 ? "APPE " : "STOR " ) + remotePath, 0 );
                try {
                    copy( in, ascii ? new ToNetASCIIOutputStream( data.getOutputStream() ) : data.getOutputStream(), offset, listener );
                } catch( IOException | CancelException e ) {
                    abortData( data );
                    throw e;
                }
                closeData( data );
            } finally {
                in.close();
            }
            report( "Succeeded", false );
        } catch( CancelException e ) {
            throw new ServiceException( "Transfer cancelled", e );
        } catch( Exception e ) {
            handleException( e );
        } finally {
            resume = false;
        }
        return null;
    }

    /**
     * Downloads the remote path into the named local target. A resumed download appends to the
     * local file from its length on.
     * @return always null
     */
    @Override
    public final DownloadResult download( String name, String remotePath, DownloadOptions opts ) throws IOException, ServiceException
    {
        checkState( true );
        try {
            File local = new File( name );
            long offset = resume && local.isFile() ? local.length() : 0;
            boolean ascii = sendType( remotePath );
            DataConnection data = openData( "RETR " + remotePath, offset );
            OutputStream out = null;
            try {
                out = new FileOutputStream( local, offset > 0 );
                copy( ascii ? new FromNetASCIIInputStream( data.getInputStream() ) : data.getInputStream(), out, offset, null );
                out.close();
            } catch( IOException | CancelException e ) {
                if( out != null ) {
                    out.close();
                }
                abortData( data );
                throw e;
            }
            closeData( data );
            report( "Succeeded", false );
        } catch( CancelException e ) {
            throw new ServiceException( "Transfer cancelled", e );
        } catch( Exception e ) {
            handleException( e );
        } finally {
            resume = false;
        }
        return null;
    }

    /** The text lines of a listing command sent over a data connection. */
    private List<String> readListing( String command ) throws IOException, ServiceException
    {
        DataConnection data = openData( command, 0 );
        List<String> lines = new ArrayList<String>();
        try {
            BufferedReader in = new BufferedReader( new InputStreamReader( data.getInputStream(), encoding ) );
            String line;
            while( ( line = in.readLine() ) != null ) {
                lines.add( line );
            }
        } catch( IOException e ) {
            abortData( data );
            throw e;
        }
        closeData( data );
        return lines;
    }

    /**
     * Listing the file content of a remote path; null lists the current directory.
     */
    @Override
    public final RemoteFile[] listEntries( String remotePath ) throws IOException, ServiceException, ParseException
    {
        checkState( true );
        String dir = remotePath != null ? remotePath : getCurrentDirectory();
        List<String> lines = readListing( machineListing ? "MLSD " + dir : "LIST " + dir );
        lines = parser.preParse( lines );
        List<RemoteFile> fileList = new ArrayList<RemoteFile>( lines.size() );
        String prefix = dir.endsWith( "/" ) ? dir : dir + "/";
        for( String line : lines ) {
            FTPFile child = parser.parseFTPEntry( line );
            // a machine listing may name the listed directory and its parent (cdir, pdir)
            if( child == null || machineListing && line.toLowerCase().matches( "(?s).*type=[cp]dir;.*" ) ) {
                continue;
            }
            String childname = child.getName();
            if( childname == null || childname.equals( "." ) || childname.equals( ".." ) || childname.equals( "" ) ) {
                continue;
            }
            // 2 is a directory, 3 a link, 1 a file
            short ftype = ( short ) ( child.isDirectory() ? 2 : child.isSymbolicLink() ? 3 : 1 );
            Date d = child.getTimestamp() != null ? child.getTimestamp().getTime() : null;
            // LIST tells the time to the minute at best; MDTM tells a file's to the second
            if( !machineListing && fileTimes && ftype == 1 && command( "MDTM " + prefix + childname ) == 213 ) {
                d = utc().parse( replyText.substring( 4, 18 ) );
            }
            RemoteFile f = RemoteFile.create( ftype, childname, prefix + childname, child.getSize(), d );
            // a machine listing tells the permission bits only in a unix.mode fact
            if( !machineListing || line.toLowerCase().contains( "unix.mode=" ) ) {
                f.setPermissions( permissions( child ) );
            }
            if( child.isSymbolicLink() ) {
                f.setLinkName( child.getLink() );
            }
            fileList.add( f );
        }
        report( "Succeeded", false );
        return fileList.toArray( new RemoteFile[ fileList.size() ] );
    }

    /** The permissions of a listed entry as text, rwxr-xr-x. */
    private static String permissions( FTPFile file )
    {
        StringBuilder sb = new StringBuilder();
        int[] access = { FTPFile.USER_ACCESS, FTPFile.GROUP_ACCESS, FTPFile.WORLD_ACCESS };
        for( int a : access ) {
            sb.append( file.hasPermission( a, FTPFile.READ_PERMISSION ) ? 'r' : '-' );
            sb.append( file.hasPermission( a, FTPFile.WRITE_PERMISSION ) ? 'w' : '-' );
            sb.append( file.hasPermission( a, FTPFile.EXECUTE_PERMISSION ) ? 'x' : '-' );
        }
        return sb.toString();
    }

    /**
     * Lists a directory: the raw LIST lines when full, else the names (NLST).
     */
    @Override
    public final String[] listNames( String path, boolean full ) throws IOException, ServiceException
    {
        checkState( true );
        String arg = path != null ? " " + path : "";
        List<String> lines = readListing( ( full ? "LIST" : "NLST" ) + arg );
        return lines.toArray( new String[ lines.size() ] );
    }

    @Override
    public final void rename( String path, String newPath ) throws IOException, ServiceException
    {
        checkState( true );
        int code = command( "RNFR " + path );
        if( code != 350 ) {
            throw new ServiceException( replyText );
        }
        expect( command( "RNTO " + newPath ), 2 );
    }

    /** Deletes a file. */
    @Override
    public final void delete( String path ) throws IOException, ServiceException
    {
        checkState( true );
        expect( command( "DELE " + path ), 2 );
    }

    /** Deletes a directory. */
    @Override
    public final void removeDirectory( String path ) throws IOException, ServiceException
    {
        checkState( true );
        expect( command( "RMD " + path ), 2 );
    }

    /** Creates a directory, with the given properties when there are any. */
    @Override
    public final void createDirectory( String path, FileFilter2 filter ) throws IOException, ServiceException
    {
        checkState( true );
        expect( command( "MKD " + path ), 2 );
        if( filter != null && filter.properties != null ) {
            setFileProperties( path, filter.properties );
        }
    }

    /**
     * Changes the current directory. If the path does not exist, the previous directory stays.
     */
    @Override
    public final void changeDirectory( String path ) throws IOException, ServiceException
    {
        checkState( true );
        if( command( "CWD " + path ) / 100 != 2 ) {
            warn( "Info: Path not found. " + replyText );
        }
    }

    /**
     * Gets the current directory
     */
    @Override
    public final String getCurrentDirectory() throws IOException, ServiceException
    {
        checkState( true );
        expect( command( "PWD" ), 2 );
        int first = replyText.indexOf( '"' );
        int last = replyText.lastIndexOf( '"' );
        if( first < 0 || last <= first ) {
            return replyText.substring( 4 ).trim();
        }
        return replyText.substring( first + 1, last ).replace( "\"\"", "\"" );
    }

    /**
     * Disconnects the session from the server.
     */
    @Override
    public final void logout() throws IOException, ServiceException
    {
        report( "Disconnect", true );
        try {
            if( controlSocket != null && loggedIn ) {
                command( "QUIT" );
            }
        } catch( IOException e ) {
            return;
        } finally {
            closeControl();
        }
    }

    /**
     * Reloads the current directory of the session.
     */
    @Override
    public final void reloadDirectory() throws IOException, ServiceException
    {
        checkState( true );
        expect( command( "CWD " + getCurrentDirectory() ), 2 );
    }

    /**
     * Sends a raw command and returns the server's reply.
     */
    @Override
    public final String getReply( String query ) throws ServiceException, IOException
    {
        checkState( true );
        command( query );
        return replyText;
    }

    /**
     * Connection status.
     */
    @Override
    public final boolean isLoggedIn()
    {
        try {
            return controlSocket != null && loggedIn && ReflectiveSocketCheck.isConnected( controlSocket );
        } catch( IOException e ) {
            return false;
        }
    }

    /** The time format of MDTM and MFMT. */
    private static SimpleDateFormat utc()
    {
        SimpleDateFormat format = new SimpleDateFormat( "yyyyMMddHHmmss" );
        format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
        return format;
    }

    /**
     * Sets the last modification time of a file (MFMT, or MDTM with a time where MFMT is unknown).
     */
    @Override
    public final void setModificationTime( String path, Date modificationTime ) throws IOException, ServiceException
    {
        checkState( true );
        String time = utc().format( modificationTime );
        int code = command( "MFMT " + time + " " + path );
        if( code == 500 || code == 502 ) {
            code = command( "MDTM " + time + " " + path );
        }
        expect( code, 2 );
    }

    /**
     * Gets the features the server offers (FEAT).
     */
    @Override
    public final String[] listFeatures() throws IOException, ServiceException
    {
        checkState( true );
        List<String> features = new ArrayList<String>();
        if( command( "FEAT" ) == 211 ) {
            String[] lines = replyText.split( "\n" );
            for( int i = 1; i < lines.length - 1; i++ ) {
                features.add( lines[ i ].trim() );
            }
        }
        return features.toArray( new String[ features.size() ] );
    }

    /**
     * Sets the permissions of a file (SITE CHMOD).
     */
    @Override
    public final void setFileProperties( String path, FileProperties permParams ) throws IOException, ServiceException
    {
        checkState( true );
        expect( command( "SITE CHMOD " + permParams.getOctal() + " " + path ), 2 );
    }

    /**
     * Sets the encoding type of commands and responses.
     */
    @Override
    public final void setEncoding( String encoding ) throws ServiceException
    {
        this.encoding = encoding;
        if( controlSocket != null ) {
            try {
                openStreams();
            } catch( IOException e ) {
                throw new ServiceException( e.getMessage(), e );
            }
        }
    }

    /**
     * The permissions of a file, from the listing of its directory.
     */
    @Override
    public final FileProperties getFileProperties( String filename ) throws IOException, ServiceException
    {
        checkState( true );
        int slash = filename.lastIndexOf( '/' );
        String dir = slash < 0 ? null : slash == 0 ? "/" : filename.substring( 0, slash );
        String name = filename.substring( slash + 1 );
        try {
            for( RemoteFile f : listEntries( dir ) ) {
                if( f.getName().equals( name ) ) {
                    return FileProperties.parse( f.getPermissions() );
                }
            }
        } catch( ParseException e ) {
            throw new ServiceException( e.getMessage(), e );
        }
        throw new ServiceException( "Path not found: " + filename );
    }
}
