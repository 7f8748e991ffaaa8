package unnamed;

/**
 * An S3 bucket as origin ("bucket.s3.amazonaws.com"). With an origin access identity
 * ("origin-access-identity/cloudfront/ID") the bucket can be kept private to CloudFront.
 */
public class S3Origin extends Origin {
	/** The identity's full path, or null. */
	public String originAccessIdentity;

	public S3Origin(String id, String domainName, String originAccessIdentity) {
		super(id, domainName);
		this.originAccessIdentity = originAccessIdentity;
	}

	public void setOriginAccessIdentity(String originAccessIdentity) {
		this.originAccessIdentity = originAccessIdentity;
	}
}
