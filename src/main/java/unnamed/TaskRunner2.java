package unnamed;

/**
 * The run of one queue item on a transfer engine worker: the clients of its two sides and how
 * the run ended. complete ends it with an outcome (an error text makes it fail); proceed ends it
 * without one, leaving the item queued.
 */
public final class TaskRunner2 {
	final TransferEngine engine;
	final QueueItem item;
	final CloudFrontClient source;
	final CloudFrontClient target;
	/** The status the item gets when the run completes with an error: 4 failed. */
	int status = 4;
	String sourceError;
	String targetError;
	boolean completed;
	boolean proceeded;

	TaskRunner2(TransferEngine engine, QueueItem item, CloudFrontClient source, CloudFrontClient target) {
		this.engine = engine;
		this.item = item;
		this.source = source;
		this.target = target;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Ends the run. With an error text on either side the item fails; with none it is done.
	 * summary asks for the error to go to the log.
	 */
	public void complete(String sourceError, String targetError, boolean summary) {
		this.sourceError = sourceError;
		this.targetError = targetError;
		this.completed = true;
		if (summary && (sourceError != null || targetError != null)) {
			TransferEngine.log.error(item.source + ": " + (sourceError != null ? sourceError : targetError));
		}
	}

	/** Ends the run without an outcome: the item stays in the queue as it was set. */
	public void proceed(String sourceError, String targetError, boolean summary) {
		this.sourceError = sourceError;
		this.targetError = targetError;
		this.proceeded = true;
	}

	String error() {
		return sourceError != null ? sourceError : targetError;
	}

	/** Creates a directory on the target side of the run. */
	public boolean createDirectory(FileEntry dir, QueueItem task, CloudFrontClient listingClient,
			CloudFrontClient mkdirClient) throws java.io.IOException {
		CloudFrontClient client = mkdirClient != null ? mkdirClient : target;
		return client.mkdir(dir);
	}

	/** A transfer item for a child of a listed directory. */
	public static QueueItem newTransfer(FileEntry source, Callback sourceCallback, FileEntry target,
			Callback targetCallback, short priority, String options) {
		QueueItem item = new QueueItem();
		item.source = source;
		item.target = target;
		item.primaryCallback = sourceCallback;
		item.secondaryCallback = targetCallback;
		item.priority = priority;
		if (options != null) {
			item.applyOptions(NumberParser.parseOptions(options));
		}
		return item;
	}

	/** The same, keeping the parent's transfer kind. */
	public static QueueItem newTransfer(short kind, FileEntry source, Callback sourceCallback,
			FileEntry target, Callback targetCallback, short priority, String options) {
		QueueItem item = newTransfer(source, sourceCallback, target, targetCallback, priority, options);
		item.kind = kind;
		return item;
	}
}
