package unnamed;

import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.AbstractTableModel;

/**
 * The sync dialog's table over its SyncModel: one row per model element, a FileRow or a directory
 * header String. Every column holds the row's element; FileRenderer draws the column's part of it.
 */
public class SyncTableModel extends AbstractTableModel {
	private final SyncModel model;
	private final SyncView view;

	public SyncTableModel(SyncModel model, SyncView view) {
		this.model = model;
		this.view = view;
		model.addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) {
				changed();
			}

			public void intervalRemoved(ListDataEvent e) {
				changed();
			}

			public void contentsChanged(ListDataEvent e) {
				changed();
			}
		});
	}

	/** Redraws the rows, and the view's directories and counters, on the event thread. */
	private void changed() {
		if (SwingUtilities.isEventDispatchThread()) {
			fireTableDataChanged();
			if (view != null) {
				view.updateDirectories();
				view.modelUpdated(model);
			}
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					changed();
				}
			});
		}
	}

	@Override
	public int getRowCount() {
		return model.getSize();
	}

	@Override
	public int getColumnCount() {
		return SyncDialog.columnNames.length;
	}

	@Override
	public String getColumnName(int column) {
		return SyncDialog.columnNames[column];
	}

	@Override
	public Class getColumnClass(int column) {
		return Object.class;
	}

	@Override
	public Object getValueAt(int row, int column) {
		return model.getElementAt(row);
	}
}
