package unnamed;

import org.apache.commons.cli.Option;

/**
 * One command line option: a commons-cli Option, made by OptionDefs.
 */
public class OptionSpec extends Option {
    private static final long serialVersionUID = 1L;

    OptionSpec(Option option) {
        super(option.getOpt(), option.getLongOpt(), option.hasArg(), option.getDescription());
        setArgName(option.getArgName());
        setArgs(option.getArgs());
        setOptionalArg(option.hasOptionalArg());
        setRequired(option.isRequired());
    }
}
