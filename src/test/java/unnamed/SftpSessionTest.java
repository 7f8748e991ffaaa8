/*
 * Exercises SFTP sites against an in-process Apache MINA SSHD server on loopback, whose SFTP root
 * is a temp folder, so every remote path can be checked as a local file. One server starts before
 * all tests and stops after them; each test builds its own site with the password it needs. Tests
 * cover single-file calls on a connected CloudFrontClient, folder copies run through
 * TransferRunner with tasks built by FtpSessionTest's helpers, local encryption on upload and
 * download, and a refused login.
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
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SFTP sites (protocol 5) through SftpClient against Apache MINA SSHD on loopback. */
class SftpSessionTest
{
    @TempDir
    static File dir;

    static File root;

    static SshServer server;

    @BeforeAll
    static void start() throws Exception
    {
        root = new File( dir, "server" );
        root.mkdirs();
        server = SshServer.setUpDefaultServer();
        server.setHost( host() );
        // Port 0 lets the server pick a free port, read back later through getPort in site.
        server.setPort( 0 );
        // The host key is generated and saved as host.key in the temp folder.
        server.setKeyPairProvider( new SimpleGeneratorHostKeyProvider( new File( dir, "host.key" ).toPath() ) );
        // Accepts only user tester with password secret, so any other password is refused.
        server.setPasswordAuthenticator( ( user, password, session ) -> "tester".equals( user ) && "secret".equals( password ) );
        server.setSubsystemFactories( Collections.singletonList( new SftpSubsystemFactory() ) );
        // Maps the SFTP root to the root folder, so /up on the server is root/up on disk.
        server.setFileSystemFactory( new VirtualFileSystemFactory( root.toPath() ) );
        // Exec requests run as local processes, which is what runCommand relies on.
        server.setCommandFactory( new ProcessShellCommandFactory() );
        server.start();
    }

    @AfterAll
    static void stop() throws Exception
    {
        server.stop();
    }

    static String host()
    {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    /**
     * Unlike the S3 test's site, this one is not stored in AppContext and has no siteId set.
     */
    static CacheMeta site( String password )
    {
        CacheMeta site = new CacheMeta();
        site.setProtocol( "sftp" );
        site.setHost( host() );
        site.setPort( server.getPort() );
        site.setUsername( "tester" );
        site.setPassword( password );
        return site;
    }

    @Test
    void fileOperations() throws Exception
    {
        CacheMeta site = site( "secret" );
        CloudFrontClient c = CloudFrontClient.connect( site );
        RemoteFile folder = RemoteFile.create( site, "/up" );
        folder.setType( RemoteFile.TYPE_DIRECTORY );
        assertTrue( c.createDirectory( folder, new FileFilter2() ) );
        assertTrue( new File( root, "up" ).isDirectory() );

        File src = new File( dir, "a.txt" );
        Files.write( src.toPath(), "hello over sftp".getBytes( StandardCharsets.UTF_8 ) );
        RemoteFile remote = RemoteFile.create( folder, "a.txt" );
        c.upload( FileNode.fromFile( src ), remote, true, 0 );
        FileEntry[] list = c.list( folder );
        assertEquals( 1, list.length );
        assertEquals( "a.txt", list[ 0 ].getName() );
        // The listed size must match the local file's length in bytes.
        assertEquals( src.length(), list[ 0 ].getSize() );
        assertTrue( list[ 0 ].isFile() );

        // a resumed download appends to the part already here
        File back = new File( dir, "back.txt" );
        // back already holds "hello", 5 bytes, so downloading from offset 5 appends " over sftp"
        // and yields the full text.
        Files.write( back.toPath(), "hello".getBytes( StandardCharsets.UTF_8 ) );
        c.download( remote, back.getPath(), back.length() );
        assertEquals( Files.readString( src.toPath() ), Files.readString( back.toPath() ) );

        RemoteFile renamed = RemoteFile.create( folder, "b.txt" );
        c.rename( remote, renamed );
        File onServer = new File( root, "up/b.txt" );
        assertTrue( onServer.isFile() );

        // 1600000000000 ms is compared to the millisecond with the server file's time, so the
        // exact value must be set.
        Date time = new Date( 1600000000000L );
        c.setLastModified( renamed, time );
        assertEquals( time.getTime(), onServer.lastModified() );
        PermissionSource mode = PermissionSourceBasic.create();
        // "640" read as octal gives owner rw, group r and others nothing, which is rw-r-----; the
        // check needs a POSIX file system.
        mode.setName( "640" );
        c.setPermission( renamed, mode );
        assertEquals( PosixFilePermissions.fromString( "rw-r-----" ), Files.getPosixFilePermissions( onServer.toPath() ) );

        c.runCommand( "echo raw" );
        // The echo output lands in lastReply.message, trimmed here to drop the trailing newline.
        assertEquals( "raw", c.lastReply.message.trim() );

        // deleteDirectory is used on the file as well as on the folder, and the folder is removed
        // last, after it is empty.
        c.deleteDirectory( renamed );
        c.deleteDirectory( folder );
        assertFalse( new File( root, "up" ).exists() );
        c.close();
    }

    /** A folder to the server under a folder not there yet, site to site and back through the queue as the command line runs it. */
    @Test
    void copyFolderThroughTheQueue() throws Exception
    {
        File tree = new File( dir, "tree" );
        new File( tree, "sub" ).mkdirs();
        Files.write( new File( tree, "a.txt" ).toPath(), "first".getBytes( StandardCharsets.UTF_8 ) );
        Files.write( new File( tree, "sub/b.txt" ).toPath(), "second".getBytes( StandardCharsets.UTF_8 ) );
        CacheMeta site = site( "secret" );

        TransferRunner runner = new TransferRunner();
        // /new does not exist on the server, so the copy must create both levels; the task's
        // messages are shown if it fails.
        TransferRunner.RunResult up = runner.runTasks( Arrays.asList( FtpSessionTest.copy( FileNode.fromFile( tree ), FtpSessionTest.folder( site, "/new/tree" ), false ) ), 2, false );
        assertTrue( up.success, up.messages.toString() );
        assertEquals( "second", Files.readString( new File( root, "new/tree/sub/b.txt" ).toPath() ) );

        // Copies between two folders of the same server site, with true as the helper's third
        // argument.
        TransferRunner.RunResult across = runner.runTasks( Arrays.asList( FtpSessionTest.copy( FtpSessionTest.folder( site, "/new/tree" ), FtpSessionTest.folder( site, "/tree2" ), true ) ), 2, false );
        assertTrue( across.success, across.messages.toString() );

        File back = new File( dir, "tree-back" );
        TransferRunner.RunResult down = runner.runTasks( Arrays.asList( FtpSessionTest.copy( FtpSessionTest.folder( site, "/tree2" ), FileNode.fromFile( back ), false ) ), 2, false );
        assertTrue( down.success, down.messages.toString() );
        assertEquals( "first", Files.readString( new File( back, "a.txt" ).toPath() ) );
    }

    /** A site with local encryption gets the file sealed as the encrypt action seals it, and gives it back opened. */
    @Test
    void localEncryptionSealsUpAndOpensDown() throws Exception
    {
        File plain = new File( dir, "p.txt" );
        Files.write( plain.toPath(), "private plan".getBytes( StandardCharsets.UTF_8 ) );
        CacheMeta site = site( "secret" );
        site.localEncryption = true;
        site.setLocalEncryptionPassword( "lpw" );
        RemoteFile remote = RemoteFile.create( site, "/enc/p.txt.aes" );
        TransferRunner runner = new TransferRunner();
        assertTrue( runner.runTasks( Arrays.asList( FtpSessionTest.copy( FileNode.fromFile( plain ), remote, false ) ), 1, false ).success );
        File stored = new File( root, "enc/p.txt.aes" );
        // ISO-8859-1 maps every byte to a character, so the sealed bytes can be read as text and
        // checked for the plain word.
        assertFalse( Files.readString( stored.toPath(), StandardCharsets.ISO_8859_1 ).contains( "private" ) );
        // Decrypting in place with the same password shows the upload used the same sealed format
        // as FileCrypto.
        FileCrypto.decryptFile( "lpw", stored.getPath() );
        assertEquals( "private plan", Files.readString( stored.toPath() ) );

        // Sealed again so the download has a sealed file to open.
        FileCrypto.encryptFile( "lpw", stored.getPath() );
        File back = new File( dir, "p-back.txt" );
        assertTrue( runner.runTasks( Arrays.asList( FtpSessionTest.copy( remote, FileNode.fromFile( back ), false ) ), 1, false ).success );
        assertEquals( "private plan", Files.readString( back.toPath() ) );
    }

    @Test
    void wrongPasswordIsRefused()
    {
        // connect throws, and the message starts with the refused user's name.
        ServiceException e = assertThrows( ServiceException.class, () -> CloudFrontClient.connect( site( "wrong" ) ) );
        assertTrue( e.getMessage().startsWith( "Login failed for user tester" ), e.getMessage() );
    }
}
