package unnamed;

/** Parses a transfer command line with the options Commander gives copy, move, delete and sync. */
final class CliArgs {
	static final String[] FLAGS = { "dryRun", "siteLocalSite", "help" };
	static final String[] VALUES = { "action", "configDir", "mirrorDir", "includeSubDir", "followSymLink",
			"caseSensitive", "deleteUnnessary", "ignoreDate", "compareContent", "overwriteWhenMirror",
			"includePattern", "excludePattern", "lastModifiedWithin", "threadNumber", "sourceSite", "sourceFile",
			"sourceDir", "targetSite", "targetFile", "targetDir" };

	static CommandLineArgs parse(String... args) throws ArgParseException {
		ArgParserBuilder builder = new ArgParserBuilder();
		for (String flag : FLAGS) {
			OptionDefs.start(flag);
			builder.add(OptionDefs.build());
		}
		for (String name : VALUES) {
			OptionDefs.start(name);
			OptionDefs.value(name);
			OptionDefs.finish();
			builder.add(OptionDefs.build());
		}
		return new ArgParserFactory().parse(builder, args);
	}
}
