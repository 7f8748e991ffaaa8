/*
 * Gives a JTable's span layout: a row whose first cell is a String, a directory header, spans all
 * SyncDialog columns and gets row span 0, and other rows span one column; table must be set before
 * use.
 */
package unnamed;

import javax.swing.JTable;

final class TableSpans implements SpanProvider {
	JTable table;

	@Override
	public final int getColumnSpan(int row) {
		Object val = table.getValueAt(row, 0);
		if (val != null && val instanceof String) {
			return SyncDialog.columnNames.length;
		}
		return 1;
	}

	@Override
	public final int getRowSpan(int row, int column) {
		Object val = table.getValueAt(row, 0);
		if (val != null && val instanceof String) {
			return 0;
		}
		return column;
	}
}
