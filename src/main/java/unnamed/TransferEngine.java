package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the items of a queue model on worker threads until nothing runnable is left, then tells
 * the listener (the one given to start, else RuntimeState's). A finished item leaves the queue
 * and goes to the transfer report; a failed one stays with status 4.
 *
 * Kinds: 1 sync, 2 delete, 5 pull a bookmarks file and merge it, 7 chmod, 8 rename, 10 raw
 * command, 11 set the modification time, 18 make a directory; any other kind (3, 16) copies
 * source to target, and moves it when the item is a move.
 */
public final class TransferEngine {
	static final Log log = LogFactory.getLog(TransferEngine.class);

	/** The engine started last; TransferRunner.setThreadCount changes its thread count. */
	static volatile TransferEngine current;

	final SortableTableModel model;
	private final Object lock = new Object();
	/** Held while items replace others in the queue, so the new ones can be told apart. */
	private final Object batchLock = new Object();
	private final Set<QueueItem> running = Collections.newSetFromMap(new IdentityHashMap<QueueItem, Boolean>());
	/** Items that may run only once the listed items have left the queue. */
	private final Map<QueueItem, List<QueueItem>> waitsFor = new IdentityHashMap<QueueItem, List<QueueItem>>();
	private final Map<QueueItem, Integer> attempts = new IdentityHashMap<QueueItem, Integer>();
	private final Map<QueueItem, Integer> blocked = new IdentityHashMap<QueueItem, Integer>();
	private final Map<QueueItem, Long> notBefore = new IdentityHashMap<QueueItem, Long>();
	/** Folder items run again once their entries are handled; a folder that is only a key prefix has gone by then. */
	private final Set<QueueItem> emptied = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<QueueItem, Boolean>()));
	/** Items that had ended before this run began (an earlier run's failures): not this run's to report. */
	private final Set<QueueItem> earlier = Collections.newSetFromMap(new IdentityHashMap<QueueItem, Boolean>());
	private int threadCount;
	private int alive;
	private boolean finishing;
	private boolean done = true;
	/** What the queue pane shows: 2 means stopped, when no thread marks are drawn. */
	public volatile int state;
	private TransferListener listener;

	public TransferEngine(SortableTableModel model) {
		this.model = model;
	}

	public void start(int threads, TransferListener listener) {
		synchronized (lock) {
			this.listener = listener != null ? listener : RuntimeState.listener;
			current = this;
			state = 0;
			threadCount = Math.max(1, threads);
			if (done) {
				done = false;
				finishing = false;
				earlier.clear();
				for (QueueItem item : snapshot()) {
					if (!queued(item)) {
						earlier.add(item);
					}
				}
			}
			while (alive < threadCount) {
				spawn();
			}
		}
	}

	/** Starts no more items: the running ones end and their workers leave; state 2 till the next start. */
	public void stop() {
		synchronized (lock) {
			state = 2;
			threadCount = 0;
			lock.notifyAll();
		}
	}

	public void setThreadCount(int threads) {
		synchronized (lock) {
			threadCount = Math.max(1, threads);
			if (!done && !finishing) {
				while (alive < threadCount) {
					spawn();
				}
			}
			lock.notifyAll();
		}
	}

	/** Blocks until the run has ended and its listener has been told. */
	public void awaitCompletion() {
		synchronized (lock) {
			while (!done) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	private void spawn() {
		alive++;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				work();
			}
		}, "transfer-" + alive);
		t.setDaemon(true);
		t.start();
	}

	private void work() {
		Map<Object, CloudFrontClient> clients = new HashMap<Object, CloudFrontClient>();
		Map<Object, DirectoryListing> listings = new HashMap<Object, DirectoryListing>();
		try {
			for (;;) {
				QueueItem item = take();
				if (item == null) {
					return;
				}
				try {
					run(item, clients, listings);
				} finally {
					synchronized (lock) {
						running.remove(item);
						lock.notifyAll();
					}
				}
			}
		} finally {
			for (CloudFrontClient c : clients.values()) {
				CloudFrontClient.release(c, false);
			}
		}
	}

	/** The next runnable item, or null when this worker is to stop. */
	private QueueItem take() {
		boolean last = false;
		synchronized (lock) {
			for (;;) {
				if (finishing || alive > threadCount) {
					alive--;
					lock.notifyAll();
					return null;
				}
				long wait = 200;
				QueueItem item = next();
				if (item != null) {
					item.status = 1;
					running.add(item);
					return item;
				}
				if (running.isEmpty() && !retryPending()) {
					finishing = true;
					alive--;
					last = true;
					break;
				}
				try {
					lock.wait(wait);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					alive--;
					return null;
				}
			}
		}
		if (last) {
			finish();
		}
		return null;
	}

	private void finish() {
		List<String> unhandled = new ArrayList<String>();
		for (QueueItem item : snapshot()) {
			if (!earlier.contains(item)) {
				unhandled.add(item.format(null));
			}
		}
		TransferListener l = listener;
		try {
			if (l != null) {
				l.onComplete(unhandled.isEmpty(), unhandled);
			}
		} finally {
			synchronized (lock) {
				done = true;
				lock.notifyAll();
			}
		}
	}

	private static boolean queued(QueueItem item) {
		return item.status != 1 && item.status != 4 && item.status != 6;
	}

	private boolean retryPending() {
		synchronized (model) {
			for (QueueItem item : snapshot()) {
				if (queued(item) && !running.contains(item) && (attempts.containsKey(item) || notBefore.containsKey(item))) {
					return true;
				}
			}
		}
		return false;
	}

	private List<QueueItem> snapshot() {
		synchronized (model) {
			return new ArrayList<QueueItem>((List) model.items);
		}
	}

	private QueueItem next() {
		long now = System.currentTimeMillis();
		List<QueueItem> items = snapshot();
		Set<QueueItem> present = Collections.newSetFromMap(new IdentityHashMap<QueueItem, Boolean>());
		present.addAll(items);
		for (QueueItem item : items) {
			if (item instanceof GlacierRestoreOptions) {
				// A restore turns itself off while it may not run yet; each pass asks it again.
				item.enabled = true;
			}
			if (item == null || !queued(item) || running.contains(item) || item.blockingTask() != null
					|| !item.canProceed(false, now)) {
				continue;
			}
			List<QueueItem> deps = waitsFor.get(item);
			if (deps != null) {
				boolean waiting = false;
				for (QueueItem d : deps) {
					if (present.contains(d)) {
						waiting = true;
						break;
					}
				}
				if (waiting) {
					continue;
				}
				waitsFor.remove(item);
			}
			ConnectionInfo info = connectionOf(item);
			if (attempts.containsKey(item) && info != null && TaskUtils.isFresh(info, now)) {
				continue;
			}
			Long at = notBefore.get(item);
			if (at != null && at > now) {
				continue;
			}
			return item;
		}
		return null;
	}

	private static ConnectionInfo connectionOf(QueueItem item) {
		if (item.source != null && item.source.isRemote()) {
			return item.source.getConnectionInfo();
		}
		if (item.target != null && item.target.isRemote()) {
			return item.target.getConnectionInfo();
		}
		return null;
	}

	private CloudFrontClient clientFor(FileEntry entry, Map<Object, CloudFrontClient> clients) throws SiteException {
		Object key = entry == null || !entry.isRemote() ? AppServices.getInstance() : entry.getMeta();
		CloudFrontClient c = clients.get(key);
		if (c == null || !c.connected) {
			c = CloudFrontClient.forEntry(entry);
			clients.put(key, c);
		}
		return c;
	}

	private void run(QueueItem item, Map<Object, CloudFrontClient> clients, Map<Object, DirectoryListing> listings) {
		TaskRunner2 tr = null;
		try {
			CloudFrontClient src = clientFor(item.source, clients);
			CloudFrontClient tgt = item.target != null ? clientFor(item.target, clients) : src;
			tr = new TaskRunner2(this, item, src, tgt);
			switch (item.getKind()) {
			case 1:
				runSync(tr);
				break;
			case 2:
				runOperation(tr, new DeleteOperation());
				break;
			case 7:
				runOperation(tr, new PermissionOperation());
				break;
			case 8:
				runOperation(tr, new RenameOperation());
				break;
			case 10:
				src.runCommand(((CommandOptions) item).getCommand());
				succeed(item);
				tr.complete(null, null, false);
				break;
			case 11:
				runOperation(tr, new UploadOperation());
				break;
			case 18:
				runMkdir(tr);
				break;
			case 5:
				// A pulled bookmarks file is merged into the bookmarks once it is here.
				runTransfer(tr, listings);
				if (item.status == 6) {
					BookmarkImporter.merge(item.target.getFile());
				}
				break;
			case 14:
			case 19:
				GlacierJobRunner.run(tr, model);
				break;
			default:
				runTransfer(tr, listings);
				break;
			}
		} catch (Throwable e) {
			log.debug("Item failed", e);
			String msg = e.getMessage() != null ? e.getMessage() : e.toString();
			// A remote session that failed is opened anew for the next item.
			for (FileEntry side : new FileEntry[] { item.source, item.target }) {
				if (side != null && side.isRemote()) {
					CloudFrontClient.release(clients.remove(side.getMeta()), false);
				}
			}
			if (tr == null) {
				fail(item, msg);
			} else {
				tr.complete(msg, null, true);
			}
		}
		if (tr != null) {
			if (tr.completed && tr.error() != null) {
				fail(item, tr.error());
			} else if (item.status == 1) {
				item.status = 2;
			}
			synchronized (lock) {
				if (tr.proceeded) {
					notBefore.put(item, System.currentTimeMillis() + 1000);
				} else {
					notBefore.remove(item);
				}
			}
		}
	}

	/** The item is done: it leaves the queue and its line goes to the report. */
	private void succeed(QueueItem item) {
		item.status = 6;
		model.deleteItem(item, false, (ErrorInfo) null);
	}

	/**
	 * A failure is tried again while the item's site allows more attempts; then the item stays in
	 * the queue with status 4 and its line goes to the report.
	 */
	private void fail(QueueItem item, String message) {
		item.setError(message);
		ConnectionInfo info = connectionOf(item);
		int n;
		synchronized (lock) {
			Integer a = attempts.get(item);
			n = a == null ? 1 : a + 1;
			attempts.put(item, n);
		}
		if (info != null && !TaskUtils.isExhausted(info, n)) {
			info.setLastAttemptTime(System.currentTimeMillis());
			item.status = 2;
			return;
		}
		synchronized (lock) {
			attempts.remove(item);
		}
		item.status = 4;
		log.error("Failed: " + item.source + ": " + message);
		model.logLine(item.format(null));
	}

	private void runOperation(TaskRunner2 tr, TaskOperation op) throws ServiceException, IOException {
		QueueItem item = tr.item;
		op.prepare(item);
		if (item.status == 4) {
			item.status = 1;
			tr.complete(item.getError(), null, false);
			return;
		}
		if (item.source.isRemote() && op.isBlocked(item)) {
			// A blocked item is looked at again a second later, for a minute at most.
			int n;
			synchronized (lock) {
				Integer b = blocked.get(item);
				n = b == null ? 1 : b + 1;
				blocked.put(item, n);
			}
			if (n > 60) {
				tr.complete("The connection is busy", null, true);
			} else {
				tr.proceed(null, null, false);
			}
			return;
		}
		boolean handled = emptied.remove(item);
		if (!tr.source.exists(item.source)) {
			if (handled) {
				item.status = 6;
				op.complete(item, model);
				tr.complete(null, null, false);
				return;
			}
			tr.complete("File not found: " + item.source.getPath(), null, false);
			return;
		}
		if (item.source.isDirectory() && op.isFlagged(item)) {
			if (op.supportsRecursion()) {
				op.execute(item, tr.source);
			} else {
				try {
					// A directory the side can handle whole needs no listing.
					op.execute(item, tr.source);
					item.status = 6;
					op.complete(item, model);
					tr.complete(null, null, false);
					return;
				} catch (Exception e) {
					log.debug("Listing " + item.source + " after: " + e.getMessage());
				}
			}
			FileEntry[] children = tr.source.list(item.source);
			if (children == null) {
				tr.complete("Cannot list " + item.source.getPath(), null, true);
				return;
			}
			sortByName(children);
			item.status = 6;
			synchronized (batchLock) {
				List<QueueItem> before = snapshot();
				op.executeBatch(item, tr.source, tr.source, children, model);
				dependOnNew(item, before);
				if (item.status == 2) {
					// The folder runs again after its entries.
					emptied.add(item);
				}
			}
		} else {
			op.execute(item, tr.source);
			item.status = 6;
			op.complete(item, model);
		}
		tr.complete(null, null, false);
	}

	/**
	 * The items added since before take item's place: whatever waited for item waits for them
	 * too, and item itself, where it is still queued, waits for them.
	 */
	private List<QueueItem> dependOnNew(QueueItem item, List<QueueItem> before) {
		Set<QueueItem> old = Collections.newSetFromMap(new IdentityHashMap<QueueItem, Boolean>());
		old.addAll(before);
		List<QueueItem> added = new ArrayList<QueueItem>();
		boolean stays = false;
		for (QueueItem i : snapshot()) {
			if (i == item) {
				stays = true;
			} else if (!old.contains(i)) {
				added.add(i);
			}
		}
		synchronized (lock) {
			for (List<QueueItem> deps : waitsFor.values()) {
				for (int i = 0; i < deps.size(); i++) {
					if (deps.get(i) == item) {
						deps.addAll(added);
						break;
					}
				}
			}
			if (stays && !added.isEmpty()) {
				waitsFor.put(item, added);
			}
		}
		return added;
	}

	/** Orders remote entries by path, the order DirectoryListing searches in. */
	private static final Comparator BY_PATH = new Comparator<FileEntry>() {
		@Override
		public int compare(FileEntry a, FileEntry b) {
			return a.getPath().compareTo(b.getPath());
		}
	};

	private static void sortByName(FileEntry[] entries) {
		Arrays.sort(entries, new Comparator<FileEntry>() {
			@Override
			public int compare(FileEntry a, FileEntry b) {
				return a.getName().compareTo(b.getName());
			}
		});
	}

	private void runMkdir(TaskRunner2 tr) throws IOException, ServiceException {
		QueueItem item = tr.item;
		if (!tr.target.exists(item.target) && !tr.createDirectory(item.target, item, tr.target, tr.target)) {
			tr.complete(null, "Cannot create " + item.target.getPath() + ": " + TransferStatusHelper.getErrorMessage(tr.target), true);
			return;
		}
		succeed(item);
		tr.complete(null, null, false);
	}

	/** A sync item is compared now and replaced by the copies, folders and deletes it needs. */
	private void runSync(TaskRunner2 tr) throws SiteException, SyncException, CancelException {
		ConfigOptions task = (ConfigOptions) tr.item;
		SyncOptions options = task.options;
		options.setSource(task.source);
		options.setTarget(task.target);
		SyncModel compared = options.createModel(null);
		try {
			// The folders copied into are made first, so the copies have a place to go.
			if (options.direction != 1 && !tr.target.exists(task.target)) {
				tr.target.mkdir(task.target);
			}
			if (options.direction != 2 && !tr.source.exists(task.source)) {
				tr.source.mkdir(task.source);
			}
		} catch (IOException e) {
			throw new SiteException(e.getMessage(), e);
		} catch (ServiceException e) {
			throw new SiteException(e.getMessage(), e);
		}
		QueueItem[] commands = compared.buildCommands(options);
		for (QueueItem c : commands) {
			c.priority = task.priority;
		}
		synchronized (batchLock) {
			List<QueueItem> before = snapshot();
			task.status = 6;
			model.replaceItem(task, commands);
			dependOnNew(task, before);
			List<QueueItem> mkdirs = new ArrayList<QueueItem>();
			for (QueueItem c : commands) {
				if (c.getKind() == 18) {
					mkdirs.add(c);
				}
			}
			// Copies and deletes wait for the new folders to be made.
			synchronized (lock) {
				for (QueueItem c : commands) {
					if (c.getKind() != 18 && !mkdirs.isEmpty()) {
						waitsFor.put(c, new ArrayList<QueueItem>(mkdirs));
					}
				}
			}
			log.debug("Sync " + compared.describe(true) + ": " + commands.length + " item(s)");
		}
		model.logLine(task.format(null));
		tr.complete(null, null, false);
	}

	private static boolean sameSide(FileEntry a, FileEntry b) {
		if (!a.isRemote() && !b.isRemote()) {
			return true;
		}
		return a.isRemote() && b.isRemote() && a.getMeta() == b.getMeta();
	}

	/** Copies (or moves) a file, or a folder by queueing its entries. */
	private void runTransfer(TaskRunner2 tr, Map<Object, DirectoryListing> listings) throws IOException, ServiceException {
		QueueItem item = tr.item;
		FileEntry s = item.source;
		FileEntry t = item.target;
		if (!tr.source.exists(s)) {
			tr.complete("File not found: " + s.getPath(), null, true);
			return;
		}
		if (item.isMove() && sameSide(s, t) && !tr.target.exists(t)) {
			try {
				new RenameOperation().execute(item, tr.source);
				succeed(item);
				tr.complete(null, null, false);
				return;
			} catch (Exception e) {
				log.debug("Rename failed, copying: " + e.getMessage());
			}
		}
		if (s.isDirectory()) {
			transferFolder(tr);
			return;
		}
		long offset = 0;
		DirectoryListing listing = null;
		RemoteFile parent = null;
		long targetSize = -1;
		if (t.isRemote()) {
			// A remote target folder is listed once per worker and kept up to date after each copy.
			listing = listings.get(t.getMeta());
			if (listing == null) {
				listing = new DirectoryListing(BY_PATH);
				listings.put(t.getMeta(), listing);
			}
			parent = (RemoteFile) t.getParent();
			DirectoryListing.Result r = listing.reconcile(parent, tr.target, 1, tr, item, tr.target, tr.target);
			if (r.code != DirectoryListing.Result.READY) {
				tr.complete(null, r.code == DirectoryListing.Result.LISTING_FAILED ? "Cannot list " + parent.getPath()
						: TransferStatusHelper.getErrorMessage(tr.target), true);
				return;
			}
			RemoteFile found = listing.findEntryAt(RemoteFile.create(parent, t.getName()), 0L);
			if (found != null) {
				targetSize = found.getSize();
			}
		} else if (tr.target.exists(t)) {
			targetSize = t.getSize();
		}
		if (targetSize >= 0) {
			TransferActionResolver.ActionResult ar = resolveExisting(tr, targetSize);
			switch (ar.code) {
			case TransferActionResolver.ActionResult.CONTINUE:
				offset = ar.resumeRequested ? item.resumeOffset : 0;
				break;
			case TransferActionResolver.ActionResult.SKIP:
			case TransferActionResolver.ActionResult.SKIP_VERIFY_CHECKSUM:
				succeed(item);
				tr.complete(null, null, false);
				return;
			case TransferActionResolver.ActionResult.REQUEUE_RENAMED:
				item.target = ar.file;
				item.status = 2;
				tr.proceed(null, null, false);
				return;
			case TransferActionResolver.ActionResult.PAUSE_RENAME_CANCEL:
				tr.complete(null, "Cancelled", false);
				return;
			default:
				tr.complete(null, ar.message, true);
				return;
			}
		}
		if (tr.source.client instanceof GlacierSession) {
			// An archive is read through a retrieval job: a download item takes the copy's place.
			synchronized (batchLock) {
				List<QueueItem> before = snapshot();
				GlacierJobRunner.retrieve(tr, model);
				dependOnNew(item, before);
			}
			return;
		}
		long bytes = tr.source.copy(s, tr.target, t, offset);
		item.setTransferred(offset + bytes);
		model.addTransferred(bytes);
		if (listing != null) {
			RemoteFile stored = RemoteFile.create(parent, t.getName());
			stored.setSize(offset + bytes);
			listing.updateOrInsert(parent, stored);
		}
		keepDate(tr, s, t);
		if (item.isMove()) {
			if (s.isRemote()) {
				tr.source.deleteRemote((RemoteFile) s);
			} else if (!s.delete()) {
				tr.complete("Failed to delete " + s.getPath(), null, true);
				return;
			}
		}
		succeed(item);
		tr.complete(null, null, false);
	}

	private static void keepDate(TaskRunner2 tr, FileEntry s, FileEntry t) {
		java.util.Date date = s.getModified();
		if (date == null) {
			return;
		}
		try {
			if (t.isRemote()) {
				tr.target.setLastModified((RemoteFile) t, date);
			} else {
				t.setLastModified(date);
			}
		} catch (Exception e) {
			log.debug("Cannot keep the date of " + t.getPath() + ": " + e.getMessage());
		}
	}

	/**
	 * What to do with an existing target. Without a window the site's rules decide; with one the
	 * conflict dialog is asked when the rules leave it open.
	 */
	private TransferActionResolver.ActionResult resolveExisting(TaskRunner2 tr, long targetSize) throws IOException, ServiceException {
		QueueItem item = tr.item;
		FileEntry s = item.source;
		FileEntry t = item.target;
		int verify = s.isRemote() ? (t.isRemote() ? 3 : 0) : (t.isRemote() ? 1 : 2);
		// A site's rules answer for the remote side (a download's target is this computer).
		ConnectionSettings settings = (t.isRemote() ? t : s).getSite();
		long sourceSize = s.getSize();
		boolean resumable = tr.source.supportsResume() && tr.target.supportsResume();
		TransferResolver.Outcome outcome = TransferResolver.resolveOutcome(item.overwriteRule, settings,
				targetSize, sourceSize, verify, TransferResolver.ResumeOptions.of(resumable));
		int code = outcome.resolvedCode;
		if (code == 0 && AppContext.getInstance().mainFrame != null) {
			item.localFile = s;
			item.remoteFile = t;
			if (t.isRemote()) {
				((RemoteFile) t).setSize(targetSize);
			}
			TransferResolver.Resolution r = TransferResolver.resolveTargetFile(item, 0, false, null, settings,
					targetSize, sourceSize, verify);
			if (r.state == TransferResolver.Resolution.CANCELLED) {
				return TransferActionResolver.ActionResult.ofCancel();
			}
			code = r.actionCode;
		}
		if (t.isRemote()) {
			// The target's session and client answer for the existing target.
			((RemoteFile) t).setSize(targetSize);
			return TransferActionResolver.resolveResumeAction(code, false, item, tr.target, tr.target.client,
					t.getMeta(), (RemoteFile) t);
		}
		return TransferActionResolver.resolveArchiveAction(code, item, t, new FileSplitter());
	}

	/** A folder: its target is made and its entries are queued in its place. */
	private void transferFolder(TaskRunner2 tr) throws IOException, ServiceException {
		QueueItem item = tr.item;
		FileEntry s = item.source;
		FileEntry t = item.target;
		if (!tr.target.exists(t) && !tr.createDirectory(t, item, tr.target, tr.target)) {
			tr.complete(null, "Cannot create " + t.getPath() + ": " + TransferStatusHelper.getErrorMessage(tr.target), true);
			return;
		}
		FileEntry[] children = tr.source.list(s);
		if (children == null) {
			tr.complete("Cannot list " + s.getPath(), null, true);
			return;
		}
		sortByName(children);
		int mode = s.isRemote() ? (t.isRemote() ? ListingHelper.TARGET_FXP : ListingHelper.TARGET_DOWNLOAD)
				: (t.isRemote() ? ListingHelper.TARGET_UPLOAD : ListingHelper.TARGET_LOCAL);
		synchronized (batchLock) {
			List<QueueItem> before = snapshot();
			item.status = 6;
			ListingHelper.dispatchFiles(tr, model, item, children, mode, t);
			List<QueueItem> added = dependOnNew(item, before);
			if (item.isMove()) {
				// The emptied source folder goes once its entries have moved.
				QueueItem delete = new QueueItem();
				delete.kind = 2;
				delete.source = s;
				delete.priority = item.priority;
				synchronized (lock) {
					waitsFor.put(delete, new ArrayList<QueueItem>(added));
				}
				emptied.add(delete);
				model.addItems(Collections.singletonList(delete));
			}
		}
		model.logLine(item.format(null));
	}
}
