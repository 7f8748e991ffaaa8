package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the bookmarked sites to a file others can read: a "sites" XML of folders and sites whose
 * entries are in plain text, the passwords only when asked. After each start the sites are
 * exported without passwords to bookmarks.xml in the configuration folder.
 */
public final class BookmarkExporter {
	private static final Log log = LogFactory.getLog(BookmarkExporter.class);
	/** The export formats; the first is the program's own. */
	public static final String[] BOOKMARKS_TYPE_DALRINEX = { "DalriNex" };
	public static final String EXPORT_FILE = "bookmarks.xml";

	/** Whether the users' names and passwords are written. */
	public enum ExportOption {
		EXCLUDE_USER_PASSWORD, INCLUDE_USER_PASSWORD
	}

	private BookmarkExporter() {
	}

	public static void exportBookmarks() {
		export(BOOKMARKS_TYPE_DALRINEX[0], new File(AppPaths.getConfigDir(), EXPORT_FILE).getPath(), null, "UTF-8",
				ExportOption.EXCLUDE_USER_PASSWORD);
	}

	/** Writes the sites of folder (null: all) to path; false when the sites or the file cannot be had. */
	public static boolean export(String type, String path, SiteFolder folder, String encoding, ExportOption option) {
		BookmarkStore store = BookmarkStore.getInstance();
		if (store.password == null && !store.tryUnlock(true)) {
			log.warn("Bookmarks not exported: " + store.loadError);
			return false;
		}
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element top = doc.createElement("sites");
			top.setAttribute("type", type);
			doc.appendChild(top);
			write(doc, top, folder != null ? folder : store.getRoot(), option == ExportOption.INCLUDE_USER_PASSWORD);
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
			File file = new File(path);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			try (OutputStream out = new FileOutputStream(file)) {
				transformer.transform(new DOMSource(doc), new StreamResult(out));
			}
			return true;
		} catch (IOException e) {
			log.error("Cannot export the bookmarks to " + path + ": " + e.getMessage(), e);
		} catch (Exception e) {
			log.error("Cannot export the bookmarks to " + path + ": " + e.getMessage(), e);
		}
		return false;
	}

	private static void write(Document doc, Element element, SiteFolder folder, boolean secrets) {
		for (Object child : folder.getChildren()) {
			if (child instanceof SiteFolder) {
				Element e = doc.createElement("folder");
				e.setAttribute("name", ((SiteFolder) child).name);
				write(doc, e, (SiteFolder) child, secrets);
				element.appendChild(e);
			} else if (child instanceof SiteNode) {
				SiteNode node = (SiteNode) child;
				Element e = doc.createElement("site");
				for (String key : node.keys()) {
					boolean secret = key.toLowerCase().endsWith("password") || key.equals("user");
					Element entry = doc.createElement("entry");
					entry.setAttribute("key", key);
					entry.setTextContent(secret && !secrets ? "" : node.get(key));
					e.appendChild(entry);
				}
				element.appendChild(e);
			}
		}
	}
}
