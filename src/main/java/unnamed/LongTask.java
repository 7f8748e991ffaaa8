package unnamed;

/** A multi-part download (kind 17) of the bytes first to second. */
public class LongTask extends QueueItem {
	public long first;
	public long second;
	private volatile boolean stopped;

	public LongTask() {
		setType((short) 17);
	}

	public final void setFirst(long first) {
		this.first = first;
	}

	/** Stops the parts still running when the row leaves the queue. */
	public final void stop() {
		stopped = true;
	}
}
