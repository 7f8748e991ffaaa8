package unnamed;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * The options every command line action shares, and reading option values.
 */
public final class OptionHelper {
    public static final String OPT_CONFIG_DIRECTORY = "configDir";

    private OptionHelper() {
    }

    /** --configDir DIR: the configuration folder to use instead of the default one. */
    public static Option commonOptions() {
        OptionBuilder.withLongOpt(OPT_CONFIG_DIRECTORY);
        OptionBuilder.withArgName("Directory");
        OptionBuilder.withDescription("Absolute path of the configuration directory (sites, settings, logs)");
        OptionBuilder.hasArg();
        return OptionBuilder.create();
    }

    /**
     * The value of an option that may hold a path or text: trimmed, and without one pair of quotes
     * around it that a shell left in place. Null when the option is absent.
     */
    public static String getOption(CommandLine args, String name) {
        String value = args.getOptionValue(name);
        if (value == null) {
            return null;
        }
        value = value.trim();
        if (value.length() >= 2 && (value.startsWith("\"") && value.endsWith("\"")
                || value.startsWith("'") && value.endsWith("'"))) {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }
}
