package unnamed;

/**
 * The bookmark store could not be loaded; reason is a machine-readable code.
 */
public class SiteLoadException extends Exception {
	private static final long serialVersionUID = 1L;

	public final String reason;

	public SiteLoadException(String reason, String message) {
		super(message);
		this.reason = reason;
	}
}
