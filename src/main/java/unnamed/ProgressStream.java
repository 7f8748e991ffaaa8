/*
 * Input stream wrapper that counts the bytes read and, after each read that returns data, passes
 * the running total to the FlowController and then to the optional listener. A CancelException
 * from the controller is rethrown as an InterruptedIOException, so readers see an ordinary I/O
 * failure.
 */
package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/** Counts the bytes that pass, tells the transfer state and the callback, stops when paused. */
final class ProgressStream extends FilterInputStream
{
    private final FlowController transferState;
    private final ProgressListener callback;
    private long done;

    ProgressStream( InputStream in, long start, FlowController transferState, ProgressListener callback )
    {
        super( in );
        // Starting at start keeps resumed totals absolute: with start 1000, a 500-byte read
        // reports 1500.
        this.done = start;
        this.transferState = transferState;
        this.callback = callback;
    }

    @Override
    public int read() throws IOException
    {
        int b = super.read();
        if( b >= 0 ) {
            advance( 1 );
        }
        return b;
    }

    @Override
    public int read( byte[] buf, int off, int len ) throws IOException
    {
        int n = super.read( buf, off, len );
        if( n > 0 ) {
            advance( n );
        }
        return n;
    }

    private void advance( int n ) throws IOException
    {
        done += n;
        try {
            transferState.tryAdvance( done );
        } catch( CancelException e ) {
            throw new InterruptedIOException( "Transfer cancelled" );
        }
        if( callback != null ) {
            callback.onProgress( done );
        }
    }
}
