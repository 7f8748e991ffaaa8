/*
 * Offers string helpers: literal search and replace, splitting a command line into arguments with
 * double-quote grouping, two-digit hex conversion of byte arrays, and parsing comma-separated
 * key=value text with Guava's Splitter, where quoted values keep their commas.
 */
package unnamed;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class TextUtils {
	
	/**
	 * Commas between double quotes do not split, so quoted values may contain commas. Each parse
	 * takes a new matcher, which starts outside quotes.
	 */
	private static CharMatcher commaMatcher() {
		return new CharMatcher() {
			private boolean inQuotes = false;
			@Override
			public final boolean matches(char c) {				
				// The quote flips the state before the check, so a quote never splits, and every
				// comma inside an open quote is skipped.
				if('"' == c) inQuotes = !inQuotes;
				if(inQuotes) return false;
				if(',' == c) return true;
				return false;
			}
		};
	}
	
	/**
	 * find must be non-empty, because an empty match never advances i. Example: replacing "." with
	 * "-" in "a.b.c" gives "a-b-c".
	 */
	public static String replace(String text, String find, String replace) {
		int i = 0;
		int found = 0;
		StringBuilder sb = new StringBuilder();
		while ((found = text.indexOf(find, i)) >= 0) {
			sb.append(text.substring(i, found));
			sb.append(replace);			
			i = found + find.length();
		}
    	sb.append(text.substring(i));
    	return sb.toString();
    }
	
    /**
     * Spaces split outside quotes, a quoted section becomes one argument, and a doubled quote adds
     * a literal quote. Example: a "b c" d""e gives [a, b c, d"e].
     */
    public static String[] splitArgs(String text) {
    	List<String> list = new ArrayList<String>();
    	String current = "";
        boolean inQuotes = false; 
        for (int i = 0; i < text.length(); i++) {
        	char c = text.charAt(i); 
	    	if (c == ' ' && !inQuotes) {
	    		if (!current.trim().equals("")) list.add(current);
	    		current = "";
	    	} else if (c == '"') {
	    		if (i < text.length() - 1) {
	    			if (text.charAt(i + 1) == '\"') {
	    				current = current + "\"";
	    				i++;
	    			} else if (inQuotes) {
	    				if (!current.trim().equals("")) list.add(current);
	    				current = "";
	        			inQuotes = false;
	    			} else {
	    				inQuotes = true;
	    			}
	    		} else if (i == text.length() - 1) {
	    			if (!inQuotes) System.out.println("Error in command ending: " + text);
	    		}
	    	} else {
	    		current = current + c;
	    	}
        }
        if (!current.trim().equals("")) list.add(current);
        return list.toArray(new String[list.size()]);
    }
    
	public static final String toHex(byte[] bytes) {
		// Uses two hex digits per byte: masking with 0xFF maps negative bytes into 0-255, and
		// single digits get a leading zero, so -1 becomes FF and 10 becomes 0A.
		StringBuilder sb = new StringBuilder(bytes.length << 1);
		for(int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xFF;
			String hex = Integer.toHexString(b);
			if(hex.length() == 1) hex = "0" + hex;
			sb.append(hex);
		}
		return sb.toString().toUpperCase();
	}
	
	public static final byte[] fromHex(String s) {
		// An odd-length string ignores its last character, and a non-hex pair throws
		// NumberFormatException. Example: "0AFF" gives {10, -1}.
		byte[] b = new byte[s.length() >> 1];
		for (int i = 0; i < b.length; i++) { 
			int index = i << 1; 
			b[i] = (byte) Integer.parseInt(s.substring(index, index + 2), 16);
		}
		return b;
	}

	public static Map<String, String> parseKeyValues(String text) {		
		// Example: a=1,b="x,y" gives a=1 and b="x,y", with the quotes kept. Guava throws
		// IllegalArgumentException for a duplicate key or a part without exactly one "=".
		return Splitter.on(commaMatcher()).withKeyValueSeparator("=").split(text);
	}
	
}
