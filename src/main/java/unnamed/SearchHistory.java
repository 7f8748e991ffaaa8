/*
 * Lazily loads one shared copy of the user's recent entries and writes it back on demand.
 * getInstance creates the instance and reads the file once; later callers share the same public
 * fields and lists. Each list is stored as numbered keys (search.path.0, search.path.1 and so on),
 * and save rewrites the whole file, keeping at most the newest MAX entries of each list.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * What the user last entered, kept in history.properties in the configuration folder: the site,
 * remote folder, category and auto-run choice of the bookmark sync, and the folders, names and
 * texts searched for.
 */
public class SearchHistory {
	private static final Log log = LogFactory.getLog(SearchHistory.class);
	private static final int MAX = 20;
	/**
	 * Created and filled from the file on the first getInstance call only.
	 */
	private static SearchHistory instance;

	public String siteId;
	public String remotePath;
	public String category;
	public boolean autoRun = false;
	public List paths = new ArrayList();
	public List names = new ArrayList();
	public List findTexts = new ArrayList();

	public static synchronized SearchHistory getInstance() {
		if (instance == null) {
			instance = new SearchHistory();
			instance.read();
		}
		return instance;
	}

	public boolean isAutoRun() {
		return autoRun;
	}

	/** The result columns a search shows: name, size, type and modified, and on a site the permissions too. */
	public int columnCount(boolean local) {
		return local ? BaseTableModel.COLUMN_NAMES.length - 1 : BaseTableModel.COLUMN_NAMES.length;
	}

	static File getFile() {
		return new File(AppPaths.getConfigDir(), "history.properties");
	}

	private void read() {
		File file = getFile();
		// With no file, the defaults stay: null sync fields, autoRun false, empty lists.
		if (!file.exists()) {
			return;
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (IOException e) {
			log.warn("Cannot read " + file + ": " + e.getMessage());
			// Fields are set only after a successful load, so a failed read leaves every default
			// untouched.
			return;
		}
		siteId = props.getProperty("sync.siteId");
		remotePath = props.getProperty("sync.remotePath");
		category = props.getProperty("sync.category");
		autoRun = Boolean.parseBoolean(props.getProperty("sync.autoRun", "false"));
		readList(props, "search.path", paths);
		readList(props, "search.name", names);
		readList(props, "search.text", findTexts);
	}

	private static void readList(Properties props, String key, List list) {
		// Reading stops at the first missing index, so keys .0, .1 and .3 give only two entries.
		for (int i = 0; props.getProperty(key + "." + i) != null; i++) {
			list.add(props.getProperty(key + "." + i));
		}
	}

	private static void writeList(Properties props, String key, List list) {
		// Only the newest MAX entries are written, renumbered from 0; with 25 entries, from is 5
		// and items 5 to 24 become keys .0 to .19. The list in memory is not trimmed.
		int from = Math.max(0, list.size() - MAX);
		for (int i = from; i < list.size(); i++) {
			props.setProperty(key + "." + (i - from), String.valueOf(list.get(i)));
		}
	}

	public synchronized void save() {
		Properties props = new Properties();
		// Null fields are left out, so a later read returns null for them again.
		if (siteId != null) {
			props.setProperty("sync.siteId", siteId);
		}
		if (remotePath != null) {
			props.setProperty("sync.remotePath", remotePath);
		}
		if (category != null) {
			props.setProperty("sync.category", category);
		}
		props.setProperty("sync.autoRun", String.valueOf(autoRun));
		writeList(props, "search.path", paths);
		writeList(props, "search.name", names);
		writeList(props, "search.text", findTexts);
		File file = getFile();
		// Creates the configuration folder on first save; if that fails, opening the file throws
		// and the error is logged.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, "History");
		} catch (IOException e) {
			log.error("Cannot save " + file + ": " + e.getMessage());
		}
	}
}
