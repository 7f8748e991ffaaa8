/*
 * Defines the command-line options for the deploy tool and decides where the deploy config path
 * and config directory come from. For both values, a non-blank environment variable wins over the
 * matching command-line option. Null is returned when neither is set.
 */
package unnamed;

import dalrinex.common.Commander;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * CLI options for MCP deploy.
 *
 */
public final class DeployCli {
    public static final String OPT_DEPLOY_CONFIG = "deployConfig";
    public static final String ENV_MCP_DEPLOY_CONFIG = "DALRINEX_MCP_DEPLOY_CONFIG";
    public static final String ENV_CONFIG_DIR = "DALRINEX_CONFIG_DIR";

    private static final DefaultParser parser = new DefaultParser();

    public static CommandLine parseArgs(final String[] args)
            throws ParseException {
        final Options options = new Options();
        // OptionBuilder keeps its settings in static state until create() is called, so these
        // calls must stay together and in this order.
        OptionBuilder.withLongOpt(OPT_DEPLOY_CONFIG);
        OptionBuilder.withArgName("PATH_TO_DALRINEX_DEPLOY_JSON");
        OptionBuilder.withDescription("Path to dalrinex-deploy.json at {workspaceRoot}");
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create());
        options.addOption(Commander.commonOptions());
        // Passing false for stopAtNonOption makes an unrecognised option fail with ParseException
        // instead of being kept as a plain argument.
        return DeployCli.parser.parse(options, args, false);
    }

    public static String getDeployConfig(final CommandLine args) {
        // An environment value of only spaces counts as unset, so the command-line option is used
        // instead.
        final String fromEnv = nonBlank(System.getenv(
                DeployCli.ENV_MCP_DEPLOY_CONFIG));
        if (fromEnv != null) {
            return fromEnv;
        }
        if (args != null && args.hasOption(DeployCli.OPT_DEPLOY_CONFIG)) {
            return Commander.getOption(args,
                    DeployCli.OPT_DEPLOY_CONFIG);
        }
        return null;
    }

    public static String getConfigDir(final CommandLine args) {
        final String fromEnv = nonBlank(System.getenv(ENV_CONFIG_DIR));
        if (fromEnv != null) {
            return fromEnv;
        }
        if (args != null && args.hasOption(Commander.OPT_CONFIG_DIRECTORY)) {
            return Commander.getOption(args, Commander.OPT_CONFIG_DIRECTORY);
        }
        return null;
    }

    /**
     * Returns the trimmed value, or null when the value is null or holds only whitespace.
     */
    private static String nonBlank(final String value) {
        if (value == null || value.trim().length() == 0) {
            return null;
        }
        return value.trim();
    }
}
