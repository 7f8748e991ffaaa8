package unnamed;

/**
 * Holds one transfer's paths, options, listing and login details. Every field is final, set once
 * in the constructor, and readable within the package.
 */
public final class TransferRequest2
{
	final String localPath;
	final String remotePath;
	final Index.Entry options;
	final DeployPlanner.PlanResult listing;
	final String host;
	final String username;
	final String password;
	final String account;
	final String proxyHost;
	final String proxyUser;

	public TransferRequest2(String localPath, String remotePath, Index.Entry options,
					 DeployPlanner.PlanResult listing, String host, String username, String password,
					 String account, String proxyHost, String proxyUser)
	{
		this.localPath = localPath;
		this.remotePath = remotePath;
		this.options = options;
		this.listing = listing;
		this.host = host;
		this.username = username;
		this.password = password;
		this.account = account;
		this.proxyHost = proxyHost;
		this.proxyUser = proxyUser;
	}

}
