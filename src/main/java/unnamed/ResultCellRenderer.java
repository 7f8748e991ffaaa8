package unnamed;

import java.awt.Component;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a file entry in the column of BaseTableModel it stands in: icon and name, size, type,
 * modification date, permissions. In a pane (paneRows) row 0 without an entry is the parent
 * folder, ".."; elsewhere, as in search results, the name column shows the entry's path.
 */
public class ResultCellRenderer extends DefaultTableCellRenderer {
	private final FilePane pane;
	private final boolean paneRows;

	public ResultCellRenderer(FilePane pane, boolean paneRows) {
		this.pane = pane;
		this.paneRows = paneRows;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus,
			int row, int column) {
		super.getTableCellRendererComponent(table, "", selected, focus, row, column);
		setIcon(null);
		setHorizontalAlignment(SwingConstants.LEADING);
		int modelColumn = table.convertColumnIndexToModel(column);
		FileEntry entry = (FileEntry) value;
		if (entry == null) {
			if (paneRows && row == 0 && modelColumn == BaseTableModel.NAME) {
				setText("..");
				setIcon(AppContext.directoryIcon);
			}
			return this;
		}
		switch (modelColumn) {
		case BaseTableModel.NAME:
			setText(paneRows ? entry.getName() : entry.getPath());
			setIcon(entry.isArchive() || ArchiveFiles.isArchiveName(entry.getName()) && !entry.isDirectory()
					? AppContext.archiveIcon : AppContext.getInstance().getFileIcons().iconFor(entry));
			break;
		case BaseTableModel.SIZE:
			setHorizontalAlignment(SwingConstants.TRAILING);
			setText(entry.isDirectory() ? "" : ComboHistory.formatSize(entry.getSize()));
			break;
		case BaseTableModel.TYPE:
			setText(BaseTableModel.typeOf(entry));
			break;
		case BaseTableModel.MODIFIED:
			Date date = entry.getLastModified();
			setText(date == null ? "" : DateFormats.getInstance().getModifiedFormat().format(date));
			break;
		default:
			String permissions = entry.getPermissions();
			setText(permissions == null ? "" : permissions);
		}
		return this;
	}
}
