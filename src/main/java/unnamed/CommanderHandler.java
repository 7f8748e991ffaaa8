/*
 * Handles commander tool calls for a named profile. Each call resolves the profile from the loaded
 * config and its site from the application context, then either builds a dry-run preview or runs
 * transfer tasks through the task runner. runSync compares the whole workspace root with the
 * site's remote root, using default sync options built from the profile's blocklist. runTransfer
 * turns an explicit files list into an upload or delete plan. Real runs share one gate: it is
 * taken before a run and released in finally, except after a timeout, when the still-running task
 * keeps it and timeoutResponse reports its progress instead.
 */
package unnamed;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * commander 工具处理器：参数校验、dry_run 预览与传输任务编排。
 */
public final class CommanderHandler {

    /**
     * Supplies the profile index and the workspace root that every preview and run is based on.
     */
    private final ConfigLoader.LoadedConfig config;
    /**
     * Single-task gate taken only by real runs; dry runs never touch it, so a preview can be built
     * while another task holds it.
     */
    private final AcquireGate taskGuard;
    /**
     * Passed unchanged to executor.run for each real run.
     */
    private final TransferRunner client;
    /**
     * Runs the queued tasks; its tasks list is also read by timeoutResponse to report per-path
     * progress of a task that outlived the wait.
     */
    private final TaskRunner executor;

    public CommanderHandler(ConfigLoader.LoadedConfig config, AcquireGate taskGuard,
    		TransferRunner client, TaskRunner executor) {
        this.config = config;
        this.taskGuard = taskGuard;
        this.client = client;
        this.executor = executor;
    }

    /**
     * tool：commander_sync，dry_run 时返回同步预览，否则执行同步任务并返回结果。
     */
    public final String runSync(Map<String, Object> args) throws Exception {
        String tool = "commander_sync";
        // 参数1：profile；缺失直接返回 profile_not_found
        String profileName = stringParam(args, "profile");
        if (profileName == null) {
            return JsonResponses.errorResponse(tool, "profile_not_found", "profile is required");
        }
        // An unknown name gives the same profile_not_found code as a missing parameter; only the
        // message differs.
        Index.Entry profile = config.profiles.find(profileName);
        if (profile == null) {
            return JsonResponses.errorResponse(tool, "profile_not_found", "Unknown profile: " + profileName);
        }
        // dry_run defaults to true, so a call without the flag only previews.
        boolean dryRun = boolParam(args, "dry_run", true);
        BlocklistMatcher blocklist = new BlocklistMatcher(profile.blocklistGlobs);
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < blocklist.patterns.size(); index++) {
            if (index > 0) {
                builder.append(',');
            }
            builder.append(blocklist.patterns.get(index));
        }
        SyncOptions options = SyncDefaults.createDefaultOptions(builder.toString());
        // Sync covers the whole root, so the fingerprint gets an empty path list; it is taken
        // before the dry-run branch sets the local root and remote on the same options object.
        String fingerprint = Fingerprints.fingerprint(profile.name, Fingerprints.OP_SYNC, new ArrayList<String>(), options);
        // The site is looked up before any license check, so a missing site answers site_not_found
        // even when the license would also fail.
        CacheMeta site = findSite(profile);
        if (site == null) {
            return JsonResponses.errorResponse(tool, "site_not_found", "No bookmark with site_id: " + profile.siteId);
        }
        String remoteRoot = SiteCommands.remoteRootOf(site);

        if (dryRun) {
            try {
                // Any IllegalArgumentException raised from here down to the response is classified
                // by its message in errorResponse; other exception types not caught below
                // propagate to the caller.
                TransferRunner.checkLicense();
                options.setLocalRoot(FileEntry.of(config.workspaceRoot));
                RemoteFile remote = RemoteFile.create(site, remoteRoot);
                remote.setKind((short) 2);
                options.setRemote(remote);
                SyncPreview.SyncPreviewResult preview = SyncPreview.buildPreview(options);

                ObjectNode data = JsonResponses.getMapper().createObjectNode();
                data.put("dry_run", true);
                data.put("profile", profile.name);
                data.put("manifest_fingerprint", fingerprint);
                putSiteContext(data, profile, site, remoteRoot);
                putSyncOptions(data, options);
                // summary is only written when the preview carries a warning.
                if (preview.warning != null) {
                    data.put("summary", preview.warning);
                }
                ObjectNode counts = JsonResponses.getMapper().createObjectNode();
                // A preview without a model still yields all five count keys, each set to 0.
                counts.put("copy_right", preview.model != null ? preview.model.rightCopyCount : 0L);
                counts.put("copy_left", preview.model != null ? preview.model.leftCopyCount : 0L);
                counts.put("delete", preview.model != null ? preview.model.deleteCount : 0L);
                counts.put("equal", preview.model != null ? preview.model.equalCount : 0L);
                counts.put("unequal", preview.model != null ? preview.model.differentCount : 0L);
                data.set("counts", counts);
                ArrayNode actions = JsonResponses.getMapper().createArrayNode();
                // Each preview action becomes one object; left_path and right_path are added only
                // when the action has that side.
                for (int index = 0; index < preview.actions.size(); index++) {
                    SyncPreview.PreviewAction action = preview.actions.get(index);
                    ObjectNode actionNode = JsonResponses.getMapper().createObjectNode();
                    actionNode.put("action", action.action);
                    actionNode.put("path", action.path);
                    if (action.leftFile != null) {
                        actionNode.put("left_path", action.leftFile);
                    }
                    if (action.rightFile != null) {
                        actionNode.put("right_path", action.rightFile);
                    }
                    actions.add(actionNode);
                }
                data.set("actions", actions);
                return JsonResponses.okResponse(tool, data);
            } catch (IllegalArgumentException ex) {
                return errorResponse(tool, ex);
            } catch (SiteException unsupported) {
                return JsonResponses.errorResponse(tool, "transfer_failed", unsupported.getMessage());
            } catch (CancelException cancelled) {
                return JsonResponses.errorResponse(tool, "transfer_failed", cancelled.getMessage());
            }
        }

        // When the gate is already held, nothing runs and nothing is released, because the try
        // block that releases it has not been entered.
        if (!taskGuard.tryAcquire()) {
            return JsonResponses.errorResponse(tool, "task_in_progress", "Another task is in progress");
        }
        // Becomes true only when ownership of the gate passes to a task still running after the
        // wait; the finally block reads it.
        boolean handedOff = false;
        try {
            TransferRunner.checkLicense();
            // One sync task is built from the same options used for the fingerprint, so the
            // reported fingerprint matches what runs.
            ConfigOptions task = CliTaskFactory.createSyncUploadTask(config.workspaceRoot, remoteRoot, profile.siteId, options);
            // The request holds everything timeoutResponse needs to rebuild the response later:
            // tool, action "sync", no plan, fingerprint, site context and the options as JSON.
            TransferRequest2 request = new TransferRequest2(tool, "sync",
                profile, null, fingerprint,
                config.workspaceRoot.getAbsolutePath(), profile.siteId,
                siteHost(site), remoteRoot,
                Fingerprints.syncOptionsJson(options));
            // 600000 ms, that is ten minutes, unless the caller passes a positive timeout_ms.
            long timeoutMs = timeoutMillis(args, 600000L);
            TaskResult result = executor.run(client, Collections.singletonList(task), 1, timeoutMs, request);
            if (result.isTimedOut()) {
                // 任务仍在运行，锁不在此释放
                handedOff = true;
                return timeoutResponse(request, result);
            }
            // result.data is only read here, after the timeout branch has returned.
            TransferRunner.RunResult run = result.data;
            ObjectNode data = JsonResponses.getMapper().createObjectNode();
            data.put("dry_run", false);
            data.put("profile", profile.name);
            data.put("manifest_fingerprint", fingerprint);
            putSiteContext(data, profile, site, remoteRoot);
            putSyncOptions(data, options);
            // task_id is filled from run.taskId and left out when that is null.
            if (run.taskId != null) {
                data.put("task_id", run.taskId.intValue());
            }
            // Three outcomes: success gives "success"; a failure with no messages gives "failure";
            // a failure with at least one message gives "partial_failure".
            data.put("status", run.success ? "success" : (run.messages.isEmpty() ? "failure" : "partial_failure"));
            if (run.logPath != null) {
                data.put("transfer_log", run.logPath);
            }
            // errors is always present, and is an empty array when the run produced no messages.
            ArrayNode errors = JsonResponses.getMapper().createArrayNode();
            for (int index = 0; index < run.messages.size(); index++) {
                errors.add(run.messages.get(index));
            }
            data.set("errors", errors);
            return JsonResponses.okResponse(tool, data);
        } catch (IllegalArgumentException ex) {
            return errorResponse(tool, ex);
        } finally {
            if (!handedOff) {
                taskGuard.release();
            }
        }
    }

    /**
     * 处理 upload / delete 传输。
     * 流程：校验参数 → 调 DeployPlanner 构造 PlanResult → dry_run 输出 / 真实执行提交上传或删除任务。
     */
    String runTransfer(final String tool, final String action, final Map<String, Object> args) throws Exception {
        String profileName = stringParam(args, "profile");
        if (profileName == null) {
            return JsonResponses.errorResponse(tool, "profile_not_found", "profile is required");
        }
        Index.Entry profile = config.profiles.find(profileName);
        if (profile == null) {
            return JsonResponses.errorResponse(tool, "profile_not_found", "Unknown profile: " + profileName);
        }
        // 参数2：files 数组
        List<String> files = new ArrayList<String>();
        // files must arrive as a List; any other type is ignored and ends in files_required. Null
        // items are dropped and the rest stringified, e.g. ["a.html", null, 3] gives ["a.html",
        // "3"].
        if (args != null && args.containsKey("files") && args.get("files") != null) {
            Object raw = args.get("files");
            if (raw instanceof List) {
                List<?> rawList = (List<?>) raw;
                for (int index = 0; index < rawList.size(); index++) {
                    Object item = rawList.get(index);
                    if (item != null) {
                        files.add(String.valueOf(item));
                    }
                }
            }
        }
        if (files.isEmpty()) {
            return JsonResponses.errorResponse(tool, "files_required", "files[] is required");
        }
        // As in runSync, a missing or unreadable dry_run means preview only.
        boolean dryRun = boolParam(args, "dry_run", true);
        CacheMeta site = findSite(profile);
        if (site == null) {
            return JsonResponses.errorResponse(tool, "site_not_found", "No bookmark with site_id: " + profile.siteId);
        }
        String remoteRoot = SiteCommands.remoteRootOf(site);

        // 用 DeployPlanner 统一构造计划；upload/delete 走对应分支。
        DeployPlanner.PlanResult plan;
        // Any action other than "upload" is planned as a delete.
        if ("upload".equals(action)) {
            plan = DeployPlanner.planUpload(config.workspaceRoot, profile, remoteRoot, files);
        } else {
            plan = DeployPlanner.planDelete(config.workspaceRoot, profile, remoteRoot, files);
        }
        // The planner may filter every path out; this check runs before the dry-run branch, so a
        // preview with nothing to do also answers no_changes.
        if (plan.uploads.isEmpty() && plan.deletes.isEmpty()) {
            return JsonResponses.errorResponse(tool, "no_changes", "No paths to transfer after filtering");
        }

        // The transfer preview takes no gate and makes no license check; it lists only the plan
        // side matching the action, plus skipped paths with reasons.
        if (dryRun) {
            ObjectNode data = JsonResponses.getMapper().createObjectNode();
            data.put("dry_run", true);
            data.put("profile", profile.name);
            data.put("manifest_fingerprint", plan.fingerprint);
            putSiteContext(data, profile, site, remoteRoot);
            if ("upload".equals(action)) {
                ArrayNode upload = JsonResponses.getMapper().createArrayNode();
                for (int index = 0; index < plan.uploads.size(); index++) {
                    DeployPlanner.UploadItem item = plan.uploads.get(index);
                    ObjectNode node = JsonResponses.getMapper().createObjectNode();
                    node.put("repo_path", item.relativePath);
                    node.put("remote_path", item.remotePath);
                    upload.add(node);
                }
                data.set("upload", upload);
            } else {
                ArrayNode delete = JsonResponses.getMapper().createArrayNode();
                for (int index = 0; index < plan.deletes.size(); index++) {
                    DeployPlanner.DeleteItem item = plan.deletes.get(index);
                    ObjectNode node = JsonResponses.getMapper().createObjectNode();
                    node.put("remote_path", item.remotePath);
                    delete.add(node);
                }
                data.set("delete", delete);
            }
            ArrayNode skipped = JsonResponses.getMapper().createArrayNode();
            for (int index = 0; index < plan.skipped.size(); index++) {
                PathIssue issue = plan.skipped.get(index);
                ObjectNode node = JsonResponses.getMapper().createObjectNode();
                node.put("path", issue.path);
                node.put("reason", issue.reason);
                skipped.add(node);
            }
            data.set("skipped", skipped);
            return JsonResponses.okResponse(tool, data);
        }

        if (!taskGuard.tryAcquire()) {
            return JsonResponses.errorResponse(tool, "task_in_progress", "Another task is in progress");
        }
        boolean handedOff = false;
        try {
            TransferRunner.checkLicense();
            // One queue item per planned path: an upload from the item's local file to its remote
            // path, or a delete of the remote path.
            List<QueueItem> tasks = new ArrayList<QueueItem>();
            if ("upload".equals(action)) {
                for (int index = 0; index < plan.uploads.size(); index++) {
                    DeployPlanner.UploadItem item = plan.uploads.get(index);
                    tasks.add(CliTaskFactory.createUploadTask(item.localFile, item.remotePath, profile.siteId));
                }
            } else {
                for (int index = 0; index < plan.deletes.size(); index++) {
                    DeployPlanner.DeleteItem item = plan.deletes.get(index);
                    tasks.add(CliTaskFactory.createDeleteTask(item.remotePath, profile.siteId));
                }
            }
            // Unlike sync, the request keeps the plan so per-path details can be rebuilt after a
            // timeout, and carries no sync options JSON.
            TransferRequest2 request = new TransferRequest2(tool, action,
                profile, plan, plan.fingerprint,
                config.workspaceRoot.getAbsolutePath(), profile.siteId,
                siteHost(site), remoteRoot, null);
            long timeoutMs = timeoutMillis(args, 600000L);
            TaskResult result = executor.run(client, tasks, 1, timeoutMs, request);
            if (result.isTimedOut()) {
                // The running task keeps the gate; the finally block must not release it.
                handedOff = true;
                return timeoutResponse(request, result);
            }
            TransferRunner.RunResult run = result.data;
            ObjectNode data = JsonResponses.getMapper().createObjectNode();
            data.put("dry_run", false);
            data.put("profile", profile.name);
            data.put("manifest_fingerprint", plan.fingerprint);
            putSiteContext(data, profile, site, remoteRoot);
            if (run.taskId != null) {
                data.put("task_id", run.taskId.intValue());
            }
            data.put("status", run.success ? "success" : (run.messages.isEmpty() ? "failure" : "partial_failure"));
            if (run.logPath != null) {
                data.put("transfer_log", run.logPath);
            }
            ArrayNode errors = JsonResponses.getMapper().createArrayNode();
            for (int index = 0; index < run.messages.size(); index++) {
                errors.add(run.messages.get(index));
            }
            data.set("errors", errors);
            // 附上 upload[] / delete[] 明细
            if ("upload".equals(action)) {
                // Per-path results are built from the plan and the run's own items, the same way
                // putTaskDetails does after a timeout.
                data.set("upload", TransferStatusJson.buildRepoPathsJson(plan, tasks));
            } else {
                // Delete results are keyed by remote path only, matching the dry-run delete list,
                // which has no repo_path.
                data.set("delete", TransferStatusJson.buildRemotePathsJson(plan, tasks));
            }
            return JsonResponses.okResponse(tool, data);
        } catch (IllegalArgumentException ex) {
            return errorResponse(tool, ex);
        } finally {
            if (!handedOff) {
                taskGuard.release();
            }
        }
    }

    /**
     * Headless mode is switched on before AppContext.current() is read. Returns null when no site
     * is stored under profile.siteId, and callers answer with site_not_found.
     */
    private CacheMeta findSite(Index.Entry profile) throws BootstrapFailure {
        TransferRunner.enableHeadlessMode();
        return AppContext.current().sites.get(profile.siteId);
    }

    /**
     * Options are serialised with Fingerprints.syncOptionsJson and parsed back into a tree, so a
     * finished sync reports the same JSON that its request stores for timeouts.
     */
    private static void putSyncOptions(ObjectNode data, SyncOptions options) throws java.io.IOException {
        if (options == null) {
            return;
        }
        data.set("sync_options", JsonResponses.getMapper().readTree(Fingerprints.syncOptionsJson(options)));
    }

    /**
     * A null or empty string leaves sync_options out; upload and delete requests carry null here,
     * so their timeout responses have no sync_options.
     */
    static void putSyncOptionsJson(ObjectNode data, String optionsJson) throws java.io.IOException {
        if (optionsJson == null || optionsJson.length() == 0) {
            return;
        }
        data.set("sync_options", JsonResponses.getMapper().readTree(optionsJson));
    }

    /**
     * The host goes through siteHost, so a site with no host is written as an empty string.
     */
    private void putSiteContext(ObjectNode data, Index.Entry profile, CacheMeta site, String remoteRoot) {
        // 本地路径 + site_id + host + 远端根 + 屏蔽列表
        putWorkspaceContext(data, config.workspaceRoot.getAbsolutePath(),
                profile.siteId, siteHost(site), remoteRoot, profile.blocklistGlobs);
    }

    /**
     * Whatever is passed as protocol is written under the host key.
     */
    private static void putWorkspaceContext(
            ObjectNode data,
            String localPath,
            String siteId,
            String protocol,
            String remoteRoot,
            List<String> blocklist) {
        data.put("workspace_website_root", localPath);
        data.put("site_id", siteId);
        data.put("host", protocol);
        data.put("remote_root", remoteRoot);
        putBlocklist(data, blocklist);
    }

    /**
     * Reads the request fields back into the same keys putSiteContext writes, so a timeout
     * response carries the same context as a finished run.
     */
    static void putTaskContext(ObjectNode data, TransferRequest2 request) {
        putWorkspaceContext(data, request.workspaceRoot, request.siteId,
                request.host, request.remoteRoot, request.profile.blocklistGlobs);
    }

    /**
     * Globs are normalised through BlocklistMatcher before output; each pattern is cast to String,
     * so a non-string pattern would raise ClassCastException.
     */
    private static void putBlocklist(ObjectNode data, List<String> globs) {
        BlocklistMatcher blocklist = new BlocklistMatcher(globs);
        ArrayNode blocklistGlobs = JsonResponses.getMapper().createArrayNode();
        List<?> blocklistPatterns = blocklist.getPatterns();
        for (int index = 0; index < blocklistPatterns.size(); index++) {
            blocklistGlobs.add((String) blocklistPatterns.get(index));
        }
        data.set("blocklist_globs", blocklistGlobs);
    }

    /**
     * Keeps the host key a string in every response; a null host becomes "".
     */
    private static String siteHost(CacheMeta site) {
        return site.host() != null ? site.host() : "";
    }

    /**
     * 任务等待超时后，返回仍在运行的任务信息与排队情况。
     *
     * @param request 请求字段
     * @param result 任务结果
     * @return 响应内容
     * @throws java.io.IOException IO 错误
     */
    final String timeoutResponse(TransferRequest2 request, TaskResult result) throws java.io.IOException {
        // Without a request there is no context to report, so the error is answered under
        // commander_control_task rather than the caller's tool.
        if (request == null) {
            return JsonResponses.errorResponse("commander_control_task", "task_not_found", "No in-flight task context");
        }
        ObjectNode data = createTaskNode(request, result.taskId);
        data.put("task_status", "running");
        // timeout_ms reports the time actually waited, taken from the result, not the timeout the
        // caller asked for.
        data.put("timeout_ms", result.elapsedMs);
        ObjectNode queueJson = RemainingSummary.remainingJson(result.taskId);
        data.set("queue", queueJson);
        // Uses the runner's current task list, not the list built by the caller, so the details
        // reflect what the runner is tracking now.
        putTaskDetails(request, data, executor.tasks);

        StringBuilder messageBuilder = new StringBuilder();
        // An empty queue description drops the parentheses, e.g. after 600000 ms the message reads
        // "Task still running after waiting 600000 ms; use commander_control_task with action
        // continue or abort".
        String queueText = RemainingSummary.describeRemaining(queueJson);
        messageBuilder.append("Task still running after waiting ").append(result.elapsedMs).append(" ms");
        if (queueText.length() > 0) {
            messageBuilder.append(" (").append(queueText).append(')');
        }
        messageBuilder.append("; use commander_control_task with action continue or abort");
        // Answers as the request's tool, with the running-task data attached to the error.
        return JsonResponses.errorResponse(request.tool, "task_timeout", messageBuilder.toString(), data);
    }

    /**
     * Rebuilds the finished-run header from the request alone.
     */
    private static ObjectNode createTaskNode(TransferRequest2 request, Integer taskId) throws java.io.IOException {
        ObjectNode data = JsonResponses.getMapper().createObjectNode();
        // Only real runs can time out, so dry_run is always false here.
        data.put("dry_run", false);
        data.put("profile", request.profile.name);
        data.put("manifest_fingerprint", request.fingerprint);
        putTaskContext(data, request);
        putSyncOptionsJson(data, request.syncOptionsJson);
        if (taskId != null) {
            data.put("task_id", taskId.intValue());
        }
        return data;
    }

    private static void putTaskDetails(
            TransferRequest2 request,
            ObjectNode data,
            List<QueueItem> tasks) {
        // Sync has no per-path plan, and any other action with a plan is reported as a delete.
        if ("sync".equals(request.action)) {
            return;
        }
        // An upload or delete request without a plan gets no per-path list.
        DeployPlanner.PlanResult plan = request.plan;
        if (plan == null) {
            return;
        }
        if ("upload".equals(request.action)) {
            data.set("upload", TransferStatusJson.buildRepoPathsJson(plan, tasks));
        } else {
            data.set("delete", TransferStatusJson.buildRemotePathsJson(plan, tasks));
        }
    }

    /**
     * Parses timeout_ms with trimming and falls back on anything unusable. Traces: " 5000 " gives
     * 5000; "0" or "-1" gives the default; "abc" gives the default; an Integer 1000 is stringified
     * to "1000" and gives 1000, while a Double 1000.0 becomes "1000.0", fails Long.parseLong and
     * gives the default.
     */
    static long timeoutMillis(Map<String, Object> args, long defaultValue) {
        String raw = stringParam(args, "timeout_ms");
        if (raw == null) {
            return defaultValue;
        }
        try {
            long value = Long.parseLong(raw.trim());
            return value > 0 ? value : defaultValue;
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /**
     * Substring checks run in order and the first match wins, e.g. a message containing both "not
     * registered" and ".cfx" gives license_not_registered. Matching is case-sensitive, and a null
     * message becomes "Execute failed", which falls through to transfer_failed.
     */
    private static String errorResponse(String tool, IllegalArgumentException ex) throws java.io.IOException {
        String msg = ex.getMessage() != null ? ex.getMessage() : "Execute failed";
        if (msg.contains("not registered")) {
            return JsonResponses.errorResponse(tool, "license_not_registered", msg);
        }
        if (msg.contains("local encryption") || msg.contains(".cfx")) {
            return JsonResponses.errorResponse(tool, "local_encryption_path_required", msg);
        }
        if (msg.contains("Cannot find site")) {
            return JsonResponses.errorResponse(tool, "site_not_found", msg);
        }
        return JsonResponses.errorResponse(tool, "transfer_failed", msg);
    }

    /**
     * Absent keys and null values both give null, which callers treat as missing. Any other value
     * is stringified, e.g. Boolean true gives "true" and the number 5 gives "5".
     */
    static String stringParam(Map<String, Object> args, String key) {
        if (args == null || !args.containsKey(key) || args.get(key) == null) {
            return null;
        }
        return String.valueOf(args.get(key));
    }

    /**
     * A Boolean is taken as it is; a string "true" or "false" (any case) as its value. Any other
     * value, such as "yes" or 1, gives defaultValue, so a doubtful dry_run stays a preview.
     */
    static boolean boolParam(Map<String, Object> args, String key, boolean defaultValue) {
        if (args == null || !args.containsKey(key) || args.get(key) == null) {
            return defaultValue;
        }
        Object value = args.get(key);
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        String text = String.valueOf(value).trim();
        // Traces: "FALSE" with default true gives false; " True " after trimming gives true;
        // "maybe" gives the default. With default false, every text except a form of "true" gives
        // false.
        return text.equalsIgnoreCase("true") || (!text.equalsIgnoreCase("false") && defaultValue);
    }
}
