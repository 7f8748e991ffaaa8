package unnamed;

/**
 * Which column of a table is sorted and which way, by view column index. A click on the sorted
 * column turns its direction; a click on another column sorts by it ascending. The order of a
 * column is 0 ascending, 1 descending, -1 not sorted.
 */
public class SortState {
	private int column;
	private boolean ascending;

	public SortState(int column, boolean ascending) {
		this.column = column;
		this.ascending = ascending;
	}

	public void select(int viewColumn) {
		if (viewColumn == column) {
			ascending = !ascending;
		} else {
			column = viewColumn;
			ascending = true;
		}
	}

	public void toggleColumn(int viewColumn) {
		select(viewColumn);
	}

	public int getSortOrder(int viewColumn) {
		if (viewColumn != column) {
			return -1;
		}
		return ascending ? 0 : 1;
	}

	public int directionOf(int viewColumn) {
		return getSortOrder(viewColumn);
	}
}
