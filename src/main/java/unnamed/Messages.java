/*
 * Looks up keys in the resources/bundle/strings bundle and fills {0}-style parameters with a
 * single shared MessageFormat, whose locale setLocale changes for all later calls. Before lookup,
 * keys are trimmed and each whitespace character becomes an underscore. When a key is missing, the
 * original key text itself is returned, or used as the pattern.
 */
package unnamed;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public final class Messages {

	public static String PRO_PREFIX = "(PRO) ";
	public static String ENTERPRISE_PREFIX = "(Enterprise) ";

	private static MessageFormat formatter = new MessageFormat("");

	public static void setLocale(Locale l) {
		formatter.setLocale(l);
	}

	/**
	 * Looks up key in resource bundle and performs substitution of parameters {0}, {1}, etc.
	 */
	public static String formatMessage(String key, Object... arguments) {
		String msg = key;
		try {
			// Example: " save file " becomes "save_file"; msg still holds the untransformed key
			// for the fallback below.
			key = key.trim().replaceAll("\\s", "_");
			formatter.applyPattern(ResourceBundle.getBundle("resources/bundle/strings").getString(key));
			msg = formatter.format(arguments);
		} catch(Exception e) {
			System.out.println("Missing translation: " + key);
			try {
				// The raw key serves as the pattern, so placeholders in it are still filled; if it
				// is not a valid pattern, the raw key is returned unformatted.
				formatter.applyPattern(msg);
				msg = formatter.format(arguments);
			} catch(Exception ee) {
				System.out.println("Wrong translation template: " + key);
			}
		}
		return msg;
	}

	public static String translate(String key) {
		if(key == null) return null;
		String msg = key;
		try {
			key = key.trim().replaceAll("\\s", "_");
			msg = ResourceBundle.getBundle("resources/bundle/strings").getString(key);
		} catch(Exception e) {
			// Retries in resources/bundle/backup; if that fails too, the original untrimmed key is
			// returned.
			try {
				key = key.trim().replaceAll("\\s", "_");
				msg = ResourceBundle.getBundle("resources/bundle/backup").getString(key);
			} catch(Exception ee) {
				System.out.println("Missing translation: " + key);
				ee.printStackTrace();
			}
		}
		return msg;
	}

	/** Returns true when the string is neither null nor blank. */
	public static boolean isNotBlank(String string) {
		if((string == null) || string.trim().equals("")) {
			return false;
		}
		else return true;
	}

}
