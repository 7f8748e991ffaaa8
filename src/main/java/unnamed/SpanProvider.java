package unnamed;

/**
 * Tells a FileTable which rows have cells that span several columns: getColumnSpan is how many
 * columns the row's cell covers, getRowSpan the first column of the cell that the column belongs to.
 */
public interface SpanProvider {
	int getColumnSpan(int row);

	int getRowSpan(int row, int column);
}
