package unnamed;

import org.apache.commons.cli.ParseException;

/**
 * A command line that does not fit its options: commons-cli's ParseException under the name the
 * callers use.
 */
public class ArgParseException extends ParseException {
    private static final long serialVersionUID = 1L;

    public ArgParseException(String message) {
        super(message);
    }

    public ArgParseException(ParseException cause) {
        super(cause.getMessage());
        initCause(cause);
    }
}
