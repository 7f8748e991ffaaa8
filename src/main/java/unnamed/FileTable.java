package unnamed;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * The table the file panes and the queue are shown in. When sorting is enabled the table sorts its
 * own view; otherwise the model orders its rows.
 */
public class FileTable extends JTable {
	private static boolean sortEnabled = false;

	public FileTable(TableModel model) {
		super(model);
	}

	public static boolean isSortEnabled() {
		return sortEnabled;
	}

	/** Sorts the view by the model column. */
	public void sort(int column, boolean ascending) {
		javax.swing.table.TableRowSorter<TableModel> sorter = new javax.swing.table.TableRowSorter<TableModel>(getModel());
		java.util.List<javax.swing.RowSorter.SortKey> keys = new java.util.ArrayList<javax.swing.RowSorter.SortKey>();
		keys.add(new javax.swing.RowSorter.SortKey(column, ascending ? javax.swing.SortOrder.ASCENDING : javax.swing.SortOrder.DESCENDING));
		sorter.setSortKeys(keys);
		setRowSorter(sorter);
	}
}
