/*
 * Tests the MCP stdio server by starting it in a separate JVM on the test classpath, with an
 * explicit deploy config and config directory. workspace() builds a site folder with its deploy
 * config, addSite() registers the site through the command-line tool, and exchange() writes
 * requests one at a time and reads one answer line per request that has an id. The first tests
 * check tool answers, the audit log, the exit code on a bad config and the order of answers to
 * requests sent all at once. The last two tests run in-process against a local WebDAV server to
 * check real runs, per-path statuses and timed-out runs that are continued or aborted.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The MCP stdio server as a client runs it: CommanderMcpMain in its own JVM, JSON-RPC lines on its
 * stdin, one answer line per request on its stdout.
 */
class McpServerTest {
	/**
	 * Shared by all tests; it is only used to parse lines.
	 */
	static final ObjectMapper MAPPER = new ObjectMapper();
	/**
	 * Every session starts with this request, using id 1.
	 */
	static final String INITIALIZE = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{\"protocolVersion\":\"2025-06-18\","
			+ "\"capabilities\":{},\"clientInfo\":{\"name\":\"test\",\"version\":\"1.0\"}}}";

	@TempDir
	File dir;

	Process start(File deployConfig, File configDir) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "dalrinex.mcp.CommanderMcpMain",
				"--deployConfig", deployConfig.getPath(), "--configDir", configDir.getPath());
		// Removing these variables leaves the command-line arguments as the only source of the two
		// paths.
		builder.environment().remove("DALRINEX_MCP_DEPLOY_CONFIG");
		builder.environment().remove("DALRINEX_CONFIG_DIR");
		// stdout carries the protocol, so stderr goes to a file that badConfigEndsWithExitOne
		// reads.
		builder.redirectError(new File(dir, "stderr.txt"));
		return builder.start();
	}

	File workspace() throws Exception {
		File ws = new File(dir, "site");
		new File(ws, "css").mkdirs();
		Files.write(new File(ws, "index.html").toPath(), "<h1>hi</h1>".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(ws, "css/site.css").toPath(), "h1{}".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(ws, ".env").toPath(), "SECRET=1".getBytes(StandardCharsets.UTF_8));
		File config = new File(ws, "dalrinex-deploy.json");
		// Version 1 config with one profile, "production", bound to the site "box".
		Files.write(config.toPath(), ("{\"version\":1,\"profiles\":{\"production\":{\"site_id\":\"box\","
				+ "\"blocklist_globs\":[\"**/*.log\"]}}}").getBytes(StandardCharsets.UTF_8));
		return config;
	}

	/** Adds the site "box" to the bookmarks of configDir the way a user does, with commander. */
	void addSite(File configDir) throws Exception {
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "dalrinex.common.Commander", "--action", "addSite",
				"--siteId", "box", "--protocol", "ftp", "--host", "127.0.0.1", "--port", "2121", "--username", "me",
				"--password", "secret", "--configDir", configDir.getPath()).redirectErrorStream(true).start();
		// Reads until the child closes its output, so it cannot block on a full pipe before
		// waitFor.
		p.getInputStream().readAllBytes();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
	}

	/**
	 * The arguments are inserted as raw text and must already be a JSON object.
	 */
	static String call(int id, String tool, String arguments) {
		return "{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"method\":\"tools/call\",\"params\":{\"name\":\"" + tool
				+ "\",\"arguments\":" + arguments + "}}";
	}

	/** Sends the lines one by one, waiting for each request's answer, then closes stdin. */
	static Map<Integer, JsonNode> exchange(Process p, List<String> lines) throws Exception {
		OutputStream in = p.getOutputStream();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
		Map<Integer, JsonNode> results = new HashMap<Integer, JsonNode>();
		for (String line : lines) {
			in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			in.flush();
			// Notifications carry no id and get no answer, so nothing is read for them; reading
			// after each request keeps the exchange in lock step.
			if (line.contains("\"id\"")) {
				JsonNode message = MAPPER.readTree(out.readLine());
				// Keyed by id; for tool calls, errors also arrive inside the result, as JSON text.
				results.put(message.get("id").asInt(), message.get("result"));
			}
		}
		// Closing stdin gives the server end of input, and the caller then waits for the process
		// to exit.
		in.close();
		return results;
	}

	static JsonNode text(JsonNode result) throws Exception {
		// Tool results carry their JSON payload as text in the first content item, so that text is
		// parsed a second time.
		return MAPPER.readTree(result.get("content").get(0).get("text").asText());
	}

	@Test
	void toolsAnswerOverStdio() throws Exception {
		File configDir = new File(dir, "cfg");
		// The site is added before the server starts.
		addSite(configDir);
		Process p = start(workspace(), configDir);
		Map<Integer, JsonNode> r = exchange(p, Arrays.asList(INITIALIZE,
				"{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}",
				"{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/list\"}",
				call(3, "commander_show_info", "{}"),
				call(4, "commander_list_profiles", "{}"),
				call(5, "commander_list_sites", "{}"),
				call(6, "commander_update_site", "{\"site_id\":\"box\",\"remote_root\":\"/www\"}"),
				call(7, "commander_get_site", "{\"site_id\":\"box\"}"),
				call(8, "commander_upload_files", "{\"profile\":\"production\",\"files\":[\"index.html\",\"css/site.css\",\".env\"]}"),
				call(9, "commander_delete_files", "{\"profile\":\"production\",\"files\":[\"old/page.html\"],\"dry_run\":true}"),
				call(10, "commander_sync", "{\"profile\":\"production\"}"),
				call(11, "commander_upload_files", "{\"profile\":\"production\",\"files\":[\"index.html\"],\"dry_run\":false}"),
				call(12, "commander_control_task", "{\"task_id\":42,\"action\":\"continue\"}"),
				call(13, "commander_sync", "{\"profile\":\"staging\"}")));
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));

		assertEquals("dalrinex-commander-mcp", r.get(1).get("serverInfo").get("name").asText());
		// The tools/list answer is expected to hold nine tools.
		assertEquals(9, r.get(2).get("tools").size());
		JsonNode info = text(r.get(3)).get("data");
		assertEquals("2.01.2", info.get("product").get("version").asText());
		// The config directory holds no licence, which is why the sync and the upload with dry_run
		// false (ids 10 and 11) are refused below.
		assertEquals("unregistered", info.get("license").get("status").asText());
		assertEquals("production", text(r.get(4)).get("data").get("profiles").get(0).get("name").asText());
		assertEquals("box", text(r.get(5)).get("data").get("sites").get(0).get("site_id").asText());
		assertEquals("/www", text(r.get(7)).get("data").get("remote_root").asText());

		JsonNode upload = text(r.get(8)).get("data");
		// The remote path carries the /www root that call 6 set.
		assertEquals("/www/index.html", upload.get("upload").get(0).get("remote_path").asText());
		// Two of the three files are planned; .env is reported as skipped.
		assertEquals(2, upload.get("upload").size());
		assertEquals("blocked", upload.get("skipped").get(0).get("reason").asText());
		// boolParam also accepts "yes" as true.
		assertTrue(CommanderHandler.boolParam(Collections.singletonMap("dry_run", "yes"), "dry_run", true));
		assertEquals("/www/old/page.html", text(r.get(9)).get("data").get("delete").get(0).get("remote_path").asText());
		assertEquals("license_not_registered", text(r.get(10)).get("error").get("code").asText());
		assertEquals("license_not_registered", text(r.get(11)).get("error").get("code").asText());
		assertEquals("task_not_found", text(r.get(12)).get("error").get("code").asText());
		assertEquals("profile_not_found", text(r.get(13)).get("error").get("code").asText());

		File logs = new File(configDir, "mcp");
		List<String> audit = Files.readAllLines(new File(logs, McpLogFiles.auditLogFileName()).toPath());
		// Calls 3 to 13 give 11 lines, so initialize and tools/list are not audited; index 5 is
		// call 8.
		assertEquals(11, audit.size());
		assertTrue(audit.get(5).contains("\"tool\":\"commander_upload_files\""), audit.get(5));
		assertTrue(new File(logs, McpLogFiles.captureLogFileName()).exists());
	}

	@Test
	void badConfigEndsWithExitOne() throws Exception {
		File config = new File(dir, "deploy.json");
		Files.write(config.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
		Process p = start(config, new File(dir, "cfg"));
		// stdin is closed at once, because the server should stop on the bad config without
		// reading requests.
		p.getOutputStream().close();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(1, p.exitValue());
		// The error code may appear in stderr or in the detail log, so both are searched.
		String log = new String(Files.readAllBytes(new File(dir, "stderr.txt").toPath()), StandardCharsets.UTF_8)
				+ String.join("\n", Files.readAllLines(findDetailLog(new File(dir, "cfg")).toPath()));
		assertTrue(log.contains("config_invalid_layout"), log);
	}

	static File findDetailLog(File configDir) {
		// When no detail log is found, the missing file makes readAllLines throw, and the test
		// fails with that cause.
		File[] logs = configDir.listFiles((d, name) -> name.startsWith("log") && name.contains(".txt."));
		return logs != null && logs.length > 0 ? logs[0] : new File(configDir, "missing");
	}

	static CacheMeta davSite(WebDavServer server) {
		CacheMeta site = new CacheMeta();
		site.setProtocol("webdav");
		site.setHost(WebDavServer.host());
		site.setPort(server.getPort());
		site.setUsername("dav");
		site.setPassword("secret");
		site.siteId = "dav";
		// Registered in this JVM's AppContext, where the in-process runs below look up "dav".
		AppContext.getInstance().sites.put("dav", site);
		return site;
	}

	/**
	 * Requests piped at once each get their answer, one after another: answered concurrently, the
	 * stdio transport dropped some.
	 */
	@Test
	void overlappingRequestsAllAnswer() throws Exception {
		Process p = start(workspace(), new File(dir, "cfg"));
		// A lost answer never comes: the server is ended after a minute.
		CompletableFuture.delayedExecutor(60, TimeUnit.SECONDS).execute(p::destroy);
		StringBuilder lines = new StringBuilder(INITIALIZE + "\n{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}\n");
		for (int id = 2; id <= 30; id++) {
			// Even ids call show_info and odd ids call list_profiles; all 30 requests are written
			// in one go before anything is read.
			lines.append(call(id, id % 2 == 0 ? "commander_show_info" : "commander_list_profiles", "{}")).append('\n');
		}
		p.getOutputStream().write(lines.toString().getBytes(StandardCharsets.UTF_8));
		p.getOutputStream().flush();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
		List<Integer> ids = new ArrayList<Integer>();
		// Stops after 30 answers or at end of input; the ids must come back exactly as 1 to 30, in
		// order.
		for (String line; ids.size() < 30 && (line = out.readLine()) != null;) {
			ids.add(MAPPER.readTree(line).get("id").asInt());
		}
		p.getOutputStream().close();
		assertEquals(IntStream.rangeClosed(1, 30).boxed().collect(Collectors.toList()), ids);
	}

	/**
	 * Real runs (behind the licence check) answer each path's final status, and a run after a
	 * failed one answers only for its own items.
	 */
	@Test
	void realRunsAnswerForTheirOwnPaths() throws Exception {
		File root = new File(dir, "dav");
		// The www/css folders already exist on the server, so the uploads need no folder creation.
		new File(root, "www/css").mkdirs();
		try (WebDavServer server = WebDavServer.start(root, 0, "dav", "secret")) {
			davSite(server).maxRetries = 1;
			File ws = workspace().getParentFile();
			Index.Entry profile = new Index.Entry();
			profile.name = "production";
			TaskRunner executor = new TaskRunner();
			McpStartup.configure(true, executor.state);
			TransferRunner client = new TransferRunner();

			DeployPlanner.PlanResult plan = DeployPlanner.planUpload(ws, profile, "/www", Arrays.asList("index.html", "css/site.css"));
			List<QueueItem> tasks = new ArrayList<QueueItem>();
			for (DeployPlanner.UploadItem item : plan.uploads) {
				tasks.add(CliTaskFactory.createUploadTask(item.localFile, item.remotePath, "dav"));
			}
			// The 60000 here is the run's time limit in ms; timedOutRunContinuesAndAborts passes 1
			// to force a timeout.
			assertTrue(executor.run(client, tasks, 1, 60000, null).data.success);
			// One status per planned path, in plan order.
			assertEquals(Arrays.asList("success", "success"), TransferStatusJson.buildRepoPathsJson(plan, tasks).findValuesAsText("status"));

			// gone.html is not on the server, so its delete fails while the delete of index.html
			// succeeds.
			plan = DeployPlanner.planDelete(ws, profile, "/www", Arrays.asList("index.html", "gone.html"));
			tasks = new ArrayList<QueueItem>();
			for (DeployPlanner.DeleteItem item : plan.deletes) {
				tasks.add(CliTaskFactory.createDeleteTask(item.remotePath, "dav"));
			}
			TransferRunner.RunResult failed = executor.run(client, tasks, 1, 60000, null).data;
			// The failed delete gives exactly one message.
			assertEquals(1, failed.messages.size());
			assertEquals(Arrays.asList("success", "failure"), TransferStatusJson.buildRemotePathsJson(plan, tasks).findValuesAsText("status"));

			// A run after the failed one succeeds and carries no messages from the run before it.
			TransferRunner.RunResult again = executor.run(client, Collections.singletonList(
					CliTaskFactory.createUploadTask(new File(ws, "index.html"), "/www/index.html", "dav")), 1, 60000, null).data;
			assertTrue(again.success, String.valueOf(again.messages));
			assertTrue(new File(root, "www/index.html").exists());
		} finally {
			// Cleans up shared state, so later tests neither find this site nor inherit this
			// queue.
			AppContext.getInstance().sites.remove("dav");
			AppContext.getInstance().queueModel = null;
		}
	}

	/** A run that outlasts its timeout_ms is handed to commander_control_task (behind the licence check). */
	@Test
	void timedOutRunContinuesAndAborts() throws Exception {
		File root = new File(dir, "dav");
		root.mkdirs();
		try (WebDavServer server = WebDavServer.start(root, 0, "dav", "secret")) {
			// a remote root not there yet
			davSite(server).setRemotePath("/www");
			// 8 << 20 is 8,388,608 zero bytes, far more than can be uploaded within a 1 ms limit.
			byte[] data = new byte[8 << 20];
			File big = new File(dir, "big.bin");
			Files.write(big.toPath(), data);

			TaskRunner executor = new TaskRunner();
			McpStartup.configure(true, executor.state);
			TransferRunner client = new TransferRunner();
			AcquireGate gate = new AcquireGate();
			TaskControlCommand control = new TaskControlCommand(gate, client, executor,
					new CommanderHandler(null, gate, client, executor));
			Index.Entry profile = new Index.Entry();
			profile.name = "production";
			TransferRequest2 request = new TransferRequest2("commander_upload_files", "upload", profile, null, "f",
					dir.getPath(), "dav", "h", "/", null);

			gate.tryAcquire();
			TaskResult first = executor.run(client,
					Collections.singletonList(CliTaskFactory.createUploadTask(big, "/www/deep/er/big.bin", "dav")), 1, 1, request);
			assertTrue(first.isTimedOut());
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("task_id", first.taskId);
			args.put("action", "continue");
			args.put("timeout_ms", 60000);
			// continue waits up to 60 s; the run ends completed, and the file arrives whole under
			// the folders that were missing before.
			JsonNode done = MAPPER.readTree(control.controlTask(args)).get("data");
			assertEquals("completed", done.get("task_status").asText());
			assertEquals("success", done.get("status").asText());
			assertEquals(data.length, new File(root, "www/deep/er/big.bin").length());

			gate.tryAcquire();
			TaskResult second = executor.run(client,
					Collections.singletonList(CliTaskFactory.createUploadTask(big, "/again.bin", "dav")), 1, 1, request);
			args.put("task_id", second.taskId);
			args.put("action", "abort");
			// Aborting the second timed-out task reports the task as aborted and its status as
			// failure.
			JsonNode aborted = MAPPER.readTree(control.controlTask(args)).get("data");
			assertEquals("aborted", aborted.get("task_status").asText());
			assertEquals("failure", aborted.get("status").asText());
		} finally {
			AppContext.getInstance().sites.remove("dav");
		}
	}
}
