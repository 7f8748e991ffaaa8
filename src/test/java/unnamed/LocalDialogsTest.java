package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalDialogsTest {
	@TempDir
	Path dir;

	@Test
	void splitThenCombineGivesTheSameBytes() throws Exception {
		byte[] data = new byte[2500000];
		new Random(1).nextBytes(data);
		File source = dir.resolve("movie.avi").toFile();
		Files.write(source.toPath(), data);
		List<FileEntry> parts = new ArrayList<FileEntry>();
		for (int i = 1; i <= 3; i++) {
			parts.add(FileEntry.fromFile(new File(source + "." + NumberParser.padNumber(i, 3))));
		}
		new FileSplitter().split(FileEntry.fromFile(source), parts, 1048576L);
		assertEquals(1048576L, parts.get(0).length());
		assertEquals(2500000L - 2 * 1048576L, parts.get(2).length());

		List<FileNode> found = CombineDialog.generateFiles(FileNode.fromFile(dir.toFile()), "movie.avi.", 1, 1);
		assertEquals(3, found.size());
		File joined = dir.resolve("joined.avi").toFile();
		new FileSplitter().split(found, FileNode.fromFile(joined), false, false);
		assertArrayEquals(data, Files.readAllBytes(joined.toPath()));
	}

	@Test
	void changePasswordRefusesAWrongOldPasswordOrConfirmation() throws Exception {
		AppPaths.setup(dir.resolve("config").toString());
		BookmarkStore.reset();
		BookmarkStore store = BookmarkStore.open();
		store.tryUnlock(true);
		store.save(false);
		String old = store.password;
		assertEquals("The old password is not correct", ChangePasswordDialog.change(store, "wrong".toCharArray(), "n1".toCharArray(), "n1".toCharArray()));
		assertEquals("The new password and its confirmation differ", ChangePasswordDialog.change(store, old.toCharArray(), "n1".toCharArray(), "n2".toCharArray()));
		BookmarkStore.reset();
		assertEquals(true, BookmarkStore.open().tryUnlock(true));

		assertNull(ChangePasswordDialog.change(BookmarkStore.open(), old.toCharArray(), "n1".toCharArray(), "n1".toCharArray()));
		BookmarkStore.reset();
		assertEquals(false, BookmarkStore.open().tryUnlock(true));
		assertEquals("master_password_required", BookmarkStore.open().loadError);
		BookmarkStore.reset();
	}
}
