/*
 * A data connection over an already connected socket. The constructor passes the socket through
 * the configured socket wrapper, and every other method delegates to the wrapped socket.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.commons.logging.LogFactory;

public class SocketConnection implements DataConnection {

    private Socket socket = null;

    static {
        LogFactory.getLog(SocketConnection.class);
    }

    protected SocketConnection(Socket socket, ConnectionInfo connectionInfo) throws Exception {
        try {
            // Any wrapper failure propagates unchanged out of the constructor, so no connection
            // object is created.
            this.socket = Settings.getInstance().getSocketWrapper().wrap(connectionInfo, socket, true);
        } catch (Exception exception) {
            throw exception;
        }
    }

    @Override
    public final void setTimeout(int timeout) throws IOException {
        this.socket.setSoTimeout(timeout);
    }

    @Override
    public final int getLocalPort() {
        return this.socket.getLocalPort();
    }

    @Override
    public final OutputStream getOutputStream() throws IOException {
        return this.socket.getOutputStream();
    }

    @Override
    public final InputStream getInputStream() throws IOException {
        return this.socket.getInputStream();
    }

    @Override
    public final void close() throws IOException {
        this.socket.close();
    }
}
