package unnamed;

/**
 * Shared status/error handling helpers for transfers.
 */
public final class TransferStatusHelper {

	/**
	 * Extracts the error message from the client's last reply.
	 */
	public static String getErrorMessage(CloudFrontClient client) {
		// A null client, or a null or empty reply message, yields the fixed directory message. A
		// client whose lastReply is null is not handled.
		if (client != null) {
			String msg = client.lastReply.message;

			if (msg != null && !msg.isEmpty()) {
				return msg;
			}
		}

		return "Failed to create the directory";
	}

	/**
	 * Marks a transfer as failed (status 2) and completes with the given error.
	 */
	public static void failTransfer(TaskRunner2 tr, QueueItem queueItem,
	                              String sourceError, String targetError, boolean summary) {
		// The item status is set first, so it is already 2 when complete runs.
		queueItem.status = QueueItem.STATUS_QUEUED;
		tr.complete(sourceError, targetError, summary);
	}

	/**
	 * Marks a transfer as failed and completes with a null error (silent failure).
	 */
	public static void failTransferQuiet(TaskRunner2 tr, QueueItem queueItem) {
		failTransfer(tr, queueItem, null, null, false);
	}
}
