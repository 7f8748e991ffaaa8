package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

/**
 * Small text helpers: reading numbers, flags and strings with a fallback, the "key=value,..."
 * option strings of queue items, joining, padding and relative paths.
 */
public final class NumberParser {
    private static long lastTime = System.currentTimeMillis();

    private NumberParser() {
    }

    /** The items' texts with the separator between them. */
    public static String join(List items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(items.get(i));
        }
        return sb.toString();
    }

    /** "true" or "false" in any case; anything else, or null, gives def. */
    public static boolean parseBoolean(String value, boolean def) {
        if (value != null) {
            if (value.trim().equalsIgnoreCase("true")) {
                return true;
            }
            if (value.trim().equalsIgnoreCase("false")) {
                return false;
            }
        }
        return def;
    }

    public static int parseInt(String value, int def) {
        try {
            return value != null ? Integer.parseInt(value.trim()) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static short parseShort(String value, short def) {
        try {
            return value != null ? Short.parseShort(value.trim()) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long parseLong(String value, long def) {
        try {
            return value != null ? Long.parseLong(value.trim()) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** A value written by encode, decoded; def when null. */
    public static String parseString(String value, String def) {
        if (value == null) {
            return def;
        }
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }

    /** Makes a value safe inside an option string (no "," or "="); parseString reads it back. */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /** Splits "key=value,key=value" into a map; the values stay encoded. */
    public static HashMap parseOptions(String options) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (options == null) {
            return map;
        }
        for (String pair : options.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1));
            }
        }
        return map;
    }

    /** The number in decimal, with leading zeros up to width digits. */
    public static String padNumber(long number, int width) {
        StringBuilder sb = new StringBuilder(Long.toString(number));
        while (sb.length() < width) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    /** Milliseconds since the previous call. */
    public static synchronized long elapsedTime() {
        long now = System.currentTimeMillis();
        long elapsed = now - lastTime;
        lastTime = now;
        return elapsed;
    }

    /** The path of file below root, without a leading separator; file's whole path otherwise. */
    public static String relativize(FileEntry root, FileEntry file) {
        String base = root.getPath();
        String path = file.getPath();
        if (base == null || path == null || !path.startsWith(base)) {
            return path;
        }
        String rest = path.substring(base.length());
        boolean atSeparator = base.endsWith("/") || base.endsWith("\\") || rest.length() == 0
                || rest.charAt(0) == '/' || rest.charAt(0) == '\\';
        if (!atSeparator) {
            return path;
        }
        while (rest.startsWith("/") || rest.startsWith("\\")) {
            rest = rest.substring(1);
        }
        return rest;
    }
}
