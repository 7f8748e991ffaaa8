package unnamed;

import java.io.File;

/** A path kept in the listing cache on this computer (account key "-2" in a queue file). */
public class CachedNode extends FileEntry {

	protected CachedNode(File file) {
		super(file);
	}

	public static CachedNode of(String path) {
		return path == null ? null : new CachedNode(new File(path));
	}

	@Override
	public boolean isCached() {
		return true;
	}
}
