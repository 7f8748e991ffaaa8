package unnamed;

/**
 * Paths of bucket sites: "/bucket/key".
 */
public final class PathUtils {
	private PathUtils() {
	}

	/** The bucket of a path ("/media/a/b.txt" is "media"), or null for the root. */
	public static String getBucketName(String path) {
		String rest = path == null ? "" : path.startsWith("/") ? path.substring(1) : path;
		int slash = rest.indexOf('/');
		String bucket = slash < 0 ? rest : rest.substring(0, slash);
		return bucket.length() == 0 ? null : bucket;
	}
}
