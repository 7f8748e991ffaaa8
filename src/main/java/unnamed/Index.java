/*
 * Holds a versioned map of entries keyed by id, kept in insertion order; find returns null for an
 * unknown id.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Index {
    int version;
    public Map<String, Entry> entries = new LinkedHashMap<>();

    public final Entry find(String id) {
        return this.entries.get(id);
    }

    public static final class Entry {
        String name;
        String description;
        String siteId;
        List<String> blocklistGlobs = new ArrayList<>();
    }
}
