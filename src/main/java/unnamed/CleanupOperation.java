/*
 * Cleans a queued item's source entry, through the client when the entry is remote and on the
 * entry itself otherwise. There is no preparation, blocking, recursion or batching. execute does
 * the work, then complete drops the item from the queue. executeBatch does nothing, so no child
 * items are ever queued for cleanup.
 */
package unnamed;

import java.io.IOException;

/**
 * <code>TaskOperation</code> daughter.
 */
public final class CleanupOperation implements TaskOperation {

    /** @see unnamed.TaskOperation#prepare(unnamed.QueueItem) */
    @Override
    public final void prepare(final QueueItem task) {
        // nothing to prepare for CLEAN
    }

    /** @see unnamed.TaskOperation#isBlocked(unnamed.QueueItem) */
    @Override
    public final boolean isBlocked(final QueueItem task) {
        // Cleanup never waits on the connection state, so the item runs whenever it is reached.
        return false;
    }

    /** @see unnamed.TaskOperation#supportsRecursion() */
    @Override
    public final boolean supportsRecursion() {
        // Without recursion, children of a cleaned folder are never turned into queue items.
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
        // Both branches act on the same source entry; only how it is reached differs.
        final FileEntry target = item.source;
        if (target.isRemote()) {
            // The client call needs a RemoteFile, so the cast is valid only because isRemote
            // returned true; null goes in as the second argument.
            RemoteFile folder = (RemoteFile) target;
            client.clean(folder, null);
        } else {
            // Local entries clean themselves without using the client.
            item.source.clean();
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
            final FileEntry[] files,
            final SortableTableModel queue)
    throws ServiceException, IOException {
        // no batches for cleanup
    }

    /** @see unnamed.TaskOperation#complete(unnamed.QueueItem,
            unnamed.SortableTableModel) */
    @Override
    public final void complete(final QueueItem task,
            final SortableTableModel queue) {
        // Removes the finished item; the null passes no ErrorInfo.
        queue.deleteItem(task, false, null);
    }
}
