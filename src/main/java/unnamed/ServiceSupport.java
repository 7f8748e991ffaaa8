package unnamed;

import java.util.Locale;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;

/**
 * Endpoints, client settings and credentials of the Amazon services a site reaches besides its
 * own: the queue (SQS) and topic (SNS) services that carry Glacier job notifications.
 *
 * The setting dalrinex.aws.endpoint (system property, or the environment variable
 * DALRINEX_AWS_ENDPOINT) names one endpoint for all of them, e.g. http://127.0.0.1:9000 for a
 * stand-in. Without it a service's endpoint is taken from the region of an amazonaws.com host
 * (glacier.eu-west-1.amazonaws.com gives https://sqs.eu-west-1.amazonaws.com); any other host has
 * none.
 */
public final class ServiceSupport {

	public static final String ENDPOINT_PROPERTY = "dalrinex.aws.endpoint";
	public static final String ENDPOINT_ENV = "DALRINEX_AWS_ENDPOINT";

	private static final String AWS_DOMAIN = ".amazonaws.com";

	private ServiceSupport() {
	}

	/**
	 * The endpoint URL of the service named by prefix ("sqs.", "sns.") for a site's host, or null
	 * when the host has none.
	 */
	public static String endpointFor(String host, String prefix) {
		String endpoint = System.getProperty(ENDPOINT_PROPERTY);
		if (endpoint == null || endpoint.trim().length() == 0) {
			endpoint = System.getenv(ENDPOINT_ENV);
		}
		if (endpoint != null && endpoint.trim().length() > 0) {
			return endpoint.trim();
		}
		if (host == null || !host.toLowerCase(Locale.ENGLISH).endsWith(AWS_DOMAIN)) {
			return null;
		}
		return "https://" + prefix + regionOf(host) + AWS_DOMAIN;
	}

	/**
	 * The region of an amazonaws.com host: the label before the domain when it names one
	 * (glacier.us-west-2.amazonaws.com, s3.eu-west-1.amazonaws.com), the part after the service in
	 * s3-eu-west-1.amazonaws.com, else us-east-1.
	 */
	static String regionOf(String host) {
		String name = host.toLowerCase(Locale.ENGLISH);
		name = name.substring(0, name.length() - AWS_DOMAIN.length());
		String[] labels = name.split("\\.");
		String last = labels[labels.length - 1];
		int dash = last.indexOf('-');
		if (labels.length == 1 && dash > 0) {
			last = last.substring(dash + 1);
		}
		return last.matches("[a-z]{2}(-[a-z]+)+-\\d+") ? last : "us-east-1";
	}

	/** The client settings of the site's service clients. */
	public static ClientConfiguration clientOptionsFor(CacheMeta meta) {
		return new ClientConfiguration();
	}

	/** The site's access key (user name) and secret key (password). */
	public static AWSCredentialsProvider credentialsFor(CacheMeta meta) {
		return new AWSStaticCredentialsProvider(new BasicAWSCredentials(meta.getUsername(), meta.getPassword()));
	}
}
