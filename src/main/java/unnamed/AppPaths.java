package unnamed;

import java.io.File;

/**
 * Where the program keeps its configuration, logs and reports. The command line, the MCP server
 * and the desktop window all read their folders here; AppDirs is the same class under the name the
 * desktop and MCP code use.
 */
public class AppPaths {
	/** Mode 1: the configuration folder in the user's home folder. */
	private static int mode = 1;
	private static boolean commandLine;
	private static boolean portable;
	private static File configDir;

	public static void setup(int configOrUserDirectory) {
		mode = configOrUserDirectory;
	}

	public static void setMode(int configOrUserDirectory) {
		setup(configOrUserDirectory);
	}

	public static void setup(boolean isCommandLine) {
		commandLine = isCommandLine;
	}

	public static void setPortable(boolean isPortable) {
		portable = isPortable;
	}

	/** Switches the configuration folder, creating it when it does not exist. */
	public static void setup(String dir) {
		configDir = new File(dir).getAbsoluteFile();
		createDirs();
	}

	public static void setConfigDir(String dir) {
		setup(dir);
	}

	public static void load() {
		createDirs();
	}

	public static void createDirs() {
		getConfigDir().mkdirs();
		getLogDir().mkdirs();
	}

	public static File getConfigDir() {
		if (configDir == null) {
			String home = System.getenv("DALRINEX_CONFIG_HOME");
			configDir = home != null && home.trim().length() > 0 ? new File(home)
					: new File(System.getProperty("user.home"), ".dalrinex");
		}
		return configDir;
	}

	public static File getConfigHome() {
		return getConfigDir();
	}

	public static File getBaseDir() {
		return getConfigDir();
	}

	public static File getAppDir() {
		return getConfigDir();
	}

	public static File getLogDir() {
		return new File(getConfigDir(), "logs");
	}

	public static File getLogDirectory() {
		return getLogDir();
	}

	public static File logDir() {
		return getLogDir();
	}

	public static File reportDir() {
		File dir = new File(getConfigDir(), "reports");
		dir.mkdirs();
		return dir;
	}

	public static File policiesFile() {
		return new File(getConfigDir(), "policies.xml");
	}

	public static boolean isCommandLine() {
		return commandLine;
	}
}
