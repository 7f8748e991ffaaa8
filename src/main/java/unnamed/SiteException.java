package unnamed;

/**
 * A site could not be reached or read.
 */
public class SiteException extends Exception {
	private static final long serialVersionUID = 1L;

	public SiteException(String message) {
		super(message);
	}

	public SiteException(String message, Throwable cause) {
		super(message, cause);
	}
}
