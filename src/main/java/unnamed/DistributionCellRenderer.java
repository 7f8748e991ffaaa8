/*
 * A table cell renderer for cells that hold a whole Distribution. It turns the Distribution into
 * the text for one column, and the default renderer paints that text. formatCell is static and
 * public, so other code, such as a search filter, can get the same text a cell shows.
 */
package unnamed;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a column of a Distribution cell (see DistributionListDialog's column constants).
 */
public class DistributionCellRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		if (value instanceof Distribution) {
			// The view column is converted to the model column so each cell keeps its text after
			// columns are dragged. For example, Status moved to view column 0 still maps to
			// COL_STATUS.
			value = formatCell((Distribution) value, table.convertColumnIndexToModel(column));
		}
		return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}

	/** The text of one column of d. */
	public static String formatCell(Distribution d, int column) {
		DistributionConfig config = d.config;
		switch (column) {
		case DistributionListDialog.COL_DELIVERY_METHOD:
			// Index 1 is used for streaming distributions and index 2 for all others.
			return DistributionListDialog.DISTRIBUTION_DELIVERY_METHOD[d instanceof StreamingDistribution ? 1 : 2];
		case DistributionListDialog.COL_DOMAIN_NAME:
			return d.domainName;
		case DistributionListDialog.COL_COMMENT:
			// A missing config gives null, which the default renderer shows as an empty cell.
			return config == null ? null : config.comment;
		case DistributionListDialog.COL_ORIGIN:
			StringBuilder origins = new StringBuilder();
			if (config != null && config.origins != null) {
				for (Origin origin : config.origins) {
					// A separator goes only before the second and later origins, so two origins
					// read "a.example, b.example".
					origins.append(origins.length() > 0 ? ", " : "").append(origin.domainName);
				}
			}
			return origins.toString();
		case DistributionListDialog.COL_STATUS:
			return d.status;
		case DistributionListDialog.COL_ENABLED:
			return config == null ? null : DistributionListDialog.DISTRIBUTION_STATUS[config.enabled ? 1 : 2];
		case DistributionListDialog.COL_LAST_MODIFIED:
			// The date format comes from the shared settings, so dates follow the user's chosen
			// format.
			return d.lastModified == null ? null : Settings.getInstance().getDateFormat().format(d.lastModified);
		default:
			return null;
		}
	}
}
