package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Data connection of an FTP transfer or listing, active or passive.
 */
public interface DataConnection {

    void setTimeout(int timeout) throws IOException;

    int getLocalPort();

    OutputStream getOutputStream() throws IOException;

    InputStream getInputStream() throws IOException;

    void close() throws IOException;
}
