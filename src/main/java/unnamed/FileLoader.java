package unnamed;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The folders and files of the local pane's folder, the local twin of FileBrowserModel. A
 * ReloadThread lists the folder off the event thread and hands the entries to a LoadTask, which
 * applies them on the event thread only if no newer task (taskCount) came after it. Folders come
 * before files; both are filtered by the pane's filter text.
 */
public class FileLoader extends AbstractListModel implements PropertyChangeListener {
	static final Log log = LogFactory.getLog(FileLoader.class);

	final FileBrowserPanel panel;
	/** The order of the entries: a SortSettings. */
	public Comparator sortSettings;
	/** The unfiltered listing the lists are built from. */
	FileEntry[] session = new FileEntry[0];
	Vector folders = new Vector();
	Vector files = new Vector();
	/** The size of the listed files. */
	long totalBytes = 0L;
	/** The listing thread running, and its number: only the newest one hands its entries on. */
	Thread thread;
	int generation = 0;
	/** The number of the newest LoadTask; older ones do nothing. */
	volatile int taskCount = 0;
	/** LoadTasks handed to the event thread and not yet run. */
	final Vector queue = new Vector();

	public FileLoader(FileBrowserPanel panel, Comparator comparator) {
		this.panel = panel;
		this.sortSettings = comparator != null ? comparator : new SortSettings(0, true);
	}

	public void propertyChange(PropertyChangeEvent event) {
		String name = event.getPropertyName();
		if (name.equals("directoryChanged") || name.equals("fileViewChanged") || name.equals("fileFilterChanged")) {
			refresh();
		}
	}

	/** Lists the pane's folder again. */
	public void refresh() {
		if (thread != null) {
			thread.interrupt();
		}
		generation++;
		thread = new ReloadThread(generation);
		thread.start();
	}

	/** Deactivates the LoadTasks not yet run and forgets them. */
	public static void markBusy(Vector queue) {
		synchronized (queue) {
			while (!queue.isEmpty()) {
				((LoadTask) queue.remove(0)).deactivate();
			}
		}
	}

	/** Searches the files and folders given for what criteria asks, on a thread of its own. */
	public void search(final java.util.List files, final SearchCriteria criteria, final SearchListener listener) {
		Thread t = new Thread("SearchThread") {
			@Override
			public void run() {
				criteria.searchLocal(files, listener);
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** Orders the entries by the column (of BaseTableModel). */
	public void sort(int column, boolean ascending) {
		SortSettings settings = (SortSettings) sortSettings;
		settings.column = column;
		settings.ascending = ascending;
		Arrays.sort(session, sortSettings);
		rebuild();
		fireContentsChanged(this, 0, Math.max(getSize() - 1, 0));
	}

	/** Renames or moves from to to; the folder is listed again with to selected. */
	public void move(FileEntry from, FileNode to) {
		if (from.renameTo((FileEntry) to, null)) {
			panel.pendingDir = (FileEntry) to;
			refresh();
		} else {
			DialogUtils.showMessage(AppContext.getInstance().frame, Messages.translate("Failed to rename") + " "
					+ from.getName() + " " + Messages.translate("to") + " " + to.getName(), Messages.translate("Error"), 0);
		}
	}

	void rebuild() {
		Vector newFolders = new Vector();
		Vector newFiles = new Vector();
		long bytes = 0L;
		for (int i = 0; i < session.length; i++) {
			FileEntry entry = session[i];
			if (entry == null || !panel.acceptsPath(entry.getName())) {
				continue;
			}
			if (entry.isDirectory()) {
				newFolders.add(entry);
			} else {
				newFiles.add(entry);
				bytes += entry.getSize();
			}
		}
		folders = newFolders;
		files = newFiles;
		totalBytes = bytes;
	}

	public int getSize() {
		return folders.size() + files.size();
	}

	public Object getElementAt(int index) {
		return index < folders.size() ? folders.get(index) : files.get(index - folders.size());
	}

	/** The row of entry in the pane's table (the parent row is 0), or -1. */
	int rowOf(FileEntry entry) {
		for (int i = 0; i < getSize(); i++) {
			if (getElementAt(i).equals(entry)) {
				return i + 1;
			}
		}
		return -1;
	}

	/** Lists the pane's folder and hands the sorted entries to a LoadTask. */
	final class ReloadThread extends Thread {
		private final int id;

		ReloadThread(int id) {
			super("ReloadThread");
			this.id = id;
			setDaemon(true);
		}

		@Override
		public void run() {
			FileEntry dir = panel.currentDir;
			if (dir == null) {
				return;
			}
			FileEntry[] entries = dir.listFiles();
			if (entries == null) {
				log.error("Cannot list " + dir.getPath());
				entries = new FileEntry[0];
			}
			Arrays.sort(entries, sortSettings);
			if (id != generation || isInterrupted()) {
				return;
			}
			synchronized (queue) {
				markBusy(queue);
				LoadTask task = new LoadTask(entries, 0, session, 0, ++taskCount, false);
				queue.addElement(task);
				SwingUtilities.invokeLater(task);
			}
		}
	}

	/**
	 * Shows the entries, on the event thread, unless a newer task was made or it was deactivated;
	 * sorts them first when asked. The entry the pane waits for (a new or renamed one, or the folder
	 * just left) is selected.
	 */
	final class LoadTask implements Runnable {
		private final FileEntry[] entries;
		private final boolean sortEntries;
		private final int id;
		private boolean active = true;

		LoadTask(FileEntry[] entries, int offset, FileEntry[] cache, int length, int id, boolean sortEntries) {
			this.entries = entries;
			this.id = id;
			this.sortEntries = sortEntries;
		}

		synchronized void deactivate() {
			active = false;
		}

		public synchronized void run() {
			queue.remove(this);
			if (!active || id != taskCount) {
				return;
			}
			session = entries;
			if (sortEntries) {
				Arrays.sort(session, sortSettings);
			}
			rebuild();
			fireContentsChanged(FileLoader.this, 0, Math.max(getSize() - 1, 0));
			FileEntry pending = panel.pendingDir;
			if (pending != null) {
				int row = rowOf(pending);
				if (row > 0 && panel.fileTable != null) {
					panel.fileTable.setRowSelectionInterval(row, row);
					panel.fileTable.scrollRectToVisible(panel.fileTable.getCellRect(row, 0, true));
					panel.pendingDir = null;
				}
			}
		}
	}

	/** Runs a folder size scan of a folder on its own thread. */
	final class ScanThread extends Thread {
		private final ScanRunnable scanner;

		ScanThread(ScanRunnable scanner, FileEntry dir, Object unused) {
			super("ScanThread");
			this.scanner = scanner;
			scanner.dir = dir;
			setDaemon(true);
		}

		@Override
		public void run() {
			scanner.run();
		}
	}
}
