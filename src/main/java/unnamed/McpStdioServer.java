/*
 * Runs a Model Context Protocol server over stdin and stdout, and reaches the MCP SDK and Jackson
 * 3 only through reflection, so they need only be present at run time. runSession checks the Java
 * version, builds the mapper, the transport and the server, then blocks until stdin ends or the
 * parent process goes away, and exits the JVM. buildServer registers nine tools, and buildToolSpec
 * gives each one a proxy BiFunction handler. Every tool call reaches callTool, which loads the
 * deploy config, dispatches on the tool name, wraps the JSON text reply with textResult and writes
 * an audit record. The gate and runners held in fields are shared by all calls, so any state they
 * keep carries from one tool call to the next.
 */
package unnamed;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reflection-based MCP stdio server.
 */
public final class McpStdioServer {

	private static final Log LOG = LogFactory.getLog(McpStdioServer.class);

	/**
	 * callTool loads this file again on every tool call instead of keeping a parsed copy.
	 */
	private final File deployConfigFile;
	/**
	 * These three are handed to the CommanderHandler and TaskControlCommand that each call builds,
	 * so they outlive any single call.
	 */
	private final AcquireGate taskGuard;
	private final TransferRunner transferRunner;
	private final TaskRunner taskRunner;
	/**
	 * Receives one record per tool call, written from the finally block in callTool.
	 */
	private final AuditLog auditLogger;

	public McpStdioServer(File deployConfigFile, TaskRunner taskRunner) {
		this.taskGuard = new AcquireGate();
		this.transferRunner = new TransferRunner();
		this.deployConfigFile = deployConfigFile;
		this.taskRunner = taskRunner;
		// The log directory comes from ensureLogDir under the config home and is worked out once,
		// at construction.
		this.auditLogger = new AuditLog(McpLogFiles.ensureLogDir(AppPaths.getConfigHome()));
	}

	/**
	 * Does not return normally: when the session ends it closes the server and calls
	 * System.exit(0). Reflection failures and interruption are rethrown as IOException.
	 */
	public void runSession() throws ConfigLoader.ConfigException, IOException {
		// A missing property defaults to "0", which parses to 0 and fails the Java 17 check below.
		String javaVersion = System.getProperty("java.version", "0");
		if (getJavaMajorVersion(javaVersion) < 17) {
			throw new IOException("commander-mcp requires Java 17+ (current: " + javaVersion + ")");
		}
		try {
			// Jackson 3 lives in the tools.jackson packages; JsonMapper.builder().build() gives a
			// default mapper, which JacksonMcpJsonMapper wraps for the SDK.
			Class<?> jsonMapperClass = Class.forName("tools.jackson.databind.json.JsonMapper");
			Object objectMapper = jsonMapperClass.getMethod("builder").invoke(null);
			objectMapper = objectMapper.getClass().getMethod("build").invoke(objectMapper);
			Class<?> jacksonClass = Class.forName("io.modelcontextprotocol.json.jackson3.JacksonMcpJsonMapper");
			Constructor<?> jacksonConstructor = jacksonClass.getConstructor(jsonMapperClass);
			Object jsonMapper = jacksonConstructor.newInstance(objectMapper);

			// Stdin is wrapped so that its closedLatch counts down when the client closes the
			// stream; the transport reads requests from it and writes replies to the process
			// stdout.
			EofDetectingInputStream eofStdin = new EofDetectingInputStream(System.in);
			Class<?> transportClass = Class.forName("io.modelcontextprotocol.server.transport.StdioServerTransportProvider");
			Class<?> mcpJsonMapperClass = Class.forName("io.modelcontextprotocol.json.McpJsonMapper");
			// getConstructor matches the declared parameter types exactly, so the McpJsonMapper
			// interface is used here and not the concrete mapper class.
			Constructor<?> transportConstructor = transportClass.getConstructor(mcpJsonMapperClass, java.io.InputStream.class, java.io.OutputStream.class);
			Object transport = transportConstructor.newInstance(jsonMapper, eofStdin, ConsoleLog.getStdout());

			Object server = buildServer(transport, jsonMapper);
			java.util.concurrent.CountDownLatch mcpClientClosed = eofStdin.closedLatch;

			// The hook also closes the server when the JVM exits for other reasons, such as a
			// signal. After the normal path below, closeServer can run twice, once directly and
			// once from this hook.
			Runtime.getRuntime().addShutdownHook(new ShutdownHookThread("mcp-shutdown", server));

			// Remembers the parent pid in the ByteProgress field done and its start time in ms in
			// the field total; -1 marks an unknown parent or an unknown start time.
			ProcessHandle parent = ProcessHandle.current().parent().orElse(null);
			ByteProgress initialParent = parent == null
				? new ByteProgress(-1L, -1L)
				: new ByteProgress(parent.pid(), parent.info().startInstant().map(Instant::toEpochMilli).orElse(-1L));

			// Waits for stdin EOF in 2-second slices and checks the parent between slices. With no
			// known parent (done = -1), only EOF ends the loop.
			while (!mcpClientClosed.await(2, TimeUnit.SECONDS)) {
				ByteProgress snapshot = initialParent;
				if (snapshot.done <= 0) {
					continue;
				}
				// A pid that is still alive counts as the same parent only if its start time
				// matches. A parent pid 4120 started at 1000 ms and later reused by a process
				// started at 5000 ms counts as gone. When either start time is unknown, liveness
				// alone decides.
				Optional<ProcessHandle> currentParent = ProcessHandle.of(snapshot.done);
				boolean sameParentAlive = currentParent.isPresent() && currentParent.get().isAlive();
				if (sameParentAlive && snapshot.total >= 0) {
					Optional<Instant> currentStart = currentParent.get().info().startInstant();
					if (currentStart.isPresent()) {
						sameParentAlive = currentStart.get().toEpochMilli() == snapshot.total;
					}
				}
				if (!sameParentAlive) {
					LOG.info("MCP parent process exited; exiting session JVM");
					break;
				}
			}
			// A count of 0 means the loop ended on EOF; otherwise the parent check ended it.
			if (mcpClientClosed.getCount() == 0) {
				LOG.info("MCP stdio client disconnected; exiting session JVM");
			}
			closeServer(server);
			System.exit(0);
		} catch (ReflectiveOperationException exception) {
			throw new IOException("Failed to start MCP server: " + exception.getMessage(), exception);
		} catch (InterruptedException exception) {
			// Restores the interrupt flag before wrapping, so callers can still see the
			// interruption.
			Thread.currentThread().interrupt();
			throw new IOException("MCP server interrupted", exception);
		}
	}

	/**
	 * Builds a sync server on the transport: server info, a capabilities object that enables
	 * tools, immediate execution, then the nine tool specs. Returns the built server.
	 */
	private Object buildServer(Object transport, Object jsonMapper) throws IOException {
		try {
			Class<?> serverClass = Class.forName("io.modelcontextprotocol.server.McpServer");
			Class<?> providerClass = Class.forName("io.modelcontextprotocol.spec.McpServerTransportProvider");
			Object builder = serverClass.getMethod("sync", providerClass).invoke(null, transport);
			builder = builder.getClass().getMethod("serverInfo", String.class, String.class)
				.invoke(builder, McpServerInfo.MCP_SERVER_NAME, McpServerInfo.MCP_SERVER_VERSION);
			final Class<?> serverCapabilitiesClass = Class.forName("io.modelcontextprotocol.spec.McpSchema$ServerCapabilities");
			Object capabilitiesBuilder = serverCapabilitiesClass.getMethod("builder").invoke(null);
			capabilitiesBuilder = capabilitiesBuilder.getClass()
				.getMethod("tools", Boolean.class)
				.invoke(capabilitiesBuilder, Boolean.TRUE);
			Object capabilities = capabilitiesBuilder.getClass().getMethod("build").invoke(capabilitiesBuilder);
			builder = builder.getClass().getMethod("capabilities", serverCapabilitiesClass)
				.invoke(builder, capabilities);
			// Tool calls run one at a time on the reading thread: answered concurrently, the stdio
			// transport drops answers ("Failed to enqueue message").
			builder = builder.getClass().getMethod("immediateExecution", boolean.class).invoke(builder, true);

			Class<?> toolSpecClass = Class.forName("io.modelcontextprotocol.server.McpServerFeatures$SyncToolSpecification");
			// The array length must equal the number of slots set below (0 to 8); any unset slot
			// would stay null.
			Object toolSpecs = Array.newInstance(toolSpecClass, 9);
			Array.set(toolSpecs, 0, buildToolSpec("commander_show_info", "Show DalriNex MCP software info: product, license, runtime, config paths (no secrets)", emptyObjectSchema()));
			Array.set(toolSpecs, 1, buildToolSpec("commander_list_profiles", "List deploy profiles from dalrinex-deploy.json", emptyObjectSchema()));
			Array.set(toolSpecs, 2, buildToolSpec("commander_list_sites", "List bookmark site ids and metadata (no passwords)", emptyObjectSchema()));
			// Each argument schema is a plain map; required names are passed as objectSchema
			// varargs, such as site_id here.
			Map<String, Object> siteIdProps = new HashMap<>();
			siteIdProps.put("site_id", propertySchema("string", "Bookmark id"));
			Array.set(toolSpecs, 3, buildToolSpec("commander_get_site", "Get one bookmark by site_id (no passwords)", objectSchema(siteIdProps, "site_id")));
			Map<String, Object> updateProps = new HashMap<>();
			updateProps.put("site_id", propertySchema("string", "Bookmark id to update"));
			updateProps.put("remote_root", propertySchema("string", "Remote initial directory (bookmark path / deploy root)"));
			updateProps.put("host", propertySchema("string", "Hostname"));
			updateProps.put("port", propertySchema("integer", "Port"));
			updateProps.put("username", propertySchema("string", "Login username (not password)"));
			Array.set(toolSpecs, 4, buildToolSpec("commander_update_site", "Update non-secret bookmark fields (e.g. remote_root); no passwords", objectSchema(updateProps, "site_id")));
			Array.set(toolSpecs, 5, buildToolSpec("commander_upload_files", "Validate or upload files under a deploy profile", fileToolSchema()));
			Array.set(toolSpecs, 6, buildToolSpec("commander_delete_files", "Validate or delete remote files for removed paths", fileToolSchema()));
			Map<String, Object> syncProps = new HashMap<>();
			syncProps.put("profile", propertySchema("string", "Deploy profile name"));
			syncProps.put("dry_run", propertySchema("boolean", "When true (default): GUI-equivalent sync compare preview with actions[]; when false: run sync"));
			syncProps.put("timeout_ms", propertySchema("integer", "Execute wait timeout in ms (default 600000)"));
			Array.set(toolSpecs, 7, buildToolSpec("commander_sync", "Preview (dry_run) or run full workspace sync to bookmark remote root", objectSchema(syncProps, "profile")));
			Map<String, Object> controlProps = new HashMap<>();
			controlProps.put("task_id", propertySchema("integer", "task_id from task_timeout response"));
			controlProps.put("action", propertySchema("string", "continue or abort"));
			controlProps.put("timeout_ms", propertySchema("integer", "Wait timeout for continue (default 600000); ignored for abort"));
			controlProps.put("remove_task", propertySchema("boolean", "For abort only: remove that task and its child queue items (default true); ignored for continue"));
			Array.set(toolSpecs, 8, buildToolSpec("commander_control_task", "Continue waiting or abort an in-flight execute task after task_timeout", objectSchema(controlProps, "task_id", "action")));

			// The varargs tools(...) method is looked up by its exact array type, which is taken
			// from an empty array of the spec class.
			Class<?> toolSpecArrayClass = Array.newInstance(toolSpecClass, 0).getClass();
			builder = builder.getClass().getMethod("tools", toolSpecArrayClass).invoke(builder, toolSpecs);
			return builder.getClass().getMethod("build").invoke(builder);
		} catch (ReflectiveOperationException exception) {
			throw new IOException("Failed to start MCP server (is mcp/* on classpath and Java 17+?): " + exception.getMessage(), exception);
		}
	}

	/**
	 * Builds an McpSchema.Tool from the name, description and schema, then pairs it with a
	 * dynamic-proxy BiFunction as its call handler. toolName is final so that the anonymous
	 * handler can capture it.
	 */
	private Object buildToolSpec(final String toolName, String description, Map<String, Object> inputSchema) throws ReflectiveOperationException {
		Class<?> toolClass = Class.forName("io.modelcontextprotocol.spec.McpSchema$Tool");
		Object toolBuilder = toolClass.getMethod("builder").invoke(null);
		toolBuilder = invokeNamed(toolBuilder, "name", String.class, toolName);
		toolBuilder = invokeNamed(toolBuilder, "description", String.class, description);
		toolBuilder = invokeNamed(toolBuilder, "inputSchema", Map.class, inputSchema);
		Object tool = toolBuilder.getClass().getMethod("build").invoke(toolBuilder);

		Class<?> biFunctionClass = Class.forName("java.util.function.BiFunction");
		Object handler = Proxy.newProxyInstance(
			biFunctionClass.getClassLoader(),
			new Class<?>[]{biFunctionClass},
			new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					// Only apply is routed to callTool, with its second argument as the call
					// request; the first argument is not used, and every other method returns
					// null.
					if ("apply".equals(method.getName())) {
						return callTool(toolName, args[1]);
					}
					return null;
				}
			});

		Class<?> toolSpecClass = Class.forName("io.modelcontextprotocol.server.McpServerFeatures$SyncToolSpecification");
		Object specBuilder = toolSpecClass.getMethod("builder").invoke(null);
		specBuilder = invokeNamed(specBuilder, "tool", tool.getClass(), tool);
		specBuilder = invokeNamed(specBuilder, "callHandler", biFunctionClass, handler);
		return specBuilder.getClass().getMethod("build").invoke(specBuilder);
	}

	/**
	 * Runs one tool call and turns exceptions from the tool work into JSON error replies instead
	 * of propagating them. profile and dryRun are read before the config loads, so the audit
	 * record has them even when loading fails.
	 */
	Object callTool(String toolName, Object callRequest) throws Exception {
		String profile = null;
		// If reading the arguments fails, the audit record keeps these defaults: dry run true, ok
		// false, everything else null.
		boolean dryRun = true;
		String manifestFingerprint = null;
		Integer taskId = null;
		String errorCode = null;
		boolean ok = false;
		try {
			Object args = callRequest.getClass().getMethod("arguments").invoke(callRequest);
			// Arguments that are absent or are not a Map are treated as an empty map, so the
			// parameter helpers see missing keys.
			Map<String, Object> argumentMap = args instanceof Map ? (Map<String, Object>) args : Collections.emptyMap();
			profile = CommanderHandler.stringParam(argumentMap, "profile");
			dryRun = CommanderHandler.boolParam(argumentMap, "dry_run", true);
			ConfigLoader.LoadedConfig config = ConfigLoader.load(deployConfigFile);
			String result;
			// Both are built fresh on each call around the shared gate and runners; the control
			// command also gets the transfer handler.
			CommanderHandler transferHandler = new CommanderHandler(config, taskGuard, transferRunner, taskRunner);
			TaskControlCommand controlCommand = new TaskControlCommand(taskGuard, transferRunner, taskRunner, transferHandler);

			if (McpServerInfo.TOOL_SHOW_INFO.equals(toolName)) {
				ObjectNode data = JsonResponses.getMapper().createObjectNode();

				ObjectNode product = JsonResponses.getMapper().createObjectNode();
				product.put("name", AppContext.getInfo().getName());
				product.put("version", "2.01.2");
				product.put("mcp_server", McpServerInfo.MCP_SERVER_NAME);
				product.put("mcp_server_version", McpServerInfo.MCP_SERVER_VERSION);
				data.set("product", product);

				LicenseInfo license = LicenseInfo.current();
				ObjectNode licenseNode = JsonResponses.getMapper().createObjectNode();
				licenseNode.put("registered", license.registered);
				// Types 2, 3 and 4 (site, eval_enterprise and enterprise in the switch below)
				// count as enterprise-capable, and only when the licence is registered.
				licenseNode.put("enterprise_capable",
						license.registered && (license.type == 4
								|| license.type == 2
								|| license.type == 3));
				String licenseStatus;
				if (!license.registered) {
					licenseStatus = "unregistered";
				} else {
					// Unregistered takes precedence over the type; a registered type outside 0 to
					// 4 reports plain "registered".
					switch (license.type) {
						case 0:
							licenseStatus = license.isEvaluation()
									? "eval_pro"
									: "pro";
							break;
						case 1:
							licenseStatus = "multi_user";
							break;
						case 2:
							licenseStatus = "site";
							break;
						case 3:
							licenseStatus = "eval_enterprise";
							break;
						case 4:
							licenseStatus = "enterprise";
							break;
						default:
							licenseStatus = "registered";
							break;
					}
				}
				licenseNode.put("status", licenseStatus);
				if (license.registered) {
					if (license.name != null) {
						licenseNode.put("user_name", license.name);
					}
					if (license.email != null) {
						licenseNode.put("email", license.email);
					}
					// For type 4, limit is reported as a seat count. For an evaluation licence,
					// limit is read as an expiry in epoch ms and is given both formatted with the
					// settings date format and raw, but only when it is strictly between 0 and
					// Long.MAX_VALUE.
					if (license.type == 4) {
						licenseNode.put("seat_count", license.limit);
					} else if (license.isEvaluation()
						&& license.limit > 0L
						&& license.limit < Long.MAX_VALUE) {
						licenseNode.put("valid_until",
							Settings.getInstance().dateFormat().format(new java.util.Date(license.limit)));
						licenseNode.put("valid_until_epoch_ms", license.limit);
					}
				}
				data.set("license", licenseNode);

				ObjectNode runtime = JsonResponses.getMapper().createObjectNode();
				// Only java_version, os_name and locale are always present; the other runtime keys
				// appear only when their property is set.
				String javaVersion = System.getProperty("java.version");
				runtime.put("java_version", javaVersion != null ? javaVersion : "Unknown");
				String vmName = System.getProperty("java.vm.name");
				if (vmName != null) {
					runtime.put("java_vm_name", vmName);
				}
				String javaVendor = System.getProperty("java.vm.vendor");
				if (javaVendor != null) {
					runtime.put("java_vendor", javaVendor);
				}
				String jdkHome = System.getProperty("java.home");
				if (jdkHome != null) {
					runtime.put("jdk_home", jdkHome);
				}
				runtime.put("os_name", System.getProperty("os.name", "Unknown"));
				String osVersion = System.getProperty("os.version");
				if (osVersion != null) {
					runtime.put("os_version", osVersion);
				}
				String osArch = System.getProperty("os.arch");
				if (osArch != null) {
					runtime.put("os_arch", osArch);
				}
				String fileEncoding = System.getProperty("file.encoding");
				if (fileEncoding != null) {
					runtime.put("file_encoding", fileEncoding);
				}
				runtime.put("locale", java.util.Locale.getDefault().toString());
				data.set("runtime", runtime);

				data.set("paths", McpServerInfo.buildConfigInfo(config));

				ObjectNode deploy = JsonResponses.getMapper().createObjectNode();
				// Profile names are listed in the iteration order of the entries map.
				deploy.put("config_version", config.profiles.version);
				deploy.put("profile_count", config.profiles.entries.size());
				com.fasterxml.jackson.databind.node.ArrayNode profileNames =
						JsonResponses.getMapper().createArrayNode();
				for (String key : config.profiles.entries.keySet()) {
					profileNames.add(key);
				}
				deploy.set("profile_names", profileNames);
				data.set("deploy", deploy);

				result = JsonResponses.okResponse(McpServerInfo.TOOL_SHOW_INFO, data);
			} else if ("commander_list_profiles".equals(toolName)) {
				result = SiteCommands.listProfiles(config);
			} else if ("commander_list_sites".equals(toolName)) {
				result = SiteCommands.listSites(transferRunner);
			} else if ("commander_get_site".equals(toolName)) {
				result = SiteCommands.getSite(transferRunner, CommanderHandler.stringParam(argumentMap, "site_id"));
			} else if ("commander_update_site".equals(toolName)) {
				result = SiteCommands.updateSite(transferRunner, argumentMap);
			} else if ("commander_upload_files".equals(toolName)) {
				result = transferHandler.runTransfer(toolName, "upload", argumentMap);
			} else if ("commander_delete_files".equals(toolName)) {
				result = transferHandler.runTransfer(toolName, "delete", argumentMap);
			} else if ("commander_sync".equals(toolName)) {
				result = transferHandler.runSync(argumentMap);
			} else if ("commander_control_task".equals(toolName)) {
				result = controlCommand.controlTask(argumentMap);
			} else {
				// Unknown names still go through the audit and the error path, and are reported
				// with the code config_invalid.
				result = JsonResponses.errorResponse(toolName, "config_invalid", "Unknown tool: " + toolName);
			}
			// Success is detected on the raw text, so the reply must contain "ok":true with no
			// space after the colon.
			ok = result.contains("\"ok\":true");
			if (!ok) {
				// read the quoted value after the first "code": in the raw JSON text
				int codeIndex = result.indexOf("\"code\":");
				if (codeIndex >= 0) {
					// 7 is the length of "code":, so the search for the opening quote starts just
					// after the colon. For ..."code":"site_not_found"..., start lands on the s and
					// end on the closing quote, giving site_not_found. If no quote follows,
					// indexOf gives -1, start becomes 0 and the code stays null.
					int start = result.indexOf('"', codeIndex + 7) + 1;
					int end = result.indexOf('"', start);
					if (start > 0 && end > start) {
						errorCode = result.substring(start, end);
					} else {
						errorCode = null;
					}
				} else {
					errorCode = null;
				}
			}
			// Both values are read from the reply's data object only for the audit record; the
			// reply itself is returned unchanged.
			manifestFingerprint = extractDataString(result, "manifest_fingerprint");
			taskId = extractDataInt(result, "task_id");
			return textResult(result);
		} catch (BootstrapFailure exception) {
			errorCode = exception.code;
			return textResult(new BootstrapErrorFormatter(toolName).formatError(exception));
		} catch (ConfigLoader.ConfigException exception) {
			errorCode = exception.code;
			return textResult(JsonResponses.errorResponse(toolName, exception.code, exception.getMessage()));
		} catch (Exception exception) {
			LOG.error("MCP tool failed: " + toolName, exception);
			errorCode = "transfer_failed";
			return textResult(JsonResponses.errorResponse(toolName, "transfer_failed", exception.getMessage() != null ? exception.getMessage() : "Tool failed"));
		} finally {
			// The audit write runs on every exit path, and an IOException from it is dropped so
			// that it cannot replace the tool's reply.
			try {
				auditLogger.append(toolName, profile, dryRun, manifestFingerprint, taskId, ok, errorCode);
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Wraps the JSON text as the single TextContent item of a CallToolResult.
	 */
	private static Object textResult(String text) throws ReflectiveOperationException {
		Class<?> textContentClass = Class.forName("io.modelcontextprotocol.spec.McpSchema$TextContent");
		Object textContent = textContentClass.getConstructor(String.class).newInstance(text);
		Class<?> callToolResultClass = Class.forName("io.modelcontextprotocol.spec.McpSchema$CallToolResult");
		Object builder = callToolResultClass.getMethod("builder").invoke(null);
		builder = invokeNamed(builder, "content", List.class, Collections.singletonList(textContent));
		return builder.getClass().getMethod("build").invoke(builder);
	}

	/**
	 * getMethod matches parameter types exactly, so callers pass the declared type, such as
	 * Map.class or List.class, and not the runtime class of the value.
	 */
	private static Object invokeNamed(Object target, String name, Class<?> paramType, Object value) throws ReflectiveOperationException {
		Method method = target.getClass().getMethod(name, paramType);
		return method.invoke(target, value);
	}

	/**
	 * Package-private so that ShutdownHookThread can call it. A missing closeGracefully method, or
	 * a failure thrown inside it, arrives as a ReflectiveOperationException and is ignored.
	 */
	static void closeServer(Object server) {
		try {
			server.getClass().getMethod("closeGracefully").invoke(server);
		} catch (ReflectiveOperationException ignored) {
		}
	}

	/**
	 * Parses the reply and returns data.<field> as text. Returns null when data or the field is
	 * missing, when the field is JSON null, or when the reply does not parse.
	 */
	private static String extractDataString(String json, String field) {
		try {
			com.fasterxml.jackson.databind.JsonNode root = JsonResponses.getMapper().readTree(json);
			com.fasterxml.jackson.databind.JsonNode data = root.get("data");
			if (data == null || !data.has(field) || data.get(field).isNull()) {
				return null;
			}
			return data.get(field).asText();
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * Uses the same lookup as extractDataString but returns an int; asInt yields 0 for a value it
	 * cannot convert.
	 */
	private static Integer extractDataInt(String json, String field) {
		try {
			com.fasterxml.jackson.databind.JsonNode root = JsonResponses.getMapper().readTree(json);
			com.fasterxml.jackson.databind.JsonNode data = root.get("data");
			if (data == null || !data.has(field) || data.get(field).isNull()) {
				return null;
			}
			return data.get(field).asInt();
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * Returns the major number: 1.8.0_292 gives 8 (the digit after "1."), 17.0.2 gives 17, 21-ea
	 * gives 21 and 21 gives 21. A string with no leading number makes parseInt throw
	 * NumberFormatException, which runSession does not catch.
	 */
	private static int getJavaMajorVersion(String version) {
		if (version.startsWith("1.")) {
			return Integer.parseInt(version.substring(2, 3));
		}
		int dotIndex = version.indexOf('.');
		if (dotIndex > 0) {
			return Integer.parseInt(version.substring(0, dotIndex));
		}
		int dashIndex = version.indexOf('-');
		if (dashIndex > 0) {
			return Integer.parseInt(version.substring(0, dashIndex));
		}
		return Integer.parseInt(version);
	}

	/**
	 * Schema for tools that take no arguments: an object with no properties and no required list.
	 */
	private static Map<String, Object> emptyObjectSchema() {
		Map<String, Object> schema = new HashMap<>();
		schema.put("type", "object");
		schema.put("properties", Collections.emptyMap());
		return schema;
	}

	/**
	 * Shared by the upload and delete tools: profile and files are required, while dry_run and
	 * timeout_ms are optional.
	 */
	private static Map<String, Object> fileToolSchema() {
		Map<String, Object> props = new HashMap<>();
		props.put("profile", propertySchema("string", "Deploy profile name"));
		props.put("files", arraySchema("Repo-relative file paths"));
		props.put("dry_run", propertySchema("boolean", "Validate only when true (default true)"));
		props.put("timeout_ms", propertySchema("integer", "Execute wait timeout in ms (default 600000)"));
		return objectSchema(props, "profile", "files");
	}

	/**
	 * The required key is added only when names are given, and it holds the String array itself.
	 */
	private static Map<String, Object> objectSchema(Map<String, Object> properties, String... required) {
		Map<String, Object> schema = new HashMap<>();
		schema.put("type", "object");
		schema.put("properties", properties);
		if (required.length > 0) {
			schema.put("required", required);
		}
		return schema;
	}

	private static Map<String, Object> propertySchema(String type, String description) {
		Map<String, Object> property = new HashMap<>();
		property.put("type", type);
		property.put("description", description);
		return property;
	}

	/**
	 * An array of strings, used for the files list.
	 */
	private static Map<String, Object> arraySchema(String description) {
		Map<String, Object> items = new HashMap<>();
		items.put("type", "string");
		Map<String, Object> schema = new HashMap<>();
		schema.put("type", "array");
		schema.put("items", items);
		schema.put("description", description);
		return schema;
	}
}
