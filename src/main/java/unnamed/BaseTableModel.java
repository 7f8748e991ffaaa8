package unnamed;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.AbstractTableModel;

/**
 * A table over a list of files (a pane's folder, search results): one row per entry, and every
 * cell of a row holds the entry, shown per column by ResultCellRenderer.
 */
public class BaseTableModel extends AbstractTableModel {
	public static final int NAME = 0;
	public static final int SIZE = 1;
	public static final int TYPE = 2;
	public static final int MODIFIED = 3;
	public static final int PERMISSIONS = 4;
	public static final String[] COLUMN_NAMES = { "Name", "Size", "Type", "Modified", "Permissions" };

	/** The entries shown; the file list of the pane views the same model. */
	public final ListModel listModel;
	protected final FilePane pane;

	public BaseTableModel(ListModel listModel, FilePane pane) {
		this.listModel = listModel;
		this.pane = pane;
		listModel.addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) {
				fireTableDataChanged();
			}

			public void intervalRemoved(ListDataEvent e) {
				fireTableDataChanged();
			}

			public void contentsChanged(ListDataEvent e) {
				fireTableDataChanged();
			}
		});
	}

	/** The type column's text: the name's extension, or "Folder". */
	public static String typeOf(FileEntry entry) {
		if (entry.isDirectory()) {
			return Messages.translate("Folder");
		}
		String name = entry.getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(dot + 1).toUpperCase() : "";
	}

	public int getRowCount() {
		return listModel.getSize();
	}

	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	@Override
	public String getColumnName(int column) {
		return Messages.translate(COLUMN_NAMES[column]);
	}

	@Override
	public Class getColumnClass(int column) {
		return FileEntry.class;
	}

	public Object getValueAt(int row, int column) {
		return row >= 0 && row < listModel.getSize() ? listModel.getElementAt(row) : null;
	}
}
