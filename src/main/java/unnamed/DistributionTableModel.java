package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The distributions of a list, in the columns of DistributionListDialog. Every cell holds the
 * Distribution itself; DistributionCellRenderer shows the column's part of it. The rows are the
 * items the filters let through: delivery (0 any, 1 streaming, 2 download), status (0 any,
 * 1 enabled, 2 disabled) and searchText, found in any column's text, ignoring case.
 */
public class DistributionTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	public final List<Distribution> items = new ArrayList<Distribution>();
	public int deliveryIndex = 0;
	public int statusIndex = 0;
	public String searchText = "";
	private final List<Distribution> rows = new ArrayList<Distribution>();

	public void setDistributions(List list) {
		items.clear();
		items.addAll(list);
		refresh();
	}

	/** Applies the filters to the items again. */
	public void refresh() {
		rows.clear();
		for (Distribution d : items) {
			if (accepts(d)) {
				rows.add(d);
			}
		}
		fireTableDataChanged();
	}

	private boolean accepts(Distribution d) {
		boolean streaming = d instanceof StreamingDistribution;
		if (deliveryIndex == 1 && !streaming || deliveryIndex == 2 && streaming) {
			return false;
		}
		boolean enabled = d.config != null && d.config.enabled;
		if (statusIndex == 1 && !enabled || statusIndex == 2 && enabled) {
			return false;
		}
		if (searchText == null || searchText.length() == 0) {
			return true;
		}
		for (int c = 0; c < getColumnCount(); c++) {
			String text = DistributionCellRenderer.formatCell(d, c);
			if (text != null && text.toLowerCase().contains(searchText.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return DistributionListDialog.DISTRIBUTION_TABLE_COLUMN_NAMES.length;
	}

	@Override
	public String getColumnName(int column) {
		return DistributionListDialog.DISTRIBUTION_TABLE_COLUMN_NAMES[column];
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return Distribution.class;
	}

	@Override
	public Object getValueAt(int row, int column) {
		return rows.get(row);
	}
}
