package unnamed;

import java.util.Date;

/**
 * A stored policy for CloudFront signed URLs: the resource it covers, until when (and, for a custom
 * policy, from when and from which addresses), and the key pair that signs it.
 */
public class Policy {
    public String name = "";
    public String type = PoliciesDialog.POLICY_TYPE_S3_CLOUDFRONT_SIGNED_URL;
    /** PoliciesDialog.POLICY_SUBTYPE_CANNED_POLICY or POLICY_SUBTYPE_CUSTOM_POLICY. */
    public String subtype = PoliciesDialog.POLICY_SUBTYPE_CANNED_POLICY;
    /** The URL it covers; a custom policy may use * wildcards. */
    public String resource = "";
    public Date expires;
    /** Custom policy only: not valid before this time; null for at once. */
    public Date starts;
    /** Custom policy only: the client addresses allowed, as a.b.c.d/n; empty for any. */
    public String ipRange = "";
    public String keyPairId = "";
    public String privateKeyFile = "";
}
