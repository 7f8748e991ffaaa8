package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * <code>TaskOperation</code> daughter.
 */
public final class DeleteOperation implements TaskOperation {

    /** @see unnamed.TaskOperation#prepare(unnamed.QueueItem) */
    @Override
    public final void prepare(final QueueItem task) {
        // nothing to prepare for DELETE
    }

    /** @see unnamed.TaskOperation#isBlocked(unnamed.QueueItem) */
    @Override
    public final boolean isBlocked(final QueueItem task) {
        FileEntry entry = task.source;
        ConnectionInfo csInfo = entry.getConnectionInfo();
        // The item waits while its connection is busy or restricted, or while its site type is 5.
        return csInfo.isBusy()
                || csInfo.isRestricted()
                || csInfo.siteType == 5;
    }

    /** @see unnamed.TaskOperation#supportsRecursion() */
    @Override
    public final boolean supportsRecursion() {
        return false;
    }

    /** @see unnamed.TaskOperation#isFlagged(unnamed.QueueItem) */
    @Override
    public final boolean isFlagged(final QueueItem task) {
        return true;
    }

    /** @see unnamed.TaskOperation#execute(unnamed.QueueItem,
     *  unnamed.CloudFrontClient) */
    @Override
    public final void execute(final QueueItem item,
            final CloudFrontClient client)
    throws ServiceException, IOException {
        final FileEntry target = item.source;
        // Remote targets are deleted through the client. Local ones use delete(), and a false
        // return becomes an IOException.
        if (target.isRemote()) {
            client.deleteDirectory((RemoteFile) target);
        } else if (!target.delete()) {
            throw new IOException("Failed to delete " + item.source.getDisplayName());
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
                final FileEntry[] children,
                final SortableTableModel queue)
    throws ServiceException, IOException {

        // prepare the CHILDREN to a batch state first
        List batch = new ArrayList(children.length + 1);
        Callback mcb = task.primaryCallback;
        for (int i = 0; i < children.length; i++) {
            // Children get kind 2, the parent's priority and only the primary callback.
            QueueItem item = new QueueItem();
            item.source = children[i];
            item.primaryCallback = mcb;
            item.kind = 2;
            item.priority = task.priority;
            batch.add(item);
        }

        // no children: run the item itself
        if (batch.size() == 0) {
            // force direct execution
            execute(task, client);
            // The queue entry is removed only after a successful delete. If execute throws, the
            // item stays.
            queue.deleteItem(task, false, null);
        } else {
            /*
             * scan the subdirs from the batch
             * sequence and give them a try one
             * at a time without interleaving
             */
            List linearSeq = new ArrayList(batch.size());
            // All files are registered as one set. Each directory is registered alone as a
            // one-element slice of batch, so directories run one at a time.
            for (int i = 0; i < batch.size(); i++) {
                final QueueItem item = (QueueItem) batch.get(i);
                final FileEntry entry = item.source;
                /*
                 * treat files in batches, but directories one by one
                 */
                if (entry.isFile()) {
                    linearSeq.add(item);
                } else {
                    queue.taskRegistry.register(task,
                        batch.subList(i, i + 1), true);
                }
            }
            if (linearSeq.size() > 0) {
                // treat the file set in a single batch
                queue.taskRegistry.register(task, linearSeq, true);
            }
            // The parent is appended only after registration, so it is in no registered set and
            // comes after its children in the replacement.
            task.status = QueueItem.STATUS_QUEUED; // replace the parent with the children
            batch.add(task);
            queue.replaceItem(task, batch.toArray());
        }
    }

    /** @see unnamed.TaskOperation#complete(unnamed.QueueItem,
            unnamed.SortableTableModel) */
    @Override
    public final void complete(final QueueItem task,
            final SortableTableModel queue) {
        queue.deleteItem(task, false, null);
    }
}
