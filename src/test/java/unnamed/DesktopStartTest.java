/*
 * Exercises the desktop window in process. One test starts it through its main entry with launch
 * options; the rest build a MainContainer on the event dispatch thread and drive its local pane,
 * quick connect bar, site tree and queue. The config folder set before all tests and the
 * AppContext and BookmarkStore singletons persist between tests, so tests that switch folders
 * reset the store. Modal prompts are answered by finding their JOptionPane among the showing
 * windows and setting its value on the dispatch thread, while another thread waits in the prompt.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dalrinex.ui.MainContainer;
import dalrinex.ui.MainFrameWindow;

/**
 * The desktop window: its start options, the local pane and quick connect. The window and the
 * prompts need a display (Xvfb); without one those tests are skipped.
 */
class DesktopStartTest {
	@TempDir
	static File dir;

	/**
	 * Points the shared configuration at the temp folder and drops any store opened earlier in the
	 * JVM, so stores opened by these tests read this folder.
	 */
	@BeforeAll
	static void config() {
		AppDirs.setConfigDir(new File(dir, "config").getPath());
		BookmarkStore.reset();
	}

	static void await(BooleanSupplier condition, String what) throws InterruptedException {
		// Polls every 50 ms up to 300 times, about 15 seconds, then asserts the condition once
		// more so a timeout fails with the given description.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean(), what);
	}

	/** A loopback port nothing listens on. */
	static int closedPort() throws Exception {
		// Port 0 lets the system pick a free port. The socket closes when the try block ends, so a
		// connection to the returned port is refused unless something else binds it meanwhile.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	@Test
	void startOptionsOpenTheWindowAndConnect() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		int port = closedPort();
		// -n turns off queue restoring, which is checked below. The closed port makes the
		// automatic connect fail, so the console reaches its first reconnect.
		MainFrameWindow.main(new String[] { "-n", "--configDir", new File(dir, "config").getPath(), "-host", "127.0.0.1",
				"-port", String.valueOf(port), "-user", "ann", "-pass", "secret", "-protocol", "FTP", "-checkUpdate", "false",
				"-account", "acct", "-remotePath", "/docs" });
		MainContainer main = AppContext.getInstance().mainContainer;
		JFrame frame = AppContext.getInstance().frame;
		try {
			assertTrue(frame.isShowing());
			assertNotNull(frame.getJMenuBar());
			assertNotNull(main.localPane);
			assertNotNull(main.siteManager);
			assertNotNull(main.reportPanels.queueModel);
			assertFalse(Settings.getInstance().restoreQueue, "-n");
			assertEquals("false", main.params.checkUpdate);
			assertEquals("acct", main.params.account);
			LaunchParams.StartSite site = main.params.connectionInfo;
			assertEquals("127.0.0.1", site.getHost());
			assertEquals(port, site.getPort());
			assertEquals("ann", site.getUser());
			assertEquals("acct", site.properties.getProperty("account"));
			// The -remotePath value is kept as the start site's siteName.
			assertEquals("/docs", site.siteName);
			await(() -> main.remotePane.console.getText().contains("Reconnect #1"), "auto-connect failed and retries");
		} finally {
			// Reconnect attempts are stopped before the frame is disposed, so they do not go on
			// against the closed port after the test.
			main.remotePane.browserModel.abortConnect();
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	static MainContainer container() throws Exception {
		// A one-element array carries the instance out of the lambda, which cannot assign a local;
		// invokeAndWait returns once the constructor has run on the dispatch thread.
		final MainContainer[] made = new MainContainer[1];
		SwingUtilities.invokeAndWait(() -> made[0] = new MainContainer(new JPanel(), new JPanel(), new LaunchParams()));
		return made[0];
	}

	@Test
	void theWindowStartsWithEveryText() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped while the container is built and restored in finally even if
		// construction throws, so any Missing translation line is captured.
		System.setOut(new PrintStream(printed, true));
		try {
			container();
		} finally {
			System.setOut(out);
		}
		assertFalse(printed.toString().contains("Missing translation"), printed.toString());
	}

	static List<String> names(FileBrowserPanel pane) {
		List<String> names = new ArrayList<String>();
		// Row 0 is skipped, so index i in this list is table row i + 1; that is why the tests add
		// 1 when turning a name back into a row.
		for (int row = 1; row < pane.fileTable.getRowCount(); row++) {
			names.add(((FileEntry) pane.fileTable.getValueAt(row, 0)).getName());
		}
		return names;
	}

	static void write(File file, int size) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[size]);
		}
	}

	@Test
	void localPaneMakesRenamesDeletesAndSortsBySize() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		File folder = new File(dir, "local");
		new File(folder, "old").mkdirs();
		write(new File(folder, "small.txt"), 10);
		write(new File(folder, "big.txt"), 5000);
		FileBrowserPanel pane = container().localPane;
		SwingUtilities.invokeAndWait(() -> pane.setCurrentDirectory(FileEntry.of(folder)));
		// Three names means old, small.txt and big.txt are shown; the listing is awaited rather
		// than read at once.
		await(() -> names(pane).size() == 3, "listed");

		// createNewFolder waits in its modal prompt, so it runs on its own thread while this
		// thread answers the prompt.
		Thread make = new Thread(pane::createNewFolder);
		make.start();
		await(() -> prompt() != null, "new folder prompt");
		SwingUtilities.invokeAndWait(() -> {
			prompt().setInputValue("made");
			// Setting the value closes the option pane as OK would, with made as the typed input.
			prompt().setValue(JOptionPane.OK_OPTION);
		});
		make.join(10000);
		assertTrue(new File(folder, "made").isDirectory());
		await(() -> names(pane).contains("made"), "new folder listed");

		// Editing the name cell of old's row must rename the folder on disk as well as in the
		// table.
		SwingUtilities.invokeAndWait(() -> pane.fileTable.setValueAt("renamed", names(pane).indexOf("old") + 1, 0));
		await(() -> names(pane).contains("renamed") && !names(pane).contains("old"), "renamed");
		assertTrue(new File(folder, "renamed").isDirectory());

		SwingUtilities.invokeAndWait(() -> {
			int row = names(pane).indexOf("renamed") + 1;
			pane.fileTable.setRowSelectionInterval(row, row);
			pane.updateButtons();
			pane.deleteSelected();
		});
		await(() -> !new File(folder, "renamed").exists() && !names(pane).contains("renamed"), "deleted");

		// Sorting by size with false puts larger files first, while folders stay ahead of all
		// files.
		SwingUtilities.invokeAndWait(() -> ((FileTableModel) pane.fileTable.getModel()).sortBy(BaseTableModel.SIZE, false));
		List<String> sorted = names(pane);
		assertEquals("made", sorted.get(0), "folders first");
		assertTrue(sorted.indexOf("big.txt") < sorted.indexOf("small.txt"), "larger first: " + sorted);
	}

	@Test
	void aFolderTypedIntoThePathBoxOpens() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		File typed = new File(dir, "typed");
		typed.mkdirs();
		write(new File(typed, "t.txt"), 1);
		FileBrowserPanel pane = container().localPane;
		SwingUtilities.invokeAndWait(() -> {
			javax.swing.JTextField field = ((ComboEditorBase) pane.pathCombo.getEditor().getEditorComponent()).textField;
			field.setText(typed.getPath());
			// Enter: the field's key listeners, then its action, which the combo box listens to.
			for (java.awt.event.KeyListener l : field.getKeyListeners()) {
				l.keyPressed(new java.awt.event.KeyEvent(field, java.awt.event.KeyEvent.KEY_PRESSED, 0, 0,
						java.awt.event.KeyEvent.VK_ENTER, '\n'));
			}
			field.postActionEvent();
		});
		await(() -> names(pane).contains("t.txt"), "the typed folder is listed");
	}

	/** A new store in the folder, with the site "box" added through the window's site tree. */
	static CacheMeta storeWithSite(String folder) throws Exception {
		// The store is reset after switching folders, so the site tree writes into this folder's
		// sites.xml.
		AppDirs.setConfigDir(new File(dir, folder).getPath());
		BookmarkStore.reset();
		CacheMeta site = CacheMeta.create();
		site.siteId = "box";
		site.setHost("files.example");
		BookmarkTree tree = container().siteManager.siteTree;
		SwingUtilities.invokeAndWait(() -> tree.addSite(site));
		// The in-memory site map is emptied, so a later lookup finds box only by loading it back
		// from the saved store.
		AppContext.getInstance().sites.clear();
		return site;
	}

	@Test
	void queueKeptAtExitFindsItsSiteAtTheNextStart() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		QueueItem item = new QueueItem();
		item.source = RemoteFile.create(storeWithSite("queued"), "/a.txt");
		item.target = FileNode.fromPath(new File(dir, "a.txt").getPath());
		SortableTableModel kept = new SortableTableModel();
		kept.addItems(Arrays.asList(item));
		// Saves the queue to the file the next start restores from; the store is then reset, so
		// the restore has to find the site among the saved sites.
		kept.save(FileNode.of(MainContainer.getQueueFile()));
		BookmarkStore.reset();
		SortableTableModel queue = container().reportPanels.queueModel;
		queue.restoreLastQueue(false);
		assertEquals("files.example", queue.items.get(0).source.getConnection().getHost());
	}

	@Test
	void startAsksForTheMasterPassword() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		storeWithSite("locked");
		// change returns null on success, replacing the store's current password with m1.
		assertNull(ChangePasswordDialog.change(BookmarkStore.open(), BookmarkStore.open().password.toCharArray(),
				"m1".toCharArray(), "m1".toCharArray()));
		BookmarkStore.reset();
		// invokeLater rather than invokeAndWait: construction waits in the master password prompt,
		// which this thread has to answer.
		SwingUtilities.invokeLater(() -> new MainContainer(new JPanel(), new JPanel(), new LaunchParams()));
		await(() -> prompt() != null, "master password asked");
		SwingUtilities.invokeAndWait(() -> {
			((JPasswordField) ((Object[]) prompt().getMessage())[1]).setText("m1");
			prompt().setValue(JOptionPane.OK_OPTION);
		});
		await(() -> AppContext.getInstance().sites.containsKey("box"), "sites loaded with it");
		// Reset so later tests do not reuse the store unlocked with m1.
		BookmarkStore.reset();
	}

	/** The option pane of the prompt shown, or null. */
	static JOptionPane prompt() {
		// Only showing windows are searched, depth first through their components, and the first
		// JOptionPane found is returned.
		for (Window w : Window.getWindows()) {
			if (w.isShowing()) {
				JOptionPane pane = find(w);
				if (pane != null) {
					return pane;
				}
			}
		}
		return null;
	}

	static JOptionPane find(Component c) {
		if (c instanceof JOptionPane) {
			return (JOptionPane) c;
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				JOptionPane found = find(child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	void quickConnectToSilentHostReportsTheFailure() throws Exception {
		MainContainer main = container();
		QuickConnectBar bar = main.quickConnectBar;
		int port = closedPort();
		SwingUtilities.invokeAndWait(() -> {
			bar.hostField.setText("127.0.0.1");
			bar.protocolChoice.setSelectedIndex(0);
			bar.portField.setText(String.valueOf(port));
			bar.userField.setText("ann");
			bar.passwordField.setText("secret");
			bar.connect();
		});
		try {
			// The failure appears as a reconnect to the host in the console, and the pane stays
			// disconnected.
			await(() -> main.remotePane.console.getText().contains("Reconnect #1 to 127.0.0.1"), "failure reported");
			assertFalse(main.remotePane.isConnected());
		} finally {
			main.remotePane.browserModel.abortConnect();
		}
	}
}
