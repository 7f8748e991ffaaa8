package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A site in the bookmark tree. It holds the site's settings as text under their keys; CacheMeta
 * writes them with applyTo and reads them with load.
 */
public class SiteNode {

  private final Map<String, String> values = new LinkedHashMap<String, String>();

  public String get(String key) {
    return values.get(key);
  }

  public void set(String key, String value) {
    if (value == null) {
      values.remove(key);
    } else {
      values.put(key, value);
    }
  }

  public Set<String> keys() {
    return values.keySet();
  }

  public String getId() {
    return get("id");
  }

  public String getName() {
    String name = get("name");
    return name == null || name.length() == 0 ? getId() : name;
  }
}
