package unnamed;

import org.jets3t.service.acl.CanonicalGrantee;
import org.jets3t.service.model.cloudfront.OriginAccessIdentity;

/**
 * A CloudFront origin access identity: the user CloudFront reads a private bucket as. id is the
 * bare id ("E2Q..."); S3 origins name it as "origin-access-identity/cloudfront/" + id.
 */
public class AccessIdentity extends OriginAccessIdentity {
	public String id;
	public String comment;
	/** The identity's S3 canonical user id, the grantee of bucket permissions. */
	public String canonicalUserId;
	public CanonicalUser canonicalUser;

	/** The identity as an S3 grantee. */
	public static class CanonicalUser extends CanonicalGrantee {
		public String id;

		public CanonicalUser(String id) {
			super(id);
			this.id = id;
		}
	}

	public AccessIdentity(String id, String canonicalUserId, String comment) {
		super(id, canonicalUserId, comment);
		this.id = id;
		this.comment = comment;
		this.canonicalUserId = canonicalUserId;
		this.canonicalUser = canonicalUserId == null ? null : new CanonicalUser(canonicalUserId);
	}
}
