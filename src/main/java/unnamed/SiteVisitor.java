package unnamed;

/**
 * Called for each site of the bookmark tree by BookmarkStore.visit, with the folder holding it.
 */
public abstract class SiteVisitor {

    /** True stops the walk: the site was the one looked for. */
    public abstract boolean visit(SiteFolder folder, SiteNode node);
}
