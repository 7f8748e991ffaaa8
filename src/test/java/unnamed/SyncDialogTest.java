package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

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

/**
 * The sync dialog's model and the site sync against Apache FtpServer on loopback: a local folder
 * compared with a site's folder and synchronized through the queue; the bookmarks pushed to the
 * site and pulled back into the bookmarks.
 */
class SyncDialogTest {
	@TempDir
	static File dir;

	static File ftpRoot;
	static FtpServer ftp;
	static CacheMeta site;
	static QueueView view;

	@BeforeAll
	static void start() throws Exception {
		AppPaths.setup(new File(dir, "config").getAbsolutePath());
		ftpRoot = new File(dir, "ftp");
		ftpRoot.mkdirs();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(InetAddress.getLoopbackAddress().getHostAddress());
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("tester");
		user.setPassword("secret");
		user.setHomeDirectory(ftpRoot.getAbsolutePath());
		user.setAuthorities(new ArrayList<Authority>(Arrays.asList(new WritePermission())));
		factory.getUserManager().save(user);
		ftp = factory.createServer();
		ftp.start();
		site = new CacheMeta();
		site.setProtocol("ftp");
		site.setHost(InetAddress.getLoopbackAddress().getHostAddress());
		site.setPort(factory.getListener("default").getPort());
		site.setUsername("tester");
		site.setPassword("secret");
		site.anonymous = false;
		site.siteId = "share";
		view = new QueueView();
		AppContext.getInstance().queueView = view;
		AppContext.getInstance().queueModel = view.model;
	}

	@AfterAll
	static void stop() {
		ftp.stop();
	}

	static final class View implements SyncView {
		SyncModel updated;
		int directories;

		public void start() {
		}

		public void updateDirectories() {
			directories++;
		}

		public void modelUpdated(SyncModel result) {
			updated = result;
		}

		public void setStatus(String text) {
		}
	}

	/** Compares as the dialog's Preview does: the options carry the dialog's model and view. */
	static SyncModel compare(FileEntry left, FileEntry right, View view) throws Exception {
		SyncOptions options = new SyncOptions();
		options.setLeft(left);
		options.setRight(right);
		options.deleteUnnecessary = true;
		options.model = new SyncModel();
		options.view = view;
		options.setStopped(false);
		options.compare(null, null, null, null);
		options.compare(null, null, null, null);
		SwingUtilities.invokeAndWait(() -> {
		});
		assertTrue(options.finished && options.syncable);
		return options.model;
	}

	/** The buttons of the container that show a count and have been laid out. */
	static int counters(java.awt.Container container) {
		int n = 0;
		for (java.awt.Component c : container.getComponents()) {
			if (c instanceof javax.swing.JButton && ((javax.swing.JButton) c).getText().matches("[0-9]+") && c.getWidth() > 0) {
				n++;
			} else if (c instanceof java.awt.Container) {
				n += counters((java.awt.Container) c);
			}
		}
		return n;
	}

	static FileRow row(SyncModel model, String name) {
		for (int i = 0; i < model.getSize(); i++) {
			Object o = model.getElementAt(i);
			if (o instanceof FileRow && name.equals(((FileRow) (o)).left != null ? ((FileRow) o).left.getName() : ((FileRow) o).right.getName())) {
				return (FileRow) o;
			}
		}
		return null;
	}

	@Test
	void compareWithASiteFolderAndSynchronizeThroughTheQueue() throws Exception {
		File left = new File(dir, "left");
		File mirror = new File(ftpRoot, "mirror");
		TransferEngineTest.write(new File(left, "same.txt"), "same");
		TransferEngineTest.write(new File(mirror, "same.txt"), "same");
		TransferEngineTest.write(new File(left, "changed.txt"), "left version");
		TransferEngineTest.write(new File(mirror, "changed.txt"), "old");
		TransferEngineTest.write(new File(left, "sub/new.txt"), "new");
		TransferEngineTest.write(new File(mirror, "extra.txt"), "extra");
		TransferEngineTest.write(new File(mirror, "keep.txt"), "keep");
		RemoteFile right = RemoteFile.create(site, "/mirror");
		right.setType(RemoteFile.TYPE_DIRECTORY);

		View seen = new View();
		SyncModel model = compare(FileNode.of(left), right, seen);
		assertSame(model, seen.updated);
		assertEquals(1, seen.directories);
		assertEquals(3, model.rightCopyCount);
		assertEquals(2, model.deleteCount);
		assertEquals(1, model.equalCount);
		assertTrue(model.headers.size() > 0);

		// The user keeps keep.txt: the row's action goes from delete to nothing, and the counts follow.
		FileRow keep = row(model, "keep.txt");
		keep.state = -1;
		model.updateCounts((byte) 4, keep.state);
		assertEquals(1, model.deleteCount);

		view.model.addItemsByPriority(model.buildCommands(model.options));
		view.transferEngine.start(1, TransferQueue.DONE);
		view.transferEngine.awaitCompletion();
		assertEquals("left version", TransferEngineTest.read(new File(mirror, "changed.txt")));
		assertEquals("new", TransferEngineTest.read(new File(mirror, "sub/new.txt")));
		assertFalse(new File(mirror, "extra.txt").exists());
		assertTrue(new File(mirror, "keep.txt").exists());

		SyncModel again = compare(FileNode.of(left), right, new View());
		assertEquals(0, again.rightCopyCount);
		assertEquals(4, again.equalCount);
	}

	/** Compares the two folders into the dialog, as its Preview does. */
	static void compareIn(SyncDialog dialog, File left, File right) throws Exception {
		SyncOptions options = new SyncOptions();
		options.setLeft(FileNode.of(left));
		options.setRight(FileNode.of(right));
		options.deleteUnnecessary = true;
		options.model = dialog.model;
		options.view = dialog;
		options.setStopped(false);
		dialog.options = options;
		options.compare(null, null, null, null);
		SwingUtilities.invokeAndWait(() -> {
		});
	}

	@Test
	void theDialogsCountsFollowTheRowsAndPathRowsAndEarlierRunsStayApart() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the sync dialog needs a display");
		File left = new File(dir, "counted");
		File right = new File(dir, "counted-right");
		TransferEngineTest.write(new File(left, "changed.txt"), "left version");
		TransferEngineTest.write(new File(right, "changed.txt"), "old");
		TransferEngineTest.write(new File(right, "extra.txt"), "extra");
		TransferEngineTest.write(new File(left, "same.txt"), "same");
		TransferEngineTest.write(new File(right, "same.txt"), "same");
		javax.swing.JFrame frame = AppContext.getInstance().mainFrame;
		SwingUtilities.invokeAndWait(() -> new dalrinex.ui.MainContainer(new javax.swing.JPanel(), new javax.swing.JPanel(), new LaunchParams()));
		AppContext.getInstance().mainFrame = new javax.swing.JFrame();
		SyncDialog[] made = new SyncDialog[1];
		try {
			SwingUtilities.invokeAndWait(() -> made[0] = new SyncDialog(null, null, true));
			SyncDialog dialog = made[0];
			compareIn(dialog, left, right);
			assertEquals(1, dialog.model.rightCopyCount);
			assertEquals(1, dialog.model.deleteCount);
			// Four counts side by side: copies to the left, to the right, deletes and differences.
			assertEquals(4, counters(dialog.getContentPane()));
			// Hiding the equal rows ("=") takes same.txt off the table, which is told to redraw.
			int shown = dialog.table.getRowCount();
			java.util.concurrent.CountDownLatch redrawn = new java.util.concurrent.CountDownLatch(1);
			dialog.table.getModel().addTableModelListener(e -> redrawn.countDown());
			SwingUtilities.invokeAndWait(dialog.equalToggle::doClick);
			assertTrue(redrawn.await(10, java.util.concurrent.TimeUnit.SECONDS));
			assertEquals(shown - 1, dialog.table.getRowCount());
			SwingUtilities.invokeAndWait(() -> {
				for (int r = 0; r < dialog.table.getRowCount(); r++) {
					dialog.table.addRowSelectionInterval(r, r);
				}
				dialog.setSelectedDirection((byte) 1);
			});
			assertEquals(0, dialog.model.rightCopyCount);
			assertEquals(2, dialog.model.leftCopyCount);
			assertEquals(0, dialog.model.deleteCount);
			// Left to right: the file only on the right has no left side and keeps its action, and its count.
			SwingUtilities.invokeAndWait(() -> dialog.setSelectedDirection((byte) 2));
			assertEquals(1, dialog.model.rightCopyCount);
			assertEquals(1, dialog.model.leftCopyCount);

			// A folder's files come under its path row, a String: View Left on it has no sides to show.
			TransferEngineTest.write(new File(left, "sub/a.txt"), "a");
			compareIn(dialog, left, right);
			SwingUtilities.invokeAndWait(() -> {
				for (int r = 0; r < dialog.table.getRowCount(); r++) {
					if (dialog.table.getValueAt(r, 0) instanceof String) {
						dialog.table.setRowSelectionInterval(r, r);
					}
				}
				assertEquals(1, dialog.table.getSelectedRowCount());
				dialog.new ViewSideAction(true).actionPerformed(null);
			});
			// A run whose folders are not set fails after a new preview has begun: only its own options stop.
			SyncOptions earlier = new SyncOptions();
			earlier.setStopped(false);
			dialog.options = earlier;
			SyncDialog.CompareThread thread = dialog.new CompareThread(dialog.leftPane);
			SyncOptions fresh = new SyncOptions();
			fresh.setStopped(false);
			dialog.options = fresh;
			AppContext.getInstance().mainFrame = null;
			thread.run();
			assertTrue(earlier.finished);
			assertFalse(fresh.finished);
			SwingUtilities.invokeAndWait(dialog::dispose);
		} finally {
			AppContext.getInstance().mainFrame = frame;
			AppContext.getInstance().queueView = view;
			AppContext.getInstance().queueModel = view.model;
		}
	}

	@Test
	void aFilterPassOnItsOwnThreadShowsTheTableOnlyWholeRows() throws Exception {
		SyncModel model = new SyncModel();
		FileEntry root = FileNode.of(dir);
		model.configure(root.getPath().length(), root.getPath().length(), root, root);
		List<FileRow> pairs = new ArrayList<FileRow>();
		for (int i = 0; i < 20000; i++) {
			pairs.add(new FileRow(FileNode.of(new File(dir, "f" + i)), null, (byte) 2));
		}
		model.setPairs(pairs);
		model.applyFilter(false, false, false, false, 0, true);
		int all = model.getSize();
		CountDownLatch filtered = new CountDownLatch(1);
		model.addListDataListener(new javax.swing.event.ListDataListener() {
			public void intervalAdded(javax.swing.event.ListDataEvent e) {
			}

			public void intervalRemoved(javax.swing.event.ListDataEvent e) {
			}

			public void contentsChanged(javax.swing.event.ListDataEvent e) {
				filtered.countDown();
			}
		});
		// Hiding the rows copied to the left hides none of these: every read sees them all.
		model.applyFilter(true, false, false, false, 0, false);
		int partial = 0;
		for (long end = System.currentTimeMillis() + 10000; filtered.getCount() > 0 && System.currentTimeMillis() < end;) {
			if (model.getSize() != all) {
				partial++;
			}
		}
		assertEquals(0, filtered.getCount());
		assertEquals(0, partial);
		assertEquals(20000, all);
	}

	@Test
	void pushAndPullTheBookmarksThroughAnFtpSite() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the site sync dialog needs a display");
		BookmarkStore.reset();
		BookmarksManager.getInstance().addSite(site);
		CacheMeta other = CacheMeta.create();
		other.parseUrl("ftp://bob@files.example:2121/pub");
		other.siteId = "other";
		BookmarksManager.getInstance().addSite(other);
		SearchHistory.getInstance().siteId = "share";
		SearchHistory.getInstance().remotePath = "/";

		SwingUtilities.invokeAndWait(() -> {
			SiteSyncDialog push = new SiteSyncDialog(null, true);
			push.confirm();
		});
		view.transferEngine.start(1, TransferQueue.DONE);
		view.transferEngine.awaitCompletion();
		String pushed = new String(Files.readAllBytes(new File(ftpRoot, SiteSyncDialog.SYNC_FILE).toPath()), "UTF-8");
		assertTrue(pushed.contains("files.example") && pushed.contains("secret"), pushed);

		// The other site is gone here; pulling the pushed file merges it back, the share site once.
		BookmarksManager.getInstance().removeSite("other");
		AppContext.getInstance().sites.remove("other");
		SiteSyncDialog.runAutoSync();
		view.transferEngine.start(1, TransferQueue.DONE);
		view.transferEngine.awaitCompletion();
		BookmarkStore.reset();
		BookmarksManager.initialize(BookmarksManager.LoadOptions.HEADLESS);
		assertEquals(2, AppContext.getInstance().sites.size());
		assertEquals("files.example", AppContext.getInstance().sites.get("other").getHost());
	}

	@Test
	void aSiteInputByUrlIsSavedWithAnIdAndAName() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the site sync dialog needs a display");
		BookmarkStore.reset();
		BookmarksManager.initialize(BookmarksManager.LoadOptions.HEADLESS);
		String host = InetAddress.getLoopbackAddress().getHostAddress();
		SiteSyncDialog[] made = new SiteSyncDialog[1];
		SwingUtilities.invokeAndWait(() -> made[0] = new SiteSyncDialog(null, false));
		// A URL that does not parse: after its error no site is added or chosen.
		int sites = AppContext.getInstance().sites.size();
		Thread bad = new Thread(made[0]::inputUrl);
		bad.start();
		DesktopStartTest.await(() -> DesktopStartTest.prompt() != null, "the URL prompt");
		SwingUtilities.invokeAndWait(() -> {
			DesktopStartTest.prompt().setInputValue("bogus://" + host);
			DesktopStartTest.prompt().setValue(javax.swing.JOptionPane.OK_OPTION);
		});
		DesktopStartTest.await(() -> DesktopStartTest.prompt() != null && !DesktopStartTest.prompt().getWantsInput(), "the error");
		SwingUtilities.invokeAndWait(() -> DesktopStartTest.prompt().setValue(javax.swing.JOptionPane.OK_OPTION));
		bad.join(10000);
		assertEquals(null, made[0].selectedSite);
		assertEquals(sites, AppContext.getInstance().sites.size());
		Thread input = new Thread(made[0]::inputUrl);
		input.start();
		DesktopStartTest.await(() -> DesktopStartTest.prompt() != null, "the URL prompt");
		SwingUtilities.invokeAndWait(() -> {
			DesktopStartTest.prompt().setInputValue("ftp://ann:pw@" + host + ":2121/mirror");
			DesktopStartTest.prompt().setValue(javax.swing.JOptionPane.OK_OPTION);
		});
		input.join(10000);
		String id = made[0].selectedSite.siteId;
		assertFalse(id.isEmpty());
		SwingUtilities.invokeAndWait(made[0]::dispose);
		// Read back from the saved bookmarks, the site is found by its id, as "..." looks it up.
		BookmarkStore.reset();
		BookmarksManager.initialize(BookmarksManager.LoadOptions.HEADLESS);
		assertEquals(host, AppContext.getInstance().sites.get(id).getName());
		BookmarksManager.getInstance().removeSite(id);
		BookmarksManager.manager = null;
	}
}
