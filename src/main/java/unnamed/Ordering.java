package unnamed;

import java.util.Vector;

/**
 * A rule that puts some queue rows first: PRIORITY holds the name patterns ("*.txt", "*.log") of
 * the files transferred with higher priority; the extensions of the filters dialog's priority list
 * count too.
 */
public final class Ordering {
	public static final Ordering PRIORITY = new Ordering();

	/** Name patterns; * stands for any run of characters, ? for one. Case is ignored. */
	public final Vector<String> patterns = new Vector<String>();

	public boolean appliesTo(String key) {
		if (key == null) {
			return false;
		}
		if (FilterRules.getInstance().isPriority(key)) {
			return true;
		}
		synchronized (patterns) {
			for (int i = 0; i < patterns.size(); i++) {
				if (matches(patterns.get(i), key)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean matches(String pattern, String name) {
		StringBuilder re = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '*') {
				re.append(".*");
			} else if (c == '?') {
				re.append('.');
			} else {
				re.append(java.util.regex.Pattern.quote(String.valueOf(c)));
			}
		}
		return java.util.regex.Pattern.compile(re.toString(), java.util.regex.Pattern.CASE_INSENSITIVE).matcher(name).matches();
	}
}
