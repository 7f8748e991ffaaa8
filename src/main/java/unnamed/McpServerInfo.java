/*
 * Collects the absolute paths of the config home, deploy config, workspace root, transfer report
 * and MCP log files into one JSON object for the show-info tool. Most values come from the loaded
 * config and AppDirs; the log paths are resolved against the directory McpLogFiles returns.
 */
package unnamed;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;

/**
 * Runtime facts about the MCP server's configuration and log files.
 */
public final class McpServerInfo
{
	public static final String MCP_SERVER_NAME = "dalrinex-commander-mcp";
	public static final String MCP_SERVER_VERSION = "1.0.0";

	public static final String TOOL_SHOW_INFO = "commander_show_info";

	static ObjectNode buildConfigInfo(ConfigLoader.LoadedConfig loaded)
	{
		ObjectNode data = JsonResponses.getMapper().createObjectNode();

		File configHome = AppDirs.getConfigHome();
		data.put("config_home", configHome.getAbsolutePath());
		data.put("deploy_config", loaded.configFile.getAbsolutePath());

		data.put("workspace_website_root", loaded.workspaceRoot.getAbsolutePath());

		File transferReport = SortableTableModel.getLogFile();
		// The transfer_report key is left out entirely when no log file is set, rather than
		// written as null.
		if (transferReport != null)
			data.put("transfer_report", transferReport.getAbsolutePath());

		// Both MCP log names resolve against this directory, so the audit and capture paths always
		// share one parent.
		File mcpLogs = McpLogFiles.ensureLogDir(configHome);
		data.put("mcp_audit_log", new File(mcpLogs, McpLogFiles.auditLogFileName()).getAbsolutePath());
		data.put("mcp_stdio_capture_log", new File(mcpLogs, McpLogFiles.captureLogFileName()).getAbsolutePath());
		// A glob pattern string built from the config home, not a checked file, so it names files
		// that may not exist yet.
		data.put("detail_logs_pattern", configHome.getAbsolutePath() + File.separator + "log*.txt.*");

		return data;
	}

}
