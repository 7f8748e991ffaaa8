package unnamed;

/**
 * Builds the queue items a synchronization runs.
 */
public final class SyncCommands {
	private SyncCommands() {
	}

	/**
	 * A copy of source to target. The compare already decided the copy, so an existing target is
	 * overwritten.
	 */
	public static QueueItem build(FileEntry source, Callback sourceCallback, FileEntry target,
			Callback targetCallback, SyncOptions2 options) {
		QueueItem item = new QueueItem();
		item.source = source;
		item.target = target;
		item.primaryCallback = sourceCallback;
		item.secondaryCallback = targetCallback;
		item.overwriteRule = 1;
		return item;
	}
}
