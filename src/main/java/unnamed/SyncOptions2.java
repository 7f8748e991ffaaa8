package unnamed;

/**
 * Transfer options for the copies a sync queues.
 */
public final class SyncOptions2 {
	/** Copy even where a local-to-local move or link would do. */
	public boolean forceCopy = false;

	/** The folders a restore or sync goes from and to. */
	public FileEntry from;
	public FileEntry to;

	public void configure(FileEntry from, FileEntry to) {
		this.from = from;
		this.to = to;
	}

	public SyncOptions2 withOption(boolean forceCopy) {
		SyncOptions2 copy = new SyncOptions2();
		copy.forceCopy = forceCopy;
		return copy;
	}
}
