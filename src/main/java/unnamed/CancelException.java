package unnamed;

/**
 * Thrown when the user or the caller cancels a running operation.
 */
public class CancelException extends Exception {
	private static final long serialVersionUID = 1L;

	public CancelException() {
		super();
	}

	public CancelException(String message) {
		super(message);
	}
}
