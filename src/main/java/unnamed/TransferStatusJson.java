package unnamed;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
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
		if (status == (short) 6)
			return "success";
		if (status == (short) 4)
			return "failure";
		if (status == (short) 1)
			return "running";
		return "queued";
	}

	public static ArrayNode buildRepoPathsJson(DeployPlanner.PlanResult plan, Integer commandId)
	{
		ArrayNode paths = JsonResponses.getMapper().createArrayNode();
		List<QueueItem> items = tasksForId(commandId);

		// Tasks pair with uploads by position: the i-th task for the command is taken as the i-th
		// upload. Uploads beyond the task list report queued.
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

	public static ArrayNode buildRemotePathsJson(DeployPlanner.PlanResult plan, Integer commandId)
	{
		ArrayNode paths = JsonResponses.getMapper().createArrayNode();
		List<QueueItem> items = tasksForId(commandId);

		// Deletes pair by position too, indexing from the start of the same task list used for
		// uploads.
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

	/**
	 * Empty when there is no queue model or the id is null; otherwise the items whose taskId
	 * equals commandId, in queue order.
	 */
	private static List<QueueItem> tasksForId(Integer commandId)
	{
		AppContext app = AppContext.getInstance();
		SortableTableModel model = app.queueModel;
		if (model == null || commandId == null)
			return Collections.emptyList();

		List<QueueItem> matches = new ArrayList<QueueItem>();
		List<QueueItem> items = model.items;
		for (int i = 0; i < items.size(); i++)
		{
			QueueItem item = items.get(i);
			if (commandId.equals(item.taskId))
				matches.add(item);
		}
		return matches;
	}

}
