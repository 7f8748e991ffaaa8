/*
 * Computes a SHA-256 hex fingerprint from a profile name, an operation, a list of paths and, for
 * sync only, a JSON form of the sync options. Planners use the fingerprint to bind a manifest to
 * exactly what it will do. The input string is built in a fixed layout, so the same inputs always
 * give the same 64-character hex string. Callers must sort the paths first, because their order
 * changes the hash.
 */
package unnamed;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * fingerprint(profile, operation, paths, options) — manifest 绑定.
 *
 */
public final class Fingerprints {
    public static final String OP_UPLOAD = "upload";
    public static final String OP_DELETE = "delete";
    public static final String OP_SYNC = "sync";

    private static final ObjectMapper mapper = new ObjectMapper();
    static {
        mapper.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
    }

    public static String fingerprint(final String profileName,
            final String operation, final List<String> sortedPaths,
            final SyncOptions syncOptions) throws IOException {
        final StringBuilder sb = new StringBuilder();
        // NUL separators keep fields from merging, so profile "ab" with operation "c" hashes
        // differently from profile "a" with operation "bc".
        sb.append(profileName).append('\0');
        sb.append(operation).append('\0');
        // Paths are joined with newlines and no trailing newline; an empty list adds nothing
        // before the closing NUL.
        for (int idx = 0; idx < sortedPaths.size(); idx++) {
            if (idx > 0) {
                sb.append('\n');
            }
            sb.append(sortedPaths.get(idx));
        }
        sb.append('\0');
        // Sync options only count for the sync operation; upload and delete ignore any options
        // passed in.
        if (OP_SYNC.equals(operation)) {
            sb.append(syncOptionsJson(syncOptions));
        }
        return sha256Hex(sb.toString());
    }

    public static String syncOptionsJson(final SyncOptions opt)
            throws IOException {
        // Only the exclude pattern from the caller's options is used; every other value comes from
        // SyncDefaults.createDefaultOptions.
        final SyncOptions resolved = SyncDefaults
                .createDefaultOptions(opt != null ? opt.getExcludePattern() : null);
        final ObjectNode root = mapper.createObjectNode();
        root.put("mirrorDir", SyncDefaults.DEFAULT_MIRROR_DIR_CLI);
        root.put("includeSubDir", resolved.includeSubDirs);
        root.put("followSymLink", resolved.followSymlinks);
        root.put("caseSensitive", resolved.isCaseSensitive());
        root.put("deleteUnnessary", resolved.deleteUnnecessary);
        root.put("ignoreDate", resolved.ignoreDate);
        root.put("compareContent", resolved.compareContent);
        root.put("overwriteWhenMirror", resolved.overwriteWhenMirror);
        root.put("includePattern", resolved.getIncludePattern());
        // A null and an empty exclude pattern produce the same JSON, and so the same fingerprint.
        if (resolved.getExcludePattern() != null && resolved.getExcludePattern().length() > 0) {
            root.put("excludePattern", resolved.getExcludePattern());
        }
        root.put("threadNumber", SyncDefaults.THREAD_NUMBER);
        return mapper.writeValueAsString(root);
    }

    private static String sha256Hex(final String input) {
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            final byte[] dig = md.digest(input.getBytes(StandardCharsets.UTF_8));
            // Each byte becomes two hex characters, so a 32-byte digest gives 64 characters.
            final StringBuilder hex = new StringBuilder(dig.length << 1);
            for (int idx = 0; idx < dig.length; idx++) {
                final String part = Integer.toHexString(dig[idx] & 0xff);
                // Pads a single-digit value, for example byte 0x0a becomes "0a" instead of "a".
                if (part.length() == 1) {
                    hex.append('0');
                }
                hex.append(part);
            }
            return hex.toString();
        } catch (final NoSuchAlgorithmException e) {
            // Turned into an unchecked exception so callers do not have to catch
            // NoSuchAlgorithmException.
            throw new IllegalStateException(e);
        }
    }
}
