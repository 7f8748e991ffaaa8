package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The rules kept per file name: the programs a file is opened with, first one first. They are
 * stored in filters.properties in the configuration folder as name.index.field=value. The same
 * file keeps the transfer filters (filter.* keys, one entry a line): the extensions sent as ASCII,
 * the extensions sent first, the extensions, file-name and folder-name patterns a transfer skips,
 * and the extra host names accepted for a server certificate.
 */
public class FilterRules {
	private static final Log log = LogFactory.getLog(FilterRules.class);
	private static FilterRules instance;

	/** File name to its Vector of ProgramEntry. */
	public Map<String, Vector> rulesByName = new TreeMap<String, Vector>();
	private List ascii = new ArrayList();
	private List priority = new ArrayList();
	private List extensionSkip = new ArrayList();
	private List fileSkip = new ArrayList();
	private List directorySkip = new ArrayList();
	private List hostnames = new ArrayList();

	public static synchronized FilterRules getInstance() {
		if (instance == null) {
			instance = new FilterRules();
			instance.read();
		}
		return instance;
	}

	public static FilterRules getSharedInstance() {
		return getInstance();
	}

	/** Reads the rules again from the file. */
	public static synchronized void load() {
		getInstance().read();
	}

	public Vector lookup(String name) {
		return rulesByName.get(name);
	}

	public List asciiFilter() {
		return ascii;
	}

	public void asciiFilter(List list) {
		ascii = new ArrayList(list);
	}

	public List priorityFilter() {
		return priority;
	}

	public void priorityFilter(List list) {
		priority = new ArrayList(list);
	}

	public List extensionSkipFilter() {
		return extensionSkip;
	}

	public void extensionSkipFilter(List list) {
		extensionSkip = new ArrayList(list);
	}

	public List fileSkipFilter() {
		return fileSkip;
	}

	public void fileSkipFilter(List list) {
		fileSkip = new ArrayList(list);
	}

	public List directorySkipFilter() {
		return directorySkip;
	}

	public void directorySkipFilter(List list) {
		directorySkip = new ArrayList(list);
	}

	public List hostnameFilter() {
		return hostnames;
	}

	public void hostnameFilter(List list) {
		hostnames = new ArrayList(list);
	}

	/**
	 * Whether a transfer leaves the entry out: a folder whose name a folder pattern matches, or a
	 * file whose extension is listed or whose name a file pattern matches (patterns are regular
	 * expressions for the whole name).
	 */
	public synchronized boolean skips(FileEntry entry) {
		String name = entry.getName();
		if (entry.isDirectory()) {
			return matchesAny(directorySkip, name);
		}
		return hasExtension(extensionSkip, name) || matchesAny(fileSkip, name);
	}

	/** Whether a file of this name goes in ASCII mode in auto mode: its extension is on the ASCII list. */
	public synchronized boolean isAscii(String name) {
		return hasExtension(ascii, name);
	}

	/** Whether a file of this name is transferred first: its extension is on the priority list. */
	public synchronized boolean isPriority(String name) {
		return hasExtension(priority, name);
	}

	/** Whether the name's extension is in the list (entries with or without the dot, any case). */
	private static boolean hasExtension(List extensions, String name) {
		int dot = name.lastIndexOf('.');
		String ext = dot >= 0 ? name.substring(dot + 1) : "";
		for (Object e : extensions) {
			String listed = String.valueOf(e).trim();
			if (listed.startsWith(".")) {
				listed = listed.substring(1);
			}
			if (listed.length() > 0 && listed.equalsIgnoreCase(ext)) {
				return true;
			}
		}
		return false;
	}

	private static boolean matchesAny(List patterns, String name) {
		for (Object p : patterns) {
			try {
				if (String.valueOf(p).length() > 0 && Pattern.matches(String.valueOf(p), name)) {
					return true;
				}
			} catch (PatternSyntaxException e) {
				log.warn("Bad filter pattern " + p + ": " + e.getMessage());
			}
		}
		return false;
	}

	static File getFile() {
		return new File(AppPaths.getConfigDir(), "filters.properties");
	}

	private void read() {
		rulesByName.clear();
		Properties props = new Properties();
		File file = getFile();
		if (!file.exists()) {
			return;
		}
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (IOException e) {
			log.warn("Cannot read " + file + ": " + e.getMessage());
			return;
		}
		ascii = readList(props, "filter.ascii");
		priority = readList(props, "filter.priority");
		extensionSkip = readList(props, "filter.skip.extension");
		fileSkip = readList(props, "filter.skip.file");
		directorySkip = readList(props, "filter.skip.directory");
		hostnames = readList(props, "filter.hostname");
		for (String key : props.stringPropertyNames()) {
			if (!key.endsWith(".name")) {
				continue;
			}
			String prefix = key.substring(0, key.length() - ".name".length());
			int dot = prefix.lastIndexOf('.');
			String fileName = prefix.substring(0, dot);
			int index = Integer.parseInt(prefix.substring(dot + 1));
			Vector programs = rulesByName.get(fileName);
			if (programs == null) {
				rulesByName.put(fileName, programs = new Vector());
			}
			programs.setSize(Math.max(programs.size(), index + 1));
			programs.set(index, new ProgramEntry(props.getProperty(key), props.getProperty(prefix + ".path", ""),
					props.getProperty(prefix + ".parameters", ""), Integer.parseInt(props.getProperty(prefix + ".mode", "0"))));
		}
	}

	private static List readList(Properties props, String key) {
		List list = new ArrayList();
		String value = props.getProperty(key, "");
		for (String line : value.split("\n")) {
			if (line.length() > 0) {
				list.add(line);
			}
		}
		return list;
	}

	private static void writeList(Properties props, String key, List list) {
		StringBuilder sb = new StringBuilder();
		for (Object item : list) {
			sb.append(item).append('\n');
		}
		props.setProperty(key, sb.toString());
	}

	public synchronized void save() {
		Properties props = new Properties();
		for (Map.Entry<String, Vector> rule : rulesByName.entrySet()) {
			for (int i = 0; i < rule.getValue().size(); i++) {
				ProgramEntry program = (ProgramEntry) rule.getValue().get(i);
				String prefix = rule.getKey() + "." + i;
				props.setProperty(prefix + ".name", program.name);
				props.setProperty(prefix + ".path", program.path == null ? "" : program.path);
				props.setProperty(prefix + ".parameters", program.parameters == null ? "" : program.parameters);
				props.setProperty(prefix + ".mode", String.valueOf(program.mode));
			}
		}
		writeList(props, "filter.ascii", ascii);
		writeList(props, "filter.priority", priority);
		writeList(props, "filter.skip.extension", extensionSkip);
		writeList(props, "filter.skip.file", fileSkip);
		writeList(props, "filter.skip.directory", directorySkip);
		writeList(props, "filter.hostname", hostnames);
		File file = getFile();
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, "Programs to open files with");
		} catch (IOException e) {
			log.error("Cannot save " + file + ": " + e.getMessage());
		}
	}
}
