/*
 * Tests copy, move and delete between local folders along the same path the command line takes:
 * arguments are parsed, turned into a request and a single task, then run by the runner with the
 * request's thread count. setUp gives each test its own configuration folder and queue model and a
 * listener that records, per completed run, the success flag followed by the list of unhandled
 * files. Further tests cover the run report file, the conflict dialog that appears when a copy
 * target already exists, the licence check and quoted argument splitting. The write and read
 * helpers use UTF-8 and are also called by SyncTest.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.apache.commons.cli.CommandLine;

/**
 * copy, move and delete between folders of MyComputer, run the way Commander runs them after the
 * licence check: CliTaskFactory's request, TransferRunner.runTasks, the engine.
 */
class TransferEngineTest {
	@TempDir
	File dir;

	/** What the engine told the run's listener. */
	final List<Object> outcome = new ArrayList<Object>();

	@BeforeEach
	void setUp() {
		// Each test gets its configuration under its own temporary folder, so the licence check
		// and the report see a fresh setup.
		AppPaths.setup(new File(dir, "config").getAbsolutePath());
		AppContext.getInstance().queueModel = new SortableTableModel();
		RuntimeState.start(true, new TransferListener() {
			@Override
			public void onComplete(boolean success, List unhandledFiles) {
				// Two entries are added per completed run, success then the unhandled list, so
				// index 0 and 1 always describe the first run of a test.
				outcome.add(success);
				outcome.add(unhandledFiles);
			}
		});
	}

	static void write(File f, String text) throws Exception {
		// Creates any missing parent folders so nested paths such as sub/deeper/c.txt can be
		// written directly.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Three files on three levels with texts of length 1, 2 and 3, so a check on any one file
	 * shows which level arrived.
	 */
	File tree(String name) throws Exception {
		File root = new File(dir, name);
		write(new File(root, "a.txt"), "a");
		write(new File(root, "sub/b.txt"), "bb");
		write(new File(root, "sub/deeper/c.txt"), "ccc");
		return root;
	}

	/** Parses the command line as Commander does, builds the task and runs it. */
	TransferRunner.RunResult run(String... args) throws Exception {
		CommandLine cmd = CliArgs.parse(args);
		// The action is read back from the parsed option, so one helper serves copy, move and
		// delete.
		TransferRequest request = CliTaskFactory.buildRequest(cmd, cmd.getOptionValue("action"));
		QueueItem task = CliTaskFactory.toTask(request);
		return new TransferRunner().runTasks(Arrays.asList(task), request.threadNumber, cmd.hasOption("dryRun"));
	}

	@Test
	void copyThenMoveFolderWithSubFolders() throws Exception {
		File src = tree("src");
		File copy = new File(dir, "copy");
		run("--action", "copy", "--sourceSite", "MyComputer", "--sourceDir", src.getPath(),
				"--targetSite", "MyComputer", "--targetDir", copy.getPath(), "--threadNumber", "3");
		// A clean copy reports success with an empty unhandled list, and the source stays in
		// place.
		assertEquals(Arrays.asList(true, new ArrayList<Object>()), outcome);
		assertEquals("ccc", read(new File(copy, "sub/deeper/c.txt")));
		assertEquals("a", read(new File(src, "a.txt")));

		File moved = new File(dir, "moved");
		// Moving a folder tree must leave the source folder gone entirely, subfolders included.
		run("--action", "move", "--sourceSite", "MyComputer", "--sourceDir", copy.getPath(),
				"--targetSite", "MyComputer", "--targetDir", moved.getPath());
		assertEquals("bb", read(new File(moved, "sub/b.txt")));
		assertFalse(copy.exists());
	}

	@Test
	void moveFileAndDryRunCopyChangesNothing() throws Exception {
		File src = tree("src");
		File target = new File(dir, "out/a.txt");
		run("--action", "copy", "--dryRun", "--sourceSite", "MyComputer", "--sourceDir", src.getPath(),
				"--targetSite", "MyComputer", "--targetDir", new File(dir, "out").getPath());
		// A dry run does not even create the target folder.
		assertFalse(new File(dir, "out").exists());
		// Single-file move by name; the target folder out does not exist yet, so the move has to
		// create it.
		run("--action", "move", "--sourceSite", "MyComputer", "--sourceFile", new File(src, "a.txt").getPath(),
				"--targetSite", "MyComputer", "--targetFile", target.getPath());
		assertEquals("a", read(target));
		assertFalse(new File(src, "a.txt").exists());
	}

	@Test
	void deleteFolderAndFile() throws Exception {
		File src = tree("src");
		write(new File(dir, "single.txt"), "x");
		// Delete needs only a source; a file first, then a whole tree on two threads.
		run("--action", "delete", "--sourceSite", "MyComputer", "--sourceFile", new File(dir, "single.txt").getPath());
		run("--action", "delete", "--sourceSite", "MyComputer", "--sourceDir", src.getPath(), "--threadNumber", "2");
		assertFalse(new File(dir, "single.txt").exists());
		assertFalse(src.exists());
	}

	@Test
	void failedItemStaysUnhandledAndReportHasEveryLine() throws Exception {
		File src = tree("src");
		// A missing source fails the run, and the listener receives false plus exactly one
		// unhandled entry.
		TransferRunner.RunResult result = run("--action", "copy", "--sourceSite", "MyComputer",
				"--sourceFile", new File(src, "missing.txt").getPath(), "--targetSite", "MyComputer",
				"--targetFile", new File(dir, "x.txt").getPath());
		assertFalse(result.success);
		assertEquals(false, outcome.get(0));
		assertEquals(1, ((List) outcome.get(1)).size());
		run("--action", "copy", "--sourceSite", "MyComputer", "--sourceFile", new File(src, "a.txt").getPath(),
				"--targetSite", "MyComputer", "--targetFile", new File(dir, "y.txt").getPath());
		// The test expects the report file to hold the header and rows from both earlier runs, the
		// failed one and the later good one.
		TransferRunner.RunResult report = TransferRunner.buildResult(true, new ArrayList<String>());
		String csv = read(new File(report.logPath));
		assertTrue(csv.startsWith(QueueItem.csvHeader()), csv);
		assertTrue(csv.contains("missing.txt") && csv.contains("y.txt"), csv);
	}

	static boolean shows(Container c, String text) {
		for (Component x : c.getComponents()) {
			// Since && binds tighter than ||, a component matches when it is a label with exactly
			// this text or a container with such a label somewhere below it; labels are containers
			// too and get searched as well.
			if (x instanceof JLabel && text.equals(((JLabel) x).getText()) || x instanceof Container && shows((Container) x, text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	void conflictDialogComparesTheExistingTargetToTheSource() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// The source holds 5 bytes and the existing target 20, so the dialog should call the
		// target larger.
		File src = new File(dir, "new.txt"), target = new File(dir, "old.txt");
		write(src, "abcde");
		write(target, "existing, and larger");
		// The current main frame is saved and replaced with a new one for the dialog, then put
		// back in finally.
		JFrame frame = AppContext.getInstance().mainFrame;
		AppContext.getInstance().mainFrame = new JFrame();
		// The copy runs on its own thread because the dialog holds the run until it is answered,
		// while this thread waits for and clicks it.
		Thread copy = new Thread(() -> {
			try {
				run("--action", "copy", "--sourceSite", "MyComputer", "--sourceFile", src.getPath(), "--targetSite",
						"MyComputer", "--targetFile", target.getPath());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		try {
			copy.start();
			Window[] shown = new Window[1];
			// Polls until a conflict dialog is showing; the assignment inside the check stores
			// that window in the array, since a lambda cannot assign a local variable, and always
			// evaluates true.
			DesktopStartTest.await(() -> Arrays.stream(Window.getWindows())
					.anyMatch(w -> w instanceof ConflictResolutionDialog && w.isShowing() && (shown[0] = w) != null), "asked");
			assertTrue(shows(shown[0], "Larger."), "the existing file is larger");
			assertFalse(LicenseDialogsTest.button(shown[0], "Resume").isEnabled());
			// The click runs on the event thread; the copy thread then gets up to 10 seconds to
			// finish, and Skip must leave the target unchanged.
			SwingUtilities.invokeAndWait(() -> LicenseDialogsTest.button(shown[0], "Skip").doClick());
			copy.join(10000);
			assertEquals("existing, and larger", read(target));
		} finally {
			AppContext.getInstance().mainFrame = frame;
		}
	}

	@Test
	void licenceCheckRefusesWithoutARegisteredLicence() {
		// A fresh configuration has no licence, so the check throws with "not registered" in the
		// message.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, TransferRunner::checkLicense);
		assertTrue(e.getMessage().contains("not registered"));
	}

	@Test
	void quotedArgumentsAndKeyValuesSplitTheSameEachTime() {
		// Inside quotes a doubled quote stands for one literal quote, so the input yields the
		// three tokens a, say "hi" and b.
		assertEquals(Arrays.asList("a", "say \"hi\"", "b"), Arrays.asList(TextUtils.splitArgs("a \"say \"\"hi\"\"\" b")));
		// A value left with an open quote does not carry into the next text parsed.
		assertEquals("\"1", TextUtils.parseKeyValues("a=\"1").get("a"));
		// Pairs are separated by commas, and the lookup returns the value of c alone.
		assertEquals("3", TextUtils.parseKeyValues("b=2,c=3").get("c"));
	}
}
