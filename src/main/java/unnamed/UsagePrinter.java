package unnamed;

import org.apache.commons.cli.HelpFormatter;

/**
 * Prints the usage of a command and its options to standard output (commons-cli's HelpFormatter).
 */
@SuppressWarnings("deprecation")
public class UsagePrinter {

    /** With autoUsage, a "usage:" line listing the options comes first. */
    public void print(String command, ArgParserBuilder options, boolean autoUsage) {
        new HelpFormatter().printHelp(command, options, autoUsage);
    }
}
