package unnamed;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

/**
 * Builds status arrays for deploy responses.
 */
public final class TransferStatusJson
{
	/**
	 * Codes 6, 4 and 1 map to success, failure and running; any other code reports as queued.
	 */
	private static String statusLabel(short status)
	{
		if (status == QueueItem.STATUS_SUCCESS)
			return "success";
		if (status == QueueItem.STATUS_FAILED)
			return "failure";
		if (status == QueueItem.STATUS_RUNNING)
			return "running";
		return "queued";
	}

	public static ArrayNode buildRepoPathsJson(DeployPlanner.PlanResult plan, List<QueueItem> items)
	{
		ArrayNode paths = JsonResponses.getMapper().createArrayNode();

		// The run's items were made from the uploads in order, so the i-th item is the i-th upload;
		// each keeps its final status after it has left the queue. Uploads beyond the list report
		// queued.
		for (int i = 0; i < plan.uploads.size(); i++)
		{
			DeployPlanner.UploadItem item = plan.uploads.get(i);
			QueueItem task = i < items.size() ? items.get(i) : null;
			ObjectNode node = JsonResponses.getMapper().createObjectNode();
			node.put("repo_path", item.relativePath);
			node.put("remote_path", item.remotePath);
			node.put("status", task != null ? statusLabel(task.status) : "queued");
			paths.add(node);
		}

		return paths;
	}

	public static ArrayNode buildRemotePathsJson(DeployPlanner.PlanResult plan, List<QueueItem> items)
	{
		ArrayNode paths = JsonResponses.getMapper().createArrayNode();

		// Deletes pair by position too.
		for (int i = 0; i < plan.deletes.size(); i++)
		{
			DeployPlanner.DeleteItem item = plan.deletes.get(i);
			QueueItem task = i < items.size() ? items.get(i) : null;
			ObjectNode node = JsonResponses.getMapper().createObjectNode();
			node.put("remote_path", item.remotePath);
			node.put("status", task != null ? statusLabel(task.status) : "queued");
			paths.add(node);
		}

		return paths;
	}

}
