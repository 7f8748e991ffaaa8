package unnamed;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

/**
 * The options every start of the desktop window takes (--configDir), and reading option values:
 * OptionHelper under the name the desktop window uses.
 */
public final class CliDefaults {
	private CliDefaults() {
	}

	public static Option defaults() {
		return OptionHelper.commonOptions();
	}

	public static String getOption(CommandLine args, String name) {
		return OptionHelper.getOption(args, name);
	}
}
