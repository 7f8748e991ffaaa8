package unnamed;

/**
 * One row of a folder comparison: the entry on each side (null where a side has none) and what
 * the sync does with it. States: -1 nothing, 0 equal, 1 copy to the left, 2 copy to the right,
 * 3 different and left alone, 4 delete, 5 back to the compared state.
 */
public class FileRow {
	public FileEntry left;
	public FileEntry right;
	public byte state;
	/** The state the comparison gave. */
	public byte defaultState;

	public FileRow(FileEntry left, FileEntry right, byte state) {
		this.left = left;
		this.right = right;
		this.state = state;
		this.defaultState = state;
	}

	public final void refreshState() {
		state = defaultState;
	}
}
