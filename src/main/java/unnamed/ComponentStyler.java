package unnamed;

import java.text.DecimalFormat;

/**
 * Formatting and styling shared by the windows.
 */
public final class ComponentStyler {
	private ComponentStyler() {
	}

	/** Whether the two sites are the same server account. */
	public static boolean sameCacheMeta(CacheMeta a, CacheMeta b) {
		return a == b || (a != null && a.matches(b, true));
	}

	/** A size for people: bytes, KB, MB, GB or TB with at most two decimals. */
	public static String formatSize(long size) {
		String[] units = { "bytes", "KB", "MB", "GB", "TB" };
		double value = size;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return (unit == 0 ? String.valueOf(size) : new DecimalFormat("0.##").format(value)) + " " + units[unit];
	}
}
