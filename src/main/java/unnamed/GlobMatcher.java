/*
 * Matches paths against Ant-style globs by passing each pattern, path and case choice to
 * SelectorUtils.matchPath, with the separator fixed when the matcher is made.
 */
package unnamed;

import org.codehaus.plexus.util.SelectorUtils;

/**
 * Ant-style path globs ("**" crosses folders), on plexus-utils' SelectorUtils.
 */
public final class GlobMatcher {
	private final String separator;

	private GlobMatcher(String separator) {
		this.separator = separator;
	}

	public static GlobMatcher withSeparator(String separator) {
		return new GlobMatcher(separator);
	}

	public boolean matches(String pattern, String path, boolean caseSensitive) {
		// Pattern and path are both split on this separator, so it must be the one the paths
		// actually use.
		return SelectorUtils.matchPath(pattern, path, separator, caseSensitive);
	}
}
