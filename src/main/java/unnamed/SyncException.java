package unnamed;

/**
 * A compare or synchronization failed, or a queue snapshot could not be read; it ends the run as a
 * cancellation does.
 */
public class SyncException extends CancelException {
	private static final long serialVersionUID = 1L;

	public SyncException(String message) {
		super(message);
	}

	public SyncException(String message, Throwable cause) {
		super(message);
		initCause(cause);
	}
}
