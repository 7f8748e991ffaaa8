/*
 * Changes permissions of remote entries. prepare marks any item that is not a ChmodTask, or whose
 * inheritanceType is not 5, as failed with an error message. execute applies the task's permission
 * through the client. executeBatch swaps a parent item for one ChmodTask per child that carries
 * the parent's settings, and complete removes an item.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Task operation that changes the permissions (CHMOD) of queued items.
 */
public final class PermissionOperation implements TaskOperation {

	/** @see unnamed.TaskOperation#prepare(unnamed.QueueItem) */
	@Override
	public final void prepare(final QueueItem task) {
		// Both checks only record the problem; prepare throws nothing, so the failed status is the
		// only thing that stops the item.
		boolean canRun = true;
		if (task instanceof ChmodTask) {
			ChmodTask ctask = (ChmodTask) task;
			if (ctask.inheritanceType != 5) {
				task.setError("Unsupported permission inheritance type: "
						+ ctask.inheritanceType);
				canRun = false;
			}
		} else {
			task.setError("The item is not a CHMOD item");
			canRun = false;
		}
		if (!canRun) {
			task.status = QueueItem.STATUS_FAILED;
		}
	}

	/** @see unnamed.TaskOperation#isBlocked(unnamed.QueueItem) */
	@Override
	public final boolean isBlocked(final QueueItem task) {
		return false;
	}

	/** @see unnamed.TaskOperation#supportsRecursion() */
	@Override
	public final boolean supportsRecursion() {
		// CHMOD with recursion supported
		return true;
	}

	/** @see unnamed.TaskOperation#isFlagged(unnamed.QueueItem) */
	@Override
	public final boolean isFlagged(final QueueItem task) {
		// The cast needs a ChmodTask; any other item type throws ClassCastException here, because
		// this method does not check the type the way prepare does.
		final ChmodTask ctask = (ChmodTask) task;
		return ctask.recursive;
	}

	/** @see unnamed.TaskOperation#execute(unnamed.QueueItem,
	 *  unnamed.CloudFrontClient) */
	@Override
	public final void execute(final QueueItem item,
			final CloudFrontClient client)
	throws ServiceException, IOException {
		ChmodTask task = (ChmodTask) item;
		// Same check as prepare, but here it throws instead of marking the status; a null
		// permission is caught only here, not in prepare.
		if (task.inheritanceType != 5) {
			throw new ServiceException("Unsupported permission inheritance type: "
					+ task.inheritanceType);
		} else if (task.permission == null) {
			throw new ServiceException("Permission is null");
		}
        client.setPermission((RemoteFile)item.source, task.permission);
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
		List batch = new ArrayList(entries.length);
		ChmodTask ctask = (ChmodTask) task;
		Callback callback = task.primaryCallback;
		for (int i = 0; i < entries.length; i++) {
			// Each child copies the parent's permission, inheritance type, recursive flag and
			// priority, so isFlagged answers the same for a child as for its parent.
			ChmodTask item = new ChmodTask();
			item.source = entries[i];
			item.primaryCallback = callback;
			item.kind = 7;
			item.permission = ctask.permission;
			item.inheritanceType = ctask.inheritanceType;
			item.recursive = ctask.recursive;
			item.priority = ctask.priority;
			batch.add(item);
		}
		// The parent is not added back, so afterwards the queue holds only the children; an empty
		// entries array replaces the parent with nothing.
		queue.replaceItem(task, batch.toArray());
	}

	/** @see unnamed.TaskOperation#complete(unnamed.QueueItem,
			unnamed.SortableTableModel) */
	@Override
	public final void complete(final QueueItem task,
			final SortableTableModel queue) {
		queue.deleteItem(task, false, (ErrorInfo) null);
	}
}
