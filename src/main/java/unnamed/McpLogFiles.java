package unnamed;

import java.io.File;

/**
 * Names and folder of the MCP server's own logs: the audit log (one JSON line per tool call) and
 * the capture of everything written to stdout besides the protocol.
 */
public final class McpLogFiles {
	private McpLogFiles() {
	}

	/** The MCP log folder under the given base folder, created when missing. */
	public static File ensureLogDir(File base) {
		File dir = new File(base, "mcp");
		dir.mkdirs();
		return dir;
	}

	public static String auditLogFileName() {
		return "mcp-audit.log";
	}

	public static String captureLogFileName() {
		return "mcp-stdio-capture.log";
	}
}
