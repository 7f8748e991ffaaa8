package unnamed;

import java.util.Comparator;
import java.util.Date;

/**
 * The order of a file list: folders before files, then by the column (the columns of
 * BaseTableModel: name, size, type, modified, permissions), ascending or not. Names compare
 * ignoring case.
 */
public class SortSettings implements Comparator {
	public int column;
	public boolean ascending;

	public SortSettings(int column, boolean ascending) {
		this.column = column;
		this.ascending = ascending;
	}

	@Override
	public int compare(Object o1, Object o2) {
		FileEntry a = (FileEntry) o1;
		FileEntry b = (FileEntry) o2;
		boolean da = a.isDirectory();
		boolean db = b.isDirectory();
		if (da != db) {
			return da ? -1 : 1;
		}
		int result;
		switch (column) {
		case BaseTableModel.SIZE:
			result = da ? 0 : Long.compare(a.getSize(), b.getSize());
			break;
		case BaseTableModel.TYPE:
			result = BaseTableModel.typeOf(a).compareToIgnoreCase(BaseTableModel.typeOf(b));
			break;
		case BaseTableModel.MODIFIED:
			Date ma = a.getLastModified();
			Date mb = b.getLastModified();
			result = Long.compare(ma == null ? 0L : ma.getTime(), mb == null ? 0L : mb.getTime());
			break;
		case BaseTableModel.PERMISSIONS:
			result = String.valueOf(a.getPermissions()).compareTo(String.valueOf(b.getPermissions()));
			break;
		default:
			result = 0;
		}
		if (result == 0) {
			result = a.getName().compareToIgnoreCase(b.getName());
		}
		return ascending ? result : -result;
	}
}
