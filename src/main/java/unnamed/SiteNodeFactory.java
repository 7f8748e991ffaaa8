package unnamed;

/**
 * Makes the nodes of the bookmark tree; a node it makes is a SiteNode.
 */
public class SiteNodeFactory extends SiteNode {

    public static SiteNodeFactory create() {
        return new SiteNodeFactory();
    }
}
