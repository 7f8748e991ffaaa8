package unnamed;

/**
 * Parses a command line against a set of options.
 */
public interface ArgParser {

    /** Parses strictly: an option the builder does not hold is refused. */
    CommandLineArgs parse(ArgParserBuilder options, String[] args) throws ArgParseException;

    /**
     * With lenient true, a token the builder does not know is kept as a plain argument and parsing
     * goes on, so the known options are found wherever they stand; with false it is refused.
     */
    CommandLineArgs parse(ArgParserBuilder options, String[] args, boolean lenient)
            throws ArgParseException;
}
