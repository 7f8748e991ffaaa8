package unnamed;

/**
 * The answer of a storage service that refused a request: its HTTP status and the service's error
 * code. It is the cause of the ServiceException a storage session throws, so that callers can tell
 * a missing configuration (statusCode 404) from other failures.
 */
public class HttpFailure extends Exception {
	private static final long serialVersionUID = 1L;

	/** The HTTP status of the answer. */
	public final int statusCode;
	/** The service's error code, e.g. NoSuchWebsiteConfiguration; null when the answer had none. */
	public final String errorCode;

	public HttpFailure(int statusCode, String errorCode, String message, Throwable cause) {
		super(message, cause);
		this.statusCode = statusCode;
		this.errorCode = errorCode;
	}
}
