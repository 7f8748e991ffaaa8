package unnamed;

import java.util.HashMap;

/**
 * Contains info describing the config options for a command.
 * 
 */
public final class CommandOptions extends QueueItem {
	/** Command string. */
	public String command = null;
	
	/**
	 * Default constructor.
	 * 
	 */
	public CommandOptions() {
		// set the item type
		setType((short) 10);
	}
	
	/**
	 * Get the command string.
	 * 
	 * @return 
	 * 		the command string
	 */
	public final String getCommand() {
		return command;
	}
	
	/**
	 * Apply the options string format.
	 * 
	 * @param optionMap
	 * 		the option map containing attribute values
	 */
	@Override
	public final void applyOptions(HashMap optionMap) {
		// Base options are read first; this class adds only cmd.
		super.applyOptions(optionMap);
		// get the command
		if (optionMap.containsKey("cmd")) {
			command = NumberParser.parseString((String)optionMap.get("cmd"), null);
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
		// add on the command
		if ((command != null) && !command.equals("")) {
			if (options.length() > 0) {
				options += ",";
			}
			options += "cmd=" + NumberParser.encode(command);
		}
		return options;
	}
	
}
