package unnamed;

import java.util.HashMap;

/**
 * Contains info describing the config options.
 * 
 */
public final class ConfigOptions extends QueueItem {
	/** The sync options. */
	public SyncOptions options = null;
	
	/**
	 * Default constructor.
	 * 
	 */
	public ConfigOptions() {
		// set the item type
		setType((short) 1);
	}
	
	/**
	 * Get the config object.
	 * 
	 * @return 
	 * 		the config options
	 */
	public final SyncOptions getConfig() {
		return options;
	}

	/** The schedule that keeps this sync queued to run again, or null when it runs once. */
	public final ScheduleRule findOptions() {
		return getSchedule();
	}

	/** The sync dialog that edited this item has closed: the queue shows the item as it now is. */
	public final void onDialogClosed() {
		SortableTableModel queue = AppContext.getInstance().queueModel;
		if (queue != null) {
			queue.refresh();
		}
	}
	
	/**
	 * Apply the options string format.
	 * 
	 * @param optionMap
	 * 		the option map containing attribute values
	 */
	@Override
	public final void applyOptions(HashMap optionMap) {
		// A new SyncOptions replaces config on every call, even when no sync key is present. Keys
		// read without containsKey are passed to the parser whether present or not, with false as
		// fallback. Guarded keys keep the SyncOptions default when absent.
		super.applyOptions(optionMap);
		// get the options
		SyncOptions conf = new SyncOptions();
		// include sub directories
		conf.includeSubDirs = NumberParser.parseBoolean(
			(String)optionMap.get("isd"), false);
		// follow links flag
		conf.followSymlinks = NumberParser.parseBoolean(
			(String)optionMap.get("fsl"), false);
		// case sensitive flag
        conf.setCaseSensitive(NumberParser.parseBoolean(
            (String)optionMap.get("ics"), false));
        // offline mode flag
        if (optionMap.containsKey("am")) {
            boolean offlineSync = 
                NumberParser.parseBoolean((String)optionMap.get("am"), false);
            // am=T forces mode 2; a false am leaves the mode unchanged.
            if (offlineSync) {
                conf.setMode(2);
            }
        }
        // md is read after am, so when both are present md decides the mode.
        if (optionMap.containsKey("md")) {
            conf.setMode(NumberParser.parseInt((String)optionMap.get("md"), 
                    0));
        }
        // delete unnecessary flag
        conf.deleteUnnecessary = NumberParser.parseBoolean(
                (String)optionMap.get("du"), false);
        // ignore date flag
        conf.ignoreDate = NumberParser.parseBoolean(
                (String)optionMap.get("id"), false);
        // check contents flag
        conf.compareContent = NumberParser.parseBoolean(
                (String)optionMap.get("cc"), false);
        // overwrite when mirror flag
        conf.overwriteWhenMirror = NumberParser.parseBoolean(
                (String)optionMap.get("owm"), false);
        // include mask
        if (optionMap.containsKey("im")) { 
            conf.setIncludePattern(NumberParser.parseString(
                    (String)optionMap.get("im"), 
                    ""));
        }
        // exclude mask
        if (optionMap.containsKey("em")) { 
            conf.setExcludePattern(NumberParser.parseString(
                    (String)optionMap.get("em"), 
                    ""));
        }
        // ignore file locks flag
        conf.ignoreFileLock = NumberParser.parseBoolean(
                (String)optionMap.get("ifl"), false);
        // list count option
        if (optionMap.containsKey("lic")) { 
            // The fallback is 1 for lic and 0 for lit.
            conf.listCount = NumberParser.parseInt((String)optionMap.get("lic"), 
                    1);
        }
        // list timeout option
	    if (optionMap.containsKey("lit")) { 
	        conf.listTimeout = NumberParser.parseInt((String)optionMap.get("lit"), 
	                0);
	    }
        // list FXP enabled option
        if (optionMap.containsKey("lfxp")) { 
            conf.fxpEnabled = NumberParser.parseBoolean(
                    (String)optionMap.get("lfxp"), false);
        }
        
        // set the config
		options = conf;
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
		// add on sync options
		if (this.options != null) {
			if (options.length() > 0) {
				options += ",";
			}
			// A round trip relies on this string carrying the keys read in applyOptions.
			options += this.options.toOptionString();
		}
		return options;
	}
	
}
