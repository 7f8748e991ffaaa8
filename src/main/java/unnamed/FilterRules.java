package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The rules kept per file name: the programs a file is opened with, first one first. They are
 * stored in filters.properties in the configuration folder as name.index.field=value.
 */
public class FilterRules {
	private static final Log log = LogFactory.getLog(FilterRules.class);
	private static FilterRules instance;

	/** File name to its Vector of ProgramEntry. */
	public Map<String, Vector> rulesByName = new TreeMap<String, Vector>();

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
		File file = getFile();
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, "Programs to open files with");
		} catch (IOException e) {
			log.error("Cannot save " + file + ": " + e.getMessage());
		}
	}
}
