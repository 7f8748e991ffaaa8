package unnamed;

/**
 * Prints the desktop window's command line options (the usage printer under the name the window
 * uses).
 */
public class JavawsHelper extends UsagePrinter {

	public void launch(String command, ArgParserBuilder options, boolean autoUsage) {
		print(command, options, autoUsage);
	}
}
