/*
 * Saves transfer filter lists, reloads them from disk and runs a local folder copy through the
 * transfer queue, checking that skipped extensions, file name patterns and folders are left out of
 * the copy.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The transfer filters the filters dialog saves, and a folder transfer that honours them. */
class FiltersDialogTest {
	@TempDir
	File dir;

	@Test
	void aFolderTransferSkipsWhatTheFiltersName() throws Exception {
		AppPaths.setup(new File(dir, "config").getAbsolutePath());
		FilterRules rules = FilterRules.getInstance();
		try {
			// FilterRules is a shared singleton, so the skip lists are emptied afterwards even
			// when an assertion fails.
			skipAndTransfer(rules);
		} finally {
			rules.extensionSkipFilter(Arrays.asList());
			rules.fileSkipFilter(Arrays.asList());
			rules.directorySkipFilter(Arrays.asList());
		}
	}

	void skipAndTransfer(FilterRules rules) throws Exception {
		rules.extensionSkipFilter(Arrays.asList("tmp"));
		rules.fileSkipFilter(Arrays.asList("~.*"));
		rules.directorySkipFilter(Arrays.asList("cache|\\.git"));
		rules.hostnameFilter(Arrays.asList("files.example"));
		rules.save();
		// Clearing the list in memory before load shows that load refills it from the saved file.
		rules.extensionSkipFilter(Arrays.asList());
		FilterRules.load();
		assertEquals(Arrays.asList("tmp"), rules.extensionSkipFilter());
		assertEquals(Arrays.asList("files.example"), rules.hostnameFilter());

		File from = new File(dir, "from");
		TransferEngineTest.write(new File(from, "a.txt"), "a");
		TransferEngineTest.write(new File(from, "b.TMP"), "b");
		TransferEngineTest.write(new File(from, "~lock"), "l");
		TransferEngineTest.write(new File(from, "cache/c.txt"), "c");
		TransferEngineTest.write(new File(from, "docs/d.txt"), "d");
		File to = new File(dir, "to");
		to.mkdirs();
		QueueView view = new QueueView();
		AppContext.getInstance().queueModel = view.model;
		new TransferQueue(null).transfer(new FileEntry[] { FileNode.of(from) }, FileNode.of(to), false, false);
		view.transferEngine.awaitCompletion();
		assertTrue(new File(to, "from/a.txt").isFile());
		assertTrue(new File(to, "from/docs/d.txt").isFile());
		// The tmp rule also skips b.TMP, so extension matching ignores case; the ~ pattern skips
		// ~lock, and the directory pattern skips cache.
		assertFalse(new File(to, "from/b.TMP").exists());
		assertFalse(new File(to, "from/~lock").exists());
		assertFalse(new File(to, "from/cache").exists());
	}
}
