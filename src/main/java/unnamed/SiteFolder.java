package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of the bookmark tree: its sites (SiteNode) and sub-folders (SiteFolder), in order.
 */
public class SiteFolder {
    public String name;
    private final List<Object> children = new ArrayList<Object>();

    public SiteFolder(String name) {
        this.name = name;
    }

    public List getChildren() {
        return children;
    }

    public void add(Object child) {
        children.add(child);
    }

    public boolean remove(SiteNode node) {
        return children.remove(node);
    }
}
