package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Manages a remote directory listing in the task context.
 */
public final class DirectoryListing {

	/** The log for this class. */
	private static final Log LOG =
		LogFactory.getLog(DirectoryListing.class);

	/** Result of reconciling the listing with a parent directory. */
	public static final class Result {
		/** The listing is ready. */
		public static final int READY = 0;

		/** Failed to identify remote directory contents. */
		public static final int LISTING_FAILED = 1;

		/** The destination directory cannot be created. */
		public static final int MKDIR_FAILED = 2;

		/** The directory was just created, need to requeue the item. */
		public static final int MKDIR_REQUEUE = 3;

		/** The code member. */
		public final int code;

		/** Default constructor. */
		private Result(final int status) {
			// Every factory call builds a new instance, so compare code values, never references.
			this.code = status;
		}

		/** @return the READY Result. */
		public static Result ready() {
			return new Result(READY);
		}

		/** @return the LISTING_FAILED Result. */
		public static Result listingFailed() {
			return new Result(LISTING_FAILED);
		}

		/** @return the MKDIR_FAILED Result. */
		public static Result mkdirFailed() {
			return new Result(MKDIR_FAILED);
		}

		/** @return the MKDIR_REQUEUE Result. */
		public static Result mkdirRequeue() {
			return new Result(MKDIR_REQUEUE);
		}
	};

	/**
	 * Position data for the binary search.
	 */
	static final class InsertPosition {
		/** The entry that might be already in. */
		final RemoteFile entry;
		/** The index where the unknown file belongs. */
		final int index;

		/**
		 * Default constructor.
		 *
		 * @param ent the entry in hand
		 * @param idx the index where the item belongs
		 */
		InsertPosition(final RemoteFile ent, final int idx) {
			this.entry = ent;
			this.index = idx;
		}
	}

	/** The comparator to determine order. */
	private final Comparator comparator;

	/** The directory whose listing is held. */
	public RemoteFile currentDir;

	/**
	 * The listing for the current directory.
	 */
	public List<FileEntry> children;

	/**
	 * Creates a listing ordered by the given comparator.
	 */
	public DirectoryListing(Comparator c) {
		super();
		comparator = c;
	}

	/**
	 *  @return true if the listing has been already acquired; false if
	 *  it has not
	 */
	public final boolean hasListing() {
		// An empty list still counts as acquired. Only null means no listing.
		return children != null;
	}

	/**
	 *  Makes sure the internal list belongs to the expected parent path.
	 *
	 *  @param parent the distant parent directory
	 *  @param client the client to use for service calling
	 *  @param delay zero requeues the item after the directory is created
	 *  @param runner the runner that creates the directory
	 *  @param task the task to pass as callback
	 *
	 *  @return one of READY, LISTING_FAILED, MKDIR_FAILED or MKDIR_REQUEUE values
	 *
	 *  @throws ServiceException if a service error occurs
	 *  @throws IOException if an I/O error occurs
	 */
	public final Result reconcile(final RemoteFile parent,
			final CloudFrontClient client,
			final int delay,
			final TaskRunner2 runner,
			final QueueItem task,
			final CloudFrontClient listingClient,
			final CloudFrontClient mkdirClient)
	throws ServiceException, IOException {
		
		// quick-check
		if (currentDir != null && currentDir.equals(parent)) {
			// The same parent reuses the held listing without any remote call. This relies on
			// RemoteFile.equals.
			return Result.ready();
		} else if (parent.exists(parent.getPath(), client)) {
			// the parent exists, list it
			if (!listDirectory(parent, client)) {
				return Result.listingFailed();
			} else {
				return Result.ready();
			}
		} else if (!runner.createDirectory(parent, task, listingClient, mkdirClient)) {
			return Result.mkdirFailed();
		} else if (delay == 0) {
			// With delay zero the item is requeued and the held listing stays as it was.
			return Result.mkdirRequeue();
		} else {
			// A directory created just now is taken as empty, so an empty list stands in for a
			// listing without asking the server.
			currentDir = parent;
			children = new ArrayList<FileEntry>();
			return Result.ready();
		}
	}

	/**
	 * Applies LIST on the specified folder and stores the result in the internal list.
	 *
	 * @param folder the directory to query
	 * @param client the client to use for connections
	 *
	 * @throws ServiceException if the server has sent an error
	 * @throws IOException if a communication error occurs
	 *
	 * @return true if the directory listing was acquired.
	 */
	private boolean listDirectory(
				final RemoteFile folder,
				final CloudFrontClient client)
	throws ServiceException, IOException {
		
		// The cache is tried first. Only on a miss is the folder listed remotely, and a null
		// remote result means failure; the listing held before stays with its own directory.
		List files = ListingCache.getInstance().getListing(folder);
		if (files == null) {
			FileEntry[] dir = folder.list(false, true, client);
			if (dir == null) {
				return false;
			}
			files = Arrays.asList(dir);
		}

		currentDir = folder;
		children = new ArrayList<FileEntry>();
		// The copy locks the source list, which may be the shared cached one.
		synchronized (files) {
			for (int i = 0; i < files.size(); i++) {
				// Every element must be a RemoteFile, or the cast throws.
				RemoteFile entry = (RemoteFile) files.get(i);
				if (entry.isHidden()) {
					continue;
				}
				children.add(entry);
			}
		}

		LOG.debug("Sort the listed dir for comparison.");
		// findInsertPoint's binary search depends on this order and this comparator.
		Collections.sort(children, comparator);
		return true;
	}

	/**
	 * Finds the location of the item in the list by binary search.
	 *
	 * @param entry the entry to find
	 * @return the same entry, if already in or a place to insert
	 */
	private InsertPosition findInsertPoint(final RemoteFile entry) {
		int low = 0;
		// An empty list skips the loop and gives no entry at index 0.
		int high = children.size() - 1;
		int mid = 0;
		RemoteFile equalEntry = null;

		while (low <= high) {
			mid = (low + high) / 2;
			int diff = comparator.compare(entry, children.get(mid));
			if (diff > 0) {
				low = mid + 1;
			} else if (diff < 0) {
				high = mid - 1;
			} else { // diff == 0
				equalEntry = (RemoteFile) children.get(mid);
				break;
			}
		}

		// On a miss, low is the index that keeps the order. Example: searching d in [a, c, e] ends
		// with low 2, before e. On a match, only entry is meaningful.
		return new InsertPosition(equalEntry, low);
	}

	/**
	 * Applies a binary search to find the position of the specified file.
	 *
	 * @param remote the entry to look up
	 * @param localTime the modification time set on the entry before the lookup
	 * @return the entry as found in the list (or null)
	 */
	public final RemoteFile findEntryAt(final RemoteFile remote,
			final long localTime) {
		if (children == null) {
			return null;
		} else {
			// The caller's object is changed before the search: its type becomes 1 and its time
			// localTime, so it compares with these values.
			remote.setType((short) 1);
			remote.setLastModified(new Date(localTime));
			return findInsertPoint(remote).entry;
		}
	}

	/**
	 * Find the entry in list that compares equal to the <code>FileEntry</code> passed
	 * as argument and if any, copy the size of the given entry into it.<br><br>
	 * If the item is not in the list, insert it in the list where appropriate.
	 *
	 * @param remote the directory the entry belongs to
	 * @param entry the entry in the list that is associated with the file
	 */
	public final void updateOrInsert(final RemoteFile remote, final RemoteFile entry) {
		// This is ignored unless a listing is held for exactly this directory.
		if (children == null || currentDir == null || !currentDir.equals(remote)) {
			return;
		}

		entry.setType((short) 1);
		InsertPosition ipos = findInsertPoint(entry);
		if (ipos.entry != null) {
			// A match only receives the size. A miss inserts the caller's object itself, keeping
			// the sort order.
			ipos.entry.setSize(entry.getSize());
		} else {
			children.add(ipos.index, entry);
		}
	}
}
