package unnamed;

/**
 * The settings of a download distribution as sent to and read from CloudFront. callerReference
 * is null for a new distribution (the service layer makes one) and must be kept on updates.
 */
public class DistributionConfig {
	public Origin[] origins;
	public String callerReference;
	public String[] cnames;
	public String comment;
	public boolean enabled;
	/** Null when access logging is off. */
	public LoggingConfig logging;
	public String defaultRootObject;
	public CacheBehavior defaultBehavior;
	/** The behaviours for path patterns, in the order they are matched. */
	public CacheBehavior[] behaviors;

	public DistributionConfig(Origin[] origins, String callerReference, String[] cnames, String comment, boolean enabled,
			LoggingConfig logging, String defaultRootObject, CacheBehavior defaultBehavior, CacheBehavior[] behaviors) {
		this.origins = origins;
		this.callerReference = callerReference;
		this.cnames = cnames;
		this.comment = comment;
		this.enabled = enabled;
		this.logging = logging;
		this.defaultRootObject = defaultRootObject;
		this.defaultBehavior = defaultBehavior;
		this.behaviors = behaviors;
	}
}
