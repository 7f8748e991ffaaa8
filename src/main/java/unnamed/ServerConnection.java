/*
 * Wraps a listening socket as an Endpoint that serves one client, accepted lazily on the first
 * request for a stream. The accepted socket is kept and reused by later stream calls until close,
 * and timeouts set on the server socket carry over to it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts one connection from the server socket
 */
public final class ServerConnection implements Endpoint
{
	private ServerSocket serverSocket = null;
	private Socket clientSocket = null;

	protected ServerConnection(ServerSocket server)
	{
		this.serverSocket = server;
	}

	@Override
	public final void setTimeout(int timeout) throws java.io.IOException
	{
		serverSocket.setSoTimeout(timeout);

		// Before a client is accepted only the server socket gets the timeout; acceptClient copies
		// it to the client later.
		if (clientSocket!=null)
			clientSocket.setSoTimeout(timeout);
	}

	@Override
	public final int getLocalPort()
	{
		return serverSocket.getLocalPort();
	}

	private void acceptClient() throws java.io.IOException
	{
		if (clientSocket==null)
		{
			// Blocks until a client connects; with a nonzero timeout set, accept throws
			// SocketTimeoutException once it elapses.
			clientSocket = serverSocket.accept();
			clientSocket.setSoTimeout( serverSocket.getSoTimeout() );
		}
	}

	@Override
	public final OutputStream getOutputStream() throws java.io.IOException
	{
		acceptClient();
		return clientSocket.getOutputStream();
	}

	@Override
	public final InputStream getInputStream() throws java.io.IOException
	{
		acceptClient();
		return clientSocket.getInputStream();
	}

	@Override
	public final void close() throws java.io.IOException
	{
		if (clientSocket!=null)
		{
			clientSocket.close();
			// Clearing the reference lets close run again without touching a closed client socket.
			clientSocket = null;
		}

		serverSocket.close();
	}

}
