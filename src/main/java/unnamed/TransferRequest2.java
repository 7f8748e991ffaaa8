package unnamed;

/**
 * Holds one MCP run's tool, action, profile, plan and site context, so a task that outlives its
 * call can still be reported. Every field is final, set once in the constructor, and readable
 * within the package.
 */
public final class TransferRequest2
{
	final String tool;
	final String action;
	final Index.Entry profile;
	final DeployPlanner.PlanResult plan;
	final String fingerprint;
	final String workspaceRoot;
	final String siteId;
	final String host;
	final String remoteRoot;
	final String syncOptionsJson;

	public TransferRequest2(String tool, String action, Index.Entry profile,
					 DeployPlanner.PlanResult plan, String fingerprint, String workspaceRoot, String siteId,
					 String host, String remoteRoot, String syncOptionsJson)
	{
		this.tool = tool;
		this.action = action;
		this.profile = profile;
		this.plan = plan;
		this.fingerprint = fingerprint;
		this.workspaceRoot = workspaceRoot;
		this.siteId = siteId;
		this.host = host;
		this.remoteRoot = remoteRoot;
		this.syncOptionsJson = syncOptionsJson;
	}

}
