package unnamed;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

/**
 * Prints the desktop window's command line options (the usage printer under the name the window
 * uses).
 */
public class JavawsHelper extends HelpFormatter {

	public void launch(String command, Options options, boolean autoUsage) {
		printHelp(command, options, autoUsage);
	}
}
