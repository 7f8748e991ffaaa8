package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Deletes the entries selected in the loader's pane (folders with their contents), then lists the
 * folder again. The entries that could not be deleted are reported together.
 */
public class LoadRunnable implements Runnable {
	private static final Log log = LogFactory.getLog(LoadRunnable.class);
	private final FileLoader loader;

	public LoadRunnable(FileLoader loader) {
		this.loader = loader;
	}

	public void run() {
		List<FileEntry> entries = new ArrayList<FileEntry>();
		for (Object value : loader.panel.selectedEntries.values()) {
			entries.add((FileEntry) value);
		}
		final StringBuilder failed = new StringBuilder();
		for (FileEntry entry : entries) {
			try {
				if (entry.isDirectory() && !entry.isLink()) {
					entry.clean();
				}
				if (!entry.delete()) {
					failed.append('\n').append(entry.getPath());
				}
			} catch (Exception e) {
				log.error("Cannot delete " + entry.getPath() + ": " + e.getMessage());
				failed.append('\n').append(entry.getPath());
			}
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				loader.refresh();
				if (failed.length() > 0) {
					DialogUtils.showMessage(AppContext.getInstance().frame, Messages.translate("Failed to delete") + ":"
							+ failed, Messages.translate("Error"), 0);
				}
			}
		});
	}
}
