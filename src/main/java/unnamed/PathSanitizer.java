/*
 * Cleans a list of relative paths while keeping their order. Each entry is normalized, invalid
 * entries and repeats are reported to issues, and the remaining entries are returned.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

final class PathSanitizer {
    static List<String> filterPaths(List<String> paths, List<PathIssue> issues) {
        ArrayList<String> out = new ArrayList<>();
        ArrayList<String> dedup = new ArrayList<>();
        // A null list gives an empty result and adds no issues.
        if (paths == null) {
            return out;
        }
        for (int i = 0; i < paths.size(); i++) {
            String raw = paths.get(i);
            String clean = normalizePath(raw);
            if (clean == null) {
                // Reports the raw entry, since there is no cleaned form of it.
                issues.add(new PathIssue(paths.get(i), "path_invalid"));
            } else if (dedup.contains(clean)) {
                // Duplicates are compared after cleaning, so "a/b" and "./a\b" count as the same
                // path and the later one is reported.
                issues.add(new PathIssue(clean, "duplicate"));
            } else {
                dedup.add(clean);
                out.add(clean);
            }
        }
        return out;
    }

    private static String normalizePath(String raw) {
        if (raw == null) {
            return null;
        }
        String s = raw.replace('\\', '/').trim();
        while (s.startsWith("./")) {
            s = s.substring(2);
        }
        if (s.length() == 0) {
            return null;
        }
        // Rejects absolute paths and any path containing "..", even inside a name such as "a..b".
        if (s.startsWith("/") || s.contains("..")) {
            return null;
        }
        return s;
    }
}
