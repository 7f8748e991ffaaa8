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

	public static boolean isMac() {
		return isMacOs();
	}

	public static boolean isWindows() {
		return System.getProperty("os.name", "").startsWith("Windows");
	}

	public static boolean isLeftClick(java.awt.event.MouseEvent e) {
		return javax.swing.SwingUtilities.isLeftMouseButton(e);
	}

	/** Whether the press or release opens a pop-up menu (the right button on most desktops). */
	public static boolean isPopupTrigger(java.awt.event.MouseEvent e) {
		return e.isPopupTrigger();
	}

	/** Opens the shell in dir on macOS: the shell names a terminal application (Terminal). */
	public static Process launchMacShell(String shell, String args, File dir, String[] env) throws IOException {
		return launchShell("open -a " + quote(shell), args + " " + quote(dir.getPath()), null, env);
	}

	/** Opens the shell (e.g. cmd.exe with /c start cmd.exe) in dir on Windows. */
	public static Process launchWindowsShell(String shell, String args, File dir, String[] env) throws IOException {
		return launchShell(shell, args, dir, env);
	}

	/** Starts the shell program with its arguments in dir (none: the current folder). */
	public static Process launchShell(String shell, String args, File dir, String[] env) throws IOException {
		List<String> words = split(quote(shell) + " " + (args == null ? "" : args));
		ProcessBuilder builder = new ProcessBuilder(words).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
		if (dir != null) {
			builder.directory(dir);
		}
		if (env != null) {
			for (String pair : env) {
				int eq = pair.indexOf('=');
				builder.environment().put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		log.info("Run " + words + " in " + dir);
		return builder.start();
	}

	private static String quote(String word) {
		return word.indexOf(' ') >= 0 && !word.startsWith("\"") ? "\"" + word + "\"" : word;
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
