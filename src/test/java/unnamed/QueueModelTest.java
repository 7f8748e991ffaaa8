/*
 * Checks SortableTableModel used as a transfer queue of QueueItem rows. Each test builds rows with
 * the row helper, feeds them in through addItems or a related call, and then checks either the
 * resulting order through names or the fields the calls change. The CSV test points AppPaths at a
 * temporary config folder before it builds the model. The teardown empties the static
 * Ordering.PRIORITY list between tests. The sort test holds the model's monitor to show that
 * startSorting returns without sorting and later signals its redraw on the Swing event thread.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SortableTableModel as the queue: the CSV transfer report, priority order, status rules. */
class QueueModelTest {
	@TempDir
	File dir;

	@AfterEach
	void clearPriority() {
		// PRIORITY is static and shared, so the pattern added in priorityRowsGoFirst would
		// otherwise reorder rows in later tests.
		Ordering.PRIORITY.patterns.clear();
	}

	private QueueItem row(String name) {
		QueueItem item = new QueueItem();
		item.source = FileNode.fromPath(new File(dir, name).getPath());
		// The CSV test expects the target column, which holds this semicolon, to be quoted while
		// the source column is not.
		item.target = FileNode.fromPath(new File(dir, "out;" + name).getPath());
		return item;
	}

	private static String names(List<QueueItem> items) {
		StringBuilder sb = new StringBuilder();
		for (QueueItem item : items) {
			// Rows without a source, such as the mkdir row, print as -, so the expected strings
			// show where such a row lands.
			sb.append(item.source != null ? item.source.getName() : "-").append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	void csvReportIsWrittenOnFlush() throws Exception {
		AppPaths.setup(new File(dir, "config").getPath());
		SortableTableModel model = new SortableTableModel();
		QueueItem done = row("done.txt");
		done.status = 6;
		QueueItem failed = row("failed.txt");
		failed.status = 4;
		failed.setError("Permission denied");
		model.addItems(Arrays.asList(done, failed));
		// The report must show the ErrorInfo given here, disk full, not the error set on the row
		// earlier.
		model.deleteItem(done, false, (ErrorInfo) null);
		model.deleteItem(failed, true, new ErrorInfo("disk full"));
		// Flushing twice must not write the rows again.
		model.flushLog();
		model.flushLog();

		File report = SortableTableModel.getLogFile();
		assertEquals(new File(new File(dir, "config"), "logs"), report.getParentFile());
		List<String> lines = Files.readAllLines(report.toPath(), StandardCharsets.UTF_8);
		// The header plus one line per deleted row; a repeated pair of rows would make this 5.
		assertEquals(3, lines.size());
		assertEquals(QueueItem.csvHeader(), lines.get(0));
		assertTrue(lines.get(1).contains(";success;copy;" + done.source.getPath() + ";\"" + done.target.getPath() + "\";"),
				lines.get(1));
		assertTrue(lines.get(2).endsWith(";failure;copy;" + failed.source.getPath() + ";\"" + failed.target.getPath()
				+ "\";0;0;disk full"), lines.get(2));
		// Both deleteItem calls also take the rows out of the queue.
		assertEquals(0, model.items.size());
	}

	@Test
	void priorityRowsGoFirst() {
		Ordering.PRIORITY.patterns.add("*.TXT");
		SortableTableModel model = new SortableTableModel();
		model.addItems(Arrays.asList(row("old.bin")));
		// The lowercase txt names match *.TXT, so the match ignores case; matching rows go ahead
		// of b.bin but stay behind the row already queued.
		model.addItemsByPriority(new Object[] { row("a.txt"), row("b.bin"), row("c.txt") });
		assertEquals("old.bin a.txt c.txt b.bin", names(model.items));

		// Index 2 is c.txt at this point.
		QueueItem dirRow = model.items.get(2);
		QueueItem mkdir = new QueueItem();
		mkdir.kind = 18;
		mkdir.target = FileNode.fromPath(new File(dir, "made").getPath());
		// The replacements take c.txt's place but are ordered by priority again: e.txt, then
		// d.bin, then the mkdir row, which has no source and prints as -.
		model.replaceItem(dirRow, new Object[] { row("d.bin"), mkdir, row("e.txt") });
		assertEquals("old.bin a.txt e.txt d.bin - b.bin", names(model.items));
	}

	@Test
	void statusChangesFollowTheirArguments() {
		SortableTableModel model = new SortableTableModel();
		QueueItem failed = row("f");
		failed.status = 4;
		failed.retries = 3;
		QueueItem done = row("d");
		done.status = 6;
		QueueItem waiting = row("w");
		waiting.status = 5;
		model.addItems(Arrays.asList(failed, done, waiting));

		// Only rows whose status equals the first argument change: the status 6 row becomes 2 and
		// the status 4 row keeps 4.
		model.setStatusForAll((short) 6, (short) 2);
		assertEquals(2, done.status);
		assertEquals(4, failed.status);
		model.setStatusForAll((short) 4, (short) 2);
		// Changing the status 4 row also resets its retry count from 3 to 0.
		assertEquals(0, failed.retries);

		done.status = 6;
		// Only the status 6 row is removed, and f and w keep their order.
		model.removeFinishedItems();
		assertEquals("f w", names(model.items));
	}

	@Test
	void aSortWaitsForQueueChangesAndRedrawsOnTheEventThread() throws Exception {
		SortableTableModel model = new SortableTableModel();
		model.addItems(Arrays.asList(row("b"), row("a")));
		CountDownLatch redrawn = new CountDownLatch(1);
		boolean[] onEventThread = new boolean[1];
		model.addTableModelListener(e -> {
			onEventThread[0] = SwingUtilities.isEventDispatchThread();
			redrawn.countDown();
		});
		// A change to the queue holds the model: the sort by name waits for it to end.
		synchronized (model) {
			// The sort on column 2 starts while this thread holds the monitor; the call returns,
			// and the rows are still unsorted after a 300 ms wait.
			model.startSorting(2, true);
			Thread.sleep(300);
			assertEquals("b a", names(model.items));
		}
		// Once the monitor is released, the sort finishes and the listener's table event trips the
		// latch.
		assertTrue(redrawn.await(10, TimeUnit.SECONDS));
		assertEquals("a b", names(model.items));
		assertTrue(onEventThread[0]);
	}
}
