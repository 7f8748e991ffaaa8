/*
 * Starts a stdio MCP server session from the command line. It prepares portable application
 * directories, parses arguments with DeployCli, optionally sets the config directory, and switches
 * logging to files under the base directory. It then sets up shared state (TaskRunner, McpStartup,
 * Commander, date formats, a queue model), requires a deploy config with at least one profile, and
 * hands that file and the runner to McpStdioServer. Any failure is logged and ends the process
 * with exit code 1.
 */
package dalrinex.mcp;

import dalrinex.common.Commander;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.ParseException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import unnamed.AppDirs;
import unnamed.McpLogFiles;
import unnamed.ConfigLoader;
import unnamed.ConsoleLog;
import unnamed.DateFormats;
import unnamed.AppContext;
import unnamed.DeployCli;
import unnamed.McpStartup;
import unnamed.McpStdioServer;
import unnamed.SortableTableModel;
import unnamed.TaskRunner;

public final class CommanderMcpMain {

    private static final Log log = LogFactory.getLog(CommanderMcpMain.class);

    private CommanderMcpMain() {
    }

    public static void main(String[] args) {
        // Stays 0 when runSession returns normally; System.exit is then skipped and main simply
        // returns.
        int exitCode = 0;
        try {
            AppDirs.setMode(1);
            AppDirs.createDirs();
            AppDirs.setPortable(true);

            CommandLine cli;
            try {
                cli = DeployCli.parseArgs(args);
            } catch (ParseException e) {
                throw new ConfigLoader.ConfigException("config_invalid", e.getMessage());
            }

            String configDir = DeployCli.getConfigDir(cli);
            // A null, empty or whitespace-only value keeps the default directory. Only a leading
            // tilde is rejected, since nothing here expands it.
            if (configDir != null && configDir.trim().length() > 0) {
                if (configDir.startsWith("~")) {
                    throw new ConfigLoader.ConfigException("config_invalid", "configDir must be absolute (no ~)");
                }
                AppDirs.setConfigDir(configDir);
            }

            // Logging moves to files only after the config directory is settled.
            File logDir = McpLogFiles.ensureLogDir(AppDirs.getBaseDir());
            ConsoleLog.enableFileLogging(logDir);
            log.info("MCP stdio capture: " + new File(logDir, McpLogFiles.captureLogFileName()).getAbsolutePath());
            log.info("MCP audit log: " + new File(logDir, McpLogFiles.auditLogFileName()).getAbsolutePath());
            File csvFile = SortableTableModel.getLogFile();
            if (csvFile != null) {
                log.info("MCP transfer CSV: " + csvFile.getAbsolutePath());
            }

            TaskRunner runner = new TaskRunner();
            McpStartup.configure(true, runner.state);
            Commander.initialize();
            DateFormats.reload();
            // A queue model is created only when none is set yet.
            if (AppContext.getInstance().queueModel == null) {
                AppContext.getInstance().queueModel = new SortableTableModel();
            }

            String deployConfigPath = DeployCli.getDeployConfig(cli);
            if (deployConfigPath == null || deployConfigPath.trim().length() == 0) {
                throw new ConfigLoader.ConfigException("config_required", "--deployConfig is required");
            }
            // The config is loaded here only to fail early; the server receives the file path, not
            // this loaded result.
            ConfigLoader.LoadedConfig loaded = ConfigLoader.load(new File(deployConfigPath));
            if (loaded.profiles.entries.isEmpty()) {
                throw new ConfigLoader.ConfigException("config_invalid", "No profiles defined");
            }

            McpStdioServer server = new McpStdioServer(new File(deployConfigPath), runner);
            server.runSession();
        } catch (ConfigLoader.ConfigException e) {
            log.error("MCP startup config error: " + e.code, e);
            exitCode = 1;
        } catch (Exception e) {
            log.error("MCP startup failed", e);
            exitCode = 1;
        }
        if (exitCode != 0) {
            System.exit(exitCode);
        }
    }
}
