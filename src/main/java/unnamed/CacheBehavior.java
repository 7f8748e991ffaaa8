package unnamed;

/**
 * How a distribution serves the paths that match pathPattern (null for the default behaviour,
 * which takes every other path): from which origin, over which protocols, how long at least
 * cached, and whether only URLs signed by the trusted signers are served.
 */
public class CacheBehavior {
	public enum ViewerPolicy {
		ALLOW_ALL, HTTPS_ONLY, REDIRECT_TO_HTTPS
	}

	public String pathPattern;
	/** The id of the origin served. */
	public String targetOriginId;
	public ViewerPolicy viewerPolicy = ViewerPolicy.ALLOW_ALL;
	/** Seconds. */
	public Long minTtl = Long.valueOf(0L);
	public boolean forwardQueryString;
	/** AWS account numbers whose signed URLs are served; "self" is the account of the keys. */
	public String[] trustedSigners;

	public boolean includesSelf() {
		if (trustedSigners != null) {
			for (String signer : trustedSigners) {
				if ("self".equals(signer)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Whether only signed URLs are served. */
	public boolean isPrivate() {
		return trustedSigners != null && trustedSigners.length > 0;
	}
}
