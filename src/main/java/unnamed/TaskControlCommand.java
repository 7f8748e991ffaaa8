/*
 * controlTask checks task_id against the single run the TaskRunner holds. It then either waits on
 * that run's latch again or flags the run aborted, and hands the run's result to finished, which
 * writes the execute-shaped JSON and releases taskGuard in a finally. An unknown task_id, an
 * invalid action and a renewed timeout all return without passing finished.
 */
package unnamed;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * commander_control_task: continue waiting on, or abort, the run that an execute call handed off
 * after its task_timeout.
 */
public final class TaskControlCommand {
	private static final String TOOL = "commander_control_task";
	private final AcquireGate taskGuard;
	private final TransferRunner client;
	private final TaskRunner executor;
	private final CommanderHandler handler;

	public TaskControlCommand(AcquireGate taskGuard, TransferRunner client, TaskRunner executor, CommanderHandler handler) {
		this.taskGuard = taskGuard;
		this.client = client;
		this.executor = executor;
		this.handler = handler;
	}

	public String controlTask(Map<String, Object> args) throws IOException, InterruptedException {
		String rawId = CommanderHandler.stringParam(args, "task_id");
		String action = CommanderHandler.stringParam(args, "action");
		TransferRequest2 request = executor.request;
		Integer taskId = executor.taskId;
		// The id is trimmed and compared as text with the decimal form of taskId: " 42 " matches
		// task 42 but "042" does not. With no run in flight, every id is not found.
		if (rawId == null || request == null || taskId == null || !rawId.trim().equals(taskId.toString())) {
			return JsonResponses.errorResponse(TOOL, "task_not_found", "No in-flight task with task_id: " + rawId);
		}
		if ("continue".equals(action)) {
			long timeoutMs = CommanderHandler.timeoutMillis(args, TaskRunner.DEFAULT_TASK_TIMEOUT_MS);
			// A false await means the run is still going after timeoutMs; another continue call
			// can wait again.
			if (!executor.latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
				return handler.timeoutResponse(request, TaskResult.timedOut(taskId, timeoutMs));
			}
			return finished(request, executor.buildResult(client, 1), "completed");
		}
		if ("abort".equals(action)) {
			// Abort only sets the flag; the result is built straight away, without waiting for the
			// latch.
			executor.state.aborted.set(true);
			// remove_task defaults to true and deletes the task from the queue model when one
			// exists.
			if (CommanderHandler.boolParam(args, "remove_task", true)) {
				SortableTableModel model = AppContext.getInstance().queueModel;
				if (model != null) {
					model.deleteTask(taskId);
				}
			}
			return finished(request, executor.buildResult(client, 3), "aborted");
		}
		// Any other action, a missing one included, ends here.
		return JsonResponses.errorResponse(TOOL, "config_invalid", "action must be continue or abort");
	}

	/** The run's result in the shape an execute call answers with; the task guard is released. */
	private String finished(TransferRequest2 request, TaskResult result, String taskStatus) throws IOException {
		try {
			TransferRunner.RunResult run = result.data;
			ObjectNode data = JsonResponses.getMapper().createObjectNode();
			data.put("dry_run", false);
			data.put("profile", request.profile.name);
			data.put("manifest_fingerprint", request.fingerprint);
			CommanderHandler.putTaskContext(data, request);
			CommanderHandler.putSyncOptionsJson(data, request.syncOptionsJson);
			if (result.taskId != null) {
				data.put("task_id", result.taskId.intValue());
			}
			data.put("task_status", taskStatus);
			// A run that did not succeed is failure with no messages and partial_failure with at
			// least one.
			data.put("status", run.success ? "success" : (run.messages.isEmpty() ? "failure" : "partial_failure"));
			if (run.logPath != null) {
				data.put("transfer_log", run.logPath);
			}
			ArrayNode errors = data.putArray("errors");
			for (String message : run.messages) {
				errors.add(message);
			}
			// With a plan, an upload reports its repository paths and any other action reports its
			// remote paths under delete.
			if (request.plan != null && "upload".equals(request.action)) {
				data.set("upload", TransferStatusJson.buildRepoPathsJson(request.plan, executor.tasks));
			} else if (request.plan != null) {
				data.set("delete", TransferStatusJson.buildRemotePathsJson(request.plan, executor.tasks));
			}
			return JsonResponses.okResponse(TOOL, data);
		} finally {
			// Released even when building the JSON throws.
			taskGuard.release();
		}
	}
}
