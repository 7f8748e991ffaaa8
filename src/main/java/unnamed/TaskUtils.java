package unnamed;

/**
 *  Utility methods for task operations.
 */
public final class TaskUtils {

	/** @return true if the connection has not been assigned yet. */
	public static boolean isUnset(final ConnectionInfo csRef) {
		// Null and an id of "-1" both count as unassigned. A non-null reference must return a
		// non-null id, or equals throws.
		return csRef == null || csRef.getId().equals("-1");
	}

	/**
	 * @return true if fewer than the connection's delay seconds have passed
	 * since its last attempt time
	 */
	public static boolean isFresh(final ConnectionInfo csRef, final long now) {
		// The delay is in seconds and the times are in milliseconds. The 1000L keeps the product
		// in long. Example: delay 30, last attempt 100000, now 120000 gives 20000 < 30000, so the
		// connection is fresh.
		return (now - csRef.getLastAttemptTime() < csRef.getRetryDelaySeconds() * 1000L);
	}
	
	/** @return true if the attempt count reached the connection's limit. */
	public static boolean isExhausted(
			ConnectionInfo csRef,
			int attemptsUsed) {
		// Reaching the limit counts as exhausted. With a limit of 3, attemptsUsed 3 is exhausted,
		// and a limit of 0 always is.
		return (attemptsUsed >= csRef.getMaxAttempts());
	}
	
	/**
	 *  Sets the item status to 2, moves the runner on and refreshes
	 *  the queue.
	 */
	public static void abort(
			final TaskRunner2 run,
			final QueueItem item,
			final SortableTableModel queue) {
		item.status = QueueItem.STATUS_QUEUED;
		run.proceed(null, null, false);
		queue.refresh();
	}
	
	/**
	 * Sets the primary callback for the specified item.
	 */
	public static void setPrimaryCallback(final QueueItem item,
			boolean isValid,
			BucketSource callback) {
		// When isValid is false the argument is ignored and any earlier callback is cleared.
		if (isValid) {
			item.primaryCallback = callback;
		} else {
			item.primaryCallback = null;
		}
	}
	
	/**
	 * Sets the secondary callback for the specified item.
	 */
	public static void setSecondaryCallback(final QueueItem item,
			boolean isValid,
			BucketSource callback) {
		if (isValid) {
			item.secondaryCallback = callback;
		} else {
			item.secondaryCallback = null;
		}
	}
}
