package unnamed;

public final class MiscUtil {
	private MiscUtil() {
	}

	/** The integer in text, or def when text holds none. */
	public static int parseIntOrDefault(String text, int def) {
		try {
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}
}
