/*
 * Reads and checks a version 1 deploy config named dalrinex-deploy.json. The directory that holds
 * the file becomes the workspace root. Each profile is turned into an index entry with a name,
 * optional description, required site_id and optional blocklist globs. Every check fails with a
 * ConfigException carrying a short code: config_not_found, config_invalid_layout or
 * config_invalid. A JSON parse error surfaces as an IOException from the mapper instead.
 */
package unnamed;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * v1 dalrinex-deploy.json loader.
 *
 */
public final class ConfigLoader {
    public static final String CONFIG_BASENAME = "dalrinex-deploy.json";

    /** Fields allowed in a profile object. **/
    private static final Set<String> knownProfileFields = new HashSet<String>(
            Arrays.asList("description", "site_id", "blocklist_globs"));

    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * The code field lets callers branch on the kind of failure without parsing the message text.
     */
    public static final class ConfigException extends Exception {
        public final String code;

        public ConfigException(final String code, final String message) {
            super(message);
            this.code = code;
        }
    }

    public static final class LoadedConfig {
        public LoadedConfig(final File configFile, final File workspaceRoot,
                final Index profiles) {
            this.configFile = configFile;
            this.workspaceRoot = workspaceRoot;
            this.profiles = profiles;
        }

        final File configFile;
        final File workspaceRoot;
        public final Index profiles;
    }

    public static LoadedConfig load(final File configFile)
            throws ConfigException, IOException {
        // Made absolute so that getParentFile is not null for a bare name like
        // "dalrinex-deploy.json".
        final File cfg = configFile.getAbsoluteFile();
        if (!cfg.exists()) {
            throw new ConfigException("config_not_found",
                    "Config not found: " + cfg);
        }
        // The exact-name check means the workspace root is always the directory that directly
        // contains dalrinex-deploy.json.
        if (!ConfigLoader.CONFIG_BASENAME.equals(cfg.getName())) {
            throw new ConfigException("config_invalid_layout",
                    "Config file must be named " + CONFIG_BASENAME);
        }
        final File workspaceRoot = cfg.getParentFile();
        if (workspaceRoot == null || !workspaceRoot.isDirectory()) {
            throw new ConfigException("config_invalid_layout",
                    "Workspace root is not a directory");
        }

        final JsonNode root = mapper.readTree(cfg);
        // asInt yields 0 for a value it cannot read as a number, so such a version is rejected; a
        // text "1" converts to 1 and is accepted.
        if (!root.has("version") || root.get("version").asInt() != 1) {
            throw new ConfigException("config_invalid",
                    "Unsupported or missing version (expected 1)");
        }
        if (!root.has("profiles") || !root.get("profiles").isObject()) {
            throw new ConfigException("config_invalid",
                    "Missing profiles object");
        }

        final Index profiles = new Index();
        profiles.version = 1;

        final Iterator<Map.Entry<String, JsonNode>> it = root.get("profiles")
                .fields();
        while (it.hasNext()) {
            final Map.Entry<String, JsonNode> entry = it.next();
            final JsonNode prof = entry.getValue();
            if (!prof.isObject()) {
                throw new ConfigException("config_invalid",
                        "Profile " + entry.getKey() + " must be an object");
            }
            final String name = entry.getKey();
            final Iterator<String> fn = prof.fieldNames();
            while (fn.hasNext()) {
                final String field = fn.next();
                // Any key outside description, site_id and blocklist_globs rejects the whole
                // config, not just that profile.
                if (!knownProfileFields.contains(field)) {
                    throw new ConfigException("config_invalid",
                            "Profile " + name + " unknown field: " + field);
                }
            }
            final Index.Entry profile = new Index.Entry();
            profile.name = name;
            if (prof.has("description")) {
                profile.description = prof.get("description").asText();
            }
            if (!prof.has("site_id")) {
                throw new ConfigException("config_invalid",
                        "Profile " + name + " missing site_id");
            }
            // asText turns a non-text site_id into text, for example the number 42 into "42".
            profile.siteId = prof.get("site_id").asText();
            // A blocklist_globs value that is not an array is ignored, and blocklistGlobs stay empty.
            if (prof.has("blocklist_globs") && prof.get("blocklist_globs").isArray()) {
                final List<String> globs = new ArrayList<String>();
                for (final JsonNode g : prof.get("blocklist_globs")) {
                    globs.add(g.asText());
                }
                profile.blocklistGlobs = globs;
            }
            // Entries are keyed by the JSON property name, which is the same value stored as
            // profile.name.
            profiles.entries.put(entry.getKey(), profile);
        }

        return new LoadedConfig(cfg, workspaceRoot, profiles);
    }

    /**
     * Turns backslashes into "/", strips any number of leading "./" and one trailing "/". For
     * example ".\\.\\a\\b\\" becomes "a/b". A lone "/" is kept, because the length check stops it
     * from becoming empty.
     */
    static String normalizeRelative(final String p) {
        String r = p.replace('\\', '/');
        while (r.startsWith("./")) {
            r = r.substring(2);
        }
        if (r.endsWith("/") && r.length() > 1) {
            r = r.substring(0, r.length() - 1);
        }
        return r;
    }
}
