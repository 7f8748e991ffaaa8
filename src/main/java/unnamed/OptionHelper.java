package unnamed;

/**
 * The options every command line action shares, and reading option values.
 */
public final class OptionHelper {
    public static final String OPT_CONFIG_DIRECTORY = "configDir";

    private OptionHelper() {
    }

    /** --configDir DIR: the configuration folder to use instead of the default one. */
    public static OptionSpec commonOptions() {
        OptionDefs.start(OPT_CONFIG_DIRECTORY);
        OptionDefs.value("Directory");
        OptionDefs.description("Absolute path of the configuration directory (sites, settings, logs)");
        OptionDefs.finish();
        return OptionDefs.build();
    }

    /**
     * The value of an option that may hold a path or text: trimmed, and without one pair of quotes
     * around it that a shell left in place. Null when the option is absent.
     */
    public static String getOption(CommandLineArgs args, String name) {
        String value = args.get(name);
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
