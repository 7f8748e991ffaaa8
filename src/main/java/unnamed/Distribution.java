package unnamed;

import java.util.Date;

/**
 * A CloudFront download distribution: its id, state ("InProgress", "Deployed"), domain name
 * ("d1234.cloudfront.net") and settings. A listed distribution's config lacks the caller
 * reference, logging and default root object; the full config is fetched for editing.
 */
public class Distribution {
	public String id;
	public String status;
	public Date lastModified;
	/** Invalidation batches not yet completed. */
	public Long inProgressInvalidations;
	public String domainName;
	public DistributionConfig config;

	public Distribution(String id, String status, Date lastModified, Long inProgressInvalidations, String domainName,
			DistributionConfig config) {
		this.id = id;
		this.status = status;
		this.lastModified = lastModified;
		this.inProgressInvalidations = inProgressInvalidations;
		this.domainName = domainName;
		this.config = config;
	}
}
