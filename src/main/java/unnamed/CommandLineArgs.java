package unnamed;

import org.apache.commons.cli.CommandLine;

/**
 * A parsed command line: the options given and their values (commons-cli's CommandLine).
 */
public class CommandLineArgs {
    private final CommandLine line;

    CommandLineArgs(CommandLine line) {
        this.line = line;
    }

    public boolean has(String name) {
        return line.hasOption(name);
    }

    public boolean hasOption(String name) {
        return has(name);
    }

    /** The option's value, or null when it is absent or has none. */
    public String get(String name) {
        return line.getOptionValue(name);
    }

    public String getValue(String name) {
        return get(name);
    }

    public String[] getValues(String name) {
        return line.getOptionValues(name);
    }
}
