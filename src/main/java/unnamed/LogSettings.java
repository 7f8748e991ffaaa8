package unnamed;

/**
 * Access logging as LoggingOptionsPanel's second setter reads it: on or off, the bucket the logs
 * go to and the prefix of their names.
 */
public class LogSettings {
	public boolean enabled;
	public String bucket;
	public String prefix;

	public boolean isEnabled() {
		return enabled;
	}
}
