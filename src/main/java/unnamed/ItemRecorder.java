package unnamed;

/** Passes a finished queue row to its listener. */
public final class ItemRecorder {
	private ItemRecorder() {
	}

	public static void record(QueueItem item, ItemListener listener) {
		if (listener != null) {
			listener.itemDone(item);
		}
	}
}
