/*
 * Builds a commons-cli Options with three long options that take no argument and twenty that take
 * one value each. It then parses args with DefaultParser, which throws ParseException for an
 * unknown option or a missing value.
 */
package unnamed;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/** Parses a transfer command line with the options Commander gives copy, move, delete and sync. */
final class CliArgs {
	static final String[] FLAGS = { "dryRun", "siteLocalSite", "help" };
	static final String[] VALUES = { "action", "configDir", "mirrorDir", "includeSubDir", "followSymLink",
			"caseSensitive", "deleteUnnessary", "ignoreDate", "compareContent", "overwriteWhenMirror",
			"includePattern", "excludePattern", "lastModifiedWithin", "threadNumber", "sourceSite", "sourceFile",
			"sourceDir", "targetSite", "targetFile", "targetDir" };

	static CommandLine parse(String... args) throws ParseException {
		Options builder = new Options();
		for (String flag : FLAGS) {
			// OptionBuilder keeps its settings in static state that create uses and then resets,
			// so each option is configured and created before the next.
			OptionBuilder.withLongOpt(flag);
			builder.addOption(OptionBuilder.create());
		}
		for (String name : VALUES) {
			OptionBuilder.withLongOpt(name);
			OptionBuilder.withArgName(name);
			OptionBuilder.hasArg();
			builder.addOption(OptionBuilder.create());
		}
		// The Options are rebuilt on every call, so each parse starts from the same set.
		return new DefaultParser().parse(builder, args);
	}
}
