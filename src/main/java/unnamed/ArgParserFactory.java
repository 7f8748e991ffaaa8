package unnamed;

import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.ParseException;

/**
 * The command line parser: commons-cli's DefaultParser (long options as --name value or
 * --name=value).
 */
public class ArgParserFactory implements ArgParser {

    @Override
    public CommandLineArgs parse(ArgParserBuilder options, String[] args) throws ArgParseException {
        return parse(options, args, false);
    }

    @Override
    public CommandLineArgs parse(ArgParserBuilder options, String[] args, boolean lenient)
            throws ArgParseException {
        try {
            return new CommandLineArgs(new DefaultParser().parse(options, null,
                    lenient ? DefaultParser.NonOptionAction.SKIP : DefaultParser.NonOptionAction.THROW,
                    args));
        } catch (ParseException e) {
            throw new ArgParseException(e);
        }
    }
}
