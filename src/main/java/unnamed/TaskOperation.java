package unnamed;

import java.io.IOException;

/**
 * What the transfer engine does for one kind of queue item (delete, chmod, rename, MFMT, clean).
 * A directory item with isFlagged set is listed and handed to executeBatch; supportsRecursion
 * means the directory itself is executed first.
 */
public interface TaskOperation {
	void prepare(QueueItem task);

	boolean isBlocked(QueueItem task);

	boolean supportsRecursion();

	boolean isFlagged(QueueItem task);

	void execute(QueueItem item, CloudFrontClient client) throws ServiceException, IOException;

	void executeBatch(QueueItem task, CloudFrontClient client, CloudFrontClient listingClient,
			FileEntry[] entries, SortableTableModel queue) throws ServiceException, IOException;

	void complete(QueueItem task, SortableTableModel queue);
}
