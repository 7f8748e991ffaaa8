package unnamed;

/**
 * The options every start of the desktop window takes (--configDir), and reading option values:
 * OptionHelper under the name the desktop window uses.
 */
public final class CliDefaults {
	private CliDefaults() {
	}

	public static OptionSpec defaults() {
		return OptionHelper.commonOptions();
	}

	public static String getOption(CommandLineArgs args, String name) {
		return OptionHelper.getOption(args, name);
	}
}
