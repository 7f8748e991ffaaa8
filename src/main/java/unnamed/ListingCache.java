package unnamed;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Directory listings kept by path, so a directory listed once need not be listed again.
 */
public final class ListingCache {
	private static final ListingCache instance = new ListingCache();

	private final Map<String, List> listings = new ConcurrentHashMap<String, List>();

	private ListingCache() {
	}

	public static ListingCache getInstance() {
		return instance;
	}

	/** Forgets the kept listing of the folder. */
	public void invalidate(RemoteFile folder) {
		if (folder != null) {
			listings.remove(folder.toString());
		}
	}

	/** The kept listing of the folder as an entry that can be updated; null when none is kept. */
	public CacheEntry lookup(FileEntry folder) {
		List files = folder == null ? null : listings.get(folder.toString());
		return files == null ? null : new CacheEntry(files);
	}

	/** The kept listing of the folder, or null when none is kept. */
	public List getListing(RemoteFile folder) {
		return listings.get(folder.toString());
	}
}
