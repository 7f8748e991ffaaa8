package unnamed;

/**
 * Where a distribution fetches its content: an S3 bucket (S3Origin) or a web server
 * (CustomOrigin). Cache behaviours name their origin by id.
 */
public abstract class Origin {
	public String id;
	/** The host name, e.g. "media.s3.amazonaws.com" or "www.example.com". */
	public String domainName;

	protected Origin(String id, String domainName) {
		this.id = id;
		this.domainName = domainName;
	}
}
