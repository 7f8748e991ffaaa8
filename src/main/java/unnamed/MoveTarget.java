package unnamed;

/**
 * Where a move goes: named after the site the files are on, one Entry per moved file giving the
 * file's new place.
 */
public final class MoveTarget {
	public final String name;

	public MoveTarget(String name) {
		this.name = name;
	}

	/** The new place of one moved file. */
	public final class Entry {
		public final RemoteFile file;

		public Entry(RemoteFile file) {
			this.file = file;
		}

		public MoveTarget getTarget() {
			return MoveTarget.this;
		}
	}
}
