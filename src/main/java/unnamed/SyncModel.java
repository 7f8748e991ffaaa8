/*
 * Presents pairs of file entries from two directory trees as a Swing list. A filter pass turns
 * them into displayed rows, with directory header strings inserted wherever the parent directory
 * changes, and computes per-state counters. Call configure first to set both roots, then setPairs,
 * then applyFilter. applyFilter runs a SyncFilter either on the caller's thread or on a SyncWorker
 * thread. The pass runs inside the synchronized enqueueFilter, which shares the model's lock with
 * getSize and getElementAt. describe, buildReport and buildCommands then read the counters or walk
 * the displayed rows, skipping the header strings.
 */
package unnamed;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractListModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SyncModel extends AbstractListModel {
	/**
	 * One filtering pass that sorts the pairs if needed and then rebuilds rows, headers and every
	 * counter from scratch; enqueueFilter sets cancelled on an older pass, and both loops check it
	 * before each step, so a cancelled pass stops with partial rows.
	 */
	final class SyncFilter {
		boolean cancelled;
		private SyncModel owner;

		SyncFilter() {
			super();
			owner = SyncModel.this;
			this.cancelled = false;
		}

		public final void execute() {
			int i = 0;
			if (owner.leftDirectory == null) {
				SyncModel.log.error("Left directory is null in sync filter");
				return;
			}
			if (owner.rightDirectory == null) {
				SyncModel.log.error("Right directory is null in sync filter");
				return;
			}
			// Sorting happens once per pairs list, and setPairs clears the flag so that a new list
			// gets sorted again; the sort reorders the list passed to setPairs in place.
			if (!owner.sorted) {
				owner.pairComparator.options = owner.options;
				Collections.sort(owner.pairs, owner.pairComparator);
				owner.sorted = true;
			}
			owner.rows = new ArrayList<Object>();
			owner.headers = new ArrayList<String>();
			owner.selectedCount = 0L;
			owner.visibleCount = 0L;
			owner.leftCopyCount = 0L;
			owner.rightCopyCount = 0L;
			owner.deleteCount = 0L;
			owner.differentCount = 0L;
			owner.equalCount = 0L;
			for (int z = 0; !cancelled && z < owner.pairs.size(); z++) {
				FileRow fileRow = owner.pairs.get(z);

				// Keep only rows where one side was modified at or after the limit
				if (owner.modifiedAfter > 0
						&& !(fileRow.left != null && fileRow.left
								.getModifiedDate().getTime() >= owner.modifiedAfter)
						&& (fileRow.right == null || fileRow.right
								.getModifiedDate().getTime() < owner.modifiedAfter)) {
					// A modifiedAfter of 0 or less, such as the constructor's -1, turns this check
					// off. Example with limit 1000: left modified at 900 and right at 1200 is
					// kept; left at 900 with no right entry is skipped.
					continue;
				}

				// States as used here: 1 copy to the left, 2 copy to the right, 0 equal, 3
				// different, 4 delete, and -1 kept unless both single-side flags hide it; a row
				// with any other state, such as 5, is never shown.
				byte state = fileRow.state;
				if ((state == 1) && !owner.hideLeftOnly) {
					// Copy to the left
					owner.rows.add(fileRow);
					owner.visibleCount++;
					owner.leftCopyCount++;
				}

				// Delete rows appear only when there are options. Its direction decides which
				// hide flag applies.
				if ((state == 4) && owner.options != null) { // Delete
					// A delete row in direction 1 counts in visibleCount and one in direction 2 in
					// selectedCount; with any other direction delete rows are not shown.
					if (owner.options.direction == 1 && !owner.hideLeftOnly) {
						owner.rows.add(fileRow);
						owner.visibleCount++;
						owner.deleteCount++;
					} else if ((owner.options.direction == 2)
							&& !owner.hideRightOnly) {
						owner.rows.add(fileRow);
						owner.selectedCount++;
						owner.deleteCount++;
					}
				}

				// The row is counted once: in visibleCount when left-only rows are shown,
				// otherwise in selectedCount.
				if ((state == -1)
						&& (!owner.hideLeftOnly || !owner.hideRightOnly)) {
					owner.rows.add(fileRow);
					if (!owner.hideLeftOnly) {
						owner.visibleCount++;
					} else if (!owner.hideRightOnly) {
						owner.selectedCount++;
					}
				}

				if ((state == 2) && !owner.hideRightOnly) {
					// Copy to the right
					owner.rows.add(fileRow);
					owner.selectedCount++;
					owner.rightCopyCount++;
				}

				if ((state == 0) && !owner.hideEqual) {
					// Equal rows
					owner.rows.add(fileRow);
					owner.selectedCount++;
					owner.visibleCount++;
					owner.equalCount++;
				}

				if ((state == 3) && !owner.hideDifferent) {
					// Different rows
					owner.rows.add(fileRow);
					owner.selectedCount++;
					owner.visibleCount++;
					owner.differentCount++;
				}
			}

			// Display the header for the first parent
			if (owner.rows.size() > 0) {
				// No header has been inserted yet, so index 0 holds a FileRow; its parent header
				// goes in front of it and i moves to 1 so the scan starts at that row, and if
				// there is no parent, i stays 0.
				FileRow row = (FileRow) owner.rows.get(0);
				String p = owner.relativeParent(row);
				if (p != null) {
					owner.rows.add(0, p);
					owner.headers.add(p);
					i++;
				}
			}

			// Insert a directory header wherever the parent directory changes
			while (!cancelled && i < owner.rows.size()) {
				FileRow row = (FileRow) owner.rows.get(i);
				if ((i + 1) < owner.rows.size()) {
					FileRow nextRow = (FileRow) owner.rows.get(i + 1);

					FileEntry fl = row.left == null ? row.right : row.left;
					FileEntry fr = nextRow.left == null ? nextRow.right : nextRow.left;
					// Each row is measured against the root of the side its entry came from, so a
					// row with only a right entry uses rightRootLength.
					int commonLength = row.left == null ? owner.rightRootLength
							: owner.leftRootLength;
					int commonLength2 = nextRow.left == null ? owner.rightRootLength
							: owner.leftRootLength;
					String l = fl.getPath();
					String r = fr.getPath();

					// Strip the root prefix, if any
					if (commonLength > 0) {
						// After the root is cut off, the entry's unique prefix is rewritten to
						// SyncOptions.uniqueSep, so paths from either file system split on the
						// same separator below.
						l = l.substring(commonLength);
						l = TextUtils.replace(l,
								fl.getUniquePrefix(),
								SyncOptions.uniqueSep);
					}

					if (commonLength2 > 0) {
						r = r.substring(commonLength2);
						r = TextUtils.replace(r,
								fr.getUniquePrefix(),
								SyncOptions.uniqueSep);
					}

					int parent;
					String l_path = "";
					String r_path = "";
					if ((parent = l
							.lastIndexOf(SyncOptions.uniqueSep)) >= 0) {
						l_path = l.substring(0, parent);
					}
					if ((parent = r
							.lastIndexOf(SyncOptions.uniqueSep)) >= 0) {
						r_path = r.substring(0, parent);
					}

					String header;
					// The parent comparison matches PairComparator's ordering; a header is added
					// only if relativeParent also gives one, and it returns null for entries
					// directly under the root.
					if (owner.collator.compare(l_path, r_path) != 0
							&& (header = owner.relativeParent(nextRow)) != null) {
						owner.rows.add(i + 1, header);
						owner.headers.add(header);
						i++;
					}
				}

				i++;
			}
		}
	}

	/**
	 * Orders rows by parent directory using the model's collator, then puts directories before
	 * files within the same parent, then orders by full relative path; rows compare by their left
	 * entry, or the right one if there is no left entry.
	 */
	final class PairComparator implements Comparator {
		SyncOptions options;
		private SyncModel owner;

		public PairComparator() {
			super();
			owner = SyncModel.this;
			this.options = null;
		}

		@Override
		public final int compare(Object l, Object r) {
			// Nulls sort after every row: compare(null, x) returns 1 and compare(x, null) returns
			// -1.
			if (l == null) {
				return r == null ? 0 : 1;
			}
			if (r == null) {
				return -1;
			}

			FileRow fl = (FileRow) l;
			FileRow fr = (FileRow) r;

			FileEntry f1 = fl.left == null ? fl.right : fl.left;
			FileEntry f2 = fr.left == null ? fr.right : fr.left;
			int commonLength =
						owner.leftRootLength, commonLength2 = owner.leftRootLength;
			if (fl.left == null) {
				commonLength = owner.rightRootLength;
			}
			if (fr.left == null) {
				commonLength2 = owner.rightRootLength;
			}

			String f1Path = f1.getPath();
			String f2Path = f2.getPath();

			// Strip the root prefix, if any
			if (commonLength > 0) {
				f1Path = f1Path.substring(commonLength);
				f1Path = TextUtils.replace(f1Path, f1.getUniquePrefix(),
						SyncOptions.uniqueSep);
			}
			if (commonLength2 > 0) {
				f2Path = f2Path.substring(commonLength2);
				f2Path = TextUtils.replace(f2Path, f2.getUniquePrefix(),
						SyncOptions.uniqueSep);
			}

			// Extract parent paths
			int p1, p2;
			String f1Parent = "";
			String f2Parent = "";
			if ((p1 = f1Path.lastIndexOf(SyncOptions.uniqueSep)) >= 0) {
				f1Parent = f1Path.substring(0, p1);
			}
			if ((p2 = f2Path.lastIndexOf(SyncOptions.uniqueSep)) >= 0) {
				f2Parent = f2Path.substring(0, p2);
			}

			int diff = owner.collator.compare(f1Parent, f2Parent);

			// Example: "docs/z" as a directory against the file "docs/a.txt" have the same parent
			// "docs", so the directory sorts first despite collation.
			if (diff == 0) {
				if (f1.isDirectory() && !f2.isDirectory()) {
					return -1;
				} else if (!f1.isDirectory() && f2.isDirectory()) {
					return 1;
				}
				return owner.collator.compare(f1Path, f2Path);
			}
			return diff;
		}
	}

	/**
	 * Runs a filter pass on its own thread, then tells the listeners (the dialog's table) that the
	 * rows changed. The lock in enqueueFilter keeps it from overlapping another pass.
	 */
	final class SyncWorker extends Thread {
		private SyncModel owner;

		SyncWorker() {
			super();
			owner = SyncModel.this;
		}

		@Override
		public final void run() {
			// A new filter is made each run; enqueueFilter waits for the model's lock if another
			// pass holds it, and refresh fires the change event from this worker thread once the
			// pass ends.
			SyncFilter filter = owner.new SyncFilter();
			owner.enqueueFilter(filter);
			owner.refresh();
		}
	}

	static Log log = LogFactory.getLog(SyncModel.class);
	Collator collator;
	PairComparator pairComparator;
	List<FileRow> pairs;
	/**
	 * Displayed list, in which FileRow elements are interleaved with String directory headers.
	 */
	List<Object> rows;
	boolean sorted;
	/**
	 * Count of leading path characters cut off to get a path relative to each root; 0 or less
	 * means nothing is cut in the filter and the comparator.
	 */
	int leftRootLength;
	int rightRootLength;
	long selectedCount;
	long visibleCount;
	public long rightCopyCount;
	public long leftCopyCount;
	public long deleteCount;
	public long differentCount;
	public long equalCount;
	FileEntry leftDirectory;
	FileEntry rightDirectory;
	boolean hideLeftOnly;
	boolean hideRightOnly;
	boolean hideEqual;
	boolean hideDifferent;
	/**
	 * Limit in milliseconds compared with entry modification times; -1 by default, which turns the
	 * check off.
	 */
	long modifiedAfter;
	List<String> headers;
	public SyncOptions options;
	long createdAt;

	/**
	 * After each enqueueFilter call this holds only the filter just run; the next call flags it
	 * cancelled and removes it.
	 */
	private final List<SyncFilter> pendingFilters;

	public SyncModel() {
		this.collator = Collator.getInstance();
		this.pairComparator = new PairComparator();
		this.pairs = new ArrayList<FileRow>();
		this.rows = new ArrayList<Object>();
		this.sorted = false;
		this.selectedCount = 0L;
		this.visibleCount = 0L;
		this.rightCopyCount = 0L;
		this.leftCopyCount = 0L;
		this.deleteCount = 0L;
		this.differentCount = 0L;
		this.equalCount = 0L;
		this.leftDirectory = null;
		this.rightDirectory = null;
		this.hideLeftOnly = false;
		this.hideRightOnly = false;
		this.hideEqual = false;
		this.hideDifferent = false;
		this.modifiedAfter = -1;
		this.headers = null;
		this.options = null;
		this.createdAt = System.currentTimeMillis();
		this.pendingFilters = new ArrayList<SyncFilter>();
	}

	/**
	 * Must come before a filter pass, which otherwise logs an error and returns with rows
	 * unchanged; relativeParent also needs both directories.
	 */
	public final void configure(int leftLength, int rightLength,
			FileEntry left, FileEntry right) {
		leftRootLength = leftLength;
		rightRootLength = rightLength;
		leftDirectory = left;
		rightDirectory = right;
	}

	/**
	 * Maps a state to its counter; -1, 5 and any other state change no counter.
	 */
	private void addToCounter(byte state, int val) {
		switch (state) {
		case 1:
			leftCopyCount += val;
			break;
		case 2:
			rightCopyCount += val;
			break;
		case 0:
			equalCount += val;
			break;
		case 3:
			differentCount += val;
			break;
		case 4:
			deleteCount += val;
		}
	}

	/**
	 * Moves one row between counters: from 2 to 0 lowers rightCopyCount by 1 and raises equalCount
	 * by 1; visibleCount and selectedCount stay as they are.
	 */
	public final void updateCounts(byte fromState, byte toState) {
		addToCounter(fromState, -1);
		addToCounter(toState, 1);
	}

	/**
	 * With showDirectories set, options must be non-null. Directions 0, 1 and 2 print an arrow;
	 * any other value prints none.
	 */
	public final String describe(boolean showDirectories) {
		StringBuffer ret = new StringBuffer();
		if (showDirectories) {
			ret.append(options.leftFile == null ? "?" : options.leftFile
					.getFileSystem().getScheme()
					+ ":"
					+ options.leftFile.getName());
			switch (options.direction) {
			case 0:
				ret.append(" <=> ");
				break;
			case 1:
				ret.append(" <== ");
				break;
			case 2:
				ret.append(" ==> ");
				break;
			}
			ret.append(options.rightFile == null ? "?" : options.rightFile
					.getFileSystem().getScheme()
					+ ":"
					+ options.rightFile.getName());
			ret.append("\n");
		}
		// Example: "<=: 3, =>: 1, Delete: 0, !=: 2, ==: 5".
		ret.append("<=: ").append(leftCopyCount).append(", =>: ").append(
				rightCopyCount).append(", Delete: ").append(deleteCount)
				.append(", !=: ").append(differentCount).append(", ==: ")
				.append(equalCount);
		return ret.toString();
	}

	/**
	 * Returns null for null options; otherwise it walks the displayed rows only, so hidden rows
	 * are left out and header strings are skipped by the instanceof check.
	 */
	public final String buildReport(SyncOptions syncOptions) {
		if (syncOptions == null) {
			return null;
		}
		String report = "";
		report += Messages.translate("Synchronize Directories") + " (";
		report += syncOptions.leftFile == null ? "?" : syncOptions.leftFile.getFileSystem()
				.getScheme()
				+ ":" + syncOptions.leftFile.getName();
		long completed = 0;
		long finished = 0;
		long skipped = 0;
		long unfinished = 0;
		report += " <==> ";
		report += syncOptions.rightFile == null ? "?" : syncOptions.rightFile.getFileSystem()
				.getScheme()
				+ ":" + syncOptions.rightFile.getName();
		report += ")";
		report += Browser.SYSTEM_LINE_SEPARATOR;
		for (int i = 0; i < getSize(); i++) {
			Object o = getElementAt(i);
			if (o instanceof FileRow) {
				FileRow row = (FileRow) o;
				byte state = row.state;
				// State 5 rows are re-evaluated by refreshState before they are classified; a row
				// still outside -1..4 counts in completed but gets no status text.
				if (state == 5) {
					row.refreshState();
					state = row.state;
				}
				completed++;
				switch (state) {
				case -1:
					report += Messages.translate("ok") + " NO";
					skipped++;
					break;
				case 0:
					report += Messages.translate("ok") + " =";
					skipped++;
					break;
				case 1:
					report += Messages.translate("Unfinished") + " <=";
					unfinished++;
					break;
				case 2:
					report += Messages.translate("Unfinished") + " =>";
					unfinished++;
					break;
				case 3:
					report += Messages.translate("ok") + " !=";
					skipped++;
					break;
				case 4:
					report += Messages.translate("Unfinished") + " DEL";
					unfinished += 1;
					break;
				}
				report += " ";
				if (row.left != null) {
					report += row.left.getName() + "\t";
				}
				if (row.right != null) {
					report += row.right.getName();
				}
				report += Browser.SYSTEM_LINE_SEPARATOR;

			}
		}
		report += Browser.SYSTEM_LINE_SEPARATOR;
		report += Messages.translate("Unfinished");
		report += " (";
		// Each tally is shown over completed, for example "ok 2/5" and "Unfinished 3/5".
		report += Messages.translate("ok") + " " + skipped + "/" + completed
				+ ", " + Messages.translate("Error") + " " + finished + "/"
				+ completed + ", " + Messages.translate("Unfinished") + " "
				+ unfinished + "/" + completed;
		report += ")";
		return report;
	}

	@Override
	public synchronized int getSize() {
		return rows == null ? 0 : rows.size();
	}

	@Override
	public synchronized Object getElementAt(int offset) {
		// Out-of-range offsets give null instead of an exception.
		return (offset >= 0 && offset < rows.size()) ? rows.get(offset) : null;
	}

	public final void setPairs(List<FileRow> pairs) {
		this.pairs = pairs;
		sorted = false;
	}

	/**
	 * Only changed values are stored. A pass runs when pairs is non-null and something changed or
	 * the pairs are still unsorted. With direct set, it runs on the caller's thread and fires no
	 * change event; otherwise a SyncWorker runs it and then calls refresh.
	 */
	public final void applyFilter(boolean hideLeftOnly, boolean hideRightOnly,
			boolean hideEqual, boolean hideDifferent, long modifiedAfter,
			boolean direct) {
		boolean update = false;
		if (this.hideLeftOnly != hideLeftOnly) {
			update = true;
			this.hideLeftOnly = hideLeftOnly;
		}
		if (this.hideRightOnly != hideRightOnly) {
			update = true;
			this.hideRightOnly = hideRightOnly;
		}
		if (this.hideEqual != hideEqual) {
			update = true;
			this.hideEqual = hideEqual;
		}
		if (this.hideDifferent != hideDifferent) {
			update = true;
			this.hideDifferent = hideDifferent;
		}
		if (this.modifiedAfter != modifiedAfter) {
			update = true;
			this.modifiedAfter = modifiedAfter;
		}

		if (pairs != null && (update || !sorted)) {
			if (direct) {
				enqueueFilter(new SyncFilter());
			} else {
				new SyncWorker().start();
			}
		}
	}

	/**
	 * Synchronized so only one pass runs at a time, and getSize and getElementAt wait for it.
	 * Earlier filters are flagged cancelled before the new one runs.
	 */
	synchronized void enqueueFilter(SyncFilter filter) {
		// Cancel and drop every pending filter
		while (0 < pendingFilters.size()) {
			SyncFilter process = pendingFilters.get(0);
			process.cancelled = true;
			pendingFilters.remove(0);
		}
		pendingFilters.add(filter);
		filter.execute();
	}

	/**
	 * Walks only the displayed rows and skips headers. syncOptions and both its files must be non-null.
	 */
	public final QueueItem[] buildCommands(SyncOptions syncOptions)
			throws CancelException {
		List commands = new ArrayList();
		// The option passed on is true only if both roots are local and forceCopy is set.
		SyncOptions2 sync = new SyncOptions2().withOption(syncOptions.leftFile.isLocal()
				&& syncOptions.rightFile.isLocal() && syncOptions.forceCopy);
		for (int i = 0; i < getSize(); i++) {
			Object o = getElementAt(i);
			if (o instanceof FileRow) {
				QueueItem command = null;
				FileRow pair = (FileRow) o;

				switch (pair.state) {
				case 1: // Copy right to left
					if (pair.right == null) {
						log.error("SyncPair's data is null");
						// A copy row without its source entry is logged and gives no command.
						break;
					}
					// A directory becomes a kind 18 item; its target is the other root joined with
					// the entry's path relative to its own root, and files go through
					// SyncCommands.build with the same target.
					if (pair.right.isDirectory()) {
						command = new QueueItem();
						command.kind = 18;
						command.source = pair.right;
						command.target = FileEntry.join(syncOptions.leftFile,
										NumberParser.relativize(syncOptions.rightFile,
														pair.right));
					} else {
						command = SyncCommands.build(pair.right, null,
										FileEntry.join(syncOptions.leftFile,
												NumberParser.relativize(
														syncOptions.rightFile,
														pair.right)),
										null, sync);
					}
					// Direction 1 is set on every command, including copies to the right and
					// deletes.
					command.direction = 1;
					commands.add(command);
					break;
				case 2: // Copy left to right
					if (pair.left == null) {
						log.error("SyncPair's data is null");
						break;
					}
					if (pair.left.isDirectory()) {
						command = new QueueItem();
						command.kind = 18;
						command.source = pair.left;
						command.target = FileEntry.join(syncOptions.rightFile,
										NumberParser.relativize(syncOptions.leftFile,
														pair.left));
					} else {
						command = SyncCommands.build(pair.left, null,
										FileEntry.join(syncOptions.rightFile,
												NumberParser.relativize(
														syncOptions.leftFile, pair.left)),
										null, sync);
					}
					command.direction = 1;
					commands.add(command);
					break;
				case 4: // Delete
					command = new QueueItem();
					// A delete needs exactly one side; a row with both entries or neither is
					// logged and skipped.
					if (pair.left != null && pair.right == null) {
						command.source = pair.left;
					} else if (pair.left == null && pair.right != null) {
						command.source = pair.right;
					} else {
						SyncModel.log.error("Invalid SyncPair data for delete: Left file: "
								+ pair.left + ", right file: " + pair.right);
						break;
					}
					command.direction = 1;
					command.kind = 2;

					commands.add(command);
					break;
				}
			}
		}
		QueueItem[] cmds = new QueueItem[commands.size()];
		commands.toArray(cmds);
		return cmds;
	}

	/**
	 * Takes the left entry, or the right one if there is no left entry, cuts that side's root
	 * length, and keeps the text before the last file-system separator. It puts leftDirectory's
	 * path in front and swaps the right root prefix for the left one. Example with root length 5
	 * and separator "/": "/root/docs/a.txt" becomes "/docs/a.txt", giving leftDirectory's path
	 * plus "/docs"; "/root/a.txt" gives null, because its separator is at index 0.
	 */
	String relativeParent(FileRow row) {
		FileEntry f = row.left;
		int prefixLength = leftRootLength;

		if (row.left == null) {
			f = row.right;
			prefixLength = rightRootLength;
		}

		String parent = f.getPath().substring(prefixLength);
		// Build the parent under the left directory, mapping the right root prefix to the left one
		int p;
		if ((p = parent.lastIndexOf(f.getFileSystem().getSeparator())) > 0) {
			parent = parent.substring(0, p);
			return (leftDirectory.getPath() + parent).replace(
					rightDirectory.getRootPrefix(),
					leftDirectory.getRootPrefix());
		}
		return null;
	}

	/** Shows only the given rows, without directory headers, until the next filter pass. */
	public final void showItems(List items) {
		// The given items are copied; the counters keep the values of the last pass.
		rows = new ArrayList<Object>(items);
		headers = new ArrayList<String>();
		refresh();
	}

	public final void refresh() {
		// With no rows the range is 0 to -1.
		fireContentsChanged(this, 0, getSize() - 1);
	}
}
