package unnamed;

import java.io.File;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Merges a bookmarks file written by BookmarkExporter (the SiteSync.xml a site sync pulls) into the
 * bookmarks: each site that no bookmark already names (same server and user) is added, in a folder
 * of the same name as in the file; one whose id is taken gets a new id.
 */
public final class BookmarkImporter {
	private static final Log log = LogFactory.getLog(BookmarkImporter.class);

	private BookmarkImporter() {
	}

	/** The number of sites added; the bookmarks are saved when there are any. */
	public static int merge(File file) throws Exception {
		BookmarkStore store = BookmarkStore.getInstance();
		if (store.password == null && !store.tryUnlock(true)) {
			throw new SiteLoadException(store.loadError, "The bookmarks cannot be opened: " + store.loadError);
		}
		Element top = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		final Map<String, CacheMeta> sites = AppContext.getInstance().sites;
		// The sites of the bookmarks count as known even where they have not been loaded yet.
		store.visit(new SiteVisitor() {
			public boolean visit(SiteFolder folder, SiteNode node) {
				if (!sites.containsKey(node.getId())) {
					CacheMeta site = CacheMeta.create();
					site.load(node);
					sites.put(site.getId(), site);
				}
				return false;
			}
		});
		int added = merge(top, store.getRoot(), sites);
		if (added > 0) {
			store.save(true);
			javax.swing.SwingUtilities.invokeLater(BookmarkTree::storeChanged);
		}
		log.info("Merged " + added + " site(s) from " + file);
		return added;
	}

	private static int merge(Element element, SiteFolder folder, Map<String, CacheMeta> sites) {
		int added = 0;
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (!(child instanceof Element)) {
				continue;
			}
			Element e = (Element) child;
			if (e.getTagName().equals("folder")) {
				added += merge(e, folderNamed(folder, e.getAttribute("name")), sites);
			} else if (e.getTagName().equals("site")) {
				SiteNode node = SiteNodeFactory.create();
				NodeList entries = e.getElementsByTagName("entry");
				for (int j = 0; j < entries.getLength(); j++) {
					Element entry = (Element) entries.item(j);
					node.set(entry.getAttribute("key"), entry.getTextContent());
				}
				CacheMeta site = CacheMeta.create();
				site.load(node);
				if (known(site, sites)) {
					continue;
				}
				String id = site.getId();
				for (int n = 2; id == null || id.length() == 0 || sites.containsKey(id); n++) {
					id = site.getHost() + "-" + n;
				}
				site.siteId = id;
				node.set("id", id);
				folder.add(node);
				sites.put(id, site);
				added++;
			}
		}
		return added;
	}

	private static boolean known(CacheMeta site, Map<String, CacheMeta> sites) {
		for (CacheMeta existing : sites.values()) {
			if (existing.matches(site, true)) {
				return true;
			}
		}
		return false;
	}

	private static SiteFolder folderNamed(SiteFolder parent, String name) {
		for (Object child : parent.getChildren()) {
			if (child instanceof SiteFolder && ((SiteFolder) child).name.equals(name)) {
				return (SiteFolder) child;
			}
		}
		SiteFolder folder = new SiteFolder(name);
		parent.add(folder);
		return folder;
	}
}
