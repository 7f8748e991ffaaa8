package unnamed;

import java.util.Date;
import java.util.Map;

/**
 * A CloudFront streaming (RTMP) distribution; its config is a StreamingConfig.
 */
public class StreamingDistribution extends Distribution {
	/**
	 * activeTrustedSigners, the signers' key pairs as the service reports them, is not kept.
	 */
	public StreamingDistribution(String id, String status, Date lastModified, String domainName, Map activeTrustedSigners,
			StreamingConfig config) {
		super(id, status, lastModified, null, domainName, config);
	}
}
