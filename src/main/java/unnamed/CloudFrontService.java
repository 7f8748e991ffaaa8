/*
 * Wraps one JetS3t CloudFront service, built from an S3 site's access and secret keys, and
 * converts between the project's distribution, origin, behavior and identity classes and JetS3t's.
 * Each public method converts its argument with toJets3t, makes one library call (one per identity
 * when listing identities), and converts the answer back with toDistribution, toConfig or
 * toAccessIdentity. Every library failure goes through failure, which rethrows connection trouble
 * as IOException and wraps refusals as ServiceException. The inner Rest subclass sends requests to
 * a configured base URL when one is set, and forSite reads that setting.
 */
package unnamed;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.jets3t.service.CloudFrontServiceException;
import org.jets3t.service.model.cloudfront.OriginAccessIdentity;
import org.jets3t.service.model.cloudfront.StreamingDistributionConfig;
import org.jets3t.service.security.AWSCredentials;

/**
 * The CloudFront API of the Amazon account whose keys an S3 site holds. JetS3t's CloudFrontService
 * speaks the protocol (API 2012-05-05); this class hands it the project's distribution model and
 * turns its answers back into that model. Requests go to CloudFront itself, or to the endpoint the
 * setting dalrinex.cloudfront.endpoint names (system property, or the environment variable
 * DALRINEX_CLOUDFRONT_ENDPOINT), e.g. http://127.0.0.1:9200/ for a stand-in.
 */
public class CloudFrontService {
	/**
	 * Read by forSite through System.getProperty, whose default is the ENDPOINT_ENV variable, so
	 * the property wins when both are set and the endpoint is null when neither is.
	 */
	public static final String ENDPOINT_PROPERTY = "dalrinex.cloudfront.endpoint";
	public static final String ENDPOINT_ENV = "DALRINEX_CLOUDFRONT_ENDPOINT";
	/**
	 * getOriginAccessIdentity strips this prefix, so an identity can be given in the form an S3
	 * origin names it.
	 */
	public static final String IDENTITY_PREFIX = org.jets3t.service.CloudFrontService.ORIGIN_ACCESS_IDENTITY_PREFIX;

	/**
	 * A Rest instance; every request this object makes goes through it, so the endpoint chosen at
	 * construction holds for all of them.
	 */
	private final org.jets3t.service.CloudFrontService service;

	/** JetS3t's service, with its requests sent to endpoint when that is set. */
	private static final class Rest extends org.jets3t.service.CloudFrontService {
		private final String endpoint;

		Rest(AWSCredentials credentials, String endpoint) {
			super(credentials);
			this.endpoint = endpoint == null || endpoint.endsWith("/") ? endpoint : endpoint + "/";
		}

		@Override
		protected HttpResponse performRestRequest(HttpRequestBase request, int expectedResponseCode)
				throws CloudFrontServiceException {
			String uri = request.getURI().toString();
			// Only URIs built on the library's ENDPOINT are moved: that prefix is swapped for
			// endpoint and the rest of the path and query is kept, so ENDPOINT + "distribution"
			// goes to endpoint + "distribution".
			if (endpoint != null && uri.startsWith(ENDPOINT)) {
				request.setURI(URI.create(endpoint + uri.substring(ENDPOINT.length())));
			}
			return super.performRestRequest(request, expectedResponseCode);
		}
	}

	public CloudFrontService(String accessKey, String secretKey, String endpoint) {
		service = new Rest(new AWSCredentials(accessKey, secretKey), endpoint);
	}

	/** The service of an S3 site's keys. */
	public static CloudFrontService forSite(CacheMeta site) throws ConfigException {
		// Since && binds tighter than ||, this throws for a null site or for a protocol that is
		// neither S3 nor S3_HTTPS.
		if (site == null || site.protocol != Protocols.S3 && site.protocol != Protocols.S3_HTTPS) {
			throw new ConfigException("CloudFront needs an Amazon S3 site");
		}
		// The username serves as the access key and the password as the secret key; only the
		// access key is checked here.
		if (site.getUsername() == null || site.getUsername().length() == 0) {
			throw new ConfigException("CloudFront needs the access keys of the site");
		}
		return new CloudFrontService(site.getUsername(), site.getPassword(),
				System.getProperty(ENDPOINT_PROPERTY, System.getenv(ENDPOINT_ENV)));
	}

	/** The download or streaming distributions; with a bucket, those with the bucket as an origin. */
	public Distribution[] listDistributions(boolean streaming, String bucket) throws IOException, ServiceException {
		try {
			org.jets3t.service.model.cloudfront.Distribution[] list;
			// A null bucket lists every distribution of the chosen kind; the result keeps the
			// library's order, one entry per distribution.
			if (bucket == null) {
				list = streaming ? service.listStreamingDistributions() : service.listDistributions();
			} else {
				list = streaming ? service.listStreamingDistributions(bucket) : service.listDistributions(bucket);
			}
			Distribution[] result = new Distribution[list.length];
			for (int i = 0; i < list.length; i++) {
				result[i] = toDistribution(list[i]);
			}
			return result;
		} catch (CloudFrontServiceException e) {
			throw failure(e);
		}
	}

	/** Creates a distribution, a streaming one for a StreamingConfig. */
	public Distribution createDistribution(DistributionConfig config) throws IOException, ServiceException {
		try {
			// toJets3t picks JetS3t's streaming config class when config is a StreamingConfig.
			return toDistribution(service.createDistribution(toJets3t(config)));
		} catch (CloudFrontServiceException e) {
			throw failure(e);
		}
	}

	public DistributionConfig getDistributionConfig(boolean streaming, String id) throws IOException, ServiceException {
		try {
			// The streaming flag only picks the library call; toConfig then decides the returned
			// class from the config itself, a StreamingConfig for a streaming one.
			return toConfig(streaming ? service.getStreamingDistributionConfig(id) : service.getDistributionConfig(id));
		} catch (CloudFrontServiceException e) {
			throw failure(e);
		}
	}

	/** Replaces the config of a distribution; config must hold the distribution's caller reference. */
	public DistributionConfig updateDistribution(String id, DistributionConfig config) throws IOException, ServiceException {
		try {
			// toJets3t needs config.origins to be non-null and, for a download config, a non-null
			// defaultBehavior.
			return toConfig(service.updateDistributionConfig(id, toJets3t(config)));
		} catch (CloudFrontServiceException e) {
			throw failure(e);
		}
	}

	/** Deletes a distribution; CloudFront takes only a disabled and deployed one. */
	public void deleteDistribution(Distribution distribution) throws IOException, ServiceException {
		try {
			// The runtime class decides which delete call runs, so a streaming distribution must
			// arrive as a StreamingDistribution.
			if (distribution instanceof StreamingDistribution) {
				service.deleteStreamingDistribution(distribution.id);
			} else {
				service.deleteDistribution(distribution.id);
			}
		} catch (CloudFrontServiceException e) {
			throw failure(e);
		}
	}

	/** Has the edge locations drop their copies of the objects at paths ("/dir/file"). */
	public void invalidate(String distributionId, String[] paths) throws IOException, ServiceException {
		try {
			// A new random UUID as the caller reference makes every call a separate invalidation
			// request, even for the same paths.
			service.invalidateObjects(distributionId, paths, UUID.randomUUID().toString());
		} catch (CloudFrontServiceException e) {
			throw failure(e);
		}
	}

	public List<AccessIdentity> listAccessIdentities() throws IOException, ServiceException {
		try {
			List<AccessIdentity> result = new ArrayList<AccessIdentity>();
			// With n identities this makes n + 1 requests, and one failure discards the identities
			// already read.
			for (OriginAccessIdentity summary : service.getOriginAccessIdentityList()) {
				// A summary keeps its comment to itself; the identity itself shows it.
				result.add(toAccessIdentity(service.getOriginAccessIdentity(summary.getId())));
			}
			return result;
		} catch (CloudFrontServiceException e) {
			throw failure(e);
		}
	}

	/** Creates an identity; a null callerReference makes one. */
	public AccessIdentity createOriginAccessIdentity(String callerReference, String comment)
			throws IOException, ServiceException {
		try {
			return toAccessIdentity(service.createOriginAccessIdentity(callerReference, comment));
		} catch (CloudFrontServiceException e) {
			throw failure(e);
		}
	}

	/** The identity of an id, bare ("E2Q...") or as an origin names it. */
	public AccessIdentity getOriginAccessIdentity(String id) throws IOException, ServiceException {
		// IDENTITY_PREFIX + "E2Q..." becomes "E2Q...", and a bare id passes unchanged; a null id
		// fails here, before any request.
		if (id.startsWith(IDENTITY_PREFIX)) {
			id = id.substring(IDENTITY_PREFIX.length());
		}
		try {
			return toAccessIdentity(service.getOriginAccessIdentity(id));
		} catch (CloudFrontServiceException e) {
			throw failure(e);
		}
	}

	/** A connection failure as IOException; the service's refusals as ServiceException with its code and message. */
	private static ServiceException failure(CloudFrontServiceException e) throws IOException {
		// A cause that is an IOException is thrown rather than returned, so callers write throw
		// failure(e) and still get IOException out of this method.
		if (e.getCause() instanceof IOException) {
			throw (IOException) e.getCause();
		}
		// An error code X with message Y gives "X: Y"; without a code the exception's own message
		// is used, and the original exception stays as the cause.
		String message = e.getErrorCode() != null ? e.getErrorCode() + ": " + e.getErrorMessage() : e.getMessage();
		return new ServiceException(message, e);
	}

	private static AccessIdentity toAccessIdentity(OriginAccessIdentity identity) {
		// An identity without a config gets a null comment.
		String comment = identity.getConfig() == null ? null : identity.getConfig().getComment();
		return new AccessIdentity(identity.getId(), identity.getS3CanonicalUserId(), comment);
	}

	private static Distribution toDistribution(org.jets3t.service.model.cloudfront.Distribution d) {
		DistributionConfig config = toConfig(d.getConfig());
		// Streaming distributions keep their active trusted signers, while download distributions
		// keep their in-progress invalidation batches.
		if (config instanceof StreamingConfig) {
			return new StreamingDistribution(d.getId(), d.getStatus(), d.getLastModifiedTime(), d.getDomainName(),
					d.getActiveTrustedSigners(), (StreamingConfig) config);
		}
		return new Distribution(d.getId(), d.getStatus(), d.getLastModifiedTime(), d.getInProgressInvalidationBatches(),
				d.getDomainName(), config);
	}

	private static DistributionConfig toConfig(org.jets3t.service.model.cloudfront.DistributionConfig c) {
		// Null origin, CNAME and behavior arrays become empty ones, so the project's config never
		// holds null for them.
		Origin[] origins = new Origin[c.getOrigins() == null ? 0 : c.getOrigins().length];
		for (int i = 0; i < origins.length; i++) {
			origins[i] = toOrigin(c.getOrigins()[i]);
		}
		String[] cnames = c.getCNAMEs() == null ? new String[0] : c.getCNAMEs();
		LoggingConfig logging = null;
		// Logging is kept only when enabled; a disabled status and a missing one both give null.
		if (c.getLoggingStatus() != null && c.getLoggingStatus().isEnabled()) {
			logging = new LoggingConfig(c.getLoggingStatus().getBucket(), c.getLoggingStatus().getPrefix());
		}
		if (c.isStreamingDistributionConfig()) {
			// A streaming config has no cache behaviors, so its trusted signers ride in a
			// CacheBehavior whose other fields stay at their defaults; toJets3t reads them back
			// from defaultBehavior.
			CacheBehavior signers = new CacheBehavior();
			signers.trustedSigners = c.getTrustedSignerAwsAccountNumbers();
			return new StreamingConfig(origins, c.getCallerReference(), cnames, c.getComment(), c.isEnabled(), logging, signers);
		}
		CacheBehavior[] behaviors = new CacheBehavior[c.getCacheBehaviors() == null ? 0 : c.getCacheBehaviors().length];
		for (int i = 0; i < behaviors.length; i++) {
			behaviors[i] = toBehavior(c.getCacheBehaviors()[i]);
		}
		// The default behavior is converted without a null check, so a download config from the
		// library must have one.
		return new DistributionConfig(origins, c.getCallerReference(), cnames, c.getComment(), c.isEnabled(), logging,
				c.getDefaultRootObject(), toBehavior(c.getDefaultCacheBehavior()), behaviors);
	}

	private static org.jets3t.service.model.cloudfront.DistributionConfig toJets3t(DistributionConfig c) {
		// c.origins must not be null; a null behaviors array is sent as an empty one.
		org.jets3t.service.model.cloudfront.Origin[] origins = new org.jets3t.service.model.cloudfront.Origin[c.origins.length];
		for (int i = 0; i < origins.length; i++) {
			origins[i] = toJets3t(c.origins[i]);
		}
		if (c instanceof StreamingConfig) {
			// A streaming config without a defaultBehavior is sent with null trusted signers.
			return new StreamingDistributionConfig(origins, c.callerReference, c.cnames, c.comment, c.enabled, c.logging,
					c.defaultBehavior == null ? null : c.defaultBehavior.trustedSigners);
		}
		org.jets3t.service.model.cloudfront.CacheBehavior[] behaviors =
				new org.jets3t.service.model.cloudfront.CacheBehavior[c.behaviors == null ? 0 : c.behaviors.length];
		for (int i = 0; i < behaviors.length; i++) {
			behaviors[i] = toJets3t(c.behaviors[i]);
		}
		return new org.jets3t.service.model.cloudfront.DistributionConfig(origins, c.callerReference, c.cnames, c.comment,
				c.enabled, c.logging, c.defaultRootObject, toJets3t(c.defaultBehavior), behaviors);
	}

	private static Origin toOrigin(org.jets3t.service.model.cloudfront.Origin o) {
		if (o instanceof org.jets3t.service.model.cloudfront.S3Origin) {
			return new S3Origin(o.getId(), o.getDomainName(),
					((org.jets3t.service.model.cloudfront.S3Origin) o).getOriginAccessIdentity());
		}
		// Every origin that is not an S3 origin must be a custom origin for this cast.
		org.jets3t.service.model.cloudfront.CustomOrigin c = (org.jets3t.service.model.cloudfront.CustomOrigin) o;
		// Protocol policies map by constant name, so both enums must share their names or valueOf
		// throws IllegalArgumentException.
		return new CustomOrigin(c.getId(), c.getDomainName(),
				CustomOrigin.OriginProtocolPolicy.valueOf(c.getOriginProtocolPolicy().name()), c.getHttpPort(), c.getHttpsPort());
	}

	private static org.jets3t.service.model.cloudfront.Origin toJets3t(Origin o) {
		if (o instanceof S3Origin) {
			return new org.jets3t.service.model.cloudfront.S3Origin(o.id, o.domainName, ((S3Origin) o).originAccessIdentity);
		}
		CustomOrigin c = (CustomOrigin) o;
		return new org.jets3t.service.model.cloudfront.CustomOrigin(c.id, c.domainName,
				org.jets3t.service.model.cloudfront.CustomOrigin.OriginProtocolPolicy.valueOf(c.protocolPolicy.name()),
				c.httpPort, c.httpsPort);
	}

	private static CacheBehavior toBehavior(org.jets3t.service.model.cloudfront.CacheBehavior b) {
		CacheBehavior behavior = new CacheBehavior();
		behavior.pathPattern = b.getPathPattern();
		behavior.targetOriginId = b.getTargetOriginId();
		// Viewer policies also map by constant name, and the library's behavior must carry one for
		// name() to be called.
		behavior.viewerPolicy = CacheBehavior.ViewerPolicy.valueOf(b.getViewerProtocolPolicy().name());
		behavior.minTtl = b.getMinTTL();
		behavior.forwardQueryString = b.isForwardQueryString();
		behavior.trustedSigners = b.getTrustedSignerAwsAccountNumbers();
		return behavior;
	}

	private static org.jets3t.service.model.cloudfront.CacheBehavior toJets3t(CacheBehavior b) {
		// The reverse of toBehavior field for field, so a behavior read and sent back keeps its
		// path pattern, target origin, query forwarding, signers, viewer policy and minimum TTL.
		return new org.jets3t.service.model.cloudfront.CacheBehavior(b.pathPattern, b.targetOriginId, b.forwardQueryString,
				b.trustedSigners,
				org.jets3t.service.model.cloudfront.CacheBehavior.ViewerProtocolPolicy.valueOf(b.viewerPolicy.name()), b.minTtl);
	}
}
