package unnamed;

import java.io.File;

/**
 * Makes one path or URL of an option's values: the values joined with spaces (a path with spaces
 * split by the shell), a local path made absolute. Null when there is no value.
 */
public final class PathResolver {
	private PathResolver() {
	}

	public static String resolve(String[] values) {
		if (values == null || values.length == 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (values[i] == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(values[i]);
		}
		String value = sb.toString().trim();
		if (value.length() == 0) {
			return null;
		}
		if (value.indexOf("://") > 0) {
			return value;
		}
		return new File(value).getAbsolutePath();
	}
}
