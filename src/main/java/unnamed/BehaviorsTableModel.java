package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The cache behaviours of a distribution being edited, in the order CloudFront matches them,
 * with the default behaviour as last row.
 */
public class BehaviorsTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	public static final String[] COL_NAMES = { Messages.translate("Path Pattern"), Messages.translate("Origin"),
			Messages.translate("Viewer Protocol Policy"), Messages.translate("Minimum TTL") };

	public CacheBehavior defaultBehavior = new CacheBehavior();
	private final List<CacheBehavior> behaviors = new ArrayList<CacheBehavior>();

	public CacheBehavior getDefaultBehavior() {
		return defaultBehavior;
	}

	/** The behaviours for path patterns, without the default one. */
	public List<CacheBehavior> getBehaviors() {
		return behaviors;
	}

	public void setBehaviors(CacheBehavior defaultBehavior, CacheBehavior[] list) {
		this.defaultBehavior = defaultBehavior;
		behaviors.clear();
		if (list != null) {
			behaviors.addAll(Arrays.asList(list));
		}
		fireTableDataChanged();
	}

	/** The behaviour of a row (the last is the default), or null outside the rows. */
	public CacheBehavior getBehavior(int row) {
		if (row >= 0 && row < behaviors.size()) {
			return behaviors.get(row);
		}
		return row == behaviors.size() ? defaultBehavior : null;
	}

	public void insertAt(CacheBehavior behavior, int row) {
		behaviors.add(row, behavior);
		fireTableDataChanged();
	}

	public void setAt(CacheBehavior behavior, int row) {
		if (row == behaviors.size()) {
			defaultBehavior = behavior;
		} else {
			behaviors.set(row, behavior);
		}
		fireTableDataChanged();
	}

	/** Removes a path behaviour; the default row and rows outside (-1) change nothing. */
	public void removeAt(int row) {
		if (row >= 0 && row < behaviors.size()) {
			behaviors.remove(row);
			fireTableDataChanged();
		}
	}

	public void moveUp(int row) {
		behaviors.add(row - 1, behaviors.remove(row));
		fireTableDataChanged();
	}

	public void moveDown(int row) {
		behaviors.add(row + 1, behaviors.remove(row));
		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		return behaviors.size() + 1;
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
		CacheBehavior behavior = getBehavior(row);
		switch (column) {
		case 0:
			return row == behaviors.size() ? Messages.translate("Default") + " (*)" : behavior.pathPattern;
		case 1:
			return behavior.targetOriginId;
		case 2:
			return behavior.viewerPolicy;
		default:
			return behavior.minTtl;
		}
	}
}
