package unnamed;

/**
 * A program files are opened with, and which files: the file-name pattern it was set for.
 */
public class ReportHandler {
	/** Which files the handler opens. */
	public final Matcher matcher;
	public final ProgramEntry program;

	public ReportHandler(String pattern, ProgramEntry program) {
		this.matcher = new Matcher(pattern);
		this.program = program;
	}

	/** A file-name glob, such as *.sync, matched against a file's name. */
	public static final class Matcher {
		private final String pattern;

		Matcher(String pattern) {
			this.pattern = pattern;
		}

		public boolean matches(FileEntry file) {
			return file != null && GlobMatcher.withSeparator("/").matches(pattern, file.getName(), false);
		}
	}
}
