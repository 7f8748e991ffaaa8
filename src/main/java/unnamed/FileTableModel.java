package unnamed;

/**
 * The table of the local pane: row 0 stands for the parent folder ("..", no entry), the loader's
 * folders and files follow. The name cell is edited to rename, in a single selection only.
 */
public class FileTableModel extends BaseTableModel implements MultiSelectTableModel {
	private final FileBrowserPanel panel;
	private boolean multiSelect = false;

	public FileTableModel(FileBrowserPanel panel) {
		super(panel.loader, panel);
		this.panel = panel;
	}

	@Override
	public int getRowCount() {
		return listModel.getSize() + 1;
	}

	@Override
	public Object getValueAt(int row, int column) {
		return row == 0 ? null : super.getValueAt(row - 1, column);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return column == NAME && row > 0 && !multiSelect;
	}

	/** A new name typed into the name cell renames the entry. */
	@Override
	public void setValueAt(Object value, int row, int column) {
		FileEntry entry = (FileEntry) getValueAt(row, column);
		String name = value == null ? "" : value.toString().trim();
		if (entry != null && name.length() > 0 && !name.equals(entry.getName())) {
			panel.renameEntry(entry, name, false);
		}
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	/** Sorts the folder's entries by the model column. */
	public void sortBy(int column, boolean ascending) {
		panel.loader.sort(column, ascending);
	}
}
