/*
 * Checks the local file search in two ways. One is direct: FileLoader.search runs on fixed files,
 * and its results model is read after the stop callback. The other goes through the search dialog
 * on a local or WebDAV pane. Before each test, setup writes fresh files: a.txt, b.log, sub/c.txt,
 * and pack.zip holding inner.txt, whose texts differ in the case of hello.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The file search of a local folder, run the way the search dialog starts it: FileLoader.search with its criteria. */
class FileSearchDialogTest {
	@TempDir
	File dir;

	@BeforeEach
	void files() throws Exception {
		TransferEngineTest.write(new File(dir, "a.txt"), "hello world");
		TransferEngineTest.write(new File(dir, "b.log"), "HELLO again");
		TransferEngineTest.write(new File(dir, "sub/c.txt"), "nothing here");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "pack.zip")))) {
			zip.putNextEntry(new ZipEntry("inner.txt"));
			zip.write("hello inside".getBytes("UTF-8"));
			zip.closeEntry();
		}
	}

	/**
	 * Each criteria gets its own results model, so no search sees names from an earlier one.
	 */
	static SearchCriteria criteria(String name) {
		SearchCriteria criteria = new SearchCriteria();
		criteria.namePattern = name;
		criteria.results = new SearchResultsModel();
		return criteria;
	}

	/** The names found, once the search has stopped. */
	static List<String> search(List<FileEntry> files, SearchCriteria criteria) throws Exception {
		CountDownLatch stopped = new CountDownLatch(1);
		// The listener only counts down the latch when the search stops and ignores found and
		// failed files; names are read from the results model instead.
		criteria.results.begin();
		new FileLoader(null, null).search(files, criteria, new SearchListener() {
			public void onSearchStopped(boolean cancelled) {
				stopped.countDown();
			}

			public void onFileError(FileEntry file, Exception e) {
			}

			public void onFileFound(FileEntry file) {
			}
		});
		assertTrue(stopped.await(20, TimeUnit.SECONDS));
		// An empty task run through invokeAndWait returns only after every event already queued on
		// the dispatch thread, so results posted there before the stop are in the model.
		SwingUtilities.invokeAndWait(() -> {
		});
		List<String> names = new ArrayList<String>();
		for (Object e : criteria.results.getAllEntries()) {
			names.add(((FileEntry) e).getName());
		}
		Collections.sort(names);
		return names;
	}

	@Test
	void findsFilesByNameAndByContent() throws Exception {
		List<FileEntry> here = Arrays.asList(FileNode.of(dir));
		// The name match ignores case and descends into sub, so *.TXT finds a.txt and sub/c.txt; a
		// maximum depth of 1 stops before sub.
		assertEquals(Arrays.asList("a.txt", "c.txt"), search(here, criteria("*.TXT")));
		SearchCriteria shallow = criteria("*.txt");
		shallow.maxDepth = 1;
		assertEquals(Arrays.asList("a.txt"), search(here, shallow));

		SearchCriteria text = criteria("*");
		text.searchContent = true;
		text.contentText = "hello";
		// Content matching ignores case by default, so b.log's HELLO counts, while c.txt and
		// pack.zip are not found.
		assertEquals(Arrays.asList("a.txt", "b.log"), search(here, text));
		text.contentCaseSensitive = true;
		text.notContaining = true;
		// Case-sensitive and inverted, the search keeps the files lacking lowercase hello: b.log,
		// c.txt and pack.zip.
		assertEquals(Arrays.asList("b.log", "c.txt", "pack.zip"), search(here, text));
	}

	/** The names the search dialog on the pane finds for *.txt, in its default folder or in the typed path. */
	static List<String> found(FilePane pane, String path) throws Exception {
		FileSearchDialog[] made = new FileSearchDialog[1];
		javax.swing.JFrame frame = AppContext.getInstance().mainFrame;
		SwingUtilities.invokeAndWait(() -> {
			// The dialog takes its orientation from the main window, which the program always has.
			AppContext.getInstance().mainFrame = new javax.swing.JFrame();
			made[0] = new FileSearchDialog(pane);
			AppContext.getInstance().mainFrame = frame;
			if (path != null) {
				made[0].pathCombo.getEditor().setItem(path);
			}
			// startSearch returns while the search goes on, so the caller polls searching until it
			// ends.
			made[0].startSearch();
		});
		DesktopStartTest.await(() -> !made[0].searching, "the search ended");
		List<String> names = new ArrayList<String>();
		for (Object e : made[0].results.getAllEntries()) {
			names.add(((FileEntry) e).getName());
		}
		Collections.sort(names);
		SwingUtilities.invokeAndWait(made[0]::dispose);
		return names;
	}

	@Test
	void theDialogSearchesTheFolderShownOrTheAbsolutePathTyped() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		AppPaths.setup(new File(dir, "config").getAbsolutePath());
		// found() expects the dialog to search for *.txt, which it offers from this history entry.
		SearchHistory.getInstance().names.add("*.txt");
		FileBrowserPanel local = DesktopStartTest.container().localPane;
		SwingUtilities.invokeAndWait(() -> local.setCurrentDirectory(FileEntry.of(dir)));
		assertEquals(Arrays.asList("a.txt", "c.txt"), found(local, null));
		// An absolute path typed into the dialog takes the place of the pane's folder.
		assertEquals(Arrays.asList("c.txt"), found(local, new File(dir, "sub").getAbsolutePath()));

		WebDavServer dav = WebDavServer.start(dir, 0, "dav", "secret");
		try {
			BucketSource remote = RemotePaneTest.open(McpServerTest.davSite(dav), "/sub");
			// On a WebDAV pane opened at /sub, the dialog searches the remote folder, so only
			// c.txt is found.
			assertEquals(Arrays.asList("c.txt"), found(remote, null));
			remote.disconnect();
		} finally {
			dav.close();
		}
	}

	@Test
	void archiveSearchIsRefusedWithoutTheLicence() throws Exception {
		assertFalse(LicenseInfo.getInstance().pro);
		// The dialog opens a typed archive path as an archive, which it refuses without the licence.
		assertTrue(ArchiveFiles.entryFor(new File(dir, "pack.zip")).isArchive());
		assertFalse(ArchiveFiles.entryFor(new File(dir, "a.txt")).isArchive());
		SearchCriteria inside = criteria("inner.txt");
		inside.archives = true;
		// With archives turned on and no pro licence, not even inner.txt inside pack.zip is found.
		assertEquals(Collections.emptyList(), search(Arrays.asList(FileNode.of(dir)), inside));
	}
}
