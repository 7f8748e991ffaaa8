package unnamed;

/**
 * A start-up failure with a machine-readable code.
 */
public class BootstrapFailure extends Exception {
	private static final long serialVersionUID = 1L;

	public final String code;

	public BootstrapFailure(String code, String message) {
		super(message);
		this.code = code;
	}
}
