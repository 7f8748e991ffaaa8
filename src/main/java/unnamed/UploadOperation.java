/*
 * Sets the last-modified date of an item's source to the date held by a WrappedTask item. It goes
 * through the client for remote entries and through the entry itself otherwise. The operation is a
 * single step: never blocked, not recursive, not flagged, with no preparation and no batching, and
 * complete removes the item from the queue.
 */
package unnamed;

import java.io.IOException;

/**
 * <code>TaskOperation</code> daughter.
 */
public final class UploadOperation implements TaskOperation {

    /** @see unnamed.TaskOperation#prepare(unnamed.QueueItem) */
    @Override
    public final void prepare(final QueueItem task) {
        // nothing to prepare
    }

    /** @see unnamed.TaskOperation#isBlocked(unnamed.QueueItem) */
    @Override
    public final boolean isBlocked(final QueueItem task) {
        return false;
    }

    /** @see unnamed.TaskOperation#supportsRecursion() */
    @Override
    public final boolean supportsRecursion() {
        return false;
    }

    /** @see unnamed.TaskOperation#isFlagged(unnamed.QueueItem) */
    @Override
    public final boolean isFlagged(final QueueItem task) {
        return false;
    }

    /** @see unnamed.TaskOperation#execute(unnamed.QueueItem,
     *  unnamed.CloudFrontClient) */
    @Override
    public final void execute(final QueueItem item,
            final CloudFrontClient client)
    throws ServiceException, IOException {
        // The cast needs a WrappedTask, since only it carries the date; any other item type throws
        // ClassCastException here.
        WrappedTask task = (WrappedTask) item;
        if (item.source.isRemote()) {
            // A remote entry's date is changed through the client, with the source cast to
            // RemoteFile.
            client.setLastModified((RemoteFile) task.source, task.date);
        } else {
            item.source.setLastModified(task.date);
        }
    }

    /** @see unnamed.TaskOperation#executeBatch(unnamed.QueueItem,
            unnamed.CloudFrontClient,
            unnamed.CloudFrontClient,
            unnamed.FileEntry[],
            unnamed.SortableTableModel) */
    @Override
    public final void executeBatch(
            final QueueItem task,
            final CloudFrontClient client,
            final CloudFrontClient listingClient,
            final FileEntry[] entries,
            final SortableTableModel queue)
    throws ServiceException, IOException {
        // no batches for upload
    }

    /** @see unnamed.TaskOperation#complete(unnamed.QueueItem,
            unnamed.SortableTableModel) */
    @Override
    public final void complete(final QueueItem task,
            final SortableTableModel queue) {
        // The null passes no ErrorInfo when the item is removed.
        queue.deleteItem(task, false, null);
    }
}
