package unnamed;

/**
 * Joins fields into one line of a character-separated file. A field holding the separator, a quote
 * or a line break is quoted, and its quotes are doubled.
 */
public class CsvFormatter {
	/** The transfer report's format. */
	public static final CsvFormatter REPORT = new CsvFormatter(';');

	private final char separator;

	public CsvFormatter(char separator) {
		this.separator = separator;
	}

	public String format(String[] fields) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			String f = fields[i] != null ? fields[i] : "";
			if (f.indexOf(separator) >= 0 || f.indexOf('"') >= 0 || f.indexOf('\n') >= 0 || f.indexOf('\r') >= 0) {
				sb.append('"').append(f.replace("\"", "\"\"")).append('"');
			} else {
				sb.append(f);
			}
		}
		return sb.toString();
	}
}
