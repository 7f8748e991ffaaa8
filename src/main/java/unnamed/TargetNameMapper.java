package unnamed;

/**
 * The name a listed entry gets under the target folder of a transfer.
 */
public final class TargetNameMapper {
	private TargetNameMapper() {
	}

	/**
	 * The entry keeps its name; the "." and ".." entries of a listing, and what the transfer
	 * filters skip, are left out (null).
	 */
	public static String map(String name, FileEntry source, FileEntry target, boolean browserMode) {
		if (name == null || name.equals(".") || name.equals("..")) {
			return null;
		}
		if (source != null && FilterRules.getInstance().skips(source)) {
			return null;
		}
		return name;
	}
}
