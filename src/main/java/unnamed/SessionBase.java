package unnamed;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * What the FTP, SFTP, S3 and Glacier sessions share: the timeout, the transfer state, the resume
 * flag, the session listener and the line separator, and the {@link FtpSession} members that only
 * read or set them.
 */
abstract class SessionBase implements FtpSession
{
    /** Logs under the name of the session's own class. */
    private final Log log = LogFactory.getLog( getClass() );

    /** The client and what it connects to, as the messages of checkState name them. */
    private final String client;
    private final String peer;

    int timeout = 60000;
    FlowController transferState = new FlowController();

    boolean resume = false;

    /** Used to notify frontend about current action and warning messages. */
    private SessionListener listener = null;

    /** Line separator handed to the session in binary mode. */
    private String lineSeparator = "\n";

    SessionBase( String client, String peer )
    {
        this.client = client;
        this.peer = peer;
    }

    void checkState( boolean shouldBeConnected ) throws ServiceException
    {
        if( shouldBeConnected && !isLoggedIn() ) {
            throw new ServiceException( "The " + client + " client has not yet connected to the " + peer + ".  The requested action cannot be performed "
                    + "until after a connection has been established." );
        } else if( !shouldBeConnected && isLoggedIn() ) {
            throw new ServiceException( "The " + client + " client has already been connected to the " + peer + ".  The requested action must be performed "
                    + "before a connection is established." );
        }
    }

    void handleException( Exception e ) throws ServiceException, IOException
    {
        log.error( e.getMessage(), e );
        if( e instanceof IOException ) {
            throw( IOException ) e;
        } else if( e instanceof ServiceException ) {
            throw( ServiceException ) e;
        }
        throw new ServiceException( e.getMessage(), e );
    }

    /** Returns the timeout of current connection stream in milliseconds. */
    @Override
    public final int getTimeout() { return timeout; }

    /**
     * Sets the progress listener of the transfer state; the size limit is not used.
     */
    @Override
    public final void setProgressListener( ProgressListener progressListener, long sizeLimit )
    {
        this.transferState.listener = progressListener;
    }

    /**
     * Sets the progress listener of the transfer state.
     */
    @Override
    public final void setProgressListener( ProgressListener progressListener )
    {
        this.transferState.listener = progressListener;
    }

    /**
     * Has no effect; the protocol code (or the port) chooses the security.
     */
    @Override
    public final void setSecure( boolean isSecure ) {}

    /** Marks the next transfer to resume. */
    @Override
    public final void markResume() throws ServiceException
    {
        resume = true;
    }

    @Override
    public final void cancelTransfer()
    {
        log.debug( "cancel Transfer performed" );
        transferState.pause();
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
     */
    @Override
    public final void quit() throws IOException, ServiceException
    {
        cancelTransfer();
        logout();
    }

    /**
     * Copies on the server; not supported unless a session says otherwise.
     */
    @Override
    public void transfer( String nSrc, FtpSession session, String nDest, boolean moveContents, long size, FileProperties permParams )
            throws IOException, ServiceException
    {
        checkState( true );
        throw new ServiceException( "Operation not supported" );
    }

    /**
     * Returns whether the next transfer resumes.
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
     * Disconnects from the server.
     */
    @Override
    public final void keepAlive() throws IOException, ServiceException
    {
        logout();
    }

    /** Sets the line separator. */
    @Override
    public final void setLineSeparator( String separator )
    {
        this.lineSeparator = separator;
    }

    /**
     * Logs a command or response and passes it to the listener.
     */
    void report( String command, boolean isCommand )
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

    void warn( String message )
    {
        log.warn( message );
        if( listener != null ) {
            listener.onWarning( message );
        }
    }
}
