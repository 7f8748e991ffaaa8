/*
 * Runs FTP client operations against an Apache FtpServer started once for the class on loopback.
 * It has three listeners, plain, explicit TLS and implicit TLS, each on a system-chosen port read
 * back after start. One user with write rights has a temp folder as home, and a SITE CHMOD handler
 * lets permission changes be checked on disk. roundTrip runs a full file life cycle, checking each
 * step against the server's files. The other tests cover queued folder copies, the ASCII and
 * priority filter lists, failed listings and a refused login.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FTP and FTPS sites (protocols 1, 2 and 4) through FtpClient against Apache FtpServer on loopback. */
class FtpSessionTest
{
    @TempDir
    static File dir;

    static File root;

    static FtpServer server;

    static int plainPort, explicitPort, implicitPort;

    @BeforeAll
    static void start() throws Exception
    {
        root = new File( dir, "server" );
        root.mkdirs();
        File keystore = new File( dir, "ftp.jks" );
        // keytool writes a fresh RSA key pair into a JKS keystore for the TLS listeners; a
        // non-zero exit fails setup before the server starts.
        Process keytool = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/keytool", "-genkeypair", "-alias", "ftp",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost", "-storetype", "JKS",
                "-keystore", keystore.getPath(), "-storepass", "secret", "-keypass", "secret" ).inheritIO().start();
        assertEquals( 0, keytool.waitFor() );
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile( keystore );
        ssl.setKeystorePassword( "secret" );
        SslConfiguration sslConfig = ssl.createSslConfiguration();

        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener( "default", listener( null, false ) );
        factory.addListener( "explicit", listener( sslConfig, false ) );
        // All three listeners serve the same user and file tree, so tests on different ports see
        // the same files.
        factory.addListener( "implicit", listener( sslConfig, true ) );
        BaseUser user = new BaseUser();
        user.setName( "tester" );
        user.setPassword( "secret" );
        user.setHomeDirectory( root.getAbsolutePath() );
        user.setAuthorities( new ArrayList<Authority>( Arrays.asList( new WritePermission() ) ) );
        factory.getUserManager().save( user );
        CommandFactoryFactory commands = new CommandFactoryFactory();
        // SITE CHMOD on the server's files, which FtpServer has no command for
        commands.addCommand( "SITE_CHMOD", ( session, context, request ) -> {
            // The argument splits into at most three parts: the second is the octal mode and the
            // third the path.
            String[] args = request.getArgument().split( " ", 3 );
            File f = ( File ) session.getFileSystemView().getFile( args[ 2 ] ).getPhysicalFile();
            int mode = Integer.parseInt( args[ 1 ], 8 );
            String rwx = "";
            // Each of the nine mode bits, from the owner's read bit down, becomes r, w or x by its
            // place in its group of three, or a dash. For 640, binary 110 100 000, this gives
            // rw-r-----, which roundTrip checks.
            for( int i = 8; i >= 0; i-- ) {
                rwx += ( mode & ( 1 << i ) ) != 0 ? "rwx".charAt( ( 8 - i ) % 3 ) : '-';
            }
            Files.setPosixFilePermissions( f.toPath(), PosixFilePermissions.fromString( rwx ) );
            session.write( new DefaultFtpReply( 200, "SITE CHMOD command successful." ) );
        } );
        factory.setCommandFactory( commands.createCommandFactory() );
        server = factory.createServer();
        server.start();
        // Ports are read after start, because the listeners configured with port 0 only get a real
        // port once the server starts.
        plainPort = factory.getListener( "default" ).getPort();
        explicitPort = factory.getListener( "explicit" ).getPort();
        implicitPort = factory.getListener( "implicit" ).getPort();
    }

    static org.apache.ftpserver.listener.Listener listener( SslConfiguration ssl, boolean implicit )
    {
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress( host() );
        listener.setPort( 0 );
        // Without an SSL configuration the listener is plain FTP; with one, implicit makes TLS
        // start at connect rather than after an AUTH command.
        if( ssl != null ) {
            listener.setSslConfiguration( ssl );
            listener.setImplicitSsl( implicit );
        }
        return listener.createListener();
    }

    @AfterAll
    static void stop()
    {
        server.stop();
    }

    static String host()
    {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    static CacheMeta site( String protocol, int port, String password )
    {
        CacheMeta site = new CacheMeta();
        site.setProtocol( protocol );
        site.setHost( host() );
        site.setPort( port );
        site.setUsername( "tester" );
        site.setPassword( password );
        return site;
    }

    /** Every file operation of a site, checked on the server's disk. */
    static void roundTrip( CacheMeta site, String name ) throws Exception
    {
        // Each caller passes its own name, so the folders different tests create on the shared
        // server do not collide.
        CloudFrontClient c = CloudFrontClient.connect( site );
        RemoteFile folder = RemoteFile.create( site, "/" + name );
        folder.setType( RemoteFile.TYPE_DIRECTORY );
        assertTrue( c.createDirectory( folder, new FileFilter2() ) );
        assertTrue( new File( root, name ).isDirectory() );

        File src = new File( dir, name + ".txt" );
        Files.write( src.toPath(), ( "hello over " + name ).getBytes( StandardCharsets.UTF_8 ) );
        RemoteFile remote = RemoteFile.create( folder, "a.txt" );
        c.upload( FileNode.fromFile( src ), remote, true, 0 );
        FileEntry[] list = c.list( folder );
        assertEquals( 1, list.length );
        assertEquals( "a.txt", list[ 0 ].getName() );
        assertEquals( src.length(), list[ 0 ].getSize() );
        assertTrue( list[ 0 ].isFile() );

        // a resumed download appends to the part already here
        File back = new File( dir, name + "-back.txt" );
        // back already holds hello, the first five bytes of the remote file, so downloading from
        // offset 5 must append only the rest to give the whole text.
        Files.write( back.toPath(), "hello".getBytes( StandardCharsets.UTF_8 ) );
        c.download( remote, back.getPath(), back.length() );
        assertEquals( Files.readString( src.toPath() ), Files.readString( back.toPath() ) );

        RemoteFile renamed = RemoteFile.create( folder, "b.txt" );
        c.rename( remote, renamed );
        File onServer = new File( root, name + "/b.txt" );
        assertTrue( onServer.isFile() );

        Date time = new Date( 1600000000000L );
        c.setLastModified( renamed, time );
        assertEquals( time.getTime(), onServer.lastModified() );
        PermissionSource mode = PermissionSourceBasic.create();
        mode.setName( "640" );
        // Mode 640 goes through the SITE CHMOD handler above and must show as rw-r----- on disk.
        c.setPermission( renamed, mode );
        assertEquals( PosixFilePermissions.fromString( "rw-r-----" ), Files.getPosixFilePermissions( onServer.toPath() ) );

        c.runCommand( "NOOP" );
        // lastReply keeps the server's last reply, so NOOP's reply text starts with code 200.
        assertTrue( c.lastReply.message.startsWith( "200" ), c.lastReply.message );

        c.deleteDirectory( renamed );
        c.deleteDirectory( folder );
        assertFalse( new File( root, name ).exists() );
        c.close();
    }

    @Test
    void passive() throws Exception
    {
        roundTrip( site( "ftp", plainPort, "secret" ), "passive" );
    }

    @Test
    void active() throws Exception
    {
        CacheMeta site = site( "ftp", plainPort, "secret" );
        // passive set to false runs the same round trip over active mode data connections.
        site.properties.setProperty( "passive", "false" );
        roundTrip( site, "active" );
    }

    @Test
    void explicitTls() throws Exception
    {
        // Explicit TLS runs in both passive and active mode, each in its own folder.
        roundTrip( site( "ftpes", explicitPort, "secret" ), "explicit" );
        CacheMeta site = site( "ftpes", explicitPort, "secret" );
        site.properties.setProperty( "passive", "false" );
        roundTrip( site, "explicit-active" );
    }

    @Test
    void implicitTls() throws Exception
    {
        roundTrip( site( "ftps", implicitPort, "secret" ), "implicit" );
    }

    static QueueItem copy( FileEntry source, FileEntry target, boolean siteLocal )
    {
        TransferRequest request = new TransferRequest();
        request.action = TransferRequest.ACTION_COPY;
        request.source = source;
        request.target = target;
        request.siteLocal = siteLocal;
        // CliTaskFactory turns the request into the queue item the command line builds, so these
        // copies take the command line's path.
        return CliTaskFactory.toTask( request );
    }

    static RemoteFile folder( CacheMeta site, String path )
    {
        RemoteFile f = RemoteFile.create( site, path );
        f.setRole( RemoteFile.TYPE_DIRECTORY );
        return f;
    }

    /**
     * A folder to the server under a folder not there yet, site to site and back, and a file into
     * a local folder not there yet, through the queue as the command line runs it.
     */
    @Test
    void copyFolderThroughTheQueue() throws Exception
    {
        File tree = new File( dir, "tree" );
        new File( tree, "sub" ).mkdirs();
        Files.write( new File( tree, "a.txt" ).toPath(), "first".getBytes( StandardCharsets.UTF_8 ) );
        Files.write( new File( tree, "sub/b.txt" ).toPath(), "second".getBytes( StandardCharsets.UTF_8 ) );
        CacheMeta plain = site( "ftp", plainPort, "secret" );
        CacheMeta secure = site( "ftpes", explicitPort, "secret" );

        TransferRunner runner = new TransferRunner();
        // The target /up/tree has no /up yet, so the copy has to create missing parents; on
        // failure the run's messages are shown.
        TransferRunner.RunResult up = runner.runTasks( Arrays.asList( copy( FileNode.fromFile( tree ), folder( plain, "/up/tree" ), false ) ), 2, false );
        assertTrue( up.success, up.messages.toString() );
        assertEquals( "second", Files.readString( new File( root, "up/tree/sub/b.txt" ).toPath() ) );

        // Site to site, from the plain listener to the explicit TLS one; both sides are the same
        // server tree.
        TransferRunner.RunResult across = runner.runTasks( Arrays.asList( copy( folder( plain, "/up/tree" ), folder( secure, "/tree2" ), true ) ), 2, false );
        assertTrue( across.success, across.messages.toString() );
        assertEquals( "first", Files.readString( new File( root, "tree2/a.txt" ).toPath() ) );

        File back = new File( dir, "tree-back" );
        TransferRunner.RunResult down = runner.runTasks( Arrays.asList( copy( folder( secure, "/tree2" ), FileNode.fromFile( back ), false ) ), 2, false );
        assertTrue( down.success, down.messages.toString() );
        assertEquals( "second", Files.readString( new File( back, "sub/b.txt" ).toPath() ) );

        // The local folder new does not exist either and must be created for the single file.
        File file = new File( dir, "new/a.txt" );
        assertTrue( runner.runTasks( Arrays.asList( copy( RemoteFile.create( plain, "/tree2/a.txt" ), FileNode.fromFile( file ), false ) ), 1, false ).success );
        assertEquals( "first", Files.readString( file.toPath() ) );
    }

    /** The filters' lists: a .txt on the ASCII list goes as ASCII (line ends made the server's), a .log on the priority list goes first. */
    @Test
    void asciiAndPriorityListsOfTheFilters() throws Exception
    {
        FilterRules rules = FilterRules.getInstance();
        rules.asciiFilter( Arrays.asList( "txt" ) );
        rules.priorityFilter( Arrays.asList( ".log" ) );
        try {
            File text = new File( dir, "lines.txt" );
            File log = new File( dir, "first.log" );
            Files.write( text.toPath(), "one\r\ntwo\r\n".getBytes( StandardCharsets.UTF_8 ) );
            Files.write( log.toPath(), "log\r\n".getBytes( StandardCharsets.UTF_8 ) );
            QueueView view = new QueueView();
            AppContext.getInstance().queueModel = view.model;
            CacheMeta site = site( "ftp", plainPort, "secret" );
            // first.log is passed second, yet the priority list puts it at the head of the queue.
            new TransferQueue( null ).transfer( new FileEntry[] { FileNode.fromFile( text ), FileNode.fromFile( log ) }, folder( site, "/" ), false, true );
            assertEquals( "first.log", view.model.items.get( 0 ).source.getName() );
            view.transferEngine.start( 1, TransferQueue.DONE );
            view.transferEngine.awaitCompletion();
            // lines.txt went as ASCII, so its CR LF became LF on the server, while first.log, not
            // on the ASCII list, kept its bytes.
            assertEquals( "one\ntwo\n", Files.readString( new File( root, "lines.txt" ).toPath() ) );
            assertEquals( "log\r\n", Files.readString( new File( root, "first.log" ).toPath() ) );

            // and comes back as ASCII: the server's CR LF become this machine's line ends
            File back = new File( dir, "lines-back.txt" );
            CloudFrontClient.connect( site ).download( RemoteFile.create( site, "/lines.txt" ), back.getPath(), 0 );
            assertEquals( "one\ntwo\n", Files.readString( back.toPath() ) );
        } finally {
            // The shared lists are emptied even on failure, so later tests run without ASCII or
            // priority rules.
            rules.asciiFilter( Arrays.asList() );
            rules.priorityFilter( Arrays.asList() );
        }
    }

    /**
     * A folder is listed without its subfolders, which need not be listable; a folder whose listing
     * fails is not taken, the next time, for the listing of the one before.
     */
    @Test
    void aFolderThatCannotBeListedIsNotReadyTheNextTime() throws Exception
    {
        new File( root, "listed" ).mkdirs();
        new File( root, "unlisted" ).mkdirs();
        new File( root, "listed/closed" ).mkdirs();
        CacheMeta site = site( "ftp", plainPort, "secret" );
        // The anonymous subclass makes listing /listed/closed and /unlisted return null, as a
        // failed listing would, while other folders list normally.
        CloudFrontClient c = new CloudFrontClient( site, CloudFrontClient.createSession( site ) )
        {
            @Override
            public FileEntry[] list( FileEntry dir ) throws java.io.IOException, ServiceException
            {
                return dir.getPath().equals( "/listed/closed" ) || dir.getPath().equals( "/unlisted" ) ? null : super.list( dir );
            }
        };
        c.connect();
        DirectoryListing listing = new DirectoryListing( java.util.Comparator.comparing( FileEntry::getPath ) );
        // Listing /listed first leaves a finished listing behind, which the failing /unlisted must
        // not reuse in either attempt.
        assertEquals( DirectoryListing.Result.READY, listing.reconcile( folder( site, "/listed" ), c, 1, null, null, c, c ).code );
        for( int i = 0; i < 2; i++ ) {
            assertEquals( DirectoryListing.Result.LISTING_FAILED, listing.reconcile( folder( site, "/unlisted" ), c, 1, null, null, c, c ).code );
        }
        c.close();
    }

    @Test
    void wrongPasswordIsRefused()
    {
        // A bad password makes connect throw instead of returning a client, and the message names
        // the user.
        ServiceException e = assertThrows( ServiceException.class, () -> CloudFrontClient.connect( site( "ftp", plainPort, "wrong" ) ) );
        assertTrue( e.getMessage().startsWith( "Login failed for user tester" ), e.getMessage() );
    }
}
