package unnamed;

/**
 * Shared helper methods for connection checks of transfers.
 */
public final class ConnectionHelper {
	public static final String MSG_NOT_CONNECTED = "FTP client is not connected!";
	public static final String MSG_SOURCE_NOT_CONNECTED = "Source FTP client is not connected!";
	public static final String MSG_TARGET_NOT_CONNECTED = "Target FTP client is not connected!";

	/**
	 * Returns false only if the client has an ftp session and its closing flag is set.
	 */
	public static boolean isReady(CloudFrontClient client) {
		// A null client or a null ftp session counts as ready. Only a set closing flag on a
		// present session yields false.
		return client == null || client.client == null || client.closing == false;
	}

	/**
	 * Reports a not-connected error on the TaskRunner2 with the standard message.
	 */
	public static void reportNotConnected(TaskRunner2 tr, QueueItem queueItem, CloudFrontClient client) {
		reportError(tr, queueItem, client, MSG_NOT_CONNECTED);
	}

	/**
	 * Reports an error on the source side with the given error message:
	 * sets status 2 on the item, sets status 4 on the runner,
	 * completes with the source error and resets closing.
	 */
	public static void reportError(TaskRunner2 tr, QueueItem queueItem, CloudFrontClient client, String msg) {
		// Order: item status 2, then runner status 4, then completion with summary true. The
		// closing flag is cleared only after completion.
		queueItem.status = QueueItem.STATUS_QUEUED;
		tr.setStatus(4);
		tr.complete(msg, null, true);
		CloudFrontClient.setClosing(client, false);
	}

	/**
	 * Reports an error on the target side with the given error message:
	 * sets status 2 on the item, sets status 4 on the runner,
	 * completes with the target error and resets closing.
	 */
	public static void reportTargetError(TaskRunner2 tr, QueueItem queueItem, CloudFrontClient client, String msg) {
		// This matches reportError, except that the message goes in the target slot. Closing is
		// reset on the client passed in.
		queueItem.status = QueueItem.STATUS_QUEUED;
		tr.setStatus(4);
		tr.complete(null, msg, true);
		CloudFrontClient.setClosing(client, false);
	}

}
