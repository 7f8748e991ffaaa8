/*
 * Tests folder sync between two local folders by parsing a command line the way the program does,
 * turning it into a request and a task, and running that task through the runner. The setup builds
 * one fixture for every test: same.txt is identical on both sides, sub/new.txt exists only on the
 * left, extra.txt only on the right, and changed.txt differs in both text and date. The sync
 * helper always supplies the action, sites and folders, appends each test's options, and captures
 * standard output so dry-run previews can be checked. The listener records one success flag per
 * completed run.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.apache.commons.cli.CommandLine;

/** sync of two MyComputer folders, from CliTaskFactory's request through TransferRunner.runTasks. */
class SyncTest {
	@TempDir
	File dir;

	File left;
	File right;
	/**
	 * Filled only by the listener in setUp, so its length counts finished runs and it stays empty
	 * when a request is refused before running.
	 */
	final List<Object> outcome = new ArrayList<Object>();

	@BeforeEach
	void setUp() throws Exception {
		// Roots the program's configuration under this test's own temporary folder.
		AppPaths.setup(new File(dir, "config").getAbsolutePath());
		AppContext.getInstance().queueModel = new SortableTableModel();
		// The listener passed here is what fills outcome when a run completes.
		RuntimeState.start(true, new TransferListener() {
			@Override
			public void onComplete(boolean success, List unhandledFiles) {
				outcome.add(success);
			}
		});
		left = new File(dir, "left");
		right = new File(dir, "right");
		TransferEngineTest.write(new File(left, "same.txt"), "same");
		TransferEngineTest.write(new File(right, "same.txt"), "same");
		TransferEngineTest.write(new File(left, "sub/new.txt"), "new");
		// The two copies differ in size, 12 bytes on the left against 5 on the right, so a size
		// comparison alone already sees them as different.
		TransferEngineTest.write(new File(left, "changed.txt"), "left version");
		TransferEngineTest.write(new File(right, "changed.txt"), "right");
		TransferEngineTest.write(new File(right, "extra.txt"), "extra");
		// Makes the right copy one hour (3,600,000 ms) older than the left one, so date
		// comparisons see the left as newer.
		new File(right, "changed.txt").setLastModified(System.currentTimeMillis() - 3600000L);
	}

	String sync(String... options) throws Exception {
		// Later options are appended after these fixed arguments, so each test only passes what it
		// varies.
		List<String> args = new ArrayList<String>(Arrays.asList("--action", "sync", "--sourceSite", "MyComputer",
				"--sourceDir", left.getPath(), "--targetSite", "MyComputer", "--targetDir", right.getPath()));
		args.addAll(Arrays.asList(options));
		CommandLine cmd = CliArgs.parse(args.toArray(new String[0]));
		TransferRequest request = CliTaskFactory.buildRequest(cmd, "sync");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output goes to an autoflushing UTF-8 buffer during the run; the finally block restores
		// the real stream even when the run throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			// The dry-run flag comes from the parsed command line, exactly as it is passed to the
			// runner.
			new TransferRunner().runTasks(Arrays.asList(CliTaskFactory.toTask(request)), request.threadNumber,
					cmd.hasOption("dryRun"));
		} finally {
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}

	static String read(File f) throws Exception {
		return TransferEngineTest.read(f);
	}

	@Test
	void leftToRightCopiesChangedAndNewAndDeletesExtra() throws Exception {
		// Left-to-right with deletion must copy the changed file, create sub/new.txt with its
		// folder, and remove extra.txt, which exists only on the right.
		sync("--mirrorDir", "L2R", "--deleteUnnessary", "true", "--threadNumber", "2");
		assertEquals(Arrays.asList(true), outcome);
		assertEquals("left version", read(new File(right, "changed.txt")));
		assertEquals("new", read(new File(right, "sub/new.txt")));
		assertFalse(new File(right, "extra.txt").exists());
	}

	@Test
	void rightToLeftAndBoth() throws Exception {
		// Right-to-left copies the right text over the left even though the right copy is the
		// older one, and brings extra.txt across.
		sync("--mirrorDir", "R2L");
		assertEquals("right", read(new File(left, "changed.txt")));
		assertEquals("extra", read(new File(left, "extra.txt")));
		// Both directions must then carry the rewritten right file to the left and the left-only
		// file to the right in one run.
		TransferEngineTest.write(new File(right, "changed.txt"), "newest on the right");
		TransferEngineTest.write(new File(left, "only-left.txt"), "l");
		sync("--mirrorDir", "Both");
		assertEquals("newest on the right", read(new File(left, "changed.txt")));
		assertEquals("l", read(new File(right, "only-left.txt")));
	}

	@Test
	void dryRunPrintsThePreviewAndChangesNothing() throws Exception {
		// Without --mirrorDir the preview lists uploads to the right; each line is the action, a
		// tab, and the path relative to the folder with forward slashes.
		String printed = sync("--dryRun", "--deleteUnnessary", "true");
		assertTrue(printed.contains("upload\tchanged.txt"), printed);
		assertTrue(printed.contains("upload\tsub/new.txt"), printed);
		assertTrue(printed.contains("delete\textra.txt"), printed);
		// Nothing is written during a dry run: the old text stays, extra.txt survives and the sub
		// folder is never created.
		assertEquals("right", read(new File(right, "changed.txt")));
		assertTrue(new File(right, "extra.txt").exists());
		assertFalse(new File(right, "sub").exists());
	}

	@Test
	void compareRules() throws Exception {
		// Same size, other date: equal while dates are ignored, copied once they count.
		TransferEngineTest.write(new File(right, "changed.txt"), "left vers10n");
		new File(right, "changed.txt").setLastModified(System.currentTimeMillis() - 3600000L);
		// With the default options, matching sizes make changed.txt equal, and the exclude pattern
		// drops everything under sub.
		String printed = sync("--dryRun", "--excludePattern", "sub/**");
		assertFalse(printed.contains("changed.txt") || printed.contains("new.txt"), printed);
		// Once dates count, the hour difference makes changed.txt an upload; the test expects
		// *.txt not to take in sub/new.txt.
		printed = sync("--dryRun", "--ignoreDate", "false", "--includePattern", "*.txt");
		assertTrue(printed.contains("upload\tchanged.txt") && !printed.contains("new.txt"), printed);
		// Content comparison finds differing bytes even though sizes match.
		printed = sync("--dryRun", "--compareContent", "true");
		assertTrue(printed.contains("upload\tchanged.txt"), printed);
	}

	@Test
	void unknownMirrorDirectionIsRefused() {
		// The refusal happens before the listener is ever called, so no run is recorded.
		assertThrows(IllegalArgumentException.class, () -> sync("--mirrorDir", "sideways"));
		assertTrue(outcome.isEmpty());
	}
}
