/*
 * Turns parsed command-line options into transfer requests, and then into the queue items that the
 * transfer engine runs. buildRequest checks the options for one of four actions: copy, move,
 * delete or sync. It resolves source and target through resolveSite and resolveLocation and fills
 * a TransferRequest. toTask then turns that request into a QueueItem, or for sync into a
 * ConfigOptions that carries SyncOptions. The create* helpers build the same kinds of items
 * directly from a file, a remote path and a site id. Site lookups read AppContext's site map, so
 * sites must be loaded first, and every failed check throws IllegalArgumentException.
 */
package unnamed;

import dalrinex.common.Commander;

import java.io.File;
import org.apache.commons.cli.CommandLine;

public final class CliTaskFactory {
	/**
	 * The source is resolved before the action is checked, so sourceSite and exactly one of
	 * sourceFile or sourceDir are required even for an unknown action. Target options are read
	 * only for copy, move and sync.
	 */
	public static TransferRequest buildRequest(CommandLine args, String action) {
		TransferRequest req = new TransferRequest();
		req.action = action;
		req.source = resolveLocation(args, "sourceSite", "sourceFile", "sourceDir");
		if (TransferRequest.ACTION_COPY.equals(action) || TransferRequest.ACTION_MOVE.equals(action)) {
			// The source kind must match the target kind: sourceFile with targetDir fails here.
			// Having both or neither of a file/dir pair fails later, in resolveLocation.
			if ((args.hasOption("sourceFile") && !args.hasOption("targetFile"))
				|| (args.hasOption("sourceDir") && !args.hasOption("targetDir"))) {
				throw new IllegalArgumentException("Source and target type are not consistent");
			}
			req.target = resolveLocation(args, "targetSite", "targetFile", "targetDir");
			// The encryption check runs only for copy and move; the sync branch does not call it.
			checkTargetEncryption(req.target);
			if (args.hasOption("siteLocalSite")) {
				req.siteLocal = true;
			}
			// Move follows the copy path; toTask turns this flag into setMove(true).
			req.moveFlag = TransferRequest.ACTION_MOVE.equals(action);
			// Without the option, threadNumber keeps the default of 1 set in TransferRequest.
			if (args.hasOption("threadNumber")) {
				req.threadNumber = parseThreadNumber(args);
			}
		} else if (TransferRequest.ACTION_DELETE.equals(action)) {
			// Delete reads no target options, only the source and an optional thread count.
			if (args.hasOption("threadNumber")) {
				req.threadNumber = parseThreadNumber(args);
			}
		} else if (TransferRequest.ACTION_SYNC.equals(action)) {
			if ((args.hasOption("sourceFile") && !args.hasOption("targetFile"))
				|| (args.hasOption("sourceDir") && !args.hasOption("targetDir"))) {
				throw new IllegalArgumentException("Source and target type are not consistent");
			}
			req.target = resolveLocation(args, "targetSite", "targetFile", "targetDir");
			SyncOptions options = new SyncOptions();
			if (args.hasOption("mirrorDir")) {
				String mirrorDir = args.getOptionValue("mirrorDir");
				// Matching is case-sensitive. For example, mirrorDir R2L gives direction 1, Both
				// gives 0, and l2r throws.
				if (SyncDefaults.DEFAULT_MIRROR_DIR_CLI.equals(mirrorDir)) {
					options.setMirrorDirection(2);
				} else if ("R2L".equals(mirrorDir)) {
					options.setMirrorDirection(1);
				} else if ("Both".equals(mirrorDir)) {
					options.setMirrorDirection(0);
				} else {
					throw new IllegalArgumentException("mirrorDir argument met unknown argument value: " + args.getOptionValue("mirrorDir"));
				}
			} else {
				// With the option absent, the direction is 2, the same as for L2R.
				options.setMirrorDirection(SyncDefaults.DEFAULT_MIRROR_DIRECTION);
			}
			if (args.hasOption("includeSubDir")) {
				// Boolean.parseBoolean is true only for "true" in any case, so a value such as
				// "yes" sets false instead of failing. Each boolean option falls back to its
				// SyncDefaults value only when it is absent.
				options.includeSubDirs = Boolean.parseBoolean(args.getOptionValue("includeSubDir"));
			} else {
				options.includeSubDirs = SyncDefaults.INCLUDE_SUB_DIRS;
			}
			if (args.hasOption("followSymLink")) {
				options.followSymlinks = Boolean.parseBoolean(args.getOptionValue("followSymLink"));
			} else {
				options.followSymlinks = SyncDefaults.FOLLOW_SYMLINKS;
			}
			if (args.hasOption("caseSensitive")) {
				options.setCaseSensitive(Boolean.parseBoolean(args.getOptionValue("caseSensitive")));
			} else {
				options.setCaseSensitive(SyncDefaults.CASE_SENSITIVE);
			}
			if (args.hasOption("deleteUnnessary")) {
				options.deleteUnnecessary = Boolean.parseBoolean(args.getOptionValue("deleteUnnessary"));
			} else {
				options.deleteUnnecessary = SyncDefaults.DELETE_UNNECESSARY;
			}
			if (args.hasOption("ignoreDate")) {
				options.ignoreDate = Boolean.parseBoolean(args.getOptionValue("ignoreDate"));
			} else {
				options.ignoreDate = SyncDefaults.IGNORE_DATE;
			}
			if (args.hasOption("compareContent")) {
				options.compareContent = Boolean.parseBoolean(args.getOptionValue("compareContent"));
			} else {
				options.compareContent = SyncDefaults.COMPARE_CONTENT;
			}
			if (args.hasOption("overwriteWhenMirror")) {
				options.overwriteWhenMirror = Boolean.parseBoolean(args.getOptionValue("overwriteWhenMirror"));
			} else {
				options.overwriteWhenMirror = SyncDefaults.OVERWRITE_WHEN_MIRROR;
			}
			if (args.hasOption("includePattern")) {
				options.setIncludePattern(args.getOptionValue("includePattern"));
			} else {
				options.setIncludePattern(SyncDefaults.INCLUDE_PATTERN);
			}
			// No default is applied here; without the option, setExcludePattern is not called at
			// all.
			if (args.hasOption("excludePattern")) {
				options.setExcludePattern(args.getOptionValue("excludePattern"));
			}
			if (args.hasOption("lastModifiedWithin")) {
				options.lastModifiedEnabled = true;
				options.lastModifiedUnit = 0;
				// A non-numeric value throws NumberFormatException, which is itself an
				// IllegalArgumentException.
				options.lastModifiedValue = Integer.parseInt(args.getOptionValue("lastModifiedWithin"));
			}
			req.syncOptions = options;
			if (args.hasOption("siteLocalSite")) {
				req.siteLocal = true;
			}
			if (args.hasOption("threadNumber")) {
				req.threadNumber = parseThreadNumber(args);
			}
		} else {
			throw new IllegalArgumentException("Unknown action type: " + action);
		}
		return req;
	}
	
	/**
	 * Expects a request from buildRequest, because the sync branch uses syncOptions, which only
	 * the sync path of buildRequest sets.
	 */
	public static QueueItem toTask(TransferRequest request) {
		String action = request.action;
		if (TransferRequest.ACTION_COPY.equals(action) || TransferRequest.ACTION_MOVE.equals(action)) {
			QueueItem item = new QueueItem();
			item.source = request.source;
			item.target = request.target;
			item.status = QueueItem.STATUS_NEW;
			// The kind comes from QueueItem's own getKind. Only when that gives 3 and siteLocal
			// was requested is it replaced by 16.
			if (item.getKind() == 3 && request.siteLocal) {
				item.kind = 16;
			}
			if (request.moveFlag) {
				item.setMove(true);
			}
			return item;
		} else if (TransferRequest.ACTION_DELETE.equals(action)) {
			QueueItem item = new QueueItem();
			// Delete items carry only kind 2 and a source; status is not set here, unlike the copy
			// branch.
			item.kind = 2;
			item.source = request.source;
			return item;
		} else if (TransferRequest.ACTION_SYNC.equals(action)) {
			ConfigOptions task = new ConfigOptions();
			task.source = request.source;
			task.target = request.target;
			// The request's SyncOptions object is changed in place and attached to the task, so
			// request and task share it.
			SyncOptions options = request.syncOptions;
			options.setSource(task.source);
			options.setTarget(task.target);
			if (request.siteLocal) {
				options.siteLocal = true;
			}
			task.options = options;
			return task;
		} else {
			throw new IllegalArgumentException("Unknown action type: " + action);
		}
	}
	
	/**
	 * Builds a copy item from a local file to a remote file with role 1. It throws for an unknown
	 * site id, or when the site requires encryption and remotePath does not end in .aes.
	 */
	public static QueueItem createUploadTask(File localFile, String remotePath, String siteId) {
		CacheMeta site = findSite(siteId);
		QueueItem item = new QueueItem();
		item.source = FileEntry.fromFile(localFile);
		RemoteFile target = RemoteFile.create(site, remotePath);
		target.setRole((short) 1);
		item.target = target;
		item.status = QueueItem.STATUS_NEW;
		checkTargetEncryption(target);
		return item;
	}
	
	/**
	 * Builds the same kind of item as toTask's delete branch, but the remote source comes from a
	 * site id and a path.
	 */
	public static QueueItem createDeleteTask(String remotePath, String siteId) {
		CacheMeta site = findSite(siteId);
		QueueItem item = new QueueItem();
		item.kind = 2;
		RemoteFile remote = RemoteFile.create(site, remotePath);
		remote.setRole((short) 1);
		item.source = remote;
		return item;
	}
	
	/**
	 * The caller's options object gets the source and target and is attached to the task itself.
	 * The remote target has role 2, and no encryption check is made.
	 */
	public static ConfigOptions createSyncUploadTask(File localRoot, String remotePath, String siteId, SyncOptions options) {
		CacheMeta site = findSite(siteId);
		ConfigOptions task = new ConfigOptions();
		task.source = FileEntry.fromFile(localRoot);
		RemoteFile remote = RemoteFile.create(site, remotePath);
		remote.setRole((short) 2);
		task.target = remote;
		options.setSource(task.source);
		options.setTarget(task.target);
		task.options = options;
		return task;
	}
	
	private static int parseThreadNumber(CommandLine args) {
		// One thread when the value is missing or not a number.
		return NumberParser.parseInt(args.getOptionValue("threadNumber"), SyncDefaults.THREAD_NUMBER);
	}
	
	private static CacheMeta findSite(String siteId) {
		// A site id missing from the map becomes an IllegalArgumentException that names the id.
		CacheMeta site = AppContext.getInstance().sites.get(siteId);
		if (site == null) {
			throw new IllegalArgumentException("Cannot find site id: " + siteId);
		}
		return site;
	}
	
	private static void checkTargetEncryption(FileEntry target) {
		// Only remote file targets are checked. For example, on a site requiring encryption,
		// /backup/a.txt throws and /backup/a.txt.aes passes; the suffix match is case-sensitive.
		if (target.isRemote() && target.isFile()) {
			CacheMeta site = (CacheMeta)target.getSite();
			if (site.requiresEncryption() && !target.getPath().endsWith(".aes")) {
				throw new IllegalArgumentException("Target site requires local encryption while the target file doesn't end with .aes");
			}
		}
	}
	
	/**
	 * Returns the local-computer services object for the local site id, otherwise the site from
	 * the map. resolveLocation uses the returned type to choose a local or a remote entry.
	 */
	private static ConnectionSettings resolveSite(CommandLine args, String siteFlag) {
		if (!args.hasOption(siteFlag)) {
			throw new IllegalArgumentException("Missing site argument: " + siteFlag);
		}
		String siteId = args.getOptionValue(siteFlag);
		if (Commander.LOCAL_COMPUTER_SITE_ID.equals(siteId)) {
			return AppServices.getInstance();
		}
		CacheMeta site = AppContext.getInstance().sites.get(siteId);
		if (site == null) {
			throw new IllegalArgumentException("Cannot find the site ID for argument " + siteFlag);
		}
		return site;
	}
	
	/**
	 * The site is resolved first, so a missing site flag is reported before any problem with the
	 * file and dir flags.
	 */
	private static FileEntry resolveLocation(CommandLine args, String siteFlag, String fileFlag, String dirFlag) {
		ConnectionSettings site = resolveSite(args, siteFlag);
		if (args.hasOption(fileFlag) && args.hasOption(dirFlag)) {
			throw new IllegalArgumentException("Cannot have both " + fileFlag + " and " + dirFlag + " arguments");
		}
		if (!args.hasOption(fileFlag) && !args.hasOption(dirFlag)) {
			throw new IllegalArgumentException("One argument should be available among " + fileFlag + " and " + dirFlag);
		}
		// For the local site the file/dir choice is not passed on; both flags produce
		// FileEntry.fromFile on the given path.
		if (site instanceof AppServices) {
			if (args.hasOption(fileFlag)) {
				return FileEntry.fromFile(new File(Commander.getOption(args, fileFlag)));
			}
			return FileEntry.fromFile(new File(Commander.getOption(args, dirFlag)));
		} else {
			CacheMeta cache = (CacheMeta)site;
			// role 1 marks a file, role 2 a directory
			if (args.hasOption(fileFlag)) {
				RemoteFile file = RemoteFile.create(cache, Commander.getOption(args, fileFlag));
				file.setRole((short) 1);
				return file;
			} else {
				RemoteFile dir = RemoteFile.create(cache, Commander.getOption(args, dirFlag));
				dir.setRole((short) 2);
				return dir;
			}
		}
	}
}
