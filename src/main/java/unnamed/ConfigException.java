package unnamed;

/**
 * A site's settings do not allow what was asked, e.g. CloudFront on a site that is not an Amazon
 * S3 account.
 */
public class ConfigException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConfigException(String message) {
		super(message);
	}
}
