/*
 * Builds local upload and delete plans without touching the network. Each plan first filters the
 * requested paths through PathSanitizer, which records rejects in the skipped list. It then drops
 * paths matched by the profile's blocklist and maps each kept path to a remote path under the
 * remote root. The kept paths are sorted and hashed together with the profile name and operation.
 * The resulting fingerprint ties a plan to exactly that set of paths.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * planUpload / planDelete — 纯本地路径规划（无网络）.
 *
 */
public final class DeployPlanner {
    public static final String MODE_UPLOAD = "upload";
    public static final String MODE_DELETE = "delete";

    public static final class UploadItem {
        public UploadItem(final String relativePath, final File localFile,
                final String remotePath) {
            this.relativePath = relativePath;
            this.localFile = localFile;
            this.remotePath = remotePath;
        }

        final String relativePath;
        final File localFile;
        final String remotePath;
    }

    /**
     * localExists records whether the path existed locally when the plan was built; a delete plan
     * does not require it.
     */
    public static final class DeleteItem {
        public DeleteItem(final String relativePath, final String remotePath,
                final boolean localExists) {
            this.relativePath = relativePath;
            this.remotePath = remotePath;
            this.localExists = localExists;
        }

        private final String relativePath;
        final String remotePath;
        private final boolean localExists;
    }

    /**
     * Exactly one of uploads or deletes is filled for a given plan; the other is an empty list.
     */
    public static final class PlanResult {
        PlanResult(final List<UploadItem> uploads, final List<DeleteItem> deletes,
                final List<PathIssue> skipped, final String fingerprint) {
            this.uploads = uploads;
            this.deletes = deletes;
            this.skipped = skipped;
            this.fingerprint = fingerprint;
        }

        final List<UploadItem> uploads;
        final List<DeleteItem> deletes;
        final List<PathIssue> skipped;
        final String fingerprint;
    }

    public static PlanResult planUpload(final File localRoot,
            final Index.Entry profile, final String remoteRoot,
            final List<String> requestedPaths) throws Exception {
        final List<PathIssue> skipped = new ArrayList<PathIssue>();
        final List<String> paths = PathSanitizer.filterPaths(requestedPaths,
                skipped);
        final List<UploadItem> items = new ArrayList<UploadItem>();
        final List<String> kept = new ArrayList<String>();
        final BlocklistMatcher block = new BlocklistMatcher(
                profile.blocklistGlobs);

        for (int idx = 0; idx < paths.size(); idx++) {
            final String rel = paths.get(idx);
            // The blocklist is checked before the filesystem, so a blocked path is reported as
            // "blocked" even if it is also missing.
            if (block.isBlocked(rel)) {
                skipped.add(new PathIssue(rel, "blocked"));
                continue;
            }
            // Relative paths use "/" and are converted to the platform separator only to build the
            // local File.
            final File local = new File(localRoot, rel.replace('/', File.separatorChar));
            // Directories and missing paths are skipped as "not_a_file", so an upload plan only
            // holds regular files.
            if (!local.isFile()) {
                skipped.add(new PathIssue(rel, "not_a_file"));
                continue;
            }
            final String remote = resolveRemotePath(remoteRoot, rel);
            items.add(new UploadItem(rel, local, remote));
            kept.add(rel);
        }

        // Only the fingerprint input is sorted; items keep the request order. Sorting makes the
        // same set of paths give the same fingerprint whatever order they were requested in.
        Collections.sort(kept);
        final String fp = Fingerprints.fingerprint(profile.name,
                Fingerprints.OP_UPLOAD, kept, null);
        return new PlanResult(items, Collections.<DeleteItem> emptyList(),
                skipped, fp);
    }

    public static PlanResult planDelete(final File localRoot,
            final Index.Entry profile, final String remoteRoot,
            final List<String> requestedPaths) throws Exception {
        final List<PathIssue> skipped = new ArrayList<PathIssue>();
        final List<String> paths = PathSanitizer.filterPaths(requestedPaths,
                skipped);
        final List<DeleteItem> items = new ArrayList<DeleteItem>();
        final List<String> kept = new ArrayList<String>();
        final BlocklistMatcher block = new BlocklistMatcher(
                profile.blocklistGlobs);

        for (int idx = 0; idx < paths.size(); idx++) {
            final String rel = paths.get(idx);
            if (block.isBlocked(rel)) {
                skipped.add(new PathIssue(rel, "blocked"));
                continue;
            }
            final File local = new File(localRoot, rel.replace('/', File.separatorChar));
            final String remote = resolveRemotePath(remoteRoot, rel);
            // Unlike upload, a missing local file does not skip the path, because deleting a
            // remote file does not need a local copy.
            items.add(new DeleteItem(rel, remote, local.exists()));
            kept.add(rel);
        }

        Collections.sort(kept);
        final String fp = Fingerprints.fingerprint(profile.name,
                Fingerprints.OP_DELETE, kept, null);
        return new PlanResult(Collections.<UploadItem> emptyList(), items,
                skipped, fp);
    }

    /**
     * A null or empty root means the remote root "/"; any other value is returned unchanged.
     */
    static String normalizeRoot(final String remoteRoot) {
        if (remoteRoot == null || remoteRoot.length() == 0) {
            return "/";
        }
        return remoteRoot;
    }

    /**
     * Joins root and path with exactly one "/" between them. For path "a/b": root null gives
     * "/a/b", "/site/" gives "/site/a/b", and "/site" gives "/site/a/b".
     */
    private static String resolveRemotePath(final String remoteRoot,
            final String relative) {
        final String rel = ConfigLoader.normalizeRelative(relative);
        final String root = normalizeRoot(remoteRoot);
        if ("/".equals(root)) {
            return "/" + rel;
        }
        if (root.endsWith("/")) {
            return root + rel;
        }
        return root + "/" + rel;
    }
}
