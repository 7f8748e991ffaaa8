package unnamed;

/**
 * The settings of a streaming (RTMP) distribution: one S3 origin, and only the default behaviour,
 * whose trusted signers are the distribution's.
 */
public class StreamingConfig extends DistributionConfig {
	public StreamingConfig(Origin[] origins, String callerReference, String[] cnames, String comment, boolean enabled,
			LoggingConfig logging, CacheBehavior defaultBehavior) {
		super(origins, callerReference, cnames, comment, enabled, logging, null, defaultBehavior, new CacheBehavior[0]);
	}
}
