/*
 * Drives BucketSource remote panes against an Apache FtpServer and a WebDavServer. Both servers
 * are started once on the loopback address on free ports, and all tests share them, their root
 * folders and a QueueView installed in AppContext. Every pane made through open is recorded in
 * panes, so stop can disconnect it before the servers shut down. Asynchronous results are polled
 * with await, and an empty invokeAndWait flushes the Swing event queue before a listing is read.
 * Dialog tests are skipped when headless; each swaps AppContext's mainFrame for a fresh frame and
 * restores it in finally.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dalrinex.ui.MainContainer;

/** The remote pane (BucketSource with FileBrowserModel) against Apache FtpServer and a WebDAV server on loopback. */
class RemotePaneTest
{
    @TempDir
    static File dir;

    /**
     * Server-side folders; tests check files that the client creates, moves or deletes here
     * directly on disk.
     */
    static File ftpRoot, davRoot;

    static FtpServer ftp;

    /**
     * The port the FTP listener actually bound, read after start.
     */
    static int ftpPort;

    static WebDavServer dav;

    @BeforeAll
    static void start() throws Exception
    {
        // Fixture: /docs holds a.txt and a folder sub with b.txt, the listings several tests
        // expect.
        ftpRoot = new File( dir, "ftp" );
        new File( ftpRoot, "docs/sub" ).mkdirs();
        write( new File( ftpRoot, "docs/a.txt" ), "alpha" );
        write( new File( ftpRoot, "docs/sub/b.txt" ), "beta" );
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress( host() );
        // Port 0 lets the system choose a free port; the bound one is read back after start.
        listener.setPort( 0 );
        factory.addListener( "default", listener.createListener() );
        BaseUser user = new BaseUser();
        user.setName( "tester" );
        user.setPassword( "secret" );
        user.setHomeDirectory( ftpRoot.getAbsolutePath() );
        // WritePermission lets the tests create, move, delete and upload on the site.
        user.setAuthorities( new ArrayList<Authority>( Arrays.asList( new WritePermission() ) ) );
        factory.getUserManager().save( user );
        ftp = factory.createServer();
        ftp.start();
        ftpPort = factory.getListener( "default" ).getPort();

        davRoot = new File( dir, "dav" );
        davRoot.mkdirs();
        write( new File( davRoot, "l.txt" ), "locked" );
        // WebDAV on a free port with user dav and password secret; l.txt is the file the lock test
        // selects.
        dav = WebDavServer.start( davRoot, 0, "dav", "secret" );

        // The view and its model go into AppContext before any test, and later tests reach the
        // transfer engine and queue model through it.
        QueueView view = new QueueView();
        AppContext.getInstance().queueView = view;
        AppContext.getInstance().queueModel = view.model;
    }

    /** The panes opened, whose kept sessions are ended before the servers stop. */
    static final List<BucketSource> panes = new ArrayList<BucketSource>();

    @AfterAll
    static void stop() throws Exception
    {
        for( BucketSource pane : panes ) {
            pane.disconnect();
        }
        ftp.stop();
        dav.close();
    }

    static String host()
    {
        // The loopback address as text, used to bind the FTP listener, as each site's host and as
        // the prefix of history entries.
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    static void write( File f, String text ) throws Exception
    {
        Files.write( f.toPath(), text.getBytes( StandardCharsets.UTF_8 ) );
    }

    static CacheMeta ftpSite( int port )
    {
        CacheMeta site = new CacheMeta();
        site.setProtocol( "ftp" );
        site.setHost( host() );
        site.setPort( port );
        site.setUsername( "tester" );
        site.setPassword( "secret" );
        return site;
    }

    static void await( BooleanSupplier condition, String what ) throws Exception
    {
        // Polls every 50 ms for up to 200 tries, about ten seconds, then asserts once more so a
        // failure carries the text of what was awaited.
        for( int i = 0; i < 200 && !condition.getAsBoolean(); i++ ) {
            Thread.sleep( 50 );
        }
        assertTrue( condition.getAsBoolean(), what );
    }

    /** A pane connected to the site and showing the folder, once its listing has arrived. */
    static BucketSource open( CacheMeta site, String path ) throws Exception
    {
        // Added to panes before the wait, so stop disconnects it even if the wait fails.
        BucketSource pane = new BucketSource( null );
        panes.add( pane );
        pane.openRemote( RemoteFile.create( site, path ), false );
        // Needs both a connection and a non-empty listing, so open cannot be used on an empty
        // folder.
        await( () -> pane.isConnected() && pane.browserModel.getSize() > 0, "connected and listed" );
        return pane;
    }

    static List<String> names( BucketSource pane )
    {
        List<String> names = new ArrayList<String>();
        for( int i = 0; i < pane.browserModel.getSize(); i++ ) {
            // Names keep the model's order, which tests compare directly or index into.
            names.add( ( ( FileEntry ) pane.browserModel.getElementAt( i ) ).getName() );
        }
        return names;
    }

    @Test
    void connectRetriesThenListsAndChangesFolder() throws Exception
    {
        int closed;
        // Binding and closing a socket gives a port with nothing listening, so the connect is
        // refused.
        try( ServerSocket s = new ServerSocket( 0 ) ) {
            closed = s.getLocalPort();
        }
        BucketSource refused = new BucketSource( null );
        refused.openRemote( RemoteFile.create( ftpSite( closed ), "/" ), false );
        // The console must announce Reconnect #1 while still not connected; abortConnect then ends
        // the attempt, and this pane is not in panes.
        await( () -> refused.console.getText().contains( "Reconnect #1" ), "a second try is announced" );
        assertFalse( refused.isConnected() );
        refused.browserModel.abortConnect();

        BucketSource pane = open( ftpSite( ftpPort ), "/docs" );
        // The expected order puts the folder sub before a.txt.
        assertEquals( Arrays.asList( "sub", "a.txt" ), names( pane ) );
        // cd goes through executeCommand, and the path and listing change asynchronously.
        pane.browserModel.executeCommand( "cd sub", false );
        await( () -> "/docs/sub".equals( pane.currentAccount.getPath() ) && names( pane ).contains( "b.txt" ), "in sub" );
    }

    @Test
    void rawCommandAndRawListingReachTheConsole() throws Exception
    {
        BucketSource pane = open( ftpSite( ftpPort ), "/docs" );
        pane.browserModel.executeCommand( "NOOP", false );
        // The server's reply reaches the console, and the session lock is released afterwards.
        await( () -> pane.console.getText().contains( "NOOP okay" ) && !pane.browserModel.isSessionLocked(), "the reply to NOOP" );
        // With true as the second argument a relisting follows the command, so a new refreshThread
        // must appear and finish.
        Thread listing = pane.browserModel.refreshThread;
        pane.browserModel.executeCommand( "NOOP", true );
        await( () -> pane.browserModel.refreshThread != listing && !pane.browserModel.refreshThread.isAlive(), "listed again" );
        // Flushes the event queue so the new listing has been applied before names reads it.
        SwingUtilities.invokeAndWait( () -> { } );
        // The relisting is of /docs itself, not of sub.
        assertTrue( names( pane ).contains( "sub" ) && !names( pane ).contains( "b.txt" ), "the folder's own entries: " + names( pane ) );
        pane.browserModel.rawListing( ( RemoteFile ) pane.currentAccount );
        // The raw listing prints a heading with the quoted path, followed by lines that include
        // a.txt.
        await( () -> pane.console.getText().contains( "Raw Directory Content for \"/docs\"" ), "the raw listing" );
        assertTrue( pane.console.getText().contains( "a.txt" ) );
    }

    @Test
    void newFolderMoveChmodAndDeleteOnTheSite() throws Exception
    {
        BucketSource pane = open( ftpSite( ftpPort ), "/docs" );
        RemoteFile current = ( RemoteFile ) pane.currentAccount;
        // The folder must exist on the server's disk, and the pane lists it afterwards.
        pane.browserModel.makeDirectory( RemoteFile.child( current, "made" ), null );
        await( () -> names( pane ).contains( "made" ), "the new folder is listed" );
        assertTrue( new File( ftpRoot, "docs/made" ).isDirectory() );

        RemoteFile made = RemoteFile.child( current, "made" );
        made.setType( RemoteFile.TYPE_DIRECTORY );
        Progress progress = new Progress();
        // The move is driven step by step: begin with the source, set currentEntry to the target
        // path, call moveTo, then close.
        MoveOperation move = new MoveOperation( progress, pane );
        move.begin( made );
        move.currentEntry = new MoveTarget( "site" ).new Entry( RemoteFile.child( current, "moved" ) );
        made.moveTo( new MoveTarget( "site" ), 0, move );
        move.close();
        assertTrue( new File( ftpRoot, "docs/moved" ).isDirectory() );
        assertFalse( new File( ftpRoot, "docs/made" ).exists() );

        RemoteFile moved = RemoteFile.child( current, "moved" );
        moved.setType( RemoteFile.TYPE_DIRECTORY );
        // A file inside means the delete must remove content as well as the folder.
        write( new File( ftpRoot, "docs/moved/c.txt" ), "gamma" );
        Progress deleting = new Progress();
        // run is called directly, so the delete finishes on this thread; Progress records the
        // outcome, and its errors appear in the failure message.
        new ArchiveSearchRunner( pane, Arrays.asList( moved ), new DeleteOperation(), deleting, true, true ).run();
        assertEquals( Boolean.TRUE, deleting.success, deleting.errors.toString() );
        assertFalse( new File( ftpRoot, "docs/moved" ).exists() );
        // The pane relists without the deleted folder.
        await( () -> !names( pane ).contains( "moved" ), "the pane lists the folder again" );
    }

    @Test
    void folderGoesBothWaysThroughTheQueueWhichSavesLoadsAndReports() throws Exception
    {
        // The config folder lies under the temporary folder, so the transfer report is written
        // there.
        AppPaths.setConfigDir( new File( dir, "config" ).getPath() );
        AppPaths.createDirs();
        CacheMeta site = ftpSite( ftpPort );
        site.siteId = "queued";
        AppContext.getInstance().sites.put( site.siteId, site );
        BucketSource pane = open( site, "/docs" );
        File up = new File( dir, "up" );
        up.mkdirs();
        write( new File( up, "x.txt" ), "ex" );
        write( new File( up, "y.txt" ), "why" );
        QueueView view = AppContext.getInstance().queueView;
        // Queues the upload of the local folder up into /docs as a single queue row.
        new TransferQueue( pane ).transfer( new FileEntry[] { FileNode.of( up ) }, null, pane.currentAccount, false, true );
        File saved = new File( dir, "queue.dat" );
        view.model.save( FileNode.of( saved ) );
        // The row is deleted, then loaded back from the file; the count is awaited rather than
        // asserted at once.
        view.model.deleteItems( new int[] { 0 } );
        assertEquals( 0, view.model.getRowCount() );
        view.model.load( FileNode.of( saved ) );
        await( () -> view.model.getRowCount() == 1, "the saved item is back" );

        view.transferEngine.start( 2, TransferQueue.DONE );
        // awaitCompletion blocks until the queue has run, after which y.txt is on the server.
        view.transferEngine.awaitCompletion();
        assertEquals( "why", Files.readString( new File( ftpRoot, "docs/up/y.txt" ).toPath() ) );
        await( () -> names( pane ).contains( "up" ), "the pane lists the upload" );

        File down = new File( dir, "down" );
        down.mkdirs();
        RemoteFile sub = RemoteFile.child( ( RemoteFile ) pane.currentAccount, "sub" );
        sub.setType( RemoteFile.TYPE_DIRECTORY );
        // A download of sub from the pane into the local folder down, run by the same engine.
        new TransferQueue( null ).transfer( new FileEntry[] { sub }, pane, FileNode.of( down ), false, false );
        view.transferEngine.awaitCompletion();
        assertEquals( "beta", Files.readString( new File( down, "sub/b.txt" ).toPath() ) );
        // The CSV report names files from both the upload and the download.
        String report = Files.readString( SortableTableModel.getLogFile().toPath() );
        assertTrue( report.contains( "x.txt" ) && report.contains( "b.txt" ), report );
    }

    @Test
    void aDownloadFollowsTheSitesDownloadRule() throws Exception
    {
        CacheMeta site = ftpSite( ftpPort );
        // With the site's own rule table in use and its first entry set to 2, the download must
        // leave the existing local a.txt unchanged.
        site.useGlobalSetting = false;
        site.siteRules[0][0] = 2;
        BucketSource pane = open( site, "/docs" );
        File down = new File( dir, "ruled" );
        down.mkdirs();
        write( new File( down, "a.txt" ), "x" );
        // The index comes from names, which follows the same model order.
        FileEntry a = ( FileEntry ) pane.browserModel.getElementAt( names( pane ).indexOf( "a.txt" ) );
        new TransferQueue( null ).transfer( new FileEntry[] { a }, pane, FileNode.of( down ), false, false );
        AppContext.getInstance().queueView.transferEngine.awaitCompletion();
        assertEquals( "x", Files.readString( new File( down, "a.txt" ).toPath() ), "the smaller copy is skipped" );
    }

    @Test
    void skipAllInTheConflictDialogSkipsThisFileToo() throws Exception
    {
        assumeFalse( GraphicsEnvironment.isHeadless() );
        BucketSource pane = open( ftpSite( ftpPort ), "/docs" );
        File down = new File( dir, "skipAll" );
        down.mkdirs();
        write( new File( down, "a.txt" ), "x" );
        FileEntry a = ( FileEntry ) pane.browserModel.getElementAt( names( pane ).indexOf( "a.txt" ) );
        javax.swing.JFrame frame = AppContext.getInstance().mainFrame;
        // A fresh JFrame serves as the dialog owner; the old frame is restored in finally.
        AppContext.getInstance().mainFrame = new javax.swing.JFrame();
        try {
            new TransferQueue( null ).transfer( new FileEntry[] { a }, pane, FileNode.of( down ), false, false );
            Window[] shown = new Window[1];
            // The predicate stores the matching window in shown[0]; the != null test keeps the
            // match true.
            await( () -> Arrays.stream( Window.getWindows() ).anyMatch( w -> w instanceof ConflictResolutionDialog
                    && w.isShowing() && ( shown[0] = w ) != null ), "asked" );
            // LicenseDialogsTest.button finds the button by its label, and the click runs on the
            // event thread.
            SwingUtilities.invokeAndWait( () -> LicenseDialogsTest.button( shown[0], "Skip All" ).doClick() );
            AppContext.getInstance().queueView.transferEngine.awaitCompletion();
        } finally {
            AppContext.getInstance().mainFrame = frame;
        }
        // Skip All must skip this pending conflict too, so the local file still holds x.
        assertEquals( "x", Files.readString( new File( down, "a.txt" ).toPath() ) );
    }

    @Test
    void aRuleSetThroughConfigureSettlesTheOpenConflict() throws Exception
    {
        assumeFalse( GraphicsEnvironment.isHeadless() );
        AppPaths.setConfigDir( new File( dir, "config" ).getPath() );
        AppPaths.createDirs();
        new File( ftpRoot, "ruled" ).mkdirs();
        write( new File( ftpRoot, "ruled/c.txt" ), "old" );
        CacheMeta site = ftpSite( ftpPort );
        site.siteId = "ruled";
        // The site is added through a headless BookmarksManager before the pane opens.
        BookmarksManager.initialize( BookmarksManager.LoadOptions.HEADLESS ).addSite( site );
        BucketSource pane = open( site, "/ruled" );
        File c = new File( dir, "c.txt" );
        write( c, "newer" );
        javax.swing.JFrame frame = AppContext.getInstance().mainFrame;
        AppContext.getInstance().mainFrame = new javax.swing.JFrame();
        try {
            new TransferQueue( null ).transfer( new FileEntry[] { FileNode.of( c ) }, pane, pane.currentAccount, false, false );
            Window[] shown = new Window[2];
            await( () -> Arrays.stream( Window.getWindows() ).anyMatch( w -> w instanceof ConflictResolutionDialog
                    && w.isShowing() && ( shown[0] = w ) != null ), "asked" );
            // Uploading, the existing file smaller: the site's own rule Ask, then Overwrite.
            for( String rule : new String[] { "Ask", "Overwrite" } ) {
                // invokeLater lets this thread go on to wait for the rules dialog instead of
                // waiting for the click handler to return.
                SwingUtilities.invokeLater( () -> LicenseDialogsTest.button( shown[0], "Configure" ).doClick() );
                await( () -> Arrays.stream( Window.getWindows() ).anyMatch( w -> w instanceof SiteOverwriteRulesDialog
                        && w.isShowing() && ( shown[1] = w ) != null ), "the rules" );
                SwingUtilities.invokeAndWait( () -> {
                    SiteOverwriteRulesDialog rules = ( SiteOverwriteRulesDialog ) shown[1];
                    // Turns off the global rules for the site, sets row 0, column 2 to the rule,
                    // and confirms with OK.
                    rules.siteUseGlobalBox.setSelected( false );
                    rules.siteTable.setValueAt( rule, 0, 2 );
                    LicenseDialogsTest.button( rules, "OK" ).doClick();
                } );
                SwingUtilities.invokeAndWait( () -> { } );
                // The conflict dialog stays open under Ask and closes under Overwrite.
                assertEquals( rule.equals( "Ask" ), shown[0].isShowing(), rule );
            }
            AppContext.getInstance().queueView.transferEngine.awaitCompletion();
        } finally {
            AppContext.getInstance().mainFrame = frame;
        }
        // Under Overwrite the upload replaces the old content.
        assertEquals( "newer", Files.readString( new File( ftpRoot, "ruled/c.txt" ).toPath() ) );
    }

    @Test
    void metadataWithoutASharedKeyAsksNothingAndTheRulesShowTheStoredDefault() throws Exception
    {
        assumeFalse( GraphicsEnvironment.isHeadless() );
        javax.swing.JFrame frame = AppContext.getInstance().mainFrame;
        AppContext.getInstance().mainFrame = new javax.swing.JFrame();
        // Settings is shared, so the stored default is kept and put back in finally.
        int stored = Settings.getInstance().defaultFileExist;
        boolean[] shown = new boolean[1];
        // Each second the timer closes any open conflict dialog and records that one was shown.
        javax.swing.Timer closer = new javax.swing.Timer( 1000, e -> Arrays.stream( Window.getWindows() )
                .filter( w -> w instanceof ConflictResolutionDialog && w.isShowing() ).forEach( w -> {
                    shown[0] = true;
                    w.dispose();
                } ) );
        try {
            closer.start();
            // The two maps share no key, so no conflict dialog may appear.
            ConflictResolutionDialog.showForMetadata( FileNode.of( new File( dir, "m.txt" ) ),
                    java.util.Collections.singletonMap( "a", "1" ), java.util.Collections.singletonMap( "b", "2" ) );
            assertFalse( shown[0] );

            // Opened without a site (a local to local conflict), the global default is the stored one.
            Settings.getInstance().defaultFileExist = 2;
            SiteOverwriteRulesDialog[] rules = new SiteOverwriteRulesDialog[1];
            // Built with a null site argument, so the global default shown must be the stored
            // value.
            SwingUtilities.invokeAndWait( () -> rules[0] = new SiteOverwriteRulesDialog( AppContext.getInstance().mainFrame, true, null ) );
            assertEquals( AppContext.FILE_EXIST_STRINGS[2], rules[0].globalFileExistBox.getSelectedItem() );
            SwingUtilities.invokeAndWait( rules[0]::dispose );
        } finally {
            closer.stop();
            Settings.getInstance().defaultFileExist = stored;
            AppContext.getInstance().mainFrame = frame;
        }
    }

    static JMenuItem visit( MainContainer main, String text )
    {
        // Finds a tabMenu item by exact text and returns null if there is none, which the awaits
        // poll for.
        for( int i = 0; i < main.tabMenu.getItemCount(); i++ ) {
            JMenuItem item = main.tabMenu.getItem( i );
            if( item != null && item.getText().equals( text ) ) {
                return item;
            }
        }
        return null;
    }

    @Test
    void remoteFoldersVisitedReachTheHistoryAndReopen() throws Exception
    {
        QueueView view = AppContext.getInstance().queueView;
        MainContainer main = DesktopStartTest.container();
        // Put back after the container is built, so later tests keep the shared queue.
        AppContext.getInstance().queueView = view;
        AppContext.getInstance().queueModel = view.model;
        // Added to panes so stop disconnects the container's pane.
        panes.add( main.remotePane );
        main.connect( false, false, RemoteFile.create( ftpSite( ftpPort ), "/docs" ), null, false );
        // A visit adds two history entries: the host with the path, and Remote: with the path.
        await( () -> visit( main, host() + "/docs" ) != null && visit( main, "Remote: /docs" ) != null, "/docs in the history" );
        main.remotePane.browserModel.executeCommand( "cd sub", false );
        await( () -> visit( main, host() + "/docs/sub" ) != null, "/docs/sub in the history" );
        // Clicking the history entry must reopen /docs.
        SwingUtilities.invokeAndWait( () -> visit( main, host() + "/docs" ).doClick() );
        await( () -> "/docs".equals( main.remotePane.currentAccount.getPath() ), "/docs reopened" );
    }

    @Test
    void unlockAndShowLocksOfTheSelectedWebDavFile() throws Exception
    {
        CacheMeta site = McpServerTest.davSite( dav );
        assumeFalse( GraphicsEnvironment.isHeadless() );
        BucketSource pane = open( site, "/" );
        // The table row selected is the model index plus one.
        int row = names( pane ).indexOf( "l.txt" ) + 1;
        pane.fileTable.setRowSelectionInterval( row, row );
        pane.browserModel.lockSelected();
        await( () -> lockOptions() != null, "the lock options" );
        ProcessOptionsDialog options = lockOptions();
        // The lock options are set directly on the dialog, confirmed and disposed on the event
        // thread.
        SwingUtilities.invokeAndWait( () -> {
            options.timeout = 300;
            options.scope = "shared";
            options.owner = "tester";
            options.confirmed = true;
            options.dispose();
        } );
        // The console must echo the chosen owner, scope and timeout, with scope shared printed as
        // 1.
        await( () -> pane.console.getText().contains( "owner:'tester' scope:1 timeout:300" ), "locked shared for tester" );
        // The session must be released once the lock is done, before showLocks runs.
        await( () -> !pane.browserModel.isSessionLocked(), "the lock has released the session" );

        pane.browserModel.showLocks();
        await( () -> pane.console.getText().contains( "owner: tester" ), "the lock is shown" );
        pane.browserModel.unlockSelected();
        // After unlocking, the console shows Unlocking and the session is free again.
        await( () -> pane.console.getText().contains( "Unlocking" ) && !pane.browserModel.isSessionLocked(), "unlocked" );
        pane.browserModel.showLocks();
        await( () -> pane.console.getText().contains( "No locks on" ), "no lock is left" );
    }

    static ProcessOptionsDialog lockOptions()
    {
        for( Window w : Window.getWindows() ) {
            if( w instanceof ProcessOptionsDialog && w.isShowing() ) {
                return ( ProcessOptionsDialog ) w;
            }
        }
        return null;
    }

    @Test
    void onlyTheThreadHoldingTheSessionReleasesIt() throws Exception
    {
        BucketSource pane = open( ftpSite( ftpPort ), "/docs" );
        // lockSession takes the session on this thread; a release from another thread must leave
        // it locked and connected, and only this thread's call frees it.
        CloudFrontClient sess = pane.browserModel.lockSession( ( RemoteFile ) pane.currentAccount, pane );
        Thread other = new Thread( pane.browserModel::unlockSession );
        other.start();
        other.join();
        assertTrue( pane.browserModel.isSessionLocked() && sess.connected );
        pane.browserModel.unlockSession();
        assertFalse( pane.browserModel.isSessionLocked() );
    }

    /** After a cd and refreshes, a listing set on the pane shows, and the updates run are not kept. */
    @Test
    void aListingSetAfterACdShowsAndRunUpdatesAreLetGo() throws Exception
    {
        BucketSource pane = open( ftpSite( ftpPort ), "/docs" );
        pane.browserModel.executeCommand( "cd sub", false );
        await( () -> "/docs/sub".equals( pane.currentAccount.getPath() ) && names( pane ).contains( "b.txt" ), "in sub" );
        // Three refreshes in a row; once the last refresh thread ends and the event queue is
        // flushed, at most one update may remain in pendingRunnables.
        for( int i = 0; i < 3; i++ ) {
            pane.browserModel.refresh( false );
        }
        pane.browserModel.refreshThread.join();
        SwingUtilities.invokeAndWait( () -> { } );
        assertTrue( pane.browserModel.pendingRunnables.size() <= 1, pane.browserModel.pendingRunnables.toString() );
        RemoteFile sub = ( RemoteFile ) pane.currentAccount;
        // A listing given directly with sub as its folder must show even after those refreshes.
        pane.browserModel.setFiles( new FileEntry[] { RemoteFile.child( sub, "set.txt" ) }, sub, false, false );
        await( () -> names( pane ).equals( Arrays.asList( "set.txt" ) ), "the listing set" );
    }

    /** A progress sink that remembers the outcome. */
    static final class Progress implements SearchListener
    {
        /**
         * Null until finished is called, then the value it was given.
         */
        volatile Boolean success;

        /**
         * One line per reported error: the file, then the exception's message.
         */
        final List<String> errors = new ArrayList<String>();

        @Override
        public void finished( boolean ok ) { success = ok; }

        @Override
        public void reportError( FileEntry file, Exception e ) { errors.add( file + ": " + e.getMessage() ); }

        @Override
        public void onProgress( FileEntry file ) { }

        @Override
        public void onSkipped( FileEntry file ) { }

        @Override
        public void appendLine( String text ) { }
    }
}
