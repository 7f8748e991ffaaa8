/*
 * Holds the edited distribution's origins as table rows in list order. Every mutator replaces the
 * list contents and fires a full data-changed event so the table redraws. The third column shows
 * the origin's kind, taken from whether it is an S3Origin.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The origins of a distribution being edited: id, domain name and kind.
 */
public class OriginsTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	public static final String[] COL_NAMES = { Messages.translate("Origin ID"), Messages.translate("Domain Name"),
			Messages.translate("Origin Type") };

	/**
	 * getOrigins returns this list itself, so changes made through it fire no table event.
	 */
	private final List<Origin> origins = new ArrayList<Origin>();

	public void addOrigin(Origin origin) {
		origins.add(origin);
		fireTableDataChanged();
	}

	public void setOrigins(Origin[] list) {
		origins.clear();
		origins.addAll(Arrays.asList(list));
		fireTableDataChanged();
	}

	public List<Origin> getOrigins() {
		return origins;
	}

	/**
	 * The row must lie inside the list, since List.set throws otherwise, unlike removeSelected,
	 * which ignores a bad row.
	 */
	public void setOriginAt(Origin origin, int row) {
		origins.set(row, origin);
		fireTableDataChanged();
	}

	/** Removes the origin at row; a row outside the list (-1 for no selection) changes nothing. */
	public void removeSelected(int row) {
		if (row >= 0 && row < origins.size()) {
			origins.remove(row);
			fireTableDataChanged();
		}
	}

	/** The first S3 origin, or null. */
	public S3Origin getS3Origin() {
		// Returns the first S3Origin in list order, even if there are several.
		for (Origin origin : origins) {
			if (origin instanceof S3Origin) {
				return (S3Origin) origin;
			}
		}
		return null;
	}

	@Override
	public int getRowCount() {
		return origins.size();
	}

	@Override
	public int getColumnCount() {
		return COL_NAMES.length;
	}

	@Override
	public String getColumnName(int column) {
		return COL_NAMES[column];
	}

	@Override
	public Object getValueAt(int row, int column) {
		Origin origin = origins.get(row);
		switch (column) {
		case 0:
			return origin.id;
		case 1:
			return origin.domainName;
		// Every column past 1 shows the kind; each origin that is not an S3Origin counts as
		// custom.
		default:
			return Messages.translate(origin instanceof S3Origin ? "S3 Origin" : "Custom Origin");
		}
	}
}
