package unnamed;

/**
 * A folder comparison that could not be made: a side could not be listed or does not exist.
 */
public class CompareException extends Exception {
	public CompareException(String message) {
		super(message);
	}

	public CompareException(String message, Throwable cause) {
		super(message, cause);
	}
}
