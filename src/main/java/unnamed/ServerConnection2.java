/*
 * A data connection on the listening side: it holds a server socket and accepts one client when an
 * input or output stream is first requested. The accepted socket is passed through the configured
 * socket wrapper and kept, so later stream requests reuse the same client. setTimeout applies to
 * the listener and to any accepted socket, and close shuts both.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public final class ServerConnection2 implements DataConnection {
    private ConnectionInfo connectionInfo;
    private ServerSocket serverSocket = null;
    private Socket socket = null;

    protected ServerConnection2(ServerSocket serverSocket, ConnectionInfo connectionInfo) {
        this.serverSocket = serverSocket;
        this.connectionInfo = connectionInfo;
    }

    @Override
    public final void setTimeout(int timeout) throws IOException {
        // Also bounds how long a pending accept waits for a client.
        this.serverSocket.setSoTimeout(timeout);
        if (this.socket != null) {
            this.socket.setSoTimeout(timeout);
        }
    }

    @Override
    public final int getLocalPort() {
        return this.serverSocket.getLocalPort();
    }

    private void acceptClient() throws IOException {
        if (this.socket == null) {
            this.socket = this.serverSocket.accept();
            // Copies the listener's timeout to the client socket so that reads and writes on it
            // time out the same way.
            this.socket.setSoTimeout(this.serverSocket.getSoTimeout());
            try {
                this.socket = Settings.getInstance().getSocketWrapper().wrap(this.connectionInfo, this.socket, true);
            } catch (Exception e) {
                // Wrapper failures become IOException; only the message is kept. The unwrapped
                // socket is closed, not kept for a later stream request.
                this.socket.close();
                this.socket = null;
                throw new IOException(e.getMessage());
            }
        }
    }

    @Override
    public final OutputStream getOutputStream() throws IOException {
        acceptClient();
        return this.socket.getOutputStream();
    }

    @Override
    public final InputStream getInputStream() throws IOException {
        acceptClient();
        return this.socket.getInputStream();
    }

    @Override
    public final void close() throws IOException {
        if (this.socket != null) {
            this.socket.close();
            this.socket = null;
        }
        // The server socket is closed even when no client was ever accepted.
        this.serverSocket.close();
    }
}
