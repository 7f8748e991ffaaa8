/*
 * Decides whether a relative path matches any blocklist glob, using "/" as the separator. The
 * patterns are the built-in excludes plus any extra globs from the caller. Duplicates are dropped
 * and the first-seen order is kept.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Glob blocklist matcher with separator "/".
 *
 */
public final class BlocklistMatcher {
    /** Built-in excludes. */
    private static final String[] defaultExcludes = new String[] {
        "**/.env", "**/.env.*", "**/.git/**",
        "**/*.pem", "**/*.key", "**/*_key", "**/*.p12",
    };
    private final GlobMatcher matcher = GlobMatcher.withSeparator(
            "/");
    final List<String> patterns;

    public BlocklistMatcher(final List<String> extraGlobs) {
        final Set<String> uniq = new LinkedHashSet<String>();
        for (int idx = 0; idx < defaultExcludes.length; idx++) {
            uniq.add(defaultExcludes[idx]);
        }
        if (extraGlobs != null) {
            for (int idx = 0; idx < extraGlobs.size(); idx++) {
                uniq.add(extraGlobs.get(idx));
            }
        }
        this.patterns = new ArrayList<String>(uniq);
    }

    public final boolean isBlocked(final String relativePath) {
        // Backslashes become "/" so that a path like "a\\.git\\x" is tested as "a/.git/x" against
        // the "/"-based globs.
        final String rel = relativePath.replace('\\', '/');
        for (int idx = 0; idx < this.patterns.size(); idx++) {
            if (matcher.matches(this.patterns.get(
                    idx), rel, true))
                return true;
        }
        return false;
    }

    /**
     * Returns a copy, so callers cannot change the patterns this matcher uses.
     */
    public final List<String> getPatterns() {
        return new ArrayList<String>(patterns);
    }
}
