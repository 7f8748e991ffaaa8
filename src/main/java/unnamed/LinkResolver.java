package unnamed;

/**
 * Resolves symbolic link targets from cached remote file metadata.
 */
public final class LinkResolver {

	public static final class LinkResult {
		public static final int NOT_A_LINK = 0;
		public static final int RESOLVED = 1;
		public static final int FAILED = 2;

		/** Status indicating whether the operation succeeded or failed. */
		public final int status;
		/** Error message if the operation failed, null otherwise. */
		public final String message;

		private LinkResult(int status, String message) {
			this.status = status;
			this.message = message;
		}

		public static LinkResult notLink() {
			return new LinkResult(NOT_A_LINK, null);
		}

		public static LinkResult resolved() {
			return new LinkResult(RESOLVED, null);
		}

		public static LinkResult failed(String message) {
			return new LinkResult(FAILED, message);
		}
	}

	/**
	 * Resolves the link target of a remote file from cached metadata.
	 * If the file is not a symbolic link, returns {@link LinkResult#notLink()}.
	 * Otherwise creates a RemoteFile with the link name under the file's parent
	 * and sets it as {@code queueItem.linkTarget}.
	 *
	 * @param queueItem The queue item so {@code linkTarget} can be set.
	 * @param remoteFile The remote file with cached meta metadata.
	 * @return A {@link LinkResult} indicating success or failure.
	 */
	public static LinkResult resolveLink(QueueItem queueItem, RemoteFile remoteFile) {
		if (!remoteFile.isLink()) {
			return LinkResult.notLink();
		}

		CacheMeta cacheMeta = remoteFile.getMeta();

		// A link resolves only when linkFile is set. The target is created beside the link, in the
		// same parent, under the link name.
		if (cacheMeta.linkFile) {
			RemoteFile parent = remoteFile.getParent();

			if (parent == null) {
				return LinkResult.failed("Link file's parent is null");
			}

			if (remoteFile.getLinkName() != null) {
				RemoteFile linkFile = RemoteFile.create(parent, remoteFile.getLinkName());
				// linkTarget is set only on success; every failure leaves it unchanged.
				queueItem.linkTarget = linkFile;
				return LinkResult.resolved();
			}

			return LinkResult.failed("Link file's name is null");
		}

		return LinkResult.failed("Failed to parse the link file");
	}
}
