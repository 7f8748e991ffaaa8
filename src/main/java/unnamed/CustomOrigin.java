package unnamed;

/**
 * A web server as origin, reached over HTTP only or over the protocol the viewer used.
 */
public class CustomOrigin extends Origin {
	public enum OriginProtocolPolicy {
		HTTP_ONLY, MATCH_VIEWER
	}

	public OriginProtocolPolicy protocolPolicy;
	public int httpPort;
	public int httpsPort;

	public CustomOrigin(String id, String domainName, OriginProtocolPolicy protocolPolicy, int httpPort, int httpsPort) {
		super(id, domainName);
		this.protocolPolicy = protocolPolicy;
		this.httpPort = httpPort;
		this.httpsPort = httpsPort;
	}
}
