/*
 * Tests WebDAV sites through WebDavClient against one server started once for the whole class on a
 * free loopback port, with user dav and password secret. site builds the connection settings and
 * connect returns a client that is already logged in. Tests check results by looking at the
 * server's folder on disk, covering folder creation, upload, listing and download, a queued folder
 * copy there and back, rename and delete, a refused modification time, locks, an HTTPS site and a
 * wrong password. Local files are written into the same static temporary folder, so names are kept
 * distinct between tests.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.security.KeyStore;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** WebDAV sites (protocol 6) through WebDavClient against a real WebDAV server on loopback. */
class WebDavTest
{
    /**
     * Static so the server folder and local files live for the whole class, as the server does.
     */
    @TempDir
    static File dir;

    static File root;

    static WebDavServer server;

    @BeforeAll
    static void start() throws Exception
    {
        root = new File( dir, "server" );
        root.mkdirs();
        // Port 0 lets the system pick a free port; tests read it back through getPort.
        server = WebDavServer.start( root, 0, "dav", "secret" );
    }

    @AfterAll
    static void stop() throws Exception
    {
        // Runs once after all tests, shutting down the shared server.
        server.close();
    }

    /**
     * The password is a parameter so one test can try a wrong one; the port is the one the server
     * actually bound.
     */
    static CacheMeta site( String password )
    {
        CacheMeta site = new CacheMeta();
        site.setProtocol( "webdav" );
        site.setHost( WebDavServer.host() );
        site.setPort( server.getPort() );
        site.setUsername( "dav" );
        site.setPassword( password );
        return site;
    }

    /**
     * The listener is registered before connecting; tests here pass null.
     */
    static WebDavClient connect( ConnectionListener listener ) throws Exception
    {
        WebDavClient client = new WebDavClient();
        client.addListener( listener );
        client.setConnectionInfo( site( "secret" ) );
        client.connect();
        return client;
    }

    /**
     * Writes into the shared temporary folder, overwriting any earlier file of the same name; a
     * subfolder in the name must already exist.
     */
    static File local( String name, String text ) throws Exception
    {
        File f = new File( dir, name );
        Files.write( f.toPath(), text.getBytes( StandardCharsets.UTF_8 ) );
        return f;
    }

    /** Collects what the client reports. */
    static final class Lines implements ConnectionListener
    {
        /**
         * Every callback appends to this one list in arrival order, so tests can look for exact
         * reported lines.
         */
        final List<String> lines = new ArrayList<String>();

        public void onCommand( String command ) { lines.add( command ); }

        public void onResponse( String response ) { lines.add( response ); }

        public void onWarning( String message ) { lines.add( message ); }

        public void info( String message ) { lines.add( message ); }

        public void error( String message ) { lines.add( message ); }
    }

    @Test
    void mkdirUploadListDownload() throws Exception
    {
        WebDavClient client = connect( null );
        final List<Long> progress = new ArrayList<Long>();
        // Progress reports byte counts; the test only checks that at least one arrives.
        client.setProgressListener( bytes -> progress.add( bytes ) );
        // The parent is created before its child, in separate calls.
        client.createDirectory( "/docs", new FileFilter2() );
        client.createDirectory( "/docs/sub", new FileFilter2() );
        assertTrue( new File( root, "docs/sub" ).isDirectory() );

        // a cancel of an earlier transfer must not stop the next one
        client.cancelTransfer();
        // "hello webdav" is 12 bytes, the size the listing must report below.
        client.upload( FileNode.fromFile( local( "a.txt", "hello webdav" ) ), "/docs/a.txt", true, null );
        assertEquals( "hello webdav", Files.readString( new File( root, "docs/a.txt" ).toPath() ) );
        assertFalse( progress.isEmpty() );

        RemoteFile[] list = client.listEntries( "/docs" );
        // The folder holds the uploaded file and the sub folder; the order is not assumed, so each
        // is picked by isDirectory.
        assertEquals( 2, list.length );
        RemoteFile a = list[ 0 ].isDirectory() ? list[ 1 ] : list[ 0 ];
        RemoteFile sub = list[ 0 ].isDirectory() ? list[ 0 ] : list[ 1 ];
        assertEquals( "a.txt", a.getName() );
        assertEquals( 12, a.getSize() );
        // Entry paths are absolute from the server root.
        assertEquals( "/docs/sub", sub.getPath() );
        assertTrue( sub.isDirectory() );

        File back = new File( dir, "back.txt" );
        // The local path comes first, the remote path second.
        client.download( back.getPath(), "/docs/a.txt", new DownloadOptions() );
        assertEquals( "hello webdav", Files.readString( back.toPath() ) );
        client.quit();
    }

    /** A folder under a folder not there yet and back, through the queue as the command line runs it. */
    @Test
    void copyFolderThroughTheQueue() throws Exception
    {
        File tree = new File( dir, "tree" );
        new File( tree, "sub" ).mkdirs();
        local( "tree/sub/b.txt", "second" );
        // The test expects the copy to create /up and /up/tree on the way.
        RemoteFile target = FtpSessionTest.folder( site( "secret" ), "/up/tree" );
        TransferRunner runner = new TransferRunner();
        // Two threads; the run's success flag must be true, and the file must then be on the
        // server's disk.
        assertTrue( runner.runTasks( Arrays.asList( FtpSessionTest.copy( FileNode.fromFile( tree ), target, false ) ), 2, false ).success );
        assertEquals( "second", Files.readString( new File( root, "up/tree/sub/b.txt" ).toPath() ) );
        File back = new File( dir, "tree-back" );
        // The return trip goes into a local folder that does not exist yet.
        assertTrue( runner.runTasks( Arrays.asList( FtpSessionTest.copy( target, FileNode.fromFile( back ), false ) ), 2, false ).success );
        assertEquals( "second", Files.readString( new File( back, "sub/b.txt" ).toPath() ) );
    }

    @Test
    void renameAndDelete() throws Exception
    {
        WebDavClient client = connect( null );
        client.createDirectory( "/old", new FileFilter2() );
        client.upload( FileNode.fromFile( local( "r.txt", "r" ) ), "/old/r.txt", true, null );
        client.rename( "/old/r.txt", "/old/s.txt" );
        // Only the new name remains, so the rename did not leave the old file behind.
        assertArrayEquals( new String[] { "s.txt" }, new File( root, "old" ).list() );
        client.delete( "/old/s.txt" );
        // Deleting the file leaves an empty folder, which removeDirectory can then remove.
        assertEquals( 0, new File( root, "old" ).list().length );
        client.removeDirectory( "/old" );
        assertFalse( new File( root, "old" ).exists() );
        client.quit();
    }

    @Test
    void modificationTimeTheServerRefusesIsAFailure() throws Exception
    {
        WebDavClient client = connect( null );
        client.upload( FileNode.fromFile( local( "t.txt", "t" ) ), "/t.txt", true, null );
        // The test expects the server's refusal status, 403, to surface in the exception message.
        ServiceException e = assertThrows( ServiceException.class, () -> client.setModificationTime( "/t.txt", new Date( 1000000000000L ) ) );
        assertTrue( e.getMessage().contains( "403" ), e.getMessage() );
        client.quit();
    }

    @Test
    void lockThroughTheSessionShowsInShowLocksAndGoesAfterUnlock() throws Exception
    {
        CloudFrontClient sess = CloudFrontClient.connect( site( "secret" ) );
        // The cast relies on the session for a webdav site holding a WebDavClient.
        WebDavClient client = ( WebDavClient ) sess.client;
        Lines out = new Lines();
        client.addListener( out );
        File f = local( "l.txt", "l" );
        client.upload( FileNode.fromFile( f ), "/l.txt", true, null );
        // The -s and -o values reappear in showLocks output as the "Exclusive " line and the owner
        // line.
        client.lock( "/l.txt", "-t300", "-sexclusive", "-otester" );
        // Cleared so only showLocks output is checked; the trailing space and the three-space
        // indent are part of the expected lines.
        out.lines.clear();
        client.showLocks( "/l.txt" );
        assertTrue( out.lines.contains( "Exclusive " ), out.lines.toString() );
        assertTrue( out.lines.contains( "   owner: tester" ), out.lines.toString() );
        // A second client without the lock must be refused when writing the locked file.
        WebDavClient other = connect( null );
        assertThrows( ServiceException.class, () -> other.upload( FileNode.fromFile( f ), "/l.txt", true, null ) );

        // After unlocking, the lock list is empty and the other client's upload now succeeds.
        client.unlock( "/l.txt", "-otester" );
        out.lines.clear();
        client.showLocks( "/l.txt" );
        assertTrue( out.lines.contains( "No locks on /l.txt" ), out.lines.toString() );
        other.upload( FileNode.fromFile( f ), "/l.txt", true, null );
        other.quit();
        sess.close();
    }

    @Test
    void httpsSite() throws Exception
    {
        File keystore = new File( dir, "dav.p12" );
        // keytool from the running JDK writes a self-signed RSA key for the loopback address,
        // valid two days; its output is discarded and only the exit code is checked.
        Process keytool = new ProcessBuilder( new File( System.getProperty( "java.home" ), "bin/keytool" ).getPath(), "-genkeypair", "-alias", "dav",
                "-keyalg", "RSA", "-dname", "CN=" + WebDavServer.host(), "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", "changeit" ).redirectErrorStream( true ).redirectOutput( ProcessBuilder.Redirect.DISCARD ).start();
        assertEquals( 0, keytool.waitFor() );
        // The same keystore becomes the trust store, so the client trusts exactly the server's own
        // certificate.
        KeyStore trusted = KeyStore.getInstance( "PKCS12" );
        try( InputStream in = new FileInputStream( keystore ) ) {
            trusted.load( in, "changeit".toCharArray() );
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
        tmf.init( trusted );
        SSLContext tls = SSLContext.getInstance( "TLS" );
        tls.init( null, tmf.getTrustManagers(), null );
        final SSLSocketFactory f = tls.getSocketFactory();
        // commons-httpclient 2 opens https sockets through its registered protocol
        Protocol.registerProtocol( "https", new Protocol( "https", new SecureProtocolSocketFactory() {
            public Socket createSocket( Socket s, String host, int port, boolean close ) throws IOException { return f.createSocket( s, host, port, close ); }

            public Socket createSocket( String host, int port, InetAddress local, int localPort ) throws IOException { return f.createSocket( host, port, local, localPort ); }

            public Socket createSocket( String host, int port ) throws IOException { return f.createSocket( host, port ); }
        }, 443 ) );
        File httpsRoot = new File( dir, "https" );
        httpsRoot.mkdirs();
        // try-with-resources closes this second server while the shared one keeps running.
        try( WebDavServer https = WebDavServer.start( httpsRoot, 0, "dav", "secret", keystore, "changeit" ) ) {
            CacheMeta site = site( "secret" );
            // webdavs selects HTTPS; the port is the HTTPS server's, not the shared one.
            site.setProtocol( "webdavs" );
            site.setPort( https.getPort() );
            WebDavClient client = new WebDavClient();
            client.setConnectionInfo( site );
            client.connect();
            client.upload( FileNode.fromFile( local( "s.txt", "secure" ) ), "/s.txt", true, null );
            assertEquals( "secure", Files.readString( new File( httpsRoot, "s.txt" ).toPath() ) );
            // The fresh HTTPS folder holds only the uploaded file, so it is the first entry.
            assertEquals( "s.txt", client.listEntries( "/" )[ 0 ].getName() );
            client.quit();
        } finally {
            Protocol.unregisterProtocol( "https" );
        }
    }

    @Test
    void wrongPasswordIsRefusedAndLeavesTheClientDisconnected() throws Exception
    {
        WebDavClient client = new WebDavClient();
        client.setConnectionInfo( site( "wrong" ) );
        // A wrong password fails with Unauthorized and the client stays logged out.
        ServiceException e = assertThrows( ServiceException.class, client::connect );
        assertTrue( e.getMessage().contains( "Unauthorized" ), e.getMessage() );
        assertFalse( client.isLoggedIn() );
        // The same client object then connects with the right password, so the failed attempt
        // leaves nothing that blocks a retry.
        client.setConnectionInfo( site( "secret" ) );
        client.connect();
        assertTrue( client.isLoggedIn() );
        client.quit();
    }
}
