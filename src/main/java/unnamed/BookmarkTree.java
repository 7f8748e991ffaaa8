package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The tree of the bookmarked sites: the store's folders (categories) and sites. Sites are shown
 * unless only the categories are wanted.
 */
public class BookmarkTree extends JPanel {
	public final JTree tree;
	private final BookmarkStore store;
	private final boolean showSites;
	private final DefaultTreeModel model;
	/** The trees shown, read again whenever one of them changes the store. */
	private static final java.util.Set<BookmarkTree> TREES = java.util.Collections
			.newSetFromMap(new java.util.WeakHashMap<BookmarkTree, Boolean>());

	public BookmarkTree(Component owner, BookmarkStore store, Object filter, boolean showSites) {
		super(new BorderLayout());
		this.store = store;
		this.showSites = showSites;
		if (store.password == null && store.loadError == null) {
			store.tryUnlock(false);
		}
		model = new DefaultTreeModel(build(store.getRoot()));
		tree = new JTree(model);
		tree.setRootVisible(true);
		tree.setShowsRootHandles(true);
		tree.setCellRenderer(new DefaultTreeCellRenderer() {
			@Override
			public Component getTreeCellRendererComponent(JTree t, Object value, boolean selected, boolean expanded,
					boolean leaf, int row, boolean focus) {
				Object item = ((DefaultMutableTreeNode) value).getUserObject();
				String text;
				if (item instanceof SiteNode) {
					text = ((SiteNode) item).getName();
				} else {
					String name = ((SiteFolder) item).name;
					text = name == null || name.length() == 0 ? Messages.translate("Sites")
							+ (store.loadError != null ? ": " + Messages.translate(store.loadError) : "") : name;
				}
				super.getTreeCellRendererComponent(t, text, selected, expanded, item instanceof SiteNode, row, focus);
				return this;
			}
		});
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}
		add(new JScrollPane(tree), BorderLayout.CENTER);
		synchronized (TREES) {
			TREES.add(this);
		}
	}

	/** Reads every tree shown again from its store, after the store changed. */
	public static void storeChanged() {
		BookmarkTree[] trees;
		synchronized (TREES) {
			trees = TREES.toArray(new BookmarkTree[TREES.size()]);
		}
		for (BookmarkTree t : trees) {
			t.reload();
		}
	}

	private DefaultMutableTreeNode build(SiteFolder folder) {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(folder);
		for (Object child : folder.getChildren()) {
			if (child instanceof SiteFolder) {
				node.add(build((SiteFolder) child));
			} else if (showSites && child instanceof SiteNode) {
				node.add(new DefaultMutableTreeNode(child, false));
			}
		}
		return node;
	}

	/** Reads the tree again from the store. */
	public void reload() {
		TreePath selected = tree.getSelectionPath();
		Object item = selected == null ? null : ((DefaultMutableTreeNode) selected.getLastPathComponent()).getUserObject();
		model.setRoot(build(store.getRoot()));
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}
		for (java.util.Enumeration e = ((DefaultMutableTreeNode) model.getRoot()).depthFirstEnumeration(); item != null
				&& e.hasMoreElements();) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
			if (node.getUserObject() == item) {
				tree.setSelectionPath(new TreePath(node.getPath()));
			}
		}
	}

	private Object selectedItem() {
		TreePath path = tree.getSelectionPath();
		return path == null ? null : ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
	}

	/** The selected site, or null. */
	public SiteNode getSelectedNode() {
		Object item = selectedItem();
		return item instanceof SiteNode ? (SiteNode) item : null;
	}

	/** The selected category (the top one for the root), or null. */
	public SiteFolder getSelectedFolder() {
		Object item = selectedItem();
		return item instanceof SiteFolder ? (SiteFolder) item : null;
	}

	/** Selects the site's node; nothing for null or an unknown site. */
	public void selectSite(CacheMeta site) {
		if (site == null) {
			return;
		}
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
		for (java.util.Enumeration e = root.depthFirstEnumeration(); e.hasMoreElements();) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
			if (node.getUserObject() instanceof SiteNode
					&& site.getId().equals(((SiteNode) node.getUserObject()).getId())) {
				TreePath path = new TreePath(node.getPath());
				tree.setSelectionPath(path);
				tree.scrollPathToVisible(path);
				return;
			}
		}
	}

	public void setSite(CacheMeta site) {
		selectSite(site);
	}

	/**
	 * Adds the site to the selected category (the one holding the selected site, else the top one),
	 * gives it an id when it has none, writes the store and selects the site; null, with nothing
	 * added, when the store is not opened (the top category then tells why).
	 */
	public SiteNode addSite(CacheMeta site) {
		if (store.password == null) {
			return null;
		}
		if (site.siteId == null || site.siteId.length() == 0) {
			site.siteId = "site" + System.currentTimeMillis();
		}
		SiteFolder folder = getSelectedFolder();
		if (folder == null) {
			TreePath path = tree.getSelectionPath();
			folder = path != null && path.getPathCount() > 1
					? (SiteFolder) ((DefaultMutableTreeNode) path.getParentPath().getLastPathComponent()).getUserObject()
					: store.getRoot();
		}
		SiteNode node = SiteNodeFactory.create();
		site.applyTo(node, true);
		folder.add(node);
		store.save(false);
		AppContext.getInstance().sites.put(site.getId(), site);
		storeChanged();
		selectSite(site);
		return node;
	}

	/** Selects the top category. */
	public Action getSelectAction() {
		return new AbstractAction(Messages.translate("Top Category")) {
			public void actionPerformed(ActionEvent e) {
				tree.setSelectionRow(0);
			}
		};
	}
}
