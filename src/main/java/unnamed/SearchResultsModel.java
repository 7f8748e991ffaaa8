package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.SwingUtilities;

/**
 * The entries a search or a walk has found, in the order found, as a list model.
 */
public class SearchResultsModel extends AbstractListModel {
	private final List entries = new ArrayList();

	/** Empties the results before a new search. */
	public synchronized void begin() {
		entries.clear();
		changed();
	}

	public synchronized void add(FileEntry entry) {
		entries.add(entry);
		changed();
	}

	/** A copy of the entries found. */
	public synchronized List getAllEntries() {
		return new ArrayList(entries);
	}

	@Override
	public synchronized int getSize() {
		return entries.size();
	}

	@Override
	public synchronized Object getElementAt(int index) {
		return entries.get(index);
	}

	private void changed() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				fireContentsChanged(SearchResultsModel.this, 0, Integer.MAX_VALUE);
			}
		});
	}
}
