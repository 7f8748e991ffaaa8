package unnamed;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Walks the given remote entries of a pane, with their contents when recursive, and hands each one
 * to an operation (delete, invalidate, collect), children before their folder. Every entry is told
 * to the listener first; a CancelException from it stops the walk. When done the listener is told
 * the outcome, and with refresh the pane lists its folder again.
 */
public class ArchiveSearchRunner implements Runnable {
	private static final Log log = LogFactory.getLog(ArchiveSearchRunner.class);

	private final BucketSource panel;
	private final List files;
	private final TaskOperation operation;
	private final SearchListener listener;
	private final boolean recursive;
	private final boolean refresh;
	/** Set for a chmod: each entry is handed over as a ChmodTask with this permission. */
	public PermissionSource permission;

	public ArchiveSearchRunner(BucketSource panel, List files, TaskOperation operation, SearchListener listener,
			boolean recursive, boolean refresh) {
		this.panel = panel;
		this.files = files;
		this.operation = operation;
		this.listener = listener;
		this.recursive = recursive;
		this.refresh = refresh;
	}

	/** Runs the walk on a new thread. */
	public static void start(BucketSource panel, List files, TaskOperation operation, SearchListener listener,
			boolean recursive, boolean refresh) {
		new Thread(new ArchiveSearchRunner(panel, files, operation, listener, recursive, refresh),
				"ArchiveSearchRunner").start();
	}

	public static void start(BucketSource panel, List files, TaskOperation operation, SearchListener listener,
			boolean recursive) {
		start(panel, files, operation, listener, recursive, false);
	}

	/**
	 * Searches the remote folders given, on the pane's site, for what criteria asks, on a thread of
	 * its own; with refresh the pane lists its folder again afterwards.
	 */
	public static void run(final BucketSource panel, final List<RemoteFile> files, final SearchCriteria criteria,
			final SearchListener listener, final boolean refresh) {
		new Thread(new Runnable() {
			public void run() {
				CloudFrontClient session = files.isEmpty() ? null : CloudFrontClient.open(files.get(0), panel);
				try {
					if (session == null) {
						listener.onSearchStopped(false);
						return;
					}
					criteria.searchRemote(session, files, listener);
				} finally {
					CloudFrontClient.release(session, false);
					if (refresh && panel != null && panel.browserModel != null) {
						panel.browserModel.refresh(false);
					}
				}
			}
		}, "ArchiveSearchRunner").start();
	}

	@Override
	public void run() {
		boolean success = false;
		CloudFrontClient session = null;
		try {
			if (files.isEmpty()) {
				success = true;
				return;
			}
			session = CloudFrontClient.open((RemoteFile) files.get(0), panel);
			if (session == null) {
				listener.reportError((FileEntry) files.get(0), new ServiceException("Cannot connect"));
				return;
			}
			boolean failed = false;
			for (int i = 0; i < files.size(); i++) {
				failed |= !visit((FileEntry) files.get(i), session);
			}
			success = !failed;
		} catch (CancelException e) {
			listener.appendLine(e.getMessage());
		} finally {
			CloudFrontClient.release(session, false);
			listener.finished(success);
			if (refresh && panel != null && panel.browserModel != null) {
				ListingCache.getInstance().invalidate((RemoteFile) panel.currentAccount);
				panel.browserModel.refresh(false);
			}
		}
	}

	/** False when the entry or one inside it failed. */
	private boolean visit(FileEntry entry, CloudFrontClient session) throws CancelException {
		listener.onProgress(entry);
		boolean ok = true;
		if (recursive && entry.isDirectory()) {
			FileEntry[] children;
			try {
				children = session.list(entry);
			} catch (Exception e) {
				listener.reportError(entry, e);
				return false;
			}
			if (children == null) {
				listener.reportError(entry, new ServiceException("Cannot list " + entry.getPath()));
				return false;
			}
			for (int i = 0; i < children.length; i++) {
				ok &= visit(children[i], session);
			}
		}
		QueueItem item = new QueueItem();
		if (permission != null) {
			ChmodTask chmod = new ChmodTask();
			chmod.permission = permission;
			item = chmod;
		}
		item.source = entry;
		item.primaryCallback = panel;
		try {
			operation.execute(item, session);
		} catch (Exception e) {
			log.error(entry.getPath() + ": " + e.getMessage());
			listener.reportError(entry, e);
			return false;
		}
		return ok;
	}
}
