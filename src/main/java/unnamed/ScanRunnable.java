package unnamed;

import javax.swing.SwingUtilities;

/**
 * Measures a folder (or the folders and files selected in the pane): the folders, files and bytes
 * it holds, shown in the pane's status line.
 */
public class ScanRunnable implements Runnable {
	private final FileLoader loader;
	/** The folder measured when nothing is selected. */
	FileEntry dir;
	long folders;
	long files;
	long bytes;

	public ScanRunnable(FileLoader loader) {
		this.loader = loader;
	}

	public void run() {
		final FilePane pane = loader.panel;
		Object[] selected = pane.selectedEntries.values().toArray();
		String name;
		if (selected.length > 0) {
			for (Object entry : selected) {
				measure((FileEntry) entry);
			}
			name = selected.length == 1 ? ((FileEntry) selected[0]).getName()
					: selected.length + " " + Messages.translate("Selected");
		} else {
			folders--;
			measure(dir);
			name = dir.getName();
		}
		final String text = name + ": " + folders + " " + Messages.translate("Folders") + ", " + files + " "
				+ Messages.translate("Files") + ", " + ComboHistory.formatSize(bytes) + " (" + bytes + " "
				+ Messages.translate("bytes") + ")";
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				pane.statusLabel.setText(text);
			}
		});
	}

	private void measure(FileEntry entry) {
		if (!entry.isDirectory()) {
			files++;
			bytes += entry.getSize();
			return;
		}
		folders++;
		if (entry.isLink()) {
			return;
		}
		FileEntry[] children = entry.listFiles();
		if (children != null) {
			for (FileEntry child : children) {
				measure(child);
			}
		}
	}
}
