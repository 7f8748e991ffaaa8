package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws a row of the sync dialog's table: the left name, size and date, the direction mark, then
 * the right date, size and name. A directory header (a String) is drawn in bold across the row.
 */
public class FileRenderer extends DefaultTableCellRenderer {
	/** The options of the comparison shown. */
	public SyncOptions options;
	private final Color background;

	public FileRenderer(Color background) {
		this.background = background;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
		setIcon(null);
		setHorizontalAlignment(SwingConstants.LEFT);
		setFont(table.getFont());
		if (value instanceof String) {
			setText((String) value);
			setIcon(AppContext.directoryIcon);
			setFont(table.getFont().deriveFont(Font.BOLD));
			if (!isSelected) {
				setBackground(background);
			}
			return this;
		}
		if (!(value instanceof FileRow)) {
			return this;
		}
		FileRow item = (FileRow) value;
		int modelColumn = table.convertColumnIndexToModel(column);
		FileEntry entry = modelColumn < SyncDialog.COLUMN_DIRECTION ? item.left : item.right;
		switch (modelColumn) {
		case SyncDialog.COLUMN_LEFT_NAME:
		case SyncDialog.COLUMN_RIGHT_NAME:
			if (entry != null) {
				setText(entry.getName());
				setIcon(entry.isDirectory() ? AppContext.directoryIcon : null);
			}
			break;
		case SyncDialog.COLUMN_LEFT_SIZE:
		case SyncDialog.COLUMN_RIGHT_SIZE:
			setHorizontalAlignment(SwingConstants.RIGHT);
			if (entry != null && !entry.isDirectory()) {
				setText(ComponentStyler.formatSize(entry.getSize()));
			}
			break;
		case SyncDialog.COLUMN_LEFT_DATE:
		case SyncDialog.COLUMN_RIGHT_DATE:
			Date date = entry == null ? null : entry.getModifiedDate();
			if (date != null) {
				setText(Settings.getInstance().getDateFormat().format(date));
			}
			break;
		default:
			setHorizontalAlignment(SwingConstants.CENTER);
			setText(direction(item.state));
			break;
		}
		return this;
	}

	/** The mark of a row's action: 1 right to left, 2 left to right, 0 equal, 3 unequal, 4 delete. */
	static String direction(byte state) {
		switch (state) {
		case 0:
			return "=";
		case 1:
			return "<";
		case 2:
			return ">";
		case 3:
			return "\u2260";
		case 4:
			return "x";
		default:
			return "";
		}
	}
}
