/*
 * Runs a batch of queue items, either as a printed sync preview or through a TransferEngine
 * working on the shared queue model, and reports a RunResult. runTasks adds the tasks to
 * AppContext's queue model, starts the engine with a thread count and blocks until it finishes.
 * The texts the model still holds afterwards become the messages, and success means there are
 * none. CLI_CALLBACK ends a command-line run by flushing the log and exiting the process. Static
 * helpers cover the license check, headless bookmark loading, finding the newest log file and
 * changing the running engine's thread count.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class TransferRunner {
	/**
	 * Reset at the start of each run and set from the first queued task; it stays null for
	 * previews and empty batches.
	 */
	public Integer taskId;
	/**
	 * volatile, so other threads see the engine once it is set; it is created once and reused
	 * across runs.
	 */
	public volatile TransferEngine engine;
	
	public static final class RunResult {
		public final boolean success;
		public final List<String> messages;
		public final String logPath;
		public final Integer taskId;
		
		public RunResult(boolean success, List<String> messages, String logPath) {
			this(success, messages, logPath, null);
		}
		
		public RunResult(boolean success, List<String> messages, String logPath, Integer taskId) {
			this.success = success;
			// A null list becomes an empty one, so messages can be read without a null check.
			this.messages = messages != null ? messages : new ArrayList();
			this.logPath = logPath;
			this.taskId = taskId;
		}
	}
	
	public static final TransferListener CLI_CALLBACK = new TransferListener() {
		@Override
		public final void onComplete(boolean success, List unhandledFiles) {
			buildResult(success, unhandledFiles);
			if (!success && unhandledFiles != null && !unhandledFiles.isEmpty()) {
				System.out.println("Warning: the following " + unhandledFiles.size() + " item(s) ended untransferred:");
				for (int i = 0; i < unhandledFiles.size(); ++i) {
					System.out.println(unhandledFiles.get(i));
				}
				System.exit(-1);
			}
			System.exit(0);
		}
	};
	
	public static void checkLicense() {
		LicenseInfo info = LicenseInfo.getInstance();
		// Requires a registered license whose type is 2, 3 or 4; any other type throws even when
		// registered.
		if (!info.registered || (LicenseInfo.getInstance().type != 4 && LicenseInfo.getInstance().type != 2 && LicenseInfo.getInstance().type != 3)) {
			throw new IllegalArgumentException("DalriNex is not registered. Please use registerLicense action to register a DalriNex Enterprise license.\nYou can get evaluation license at http://www.vendor.example/purchase.htm#eva_license");
		}
	}
	
	public static void enableHeadlessMode() throws BootstrapFailure {
		try {
			// Load failures are rethrown as BootstrapFailure, keeping the reason and message.
			BookmarksManager.initialize(BookmarksManager.LoadOptions.HEADLESS);
		} catch (SiteLoadException e) {
			throw new BootstrapFailure(e.reason, e.getMessage());
		}
	}
	
	/**
	 * With sync true nothing is transferred: each ConfigOptions' preview is printed and success is
	 * returned. Otherwise the tasks are queued and the call blocks until the engine finishes.
	 */
	public final RunResult runTasks(List<QueueItem> tasks, int threadNumber, boolean sync) {
		taskId = null;
		if (sync) {
			try {
				if (tasks != null) {
					for (int i = 0; i < tasks.size(); ++i) {
						QueueItem item = (QueueItem)tasks.get(i);
						if (item instanceof ConfigOptions) {
							ConfigOptions task = (ConfigOptions)item;
							// In preview mode, items that are not ConfigOptions and tasks without
							// options are skipped.
							SyncOptions options = task.options;
							if (options != null) {
								options.setSource(task.source);
								options.setTarget(task.target);
								SyncPreview.SyncPreviewResult preview = SyncPreview.buildPreview(options);
								SyncPreview.printPreview(preview, System.out);
							}
						}
					}
				}
			} catch (SiteException e) {
				// Errors while building a preview are rethrown as IllegalArgumentException,
				// keeping the cause.
				throw new IllegalArgumentException(e.getMessage(), e);
			} catch (SyncException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
			// A preview always reports success, with no messages and no log path.
			return new RunResult(true, new ArrayList(), null);
		}
		
		SortableTableModel model = AppContext.getInstance().queueModel;
		if (model == null) {
			model = new SortableTableModel();
			// Stored back so that finishTransfers and MCP's abort later see this model.
			AppContext.getInstance().queueModel = model;
		}
		if (tasks != null && !tasks.isEmpty()) {
			model.taskRegistry.register(tasks);
			// taskId is read from the first task of the list, in the order it was given.
			taskId = (tasks.get(0)).taskId;
			model.addItemsByPriority(tasks.toArray());
		}
		if (this.engine == null) {
			this.engine = new TransferEngine(model);
		}
		TransferEngine current = this.engine;
		// start is given the requested thread count; awaitCompletion then blocks this caller until
		// the engine finishes.
		current.start(threadNumber, null);
		current.awaitCompletion();
		List<String> failed = model.getItemTexts();
		return new RunResult(failed.isEmpty(), failed, null);
	}
	
	public static RunResult buildResult(boolean success, List<String> unhandledFiles) {
		// Flushes the queue log first, then reports the newest file in the log directory.
		finishTransfers();
		return new RunResult(success, unhandledFiles, latestLogPath());
	}
	
	public static void finishTransfers() {
		SortableTableModel model = AppContext.getInstance().queueModel;
		if (model != null) {
			model.flushLog();
		}
	}
	
	/**
	 * Picks the file with the largest lastModified, and on a tie keeps the earlier one in listing
	 * order. A missing or empty directory gives null.
	 */
	private static String latestLogPath() {
		File dir = AppPaths.getLogDirectory();
		if (dir == null || !dir.isDirectory()) {
			return null;
		}
		File[] files = dir.listFiles();
		if (files != null && files.length > 0) {
			File latest = files[0];
			for (int i = 1; i < files.length; ++i) {
				if (files[i].lastModified() > latest.lastModified()) {
					latest = files[i];
				}
			}
			return latest.getAbsolutePath();
		}
		return null;
	}
	
	public static void setThreadCount(Integer threadCount) {
		// Acts on TransferEngine.current, not on a runner's engine field; a null engine or a null
		// count changes nothing.
		TransferEngine engine = TransferEngine.current;
		if (engine != null && threadCount != null) {
			engine.setThreadCount(threadCount);
		}
	}
}
