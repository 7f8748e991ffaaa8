package unnamed;

import java.util.HashMap;

/**
 * Contains info describing the config options for a category.
 * 
 */
public final class CategoryOptions extends QueueItem {
	/** Category name. */
	public String category = null;
	
	/**
	 * Default constructor.
	 * 
	 */
	public CategoryOptions() {
		// set the item type
		setType((short) 5);
		// the pulled file replaces the copy here
		overwriteRule = 1;
	}
	
	/**
	 * Apply the options string format.
	 * 
	 * @param optionMap
	 * 		the option map containing attribute values
	 */
	@Override
	public final void applyOptions(HashMap optionMap) {
		super.applyOptions(optionMap);
		// get the category
		if (optionMap.containsKey("cat")) {
			// The fallback passed to parseString is "0".
			category = NumberParser.parseString(
				(String)optionMap.get("cat"), "0");
		}
	}
	
	/**
	 * Returns the options string value for this object.
	 * 
	 * @return
	 * 		the options string
	 */
	@Override
	public final String toOptionString() {
		String options = "";
		options += super.toOptionString();
		// add on the category
		if (category != null) {
			if (options.length() > 0) {
				options += ",";
			}
			options += "cat=" + NumberParser.encode(category);
		}
		return options;
	}
	
}
