package unnamed;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * The set of options one command line is parsed against: commons-cli's Options.
 */
public class ArgParserBuilder extends Options {
    private static final long serialVersionUID = 1L;

    public ArgParserBuilder add(OptionSpec option) {
        addOption(option);
        return this;
    }

    /** An option added straight by its short and long name. */
    public ArgParserBuilder addFlag(String name, String longName, boolean hasValue, String description) {
        addOption(name, longName, hasValue, description);
        return this;
    }

    /** Adds the options every command line takes. */
    public ArgParserBuilder setDefaults(Option defaults) {
        addOption(defaults);
        return this;
    }
}
