package unnamed;

import java.util.List;

/**
 * A kept directory listing that a new entry can be put into, replacing an entry of the same name.
 */
public final class CacheEntry {
	private final List files;

	CacheEntry(List files) {
		this.files = files;
	}

	public void update(RemoteFile file) {
		synchronized (files) {
			for (int i = 0; i < files.size(); i++) {
				if (((FileEntry) files.get(i)).getName().equals(file.getName())) {
					files.set(i, file);
					return;
				}
			}
			files.add(file);
		}
	}
}
