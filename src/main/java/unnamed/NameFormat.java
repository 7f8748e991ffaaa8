package unnamed;

/**
 * Names as the dialogs show them: bucket names, their S3 host names, and the storage classes of
 * the x-amz-storage-class header (header value "REDUCED_REDUNDANCY" shown as "Reduced Redundancy").
 */
public final class NameFormat {
	/** Header value and shown name of each storage class. */
	static final String[][] STORAGE_CLASSES = {
			{ "STANDARD", "Standard" },
			{ "REDUCED_REDUNDANCY", "Reduced Redundancy" },
			{ "STANDARD_IA", "Standard-IA" },
			{ "ONEZONE_IA", "One Zone-IA" },
			{ "INTELLIGENT_TIERING", "Intelligent-Tiering" },
			{ "GLACIER_IR", "Glacier Instant Retrieval" },
			{ "GLACIER", "Glacier" },
			{ "DEEP_ARCHIVE", "Glacier Deep Archive" } };

	private static final String S3_HOST = ".s3.amazonaws.com";

	private NameFormat() {
	}

	/** A bucket's name for a headline: the name without the slashes of its path. */
	public static String toDisplayName(String bucket) {
		if (bucket == null) {
			return "";
		}
		String name = bucket;
		while (name.startsWith("/")) {
			name = name.substring(1);
		}
		while (name.endsWith("/")) {
			name = name.substring(0, name.length() - 1);
		}
		return name;
	}

	public static String formatBucket(String bucket) {
		return toDisplayName(bucket);
	}

	/** The S3 host names of the buckets ("photos" gives "photos.s3.amazonaws.com"); none for null. */
	public static String[] format(String[] bucketNames) {
		if (bucketNames == null) {
			return new String[0];
		}
		String[] names = new String[bucketNames.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = toDisplayName(bucketNames[i]) + S3_HOST;
		}
		return names;
	}

	/** A storage class as typed, in the form of a header value: " standard-ia " gives "STANDARD_IA". */
	public static String normalize(String value) {
		if (value == null) {
			return null;
		}
		return value.trim().toUpperCase().replace(' ', '_').replace('-', '_');
	}

	/** Whether the value is a storage class header value. */
	public static boolean isEncoded(String value) {
		for (String[] c : STORAGE_CLASSES) {
			if (c[0].equals(value)) {
				return true;
			}
		}
		return false;
	}

	/** The shown name of a storage class header value; other values unchanged. */
	public static String decode(String value) {
		String code = normalize(value);
		for (String[] c : STORAGE_CLASSES) {
			if (c[0].equals(code)) {
				return c[1];
			}
		}
		return value;
	}

	/** The header value of a storage class given by its shown name or its value; other text unchanged. */
	public static String encode(String value) {
		if (value == null) {
			return null;
		}
		for (String[] c : STORAGE_CLASSES) {
			if (c[1].equalsIgnoreCase(value.trim())) {
				return c[0];
			}
		}
		String code = normalize(value);
		return isEncoded(code) ? code : value;
	}

	/** The shown names of the storage classes, in the order of STORAGE_CLASSES. */
	public static String[] storageClassNames() {
		String[] names = new String[STORAGE_CLASSES.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = STORAGE_CLASSES[i][1];
		}
		return names;
	}
}
