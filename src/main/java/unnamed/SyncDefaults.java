/*
 * Holds the values used for each sync option that the command line leaves out.
 * createDefaultOptions builds a complete SyncOptions from them. CliTaskFactory reads the same
 * constants option by option, so changing one here changes both paths.
 */
package unnamed;

public final class SyncDefaults {
	/**
	 * Direction 2 is also what the command-line value L2R selects.
	 */
	public static final int DEFAULT_MIRROR_DIRECTION = 2;
	public static final String DEFAULT_MIRROR_DIR_CLI = "L2R";
	public static final boolean INCLUDE_SUB_DIRS = true;
	public static final boolean FOLLOW_SYMLINKS = false;
	public static final boolean CASE_SENSITIVE = true;
	public static final boolean DELETE_UNNECESSARY = false;
	public static final boolean IGNORE_DATE = true;
	public static final boolean COMPARE_CONTENT = false;
	public static final boolean OVERWRITE_WHEN_MIRROR = true;
	public static final String INCLUDE_PATTERN = "**/**";
	public static final int THREAD_NUMBER = 1;
	
	/**
	 * Unlike the command-line path, this never sets a last-modified filter.
	 */
	public static SyncOptions createDefaultOptions(String excludePattern) {
		SyncOptions options = new SyncOptions();
		options.setMirrorDirection(DEFAULT_MIRROR_DIRECTION);
		options.includeSubDirs = INCLUDE_SUB_DIRS;
		options.followSymlinks = FOLLOW_SYMLINKS;
		options.setCaseSensitive(CASE_SENSITIVE);
		options.deleteUnnecessary = DELETE_UNNECESSARY;
		options.ignoreDate = IGNORE_DATE;
		options.compareContent = COMPARE_CONTENT;
		options.overwriteWhenMirror = OVERWRITE_WHEN_MIRROR;
		options.setIncludePattern(INCLUDE_PATTERN);
		// The exclude pattern is set only for a non-null, non-empty value.
		if (excludePattern != null && excludePattern.length() > 0) {
			options.setExcludePattern(excludePattern);
		}
		return options;
	}
}
