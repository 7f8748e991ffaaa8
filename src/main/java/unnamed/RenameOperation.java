/*
 * Renames a queued entry to its target through renameTo and throws a ServiceException when that
 * returns false. prepare fails remote items on connections whose isGlacier check is true, and
 * isBlocked holds items while the connection is busy. For a directory, executeBatch builds one
 * child item per listed entry, with a target resolved under the parent's target. It registers the
 * files as one group and each subdirectory alone, then puts the children and the parent back in
 * the queue in place of the parent.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * <code>TaskOperation</code> that renames queued remote files and folders.
 */
public final class RenameOperation implements TaskOperation {

    /** @see unnamed.TaskOperation#prepare(unnamed.QueueItem) */
    @Override
    public final void prepare(final QueueItem task) {
        FileEntry target = task.source;
        // Only remote entries are checked; a local source passes prepare unchanged.
        if (target.isRemote()) {
            ConnectionInfo csInfo = target.getConnectionInfo();
            if (csInfo.isGlacier()) {
                // The refusal is recorded on the item with a failed status rather than thrown, so
                // it travels with the item.
                task.setError("Amazon Glacier site does not allow the rename operation");
                task.status = QueueItem.STATUS_FAILED;
            }
        }
    }

    /** @see unnamed.TaskOperation#isBlocked(unnamed.QueueItem) */
    @Override
    public final boolean isBlocked(final QueueItem task) {
        FileEntry entry = task.source;
        ConnectionInfo csInfo = entry.getConnectionInfo();
        // Only busy is checked here, so a restricted connection does not hold back a rename.
        return csInfo.isBusy();
    }

    /** @see unnamed.TaskOperation#supportsRecursion() */
    @Override
    public final boolean supportsRecursion() {
        // rename is really never recursive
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
            final CloudFrontClient queue)
    throws ServiceException, IOException {
        FileEntry existing = item.source;
        // The parameter named queue is the client, and it is passed on to renameTo.
        if (!existing.renameTo(item.target, queue)) {
            throw new ServiceException("Failed to rename "
                    + existing.getDisplayName());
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

        // the directory being renamed
        RemoteFile parent = (RemoteFile) task.source;
        ConnectionInfo csInfo = parent.getConnectionInfo();
        // Children are renamed into the parent's target directory, not beside their source.
        final RemoteFile queuedTarget = (RemoteFile) task.target;
        List batch = new ArrayList(files.length + 1);
        synchronized (files) {
            Callback primaryCallback = task.primaryCallback;
            Callback secondaryCallback = task.secondaryCallback;
            for (int i = 0; i < files.length; i++) {
                final RemoteFile kid = (RemoteFile) files[i];
                QueueItem item = new QueueItem();
                item.source = kid;
                item.primaryCallback = primaryCallback;
                item.secondaryCallback = secondaryCallback;
                item.kind = 8;
                // Example: parent target /new and child a.txt give RemoteFile.resolve(/new,
                // a.txt); type, size and last-modified are then copied so the new target describes
                // the same entry.
                RemoteFile adjustedTarget =
                    RemoteFile.resolve(queuedTarget,
                        files[i].getName());
                adjustedTarget.setType(kid.getType());
                adjustedTarget.setSize(kid.getSize());
                adjustedTarget.setLastModified(kid.getLastModified());
                item.target = adjustedTarget;
                batch.add(item);
            }
        }

        // queue the CHILDREN the same way they shall be executed
        if (batch.size() == 0) {
            // force direct execution
            execute(task, client);
            // With no children the directory is renamed at once and removed from the queue, so
            // nothing is registered.
            queue.deleteItem(task, false, (ErrorInfo) null);
        } else {
            /*
             * scan the subdirs from the batch
             * sequence and give them a try one
             * at a time without interleaving
             */
            List linearSeq = new ArrayList(batch.size());
            for (int i = 0; i < batch.size(); i++) {
                final QueueItem item = (QueueItem) batch.get(i);
                final FileEntry ci = item.source;
                /*
                 * treat files in batches, but directories one by one
                 */
                if (ci.isFile()) {
                    linearSeq.add(item);
                } else {
                    // A directory gets its own registration as a one-element view of batch, so
                    // subdirectories are not interleaved with each other.
                    queue.taskRegistry.register(task,
                        batch.subList(i, i + 1), true);
                }
            }
            // Example: children a.txt, b.txt and sub give the registrations [sub] and [a.txt,
            // b.txt].
            if (linearSeq.size() > 0) {
                // treat the file set in a single batch
                queue.taskRegistry.register(task, linearSeq, true);
            }
            task.status = QueueItem.STATUS_QUEUED; // replace the parent with the children
            // The parent is reset to queued and goes after all its children, so in the example
            // above the queue reads a.txt, b.txt, sub, parent.
            batch.add(task);
            queue.replaceItem(task, batch.toArray());
        }
    }

    /** @see unnamed.TaskOperation#complete(unnamed.QueueItem,
            unnamed.SortableTableModel) */
    @Override
    public final void complete(final QueueItem task,
            final SortableTableModel queue) {
        // Removes the finished item, passing no ErrorInfo.
        queue.deleteItem(task, false, (ErrorInfo) null);
    }
}
