package unnamed;

/**
 * The host name under which a bucket's static website is served.
 */
public final class WebsiteEndpoint {

	private WebsiteEndpoint() {
	}

	/**
	 * bucket.s3-website.REGION.amazonaws.com for a bucket in the region location; an empty
	 * location, or US, is us-east-1 and the old name EU is eu-west-1.
	 */
	public static String format(String bucket, String location) {
		String region = location;
		if (location == null || location.length() == 0 || location.equals("US")) {
			region = "us-east-1";
		} else if (location.equals("EU")) {
			region = "eu-west-1";
		}
		return bucket + ".s3-website." + region + ".amazonaws.com";
	}
}
