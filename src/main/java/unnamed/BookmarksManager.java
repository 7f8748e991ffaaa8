/*
 * Keeps one shared manager that links an opened BookmarkStore to the site map held in AppContext.
 * initialize builds or rebuilds that manager and fills the map from the store. addSite, updateSite
 * and removeSite change the store's node tree and write it back with save(false); addSite and
 * removeSite also add or remove the map entry. Every change walks the tree through SiteVisitor
 * callbacks. loadSites is what brings the map back into agreement with the store.
 */
package unnamed;

import java.util.List;
import java.util.Map;

public class BookmarksManager
{
    /**
     * Error code put in SiteLoadException when the store fails to unlock and gives no loadError of
     * its own.
     */
    public static final String LOAD_ERR_SITE_LOAD_FAILED = "site_load_failed";

    /**
     * Shared instance read by getInstance; each initialize call replaces it, and a reset clears it
     * before a new one is built.
     */
    public static BookmarksManager manager = null;
    private BookmarkStore store;

    private BookmarksManager(BookmarkStore store) {
        this.store = store;
    }

    /**
     * Builds the instance on first use with the HEADLESS options. The checked SiteLoadException is
     * rethrown unchecked, keeping its message and cause, so callers need no throws clause.
     */
    public static BookmarksManager getInstance() {
        if (manager == null) {
            try {
                initialize(LoadOptions.HEADLESS);
            } catch (SiteLoadException ex) {
                throw new IllegalStateException(ex.getMessage(), ex);
            }
        }

        return manager;
    }

    public static BookmarksManager initialize(LoadOptions options) throws SiteLoadException {
        // Options without headlessStrict are refused before any state changes, so such a call
        // leaves the store and the map as they were.
        if (!options.headlessStrict) {
            throw new IllegalArgumentException("BookmarksManager reload requires headlessStrict policy");
        }

        // A reset drops both the store's state and the shared instance, which sends control down
        // the open-and-unlock path below.
        if (options.reset) {
            BookmarkStore.reset();
            manager = null;
        }

        // The busy flag is raised for the whole load and lowered in the finally block, so it is
        // also cleared when SiteLoadException is thrown.
        BookmarkStore.setBusy(true);

        try {
            // Without a reset, an existing instance only reloads its sites into the map and keeps
            // its store.
            if (!options.reset && manager != null) {
                manager.loadSites(options.clearExisting, false);
                return manager;
            }

            BookmarkStore store = BookmarkStore.open();
            if (!store.tryUnlock(true)) {
                // The store's error code decides the message: each master-password code gets its
                // own text, and any other code, the fallback included, gets the generic one. The
                // code itself travels in the exception.
                String error = store.loadError != null ? store.loadError : LOAD_ERR_SITE_LOAD_FAILED;
                String message = "master_password_required".equals(error) ? "sites.xml uses a custom bookmark master password; set DALRINEX_BOOKMARKS_MASTER_PASSWORD" : ("master_password_incorrect".equals(error) ? "DALRINEX_BOOKMARKS_MASTER_PASSWORD does not match sites.xml shadow" : "Failed to load sites.xml");
                throw new SiteLoadException(error, message);
            }
            // The instance is stored only after a successful unlock, so when a reset came first a
            // failed load leaves manager null.
            manager = new BookmarksManager(store);
            manager.loadSites(options.clearExisting, false);
            return manager;
        } finally {
            BookmarkStore.setBusy(false);
        }
    }

    /** The window's and the applet's start: the sites of the store they opened go into AppContext.sites. */
    public static BookmarksManager initialize(BookmarkStore store) {
        // Unlike the options overload, this one neither unlocks the store nor touches the busy
        // flag, and it clears the map before loading.
        manager = new BookmarksManager(store);
        manager.loadSites(true, false);
        return manager;
    }

    public final boolean addSite(final CacheMeta site) {
        // Reloading with overwrite first makes the map mirror the store, so the ID check below
        // sees sites that were added or removed elsewhere.
        loadSites(true, false);

        if (AppContext.getInstance().sites.containsKey(site.getId())) {
            throw new IllegalArgumentException(
                    "FTP site ID already existed: " + site.getId());
        }

        if (AppContext.getInstance().sites.containsKey(site.getId())) {
            throw new IllegalArgumentException(
                    "Site ID already exists");
        }

        List children = this.store.getRoot().getChildren();
        SiteNode node = SiteNodeFactory.create();
        site.applyTo(node, true);
        // The new node goes to the front of the root's children, and the map entry is keyed by the
        // node's ID as set by applyTo.
        children.add(0, node);
        AppContext.getInstance().sites.put(node.getId(), site);

        this.store.save(false);
        return true;
    }

    public final boolean updateSite(final CacheMeta site) {
        SiteVisitor visitor = new SiteVisitor() {
            @Override
            public final boolean visit(SiteFolder folder, SiteNode node) {
                if (site.getId().equals(node.getId())) {
                    site.applyTo(node, true);
                    return true;
                } else {
                    return false;
                }
            }
        };
        // A true result from visit is taken as the match having been found and changed; no match
        // leaves the store unsaved and throws. The map entry is not rewritten here.
        if (this.store.visit(visitor)) {
            this.store.save(false);
            return true;
        } else {
            throw new IllegalArgumentException("Cannot find the site with ID " + site.getId());
        }
    }

    public final boolean removeSite(final String id) {
        SiteVisitor visitor = new SiteVisitor() {
            @Override
            public final boolean visit(SiteFolder folder, SiteNode node) {
                if (id.equals(node.getId())) {
                    folder.remove(node);
                    return true;
                } else {
                    return false;
                }
            }
        };
        // The node is removed from the folder it was found in; the map entry is dropped only after
        // save returns.
        if (this.store.visit(visitor)) {
            this.store.save(false);
            AppContext.getInstance().sites.remove(id);
            return true;
        }

        throw new IllegalArgumentException("Cannot find the site with ID " + id);
    }

    /**
     * Turns every node the store visits into a new CacheMeta and puts it in the map. overwrite
     * empties the map first, and verbose prints each site's ID and URL separated by a tab.
     */
    public void loadSites(final boolean overwrite, final boolean verbose) {
        final Map sites = AppContext.getInstance().sites;
        if (overwrite) {
            sites.clear();
        }

        this.store.visit(new SiteVisitor() {
            @Override
            public final boolean visit(SiteFolder folder, SiteNode node) {
                CacheMeta site;
                (site = CacheMeta.create()).load(node);
                // The first site with a given ID wins. If the map already holds ID a and overwrite
                // is false, a node with ID a is skipped with a warning. With overwrite true, a
                // second node with ID a in the same store is skipped without a message.
                if (sites.containsKey(site.getId())) {
                    if (!overwrite) {
                        System.err.println("Skip the duplicated site with ID " + site.getId());
                    }
                } else {
                    sites.put(site.getId(), site);
                }

                if (verbose) {
                    System.out.println(site.getId() + "\t" + site.toUrl(false, false));
                }

                // Returning false for every node means this visitor never reports a match, unlike
                // the visitors in updateSite and removeSite.
                return false;
            }
        });
    }

    /**
     * Flags read by initialize(LoadOptions); clearExisting is passed to loadSites as overwrite.
     */
    public static final class LoadOptions {
        public final boolean reset;
        public final boolean clearExisting;
        public final boolean headlessStrict;
        public static final LoadOptions HEADLESS = new LoadOptions(true, true, true);

        // All flags are always enabled; the arguments are not used.
        private LoadOptions(boolean reset, boolean clearExisting, boolean headlessStrict) {
            this.reset = true;
            this.clearExisting = true;
            this.headlessStrict = true;
        }
    }
}
