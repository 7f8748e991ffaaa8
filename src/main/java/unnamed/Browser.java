package unnamed;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** The desktop's own programs: the web browser for a page, a command line for a program. */
public class Browser {
	private static final Log log = LogFactory.getLog(Browser.class);

	public static final String SYSTEM_LINE_SEPARATOR = System.lineSeparator();

	public static boolean isMacOs() {
		return System.getProperty("os.name", "").startsWith("Mac");
	}

	/** Whether the desktop needs the program's own handling of dialogs (macOS): kept raised, native choosers. */
	public static boolean isSupported() {
		return isMacOs();
	}

	/** Shows url in the desktop's web browser; xdg-open where Java has no browse support. */
	public static void open(String url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
			} else {
				new ProcessBuilder("xdg-open", url).start();
			}
		} catch (Exception e) {
			log.error("Cannot open " + url + ": " + e.getMessage());
		}
	}

	public static void openUrl(String url) {
		open(url);
	}

	/**
	 * Starts command in dir (none: the current folder) with the extra environment env ("NAME=value").
	 * Each "%file" in the command stands for the files' paths; without one the paths are appended.
	 * Double quotes group words that hold spaces.
	 */
	public static Process execute(String command, String dir, String[] env, File[] files) throws IOException {
		List<String> args = new ArrayList<String>();
		boolean used = false;
		for (String word : split(command)) {
			if (word.equals("%file")) {
				for (File file : files) {
					args.add(file.getPath());
				}
				used = true;
			} else if (word.contains("%file")) {
				args.add(word.replace("%file", files[0].getPath()));
				used = true;
			} else {
				args.add(word);
			}
		}
		if (!used) {
			for (File file : files) {
				args.add(file.getPath());
			}
		}
		ProcessBuilder builder = new ProcessBuilder(args).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
		if (dir != null && !dir.trim().equals("")) {
			builder.directory(new File(dir));
		}
		if (env != null) {
			Map<String, String> environment = builder.environment();
			for (String pair : env) {
				int eq = pair.indexOf('=');
				environment.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		log.info("Run " + args);
		return builder.start();
	}

	private static List<String> split(String command) {
		List<String> words = new ArrayList<String>();
		StringBuilder word = new StringBuilder();
		boolean quoted = false;
		boolean any = false;
		for (char c : command.trim().toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				any = true;
			} else if (Character.isWhitespace(c) && !quoted) {
				if (any) {
					words.add(word.toString());
				}
				word.setLength(0);
				any = false;
			} else {
				word.append(c);
				any = true;
			}
		}
		if (any) {
			words.add(word.toString());
		}
		return words;
	}
}
