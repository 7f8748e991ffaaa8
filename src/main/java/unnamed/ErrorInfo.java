package unnamed;

/**
 * The error text that goes into a queue row's report line in place of the row's own error.
 */
public class ErrorInfo {
	public final String message;

	public ErrorInfo(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return message;
	}
}
