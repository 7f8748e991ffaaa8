package unnamed;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** The program's general log, for code that has no log of its own. */
public class Logger {
	private static final Log log = LogFactory.getLog(Logger.class);

	public static void warn(String message) {
		log.warn(message);
	}

	/** Neither the conflict dialog nor the site's rules decided what to do with a target. */
	public static void logUnresolved() {
		log.warn("The file exists action is unresolved");
	}
}
