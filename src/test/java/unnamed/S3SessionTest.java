/*
 * Runs S3 and Google Storage sites end to end against a stub server started as a separate Java
 * process on a free loopback port, with one temp folder, one stub process and one port shared by
 * every test in the class. Each test registers a site for its protocol, then drives transfers
 * either through commander, which parses command-line options into a task the way the command line
 * does, or directly through a connected CloudFrontClient. Local trees made by tree hold their own
 * relative paths as content, so what comes back can be checked against file names. Paths carry the
 * protocol in their name, so the s3 and gs runs of one test use different buckets.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;

/** S3 and Google Storage sites (protocols 8 and 10) through S3Session against stubs/S3Stub.java. */
class S3SessionTest
{
    @TempDir
    static File dir;

    /**
     * The stub's process, kept so stop can destroy it after all tests.
     */
    static Process stub;

    static int port;

    @BeforeAll
    static void start() throws Exception
    {
        // Binding port 0 lets the system pick a free port; the socket closes at once so the stub
        // can bind that same number.
        try( ServerSocket s = new ServerSocket( 0 ) ) {
            port = s.getLocalPort();
        }
        // Storage folder handed to the stub; bucketCallsStoreAndReadBackOnS3 later reads
        // stub/.meta files under it.
        File data = new File( dir, "stub" );
        data.mkdirs();
        // Uses the java binary of the running JDK and passes a .java source path, so the stub runs
        // as a single-file source program, found relative to the working folder.
        String java = Paths.get( System.getProperty( "java.home" ), "bin", "java" ).toString();
        // The stub's output and errors both go to stub.log in the temp folder.
        stub = new ProcessBuilder( java, "stubs/S3Stub.java", String.valueOf( port ), data.getPath() )
                .redirectErrorStream( true ).redirectOutput( new File( dir, "stub.log" ) ).start();
        // Polls by connecting up to 600 times, 100 ms apart, so about a minute; the first
        // successful connect returns.
        for( int i = 0; i < 600; i++ ) {
            try( Socket s = new Socket( host(), port ) ) {
                return;
            } catch( Exception e ) {
                Thread.sleep( 100 );
            }
        }
        // Reached only when every connect attempt failed.
        throw new IllegalStateException( "S3Stub did not start" );
    }

    @AfterAll
    static void stop()
    {
        stub.destroy();
    }

    /**
     * Client and stub both use the loopback address as a literal string, so they meet on the same
     * interface.
     */
    static String host()
    {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    /**
     * Builds a site whose id and protocol are both the given string, with fixed credentials and
     * the stub's address, and stores it in AppContext's sites under that string, the same name
     * commander gets as --sourceSite or --targetSite.
     */
    static CacheMeta site( String protocol )
    {
        CacheMeta site = new CacheMeta();
        site.siteId = protocol;
        site.setProtocol( protocol );
        site.setHost( host() );
        site.setPort( port );
        site.setUsername( "access" );
        site.setPassword( "secret" );
        AppContext.getInstance().sites.put( protocol, site );
        return site;
    }

    /**
     * Folders handed to createDirectory, list, exists and deleteDirectory are built here with the
     * directory type set.
     */
    static RemoteFile folder( CacheMeta site, String path )
    {
        RemoteFile f = RemoteFile.create( site, path );
        f.setType( RemoteFile.TYPE_DIRECTORY );
        return f;
    }

    /**
     * Keeps the listing's order, so the mkdir test can read index 0.
     */
    static String[] names( FileEntry[] entries )
    {
        String[] names = new String[ entries.length ];
        for( int i = 0; i < entries.length; i++ ) {
            names[ i ] = entries[ i ].getName();
        }
        return names;
    }

    /** Runs an action the way Commander does once the licence check has passed. */
    static TransferRunner.RunResult commander( String action, boolean dryRun, String... args ) throws Exception
    {
        // Each of the eight options takes a value and has no short name, so args must use the
        // --name value form.
        Options options = new Options();
        for( String name : new String[] { "sourceSite", "sourceDir", "sourceFile", "targetSite", "targetDir", "targetFile", "mirrorDir", "deleteUnnessary" } ) {
            options.addOption( null, name, true, name );
        }
        // Builds one request for the action, turns it into a single task and runs that, passing
        // dryRun through unchanged.
        TransferRequest request = CliTaskFactory.buildRequest( new DefaultParser().parse( options, args ), action );
        return new TransferRunner().runTasks( Arrays.asList( CliTaskFactory.toTask( request ) ), 1, dryRun );
    }

    /** A local folder with a.txt, b.txt and sub/c.txt, each holding its own name. */
    static File tree( String name ) throws Exception
    {
        File root = new File( dir, name );
        // Creating each file's parent creates the root on the first file and sub on the last.
        for( String f : new String[] { "a.txt", "b.txt", "sub/c.txt" } ) {
            File file = new File( root, f );
            file.getParentFile().mkdirs();
            // Content is the relative path, so sub/c.txt holds the text "sub/c.txt".
            Files.writeString( file.toPath(), f );
        }
        return root;
    }

    static String read( CacheMeta site, String path ) throws Exception
    {
        // The stream is closed by try-with-resources before the finally block closes the client,
        // so the connection is released even when openInput or the read throws.
        CloudFrontClient c = CloudFrontClient.connect( site );
        try( InputStream in = c.openInput( RemoteFile.create( site, path ) ) ) {
            return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        } finally {
            c.close();
        }
    }

    @ParameterizedTest
    @ValueSource( strings = { "s3", "gs" } )
    void copyFolderIntoNewBucketAndBack( String protocol ) throws Exception
    {
        site( protocol );
        File src = tree( "copy-" + protocol );
        // The first path segment is not created beforehand, so this copy has to create it as well
        // as dir below it.
        String bucket = "/copy-" + protocol + "/dir";
        assertTrue( commander( "copy", false, "--sourceSite", "MyComputer", "--sourceDir", src.getPath(), "--targetSite", protocol, "--targetDir", bucket ).success );
        File back = new File( dir, "back-" + protocol );
        // Copies back into a local folder that does not exist yet, then compares every file with
        // its own path.
        assertTrue( commander( "copy", false, "--sourceSite", protocol, "--sourceDir", bucket, "--targetSite", "MyComputer", "--targetDir", back.getPath() ).success );
        for( String f : new String[] { "a.txt", "b.txt", "sub/c.txt" } ) {
            assertEquals( f, Files.readString( new File( back, f ).toPath() ) );
        }
    }

    @ParameterizedTest
    @ValueSource( strings = { "s3", "gs" } )
    void moveFolderIntoBucket( String protocol ) throws Exception
    {
        CacheMeta site = site( protocol );
        File src = tree( "move-" + protocol );
        assertTrue( commander( "move", false, "--sourceSite", "MyComputer", "--sourceDir", src.getPath(), "--targetSite", protocol, "--targetDir", "/move-" + protocol ).success );
        // The move removes the source folder itself, not just its files.
        assertFalse( src.exists() );
        assertEquals( "sub/c.txt", read( site, "/move-" + protocol + "/sub/c.txt" ) );
    }

    @ParameterizedTest
    @ValueSource( strings = { "s3", "gs" } )
    void deleteFolderInBucket( String protocol ) throws Exception
    {
        CacheMeta site = site( protocol );
        File src = tree( "delete-" + protocol );
        String bucket = "/delete-" + protocol;
        // The bucket is made first so that, once data is deleted, the bucket still exists and
        // lists 0 entries.
        CloudFrontClient c = CloudFrontClient.connect( site );
        c.createDirectory( folder( site, bucket ), new FileFilter2() );
        c.close();
        assertTrue( commander( "copy", false, "--sourceSite", "MyComputer", "--sourceDir", src.getPath(), "--targetSite", protocol, "--targetDir", bucket + "/data" ).success );
        assertTrue( commander( "delete", false, "--sourceSite", protocol, "--sourceDir", bucket + "/data" ).success );
        c = CloudFrontClient.connect( site );
        assertEquals( 0, c.list( folder( site, bucket ) ).length );
        c.close();
    }

    /** A folder that is only a key prefix, with no marker object, is deleted and moved. */
    @ParameterizedTest
    @ValueSource( strings = { "s3", "gs" } )
    void prefixOnlyFolderIsDeletedAndMoved( String protocol ) throws Exception
    {
        CacheMeta site = site( protocol );
        String bucket = "/prefix-" + protocol;
        CloudFrontClient c = CloudFrontClient.connect( site );
        c.createDirectory( folder( site, bucket ), new FileFilter2() );
        File a = new File( tree( "prefix-" + protocol ), "a.txt" );
        // Objects go straight under these keys and createDirectory is never called for ext or mv,
        // so both folders, and each one's sub, exist only as key prefixes.
        for( String key : new String[] { "/ext/a.txt", "/ext/sub/a.txt", "/mv/a.txt", "/mv/sub/a.txt" } ) {
            c.upload( FileNode.fromFile( a ), RemoteFile.create( site, bucket + key ), true, 0 );
        }
        assertTrue( commander( "delete", false, "--sourceSite", protocol, "--sourceDir", bucket + "/ext" ).success );
        File moved = new File( dir, "moved-" + protocol );
        assertTrue( commander( "move", false, "--sourceSite", protocol, "--sourceDir", bucket + "/mv", "--targetSite", "MyComputer", "--targetDir", moved.getPath() ).success );
        assertEquals( "a.txt", Files.readString( new File( moved, "sub/a.txt" ).toPath() ) );
        // With ext deleted and mv moved away, the bucket is left with no entries.
        assertEquals( 0, c.list( folder( site, bucket ) ).length );
        c.close();
    }

    @ParameterizedTest
    @ValueSource( strings = { "s3", "gs" } )
    void syncAfterAChangeAndItsDryRun( String protocol ) throws Exception
    {
        CacheMeta site = site( protocol );
        File src = tree( "sync-" + protocol );
        String bucket = "/sync-" + protocol;
        // The same arguments drive the first sync, the dry run and the final sync.
        String[] sync = { "--sourceSite", "MyComputer", "--sourceDir", src.getPath(), "--targetSite", protocol, "--targetDir", bucket, "--mirrorDir", "L2R" };
        assertTrue( commander( "sync", false, sync ).success );
        assertEquals( "sub/c.txt", read( site, bucket + "/sub/c.txt" ) );

        File a = new File( src, "a.txt" );
        Files.writeString( a.toPath(), "changed" );
        // Pushes the changed file's time 60000 ms past now, so it is clearly later than the copy
        // the first sync uploaded.
        a.setLastModified( System.currentTimeMillis() + 60000 );
        // The dry run's plan is printed to System.out, which is swapped for a buffer here; the
        // finally block restores it even if commander throws.
        PrintStream out = System.out;
        ByteArrayOutputStream preview = new ByteArrayOutputStream();
        System.setOut( new PrintStream( preview, true, "UTF-8" ) );
        try {
            commander( "sync", true, sync );
        } finally {
            System.setOut( out );
        }
        // Expects a line with the action and file name joined by a tab, and shows the whole
        // preview if it is missing.
        assertTrue( preview.toString( "UTF-8" ).contains( "upload\ta.txt" ), preview.toString( "UTF-8" ) );
        // The stored a.txt still holds its old text, so the dry run wrote nothing.
        assertEquals( "a.txt", read( site, bucket + "/a.txt" ) );

        assertTrue( commander( "sync", false, sync ).success );
        assertEquals( "changed", read( site, bucket + "/a.txt" ) );
    }

    @ParameterizedTest
    @ValueSource( strings = { "s3", "gs" } )
    void mkdirMakesBucketsAndFoldersAndRefusesBadBucketNames( String protocol ) throws Exception
    {
        CacheMeta site = site( protocol );
        CloudFrontClient c = CloudFrontClient.connect( site );
        RemoteFile bucket = folder( site, "/mk-" + protocol );
        assertTrue( c.createDirectory( bucket, new FileFilter2() ) );
        RemoteFile sub = folder( site, "/mk-" + protocol + "/empty" );
        assertTrue( c.createDirectory( sub, new FileFilter2() ) );
        // The new sub-folder appears as the first entry in the bucket's listing.
        assertEquals( "empty", names( c.list( bucket ) )[ 0 ] );
        // An empty folder still lists 0 entries and exists.
        assertTrue( c.list( sub ).length == 0 && c.exists( sub ) );

        // An invalid bucket name makes createDirectory return false instead of throwing, and the
        // reason, with error code and text, is left in lastReply.message.
        assertFalse( c.createDirectory( folder( site, "/Bad_Bucket!" ), new FileFilter2() ) );
        assertEquals( "Cannot create bucket Bad_Bucket!: InvalidBucketName - The specified bucket is not valid.", c.lastReply.message );

        // The sub-folder goes first, so the bucket holds nothing when it is removed.
        c.deleteDirectory( sub );
        c.deleteDirectory( bucket );
        assertFalse( c.exists( bucket ) );
        c.close();
    }

    @Test
    void bucketCallsStoreAndReadBackOnS3() throws Exception
    {
        // Runs on s3 only, not gs.
        CacheMeta site = site( "s3" );
        CloudFrontClient c = CloudFrontClient.connect( site );
        RemoteFile bucket = folder( site, "/calls" );
        RemoteFile logs = folder( site, "/calls-logs" );
        assertTrue( c.createDirectory( bucket, new FileFilter2() ) && c.createDirectory( logs, new FileFilter2() ) );

        assertEquals( "calls", c.getBucketMetadata( "calls" ).getName() );
        // The endpoint is built from the bucket name and the location id that the stub reports,
        // here giving the us-east-1 host.
        assertEquals( "calls.s3-website.us-east-1.amazonaws.com",
                WebsiteEndpoint.format( "calls", c.getBucketMetadata( "calls" ).getLocation().getId() ) );

        // A bucket with no policy gives null rather than an exception, unlike a missing website
        // config, which throws.
        assertNull( c.getPolicy( "calls" ) );
        c.setPolicy( "calls", "{\"Version\":\"2012-10-17\"}" );
        assertEquals( "{\"Version\":\"2012-10-17\"}", c.getPolicy( "calls" ) );
        c.deletePolicy( "calls" );
        assertNull( c.getPolicy( "calls" ) );

        assertNull( c.getLifecycleRules( bucket ) );
        LifecycleRuleSet rules = new LifecycleRuleSet();
        // One rule with id, prefix and Boolean.TRUE, given a 30-day expiration built as an
        // inner-class instance bound to this rule set.
        rules.addRule( "rule-1", "logs/", Boolean.TRUE ).setAction( rules.new Expiration( 30 ) );
        c.setLifecycleRules( bucket, rules );
        LifecycleRuleSet read = c.getLifecycleRules( bucket );
        assertEquals( "logs/", read.rules.get( 0 ).getPrefix() );
        assertEquals( 30, read.rules.get( 0 ).getExpiration().getDays() );
        // saving an emptied rule set removes the configuration
        read.rules.clear();
        c.setLifecycleRules( bucket, read );
        assertNull( c.getLifecycleRules( bucket ) );

        // The target is given as a host name, yet the status file records TargetBucket calls-logs,
        // so only the bucket name is stored.
        c.setBucketLogging( "calls", new LoggingConfig( "calls-logs.s3.amazonaws.com", "access/" ), true );
        String status = Files.readString( new File( dir, "stub/.meta/calls/@logging" ).toPath() );
        assertTrue( status.contains( "<TargetBucket>calls-logs</TargetBucket><TargetPrefix>access/</TargetPrefix>" ), status );
        // Turning logging off with a null config makes the stub delete the status file.
        c.setBucketLogging( "calls", null, false );
        assertFalse( new File( dir, "stub/.meta/calls/@logging" ).exists() );
        // An unknown target bucket fails as a ServiceException whose cause is an HttpFailure with
        // status 404.
        ServiceException e = assertThrows( ServiceException.class,
                () -> c.setBucketLogging( "calls", new LoggingConfig( "nosuch", "x/" ), true ) );
        assertEquals( 404, ( ( HttpFailure ) e.getCause() ).statusCode );
        c.close();
    }

    @ParameterizedTest
    @ValueSource( strings = { "s3", "gs" } )
    void websiteConfigRoundTripAndMissingConfigIs404( String protocol ) throws Exception
    {
        CacheMeta site = site( protocol );
        CloudFrontClient c = CloudFrontClient.connect( site );
        RemoteFile bucket = folder( site, "/web-" + protocol );
        assertTrue( c.createDirectory( bucket, new FileFilter2() ) );

        // A missing website config throws with a 404 cause instead of returning null, both before
        // setting and after clearing.
        ServiceException none = assertThrows( ServiceException.class, () -> c.getWebsiteConfig( bucket ) );
        assertEquals( 404, ( ( HttpFailure ) none.getCause() ).statusCode );
        c.setWebsiteConfig( bucket, new WebsiteConfig( "index.html", "missing.html" ) );
        WebsiteConfig read = c.getWebsiteConfig( bucket );
        assertEquals( "index.html", read.indexDocument );
        assertEquals( "missing.html", read.errorDocument );
        c.clearWebsiteConfig( bucket );
        ServiceException cleared = assertThrows( ServiceException.class, () -> c.getWebsiteConfig( bucket ) );
        assertEquals( 404, ( ( HttpFailure ) cleared.getCause() ).statusCode );
        c.close();
    }
}
