package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Keeps stdout for the MCP protocol: anything else the program prints goes to the capture log,
 * and the detail log goes to log*.txt.* files in the config home.
 */
public final class ConsoleLog {
	private static OutputStream stdout = System.out;

	private ConsoleLog() {
	}

	public static synchronized void enableFileLogging(File logDir) throws IOException {
		stdout = new FileOutputStream(java.io.FileDescriptor.out);
		File capture = new File(logDir, McpLogFiles.captureLogFileName());
		System.setOut(new PrintStream(new FileOutputStream(capture, true), true, "UTF-8"));

		Logger root = Logger.getLogger("");
		for (Handler handler : root.getHandlers()) {
			root.removeHandler(handler);
		}
		FileHandler detail = new FileHandler(new File(logDir.getParentFile(), "log%u.txt.%g").getPath(), 5 * 1024 * 1024, 5, true);
		detail.setFormatter(new SimpleFormatter());
		root.addHandler(detail);
	}

	/** The real standard output, reserved for JSON-RPC. */
	public static synchronized OutputStream getStdout() {
		return stdout;
	}
}
