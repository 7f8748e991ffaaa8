/*
 * Tests local file tools without a network: splitting a file and combining its parts, a combine
 * that cannot write its output, and changing the bookmark store's master password. The combine
 * test collects the messages the Notifier logs in order to see the failure, and then checks that
 * no window owned by the dialog is still showing.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalDialogsTest {
	@TempDir
	Path dir;

	@Test
	void splitThenCombineGivesTheSameBytes() throws Exception {
		// A fixed seed gives the same random bytes on every run.
		byte[] data = new byte[2500000];
		new Random(1).nextBytes(data);
		File source = dir.resolve("movie.avi").toFile();
		Files.write(source.toPath(), data);
		List<FileEntry> parts = new ArrayList<FileEntry>();
		for (int i = 1; i <= 3; i++) {
			// Three part names, one per expected piece of the split.
			parts.add(FileEntry.fromFile(new File(source + "." + NumberParser.padNumber(i, 3))));
		}
		// With 1,048,576-byte parts, 2,500,000 bytes give two full parts and a last part of
		// 2,500,000 − 2,097,152 = 402,848 bytes.
		new FileSplitter().split(FileEntry.fromFile(source), parts, 1048576L);
		assertEquals(1048576L, parts.get(0).length());
		assertEquals(2500000L - 2 * 1048576L, parts.get(2).length());

		// Finds the parts in the directory by their name prefix.
		List<FileNode> found = CombineDialog.generateFiles(FileNode.fromFile(dir.toFile()), "movie.avi.", 1, 1);
		assertEquals(3, found.size());
		File joined = dir.resolve("joined.avi").toFile();
		// The combining overload of split writes the found parts in order into the joined file,
		// which must then equal the original byte for byte.
		new FileSplitter().split(found, FileNode.fromFile(joined), false, false);
		assertArrayEquals(data, Files.readAllBytes(joined.toPath()));
	}

	/** Combining into a folder that is not there fails with a message, and the progress dialog does not stay open. */
	@Test
	void aCombineThatCannotWriteClosesItsProgress() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		File part = dir.resolve("f.bin.001").toFile();
		Files.write(part.toPath(), new byte[] { 1, 2, 3 });
		// Records may be published from a worker thread while the test thread reads the list, so
		// the list must allow concurrent access.
		List<String> shown = new CopyOnWriteArrayList<String>();
		Logger notifier = Logger.getLogger(Notifier.class.getName());
		Handler handler = new StreamHandler() {
			@Override
			public void publish(LogRecord record) {
				shown.add(record.getMessage());
			}
		};
		// Removed again in finally, so later tests do not keep collecting messages.
		notifier.addHandler(handler);
		CombineDialog[] made = new CombineDialog[1];
		try {
			// The dialog is built and used on the event thread; the message arrives only after
			// combine() returns, so the test waits for it afterwards.
			SwingUtilities.invokeAndWait(() -> {
				made[0] = new CombineDialog(null, null);
				made[0].inputField.setText(part.getPath());
				// The output's folder "no" does not exist, so the write fails.
				made[0].outputField.setText(dir.resolve("no/f.bin").toString());
				made[0].combine();
			});
			RemotePaneTest.await(() -> shown.stream().anyMatch(m -> m.contains("No such file")), "the message");
		} finally {
			notifier.removeHandler(handler);
		}
		// Once the message is logged, no window owned by the dialog is still showing.
		assertTrue(Arrays.stream(made[0].getOwnedWindows()).noneMatch(Window::isShowing));
		SwingUtilities.invokeAndWait(made[0]::dispose);
	}

	@Test
	void changePasswordRefusesAWrongOldPasswordOrConfirmation() throws Exception {
		AppPaths.setup(dir.resolve("config").toString());
		BookmarkStore.reset();
		BookmarkStore store = BookmarkStore.open();
		store.tryUnlock(true);
		store.save(false);
		// The current password is kept to pass as the correct old one.
		String old = store.password;
		// Failures come back as message text, and success as null.
		assertEquals("The old password is not correct", ChangePasswordDialog.change(store, "wrong".toCharArray(), "n1".toCharArray(), "n1".toCharArray()));
		assertEquals("The new password and its confirmation differ", ChangePasswordDialog.change(store, old.toCharArray(), "n1".toCharArray(), "n2".toCharArray()));
		BookmarkStore.reset();
		// After both refusals the store still unlocks as before, so neither refusal changed it.
		assertEquals(true, BookmarkStore.open().tryUnlock(true));

		assertNull(ChangePasswordDialog.change(BookmarkStore.open(), old.toCharArray(), "n1".toCharArray(), "n1".toCharArray()));
		BookmarkStore.reset();
		// After the change, the store no longer unlocks in the same way and reports that a master
		// password is required.
		assertEquals(false, BookmarkStore.open().tryUnlock(true));
		assertEquals("master_password_required", BookmarkStore.open().loadError);
		BookmarkStore.reset();
	}
}
