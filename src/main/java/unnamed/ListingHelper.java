package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Helper methods for listing directories and dispatching their entries.
 */
public final class ListingHelper {
	public static final int TARGET_UPLOAD = 0;
	public static final int TARGET_DOWNLOAD = 1;
	public static final int TARGET_FXP = 2;
	public static final int TARGET_LOCAL = 3;

	/** Result of a listing operation on a remote directory. */
	public static final class ListResult {
		public static final int OK = 0;
		public static final int CHDIR_FAILED = 1;
		public static final int LIST_FAILED = 2;

		public final int status;
		public final FileEntry[] files;

		ListResult(int status, FileEntry[] files) {
			this.status = status;
			this.files = files;
		}
	}

	/**
	 * List a directory, validate accessibility, and sort entries.
	 * Wraps RemoteFile.isAccessible, RemoteFile.listFiles, and Arrays.sort.
	 */
	public static ListResult listSorted(RemoteFile dir,
	                                  CloudFrontClient client,
	                                  boolean useBrowserComparator,
	                                  Callback callback,
	                                  Comparator fallbackComparator) {
		// Accessibility is checked first; on failure the result is CHDIR_FAILED with null files
		// and no listing is attempted.
		if (!dir.isAccessible(dir.getDirectory(), client)) {
			return new ListResult(ListResult.CHDIR_FAILED, null);
		}

		FileEntry[] list = dir.listFiles(true, true, client);
		// Only a null listing fails. An empty array is sorted and returned as OK.
		if (list == null) {
			return new ListResult(ListResult.LIST_FAILED, null);
		}

		Comparator sortComparator;
		// The browser comparator is used only when requested and the callback is a BucketSource. A
		// null fallback makes Arrays.sort use natural ordering.
		if (useBrowserComparator && callback instanceof BucketSource) {
			sortComparator = ((BucketSource) callback).browserModel.comparator;
		} else {
			sortComparator = fallbackComparator;
		}

		// The array is sorted under its own lock; dispatchFiles iterates under the same lock.
		synchronized (list) {
			Arrays.sort(list, sortComparator);
		}

		return new ListResult(ListResult.OK, list);
	}

	/**
	 * Build sub-transfers for recursive listing.
	 * Operates directly on the queue: creates new QueueItem entries via
	 * model.replaceItem and completes the task. Caller should
	 * return after this method since it handles TaskRunner2.complete internally.
	 */
	public static void dispatchFiles(TaskRunner2 tr,
	                              SortableTableModel model,
	                              QueueItem item,
	                              FileEntry[] files,
	                              int targetMode,
	                              FileEntry target) {
		Callback src = item.primaryCallback;
		Callback dst = item.secondaryCallback;
		ArrayList list = new ArrayList(files.length);

		boolean isBrowserMode = (item.kind == 16);
		boolean isArchiveTarget = target != null && target.isArchived();

		synchronized (files) {
			for (int i = 0; i < files.length; i++) {
				FileEntry source = files[i];
				String name = TargetNameMapper.map(source.getName(), source, item.target, isBrowserMode);

				// Sources with a null mapped name, or without a target for the mode, are left out.
				// replaceItem still runs even if the list ends up empty.
				if (name != null) {
					FileEntry entry = buildTargetFile(targetMode, item, target, name, isArchiveTarget);

					if (entry != null) {
						QueueItem dup = createTransfer(item, targetMode, source, entry, src, dst);
						list.add(dup);
					}
				}
			}
		}

		// Replace the listing source with resolved list
		model.replaceItem(item, list.toArray());

		// Complete the task
		tr.complete(null, null, false);
	}

	/**
	 * Build the target file (LocalFile, RemoteFile, or ArchiveFiles)
	 * for a given source-target combination.
	 */
	private static FileEntry buildTargetFile(int targetMode, QueueItem item,
	                                      FileEntry target, String name, boolean isArchiveTarget) {
		// An unknown mode returns null, so that source is dropped. Only TARGET_LOCAL into an
		// archive uses the passed target rather than item.target.
		switch (targetMode) {
			case TARGET_UPLOAD:
			case TARGET_FXP:
				return RemoteFile.create((RemoteFile) item.target, name);
			case TARGET_DOWNLOAD:
				return FileEntry.createChild(item.target, name);
			case TARGET_LOCAL:
				if (isArchiveTarget) {
					return ArchiveFiles.create((ArchiveFiles) target, name, false);
				} else {
					return FileEntry.createChild(item.target, name);
				}
			default:
				return null;
		}
	}

	/**
	 * Create the appropriate sub-transfer QueueItem.
	 * FXP targets use the variant that preserves the transfer type.
	 */
	private static QueueItem createTransfer(QueueItem parent, int targetMode,
	                                     FileEntry source, FileEntry target,
	                                     Callback src, Callback dst) {
		// Sub-transfers inherit the parent's priority and options. Only FXP also inherits the
		// transferType.
		if (targetMode == TARGET_FXP) {
			return TaskRunner2.newTransfer(parent.kind, source,
				src, target, dst, parent.priority, parent.toOptionString());
		}
		return TaskRunner2.newTransfer(source, src, target, dst, parent.priority,
			parent.toOptionString());
	}
}
