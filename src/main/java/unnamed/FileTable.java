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

	/** Rows whose cell spans several columns (the sync dialog's directory headers) are drawn as one cell. */
	private SpanProvider spans;

	public FileTable(SpanProvider spans, TableModel model) {
		super(model);
		this.spans = spans;
	}

	@Override
	public java.awt.Rectangle getCellRect(int row, int column, boolean includeSpacing) {
		if (spans == null || row < 0 || row >= getRowCount() || spans.getColumnSpan(row) <= 1) {
			return super.getCellRect(row, column, includeSpacing);
		}
		int first = spans.getRowSpan(row, column);
		java.awt.Rectangle r = super.getCellRect(row, first, includeSpacing);
		for (int i = first + 1; i < first + spans.getColumnSpan(row) && i < getColumnCount(); i++) {
			r = r.union(super.getCellRect(row, i, includeSpacing));
		}
		return r;
	}

	/** The table paints cell by cell; a spanning cell is painted again over its whole width. */
	@Override
	protected void paintComponent(java.awt.Graphics g) {
		super.paintComponent(g);
		if (spans == null || getRowCount() == 0) {
			return;
		}
		java.awt.Rectangle clip = g.getClipBounds();
		int first = Math.max(0, rowAtPoint(clip.getLocation()));
		int last = rowAtPoint(new java.awt.Point(clip.x, clip.y + clip.height - 1));
		last = last < 0 ? getRowCount() - 1 : last;
		for (int row = first; row <= last; row++) {
			if (spans.getColumnSpan(row) > 1) {
				int column = spans.getRowSpan(row, 0);
				java.awt.Rectangle r = getCellRect(row, column, false);
				java.awt.Component c = prepareRenderer(getCellRenderer(row, column), row, column);
				javax.swing.SwingUtilities.paintComponent(g, c, this, r.x, r.y, r.width, r.height);
			}
		}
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
