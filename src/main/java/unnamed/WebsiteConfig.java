package unnamed;

import org.jets3t.service.model.S3WebsiteConfig;

/**
 * A bucket's static website configuration: the index document (suffix) and the error document
 * (key). It is JetS3t's S3WebsiteConfig with the two values also in fields.
 */
public class WebsiteConfig extends S3WebsiteConfig {
	public final String indexDocument;
	public final String errorDocument;

	public WebsiteConfig(String indexDocument, String errorDocument) {
		super(indexDocument, errorDocument);
		this.indexDocument = indexDocument;
		this.errorDocument = errorDocument;
	}
}
