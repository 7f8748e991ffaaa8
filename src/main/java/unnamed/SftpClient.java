/*
 * Adapts the JSch library to the program's session interface so that file operations run over
 * SFTP. connect opens an SSH session with password log-in and then an SFTP channel on it. Most
 * later operations go through that channel, but getReply opens a short-lived exec channel on the
 * same session. The session, channel, timeout and file name encoding are shared state: setTimeout
 * and setEncoding take effect at once on a live connection and are also kept for the next connect.
 * logout or a failed connect drops both session and channel together. Transfers report progress
 * through the inner Monitor, which also carries cancellation back to upload and download.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

/**
 * SFTP implementation of {@link FtpSession} (protocol 5) over an SSH session with password
 * log-in. Raw commands run on the server through an SSH exec channel. The server's host key is
 * not checked.
 */
public class SftpClient extends SessionBase
{
    /**
     * Null until connect creates it, and null again after disconnect; getReply opens its exec
     * channels on it.
     */
    private Session session = null;
    /**
     * Assigned only once the channel has connected, so a non-null value means a connected channel;
     * isLoggedIn relies on this.
     */
    private ChannelSftp sftp = null;

    /** Connection parameters of the server. */
    private ConnectionInfo connectionParams = null;

    /** Encoding of file names; null keeps the channel's own. */
    private String encoding = null;

    public SftpClient()
    {
        super( "SFTP", "server" );
    }

    /**
     * Set timeout for all connection streams in milliseconds.
     */
    @Override
    public final void setTimeout( int timeout ) throws IOException, ServiceException
    {
        // Stored first so that a later connect uses it even when no session exists yet.
        this.timeout = timeout;
        if( session != null ) {
            try {
                session.setTimeout( timeout );
            } catch( JSchException e ) {
                handleException( e );
            }
        }
    }

    /**
     * Connects to the server, logs in with the password and opens the SFTP channel.
     */
    @Override
    public final void connect() throws IOException, ServiceException
    {
        checkState( false );
        String server = connectionParams.getHost();
        int port = connectionParams.getPort();
        report( "Connecting to " + server + ", Port=" + port, true );
        try {
            // A fresh JSch instance is used for each connect, and the session is kept in the field
            // before connecting so that disconnect can release it if any later step fails.
            session = new JSch().getSession( connectionParams.getUsername(), server, port );
            session.setPassword( connectionParams.getPassword().getBytes( StandardCharsets.UTF_8 ) );
            session.setConfig( "StrictHostKeyChecking", "no" );
            session.setConfig( "PreferredAuthentications", "password" );
            // The same timeout is the socket read timeout here and the connect limit for both the
            // session and the channel below.
            session.setTimeout( timeout );
            try {
                session.connect( timeout );
            } catch( JSchException e ) {
                // A message starting with "Auth fail" marks a rejected log-in, and only that case
                // becomes a ServiceException naming user, host and port; every other JSchException
                // is rethrown unchanged to the outer catch.
                if( e.getMessage() != null && e.getMessage().startsWith( "Auth fail" ) ) {
                    throw new ServiceException( "Login failed for user " + connectionParams.getUsername() + " at " + server + ":" + port + ": " + e.getMessage(), e );
                }
                throw e;
            }
            ChannelSftp channel = ( ChannelSftp ) session.openChannel( "sftp" );
            channel.connect( timeout );
            // The field is set only after channel.connect returns, so no other method sees a
            // channel that failed to connect.
            sftp = channel;
            // An encoding chosen through setEncoding before connecting is applied here; an unknown
            // charset name throws and makes the whole connect fail through the catch below.
            if( encoding != null ) {
                sftp.setFilenameEncoding( Charset.forName( encoding ) );
            }
            // Runs only after sftp is set, because changeDirectory works through the channel; a
            // missing start folder only produces a warning, so the connection still succeeds.
            if( connectionParams.path != null && connectionParams.path.length() > 0 ) {
                changeDirectory( connectionParams.path );
            }
            report( "Succeeded", false );
        } catch( Exception e ) {
            // Any failure, a rejected password included, first tears down what was opened so the
            // client is back to the unconnected state, and only then is the exception passed on.
            disconnect();
            handleException( e );
        }
    }

    /**
     * Closes the channel before the session that carries it and nulls both fields in any case, so
     * it can run repeatedly and after a partial connect.
     */
    private void disconnect()
    {
        if( sftp != null ) {
            sftp.disconnect();
        }
        if( session != null ) {
            session.disconnect();
        }
        sftp = null;
        session = null;
    }

    /**
     * Gets the file size.
     */
    @Override
    public final long getFileSize( String filename ) throws IOException, ServiceException
    {
        checkState( true );
        try {
            // stat follows symbolic links, so for a link this returns the size of its target.
            return sftp.stat( filename ).getSize();
        } catch( SftpException e ) {
            handleException( e );
            // Reached only when handleException returns without throwing; callers then see 0.
            return 0;
        }
    }

    /**
     * Has no effect; SFTP transfers are binary.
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
        this.connectionParams = logger;
    }

    @Override
    public final ConnectionInfo getConnectionInfo()
    {
        return connectionParams;
    }

    /** Tells the transfer state and the callback how far a transfer got; stops it when paused. */
    private final class Monitor implements SftpProgressMonitor
    {
        private final ProgressListener callback;
        /**
         * Running total of bytes: JSch passes each chunk's size to count, so the sum is the bytes
         * moved by this call.
         */
        private long done;
        /**
         * Set when the transfer state refused to advance; upload and download read it after the
         * JSch call returns to tell a stopped transfer from a finished one.
         */
        boolean cancelled = false;

        Monitor( ProgressListener callback )
        {
            this.callback = callback;
        }

        @Override
        public void init( int op, String src, String dest, long max ) {}

        @Override
        public boolean count( long count )
        {
            // Example: chunks of 32768 and then 16384 bytes give totals of 32768 and then 49152,
            // which is what tryAdvance and the callback receive.
            done += count;
            try {
                // If tryAdvance throws CancelException, returning false stops the JSch transfer,
                // and the callback is not told about this chunk.
                transferState.tryAdvance( done );
            } catch( CancelException e ) {
                cancelled = true;
                return false;
            }
            if( callback != null ) {
                callback.onProgress( done );
            }
            return true;
        }

        @Override
        public void end() {}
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
        report( "PUT " + remotePath, true );
        try {
            // The shared transfer state is resumed before a new Monitor starts reporting to it.
            transferState.resume();
            Monitor monitor = new Monitor( listener );
            // The entry's stream is closed in the finally whether put succeeds, fails or is
            // stopped.
            InputStream in = entry.getInputStream();
            try {
                // RESUME makes JSch skip as many bytes of the stream as the remote file already
                // holds and append the rest: with 1000 bytes on the server, sending starts at byte
                // 1000. Otherwise the remote file is replaced.
                sftp.put( in, remotePath, monitor, resume ? ChannelSftp.RESUME : ChannelSftp.OVERWRITE );
            } finally {
                in.close();
            }
            // Checked after the stream is closed, so a stopped upload ends as an error and not as
            // a success report.
            if( monitor.cancelled ) {
                throw new ServiceException( "Transfer cancelled" );
            }
            report( "Succeeded", false );
        } catch( Exception e ) {
            handleException( e );
        } finally {
            // The resume flag covers one transfer only; it is cleared here whether the transfer
            // succeeded, failed or was cancelled.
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
        report( "GET " + remotePath, true );
        try {
            transferState.resume();
            Monitor monitor = new Monitor( null );
            // Here name is the local target path; with RESUME, the local file's current length
            // becomes the offset requested from the server.
            sftp.get( remotePath, name, monitor, resume ? ChannelSftp.RESUME : ChannelSftp.OVERWRITE );
            if( monitor.cancelled ) {
                throw new ServiceException( "Transfer cancelled" );
            }
            report( "Succeeded", false );
        } catch( Exception e ) {
            handleException( e );
        } finally {
            resume = false;
        }
        return null;
    }

    /** The entries of a directory, without "." and "..". */
    private List<ChannelSftp.LsEntry> ls( String path ) throws IOException, ServiceException
    {
        List<ChannelSftp.LsEntry> entries = new ArrayList<ChannelSftp.LsEntry>();
        try {
            // A null path lists the channel's current directory; the returned Vector can contain
            // the "." and ".." entries that the loop drops.
            Vector<ChannelSftp.LsEntry> list = sftp.ls( path != null ? path : sftp.pwd() );
            for( ChannelSftp.LsEntry e : list ) {
                if( !e.getFilename().equals( "." ) && !e.getFilename().equals( ".." ) ) {
                    entries.add( e );
                }
            }
        } catch( SftpException e ) {
            // If handleException returns, the method returns an empty list.
            handleException( e );
        }
        return entries;
    }

    /**
     * Listing the file content of a remote path; null lists the current directory.
     */
    @Override
    public final RemoteFile[] listEntries( String remotePath ) throws IOException, ServiceException, ParseException
    {
        checkState( true );
        report( "LIST " + remotePath, true );
        try {
            // The directory is resolved once so that the prefix and the listing agree; a null path
            // means the channel's current directory.
            String dir = remotePath != null ? remotePath : sftp.pwd();
            // Avoids a double slash: "/" gives the prefix "/", and "/home" gives "/home/".
            String prefix = dir.endsWith( "/" ) ? dir : dir + "/";
            List<RemoteFile> fileList = new ArrayList<RemoteFile>();
            for( ChannelSftp.LsEntry child : ls( dir ) ) {
                SftpATTRS attrs = child.getAttrs();
                // 2 is a directory, 3 a link, 1 a file
                short ftype = ( short ) ( attrs.isDir() ? 2 : attrs.isLink() ? 3 : 1 );
                String path = prefix + child.getFilename();
                // getMTime is in seconds; multiplying by 1000L in long arithmetic gives
                // milliseconds without int overflow. For example, 1,700,000,000 s becomes
                // 1,700,000,000,000 ms, far beyond the int range.
                RemoteFile f = RemoteFile.create( ftype, child.getFilename(), path, attrs.getSize(), new Date( attrs.getMTime() * 1000L ) );
                // The permission string starts with the type character, as in "drwxr-xr-x";
                // dropping it leaves the nine mode characters "rwxr-xr-x".
                f.setPermissions( attrs.getPermissionsString().substring( 1 ) );
                if( attrs.isLink() ) {
                    // Each link costs one extra readlink round trip, using the full path built
                    // above.
                    f.setLinkName( sftp.readlink( path ) );
                }
                fileList.add( f );
            }
            report( "Succeeded", false );
            return fileList.toArray( new RemoteFile[ fileList.size() ] );
        } catch( SftpException e ) {
            handleException( e );
            // Reached for failures of pwd or readlink, and only if handleException returns; the
            // caller then gets null and not a partial array.
            return null;
        }
    }

    /**
     * Lists a directory: the long listing lines when full, else the names.
     */
    @Override
    public final String[] listNames( String path, boolean full ) throws IOException, ServiceException
    {
        // Unlike listEntries, this reports nothing and builds no RemoteFile objects; if the
        // listing fails and handleException returns, the result is an empty array.
        checkState( true );
        List<String> names = new ArrayList<String>();
        for( ChannelSftp.LsEntry e : ls( path ) ) {
            // The long name is the server's ls -l style line for the entry.
            names.add( full ? e.getLongname() : e.getFilename() );
        }
        return names.toArray( new String[ names.size() ] );
    }

    @Override
    public final void rename( String path, String newPath ) throws IOException, ServiceException
    {
        checkState( true );
        report( "RENAME " + path + " to " + newPath, true );
        try {
            sftp.rename( path, newPath );
        } catch( SftpException e ) {
            handleException( e );
        }
    }

    /** Deletes a file. */
    @Override
    public final void delete( String path ) throws IOException, ServiceException
    {
        checkState( true );
        report( "DELETE " + path, true );
        try {
            sftp.rm( path );
        } catch( SftpException e ) {
            handleException( e );
        }
    }

    /** Deletes a directory. */
    @Override
    public final void removeDirectory( String path ) throws IOException, ServiceException
    {
        checkState( true );
        report( "RMDIR " + path, true );
        try {
            sftp.rmdir( path );
        } catch( SftpException e ) {
            handleException( e );
        }
    }

    /** Creates a directory, with the given properties when there are any. */
    @Override
    public final void createDirectory( String path, FileFilter2 filter ) throws IOException, ServiceException
    {
        checkState( true );
        report( "MKDIR " + path, true );
        try {
            sftp.mkdir( path );
        } catch( SftpException e ) {
            handleException( e );
        }
        // The properties are applied as a separate chmod after mkdir, through setFileProperties.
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
        report( "CHDIR " + path, true );
        try {
            // cd fails when the path is missing or is not a directory, and the channel's current
            // directory is then unchanged.
            sftp.cd( path );
        } catch( SftpException e ) {
            // Only warns, unlike the other operations, so a caller such as connect carries on.
            warn( "Info: Path not found. " + e.getMessage() );
        }
    }

    /**
     * Gets the current directory
     */
    @Override
    public final String getCurrentDirectory() throws IOException, ServiceException
    {
        checkState( true );
        try {
            return sftp.pwd();
        } catch( SftpException e ) {
            handleException( e );
            return null;
        }
    }

    /**
     * Disconnects the session from the server.
     */
    @Override
    public final void logout() throws IOException, ServiceException
    {
        // There is no checkState here, so logout also works when the client is already
        // disconnected.
        report( "Disconnect", true );
        disconnect();
    }

    /**
     * Reloads the current directory of the session.
     */
    @Override
    public final void reloadDirectory() throws IOException, ServiceException
    {
        checkState( true );
        try {
            // Changing to the path that pwd just returned makes the channel resolve and check its
            // current directory on the server again.
            sftp.cd( sftp.pwd() );
        } catch( SftpException e ) {
            handleException( e );
        }
    }

    /**
     * Runs a command on the server and returns what it printed. A command that ends with another
     * exit status than 0 fails with its error output.
     */
    @Override
    public final String getReply( String query ) throws ServiceException, IOException
    {
        checkState( true );
        report( query, true );
        ChannelExec exec = null;
        try {
            // Each command gets its own exec channel on the existing SSH session, and the finally
            // releases it.
            exec = ( ChannelExec ) session.openChannel( "exec" );
            exec.setCommand( query );
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            // Standard error is collected in memory, kept apart from the standard output read
            // below.
            exec.setErrStream( err );
            // The stream is taken before connect so that output is piped from the start.
            InputStream in = exec.getInputStream();
            exec.connect( timeout );
            // Reads standard output until the remote side closes it; the whole output is held in
            // memory and decoded as UTF-8.
            String out = new String( in.readAllBytes(), "UTF-8" );
            // The exit status is final only once the channel has closed, which can happen slightly
            // after the output ends, so the loop polls every 20 ms.
            while( !exec.isClosed() ) {
                Thread.sleep( 20 );
            }
            String error = err.toString( "UTF-8" );
            // Any status other than 0 fails. Example: "ls /missing" exiting with 2 gives "ls
            // /missing: exit status 2: " followed by the trimmed error text.
            if( exec.getExitStatus() != 0 ) {
                throw new ServiceException( query + ": exit status " + exec.getExitStatus() + ( error.length() > 0 ? ": " + error.trim() : "" ) );
            }
            report( out + error, false );
            // On success, the result is standard output followed directly by any standard error
            // text.
            return out + error;
        } catch( Exception e ) {
            handleException( e );
            return null;
        } finally {
            if( exec != null ) {
                exec.disconnect();
            }
        }
    }

    /**
     * Connection status.
     */
    @Override
    public final boolean isLoggedIn()
    {
        // sftp is checked first, and it is set only while session is also set, so session is never
        // null when isConnected is called.
        return sftp != null && session.isConnected();
    }

    /**
     * Sets the last modification time of a file.
     */
    @Override
    public final void setModificationTime( String path, Date modificationTime ) throws IOException, ServiceException
    {
        checkState( true );
        report( "MTIME " + path, true );
        try {
            // Milliseconds are truncated to whole seconds: 1,700,000,000,999 ms becomes
            // 1,700,000,000 s. The int cast holds values up to 2,147,483,647 s.
            sftp.setMtime( path, ( int ) ( modificationTime.getTime() / 1000 ) );
        } catch( SftpException e ) {
            handleException( e );
        }
    }

    /**
     * Gets the server's SSH version and the SFTP protocol version.
     */
    @Override
    public final String[] listFeatures() throws IOException, ServiceException
    {
        checkState( true );
        try {
            // The first string is the SSH identification line the server sent; the second is the
            // SFTP protocol version of the channel, for example "SFTP 3".
            return new String[] { session.getServerVersion(), "SFTP " + sftp.getServerVersion() };
        } catch( SftpException e ) {
            handleException( e );
            return null;
        }
    }

    /**
     * Sets the permissions of a file.
     */
    @Override
    public final void setFileProperties( String path, FileProperties permParams ) throws IOException, ServiceException
    {
        checkState( true );
        report( "CHMOD " + permParams.getOctal() + " " + path, true );
        try {
            // The octal text is parsed in base 8, so "755" gives 493, the mode chmod expects; a
            // string that is not octal throws NumberFormatException, which this catch does not
            // cover.
            sftp.chmod( Integer.parseInt( permParams.getOctal(), 8 ), path );
        } catch( SftpException e ) {
            handleException( e );
        }
    }

    /**
     * Sets the encoding of file names.
     */
    @Override
    public final void setEncoding( String encoding ) throws ServiceException
    {
        // Kept even without a channel, so that connect can apply it later.
        this.encoding = encoding;
        if( sftp != null ) {
            try {
                // Charset.forName signals unknown or illegal names with IllegalArgumentException
                // subclasses, and both become a ServiceException; the stored name has already been
                // replaced by then.
                sftp.setFilenameEncoding( Charset.forName( encoding ) );
            } catch( IllegalArgumentException e ) {
                throw new ServiceException( e.getMessage(), e );
            }
        }
    }

    /**
     * The permissions of a file.
     */
    @Override
    public final FileProperties getFileProperties( String filename ) throws IOException, ServiceException
    {
        checkState( true );
        try {
            // Strips the type character as listEntries does, so "-rw-r--r--" is parsed as
            // "rw-r--r--".
            return FileProperties.parse( sftp.stat( filename ).getPermissionsString().substring( 1 ) );
        } catch( SftpException e ) {
            handleException( e );
            return null;
        }
    }
}
