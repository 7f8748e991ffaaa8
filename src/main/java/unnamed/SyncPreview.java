/*
 * Works out, without transferring anything, the list of actions a sync would perform, and prints
 * it. buildPreview asks SyncOptions for a SyncModel. collectPreview walks the model's rows, and
 * toPreviewAction maps each FileRow state to an upload, download, mkdir or delete entry whose path
 * is relative to that side's root. printPreview writes an optional warning line, a count, and one
 * tab-separated line per action.
 */
package unnamed;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public final class SyncPreview {
	public static final String ACTION_UPLOAD = "upload";
	public static final String ACTION_DOWNLOAD = "download";
	public static final String ACTION_DELETE = "delete";
	public static final String ACTION_MKDIR_REMOTE = "mkdir_remote";
	public static final String ACTION_MKDIR_LOCAL = "mkdir_local";
	
	/**
	 * path is relative to the side's root and uses forward slashes. leftFile and rightFile are the
	 * row's full paths, or null for a side that is absent.
	 */
	public static final class PreviewAction {
		public final String action;
		public final String path;
		public final String leftFile;
		public final String rightFile;
		
		public PreviewAction(String action, String path, String leftFile, String rightFile) {
			this.action = action;
			this.path = path;
			this.leftFile = leftFile;
			this.rightFile = rightFile;
		}
	}
	
	public static final class SyncPreviewResult {
		public final SyncModel model;
		private final SyncOptions options;
		public final List<PreviewAction> actions;
		public final String warning;
		
		public SyncPreviewResult(SyncModel model, SyncOptions options, List<PreviewAction> actions, String warning) {
			this.model = model;
			this.options = options;
			this.actions = actions;
			this.warning = warning;
		}
	}
	
	public static SyncPreviewResult buildPreview(SyncOptions options) throws SiteException, SyncException {
		SyncModel model = options.createModel(null);
		return collectPreview(model, options);
	}
	
	private static SyncPreviewResult collectPreview(SyncModel model, SyncOptions options) {
		List<PreviewAction> actions = new ArrayList();
		if (model != null) {
			// Elements that are not FileRow, and rows that map to no action, are skipped; the
			// model's order is kept.
			for (int i = 0; i < model.getSize(); ++i) {
				Object rowObj = model.getElementAt(i);
				if (rowObj instanceof FileRow) {
					FileRow row = (FileRow)rowObj;
					PreviewAction action = toPreviewAction(row, options);
					if (action != null) {
						actions.add(action);
					}
				}
			}
		}
		// options.basePath is used when set, otherwise the model's description. When both are
		// null, no warning line is printed.
		String warning = options != null ? options.basePath : null;
		if (warning == null && model != null) {
			warning = model.describe(false);
		}
		return new SyncPreviewResult(model, options, actions, warning);
	}
	
	public static void printPreview(SyncPreviewResult result, PrintStream out) {
		// A null result or stream prints nothing.
		if (result == null || out == null) {
			return;
		}
		if (result.warning != null) {
			out.println(result.warning);
		}
		out.println("Sync preview actions (" + result.actions.size() + "):");
		for (PreviewAction action : result.actions) {
			// Each line is the action and path, then left= and right= only for the sides present,
			// for example: upload, docs/a.txt, left=/data/docs/a.txt.
			out.println(action.action + "\t" + action.path
				+ (action.leftFile != null ? "\tleft=" + action.leftFile : "")
				+ (action.rightFile != null ? "\tright=" + action.rightFile : ""));
		}
	}
	
	/**
	 * Row action 2 maps to an upload or remote mkdir relative to the left root. Action 1 maps to a
	 * download or local mkdir relative to the right root, and action 4 to a delete. Any other value, or
	 * a row lacking the side it needs, yields no entry.
	 */
	private static PreviewAction toPreviewAction(FileRow row, SyncOptions options) {
		byte action = row.state;
		String left = pathOf(row.left);
		String right = pathOf(row.right);
		if (action == 2) {
			if (row.left == null) {
				return null;
			}
			if (row.left.isDirectory()) {
				return new PreviewAction(ACTION_MKDIR_REMOTE, relativePath(options.leftFile, row.left), left, right);
			}
			return new PreviewAction(ACTION_UPLOAD, relativePath(options.leftFile, row.left), left, right);
		}
		if (action == 1) {
			if (row.right == null) {
				return null;
			}
			if (row.right.isDirectory()) {
				return new PreviewAction(ACTION_MKDIR_LOCAL, relativePath(options.rightFile, row.right), left, right);
			}
			return new PreviewAction(ACTION_DOWNLOAD, relativePath(options.rightFile, row.right), left, right);
		}
		if (action == 4) {
			FileEntry entry = row.left != null ? row.left : row.right;
			if (entry == null) {
				return null;
			}
			// When both sides exist the left one wins.
			FileEntry root = row.left != null ? options.leftFile : options.rightFile;
			return new PreviewAction(ACTION_DELETE, relativePath(root, entry), left, right);
		}
		return null;
	}
	
	/**
	 * Falls back to the entry's full path, unchanged, when the root or file is null or relativize
	 * returns null or empty. Otherwise backslashes become slashes, so sub\a.txt becomes sub/a.txt.
	 */
	private static String relativePath(FileEntry root, FileEntry file) {
		if (root == null || file == null) {
			return pathOf(file);
		}
		String path = NumberParser.relativize(root, file);
		if (path == null || path.length() == 0) {
			return pathOf(file);
		}
		return path.replace('\\', '/');
	}
	
	private static String pathOf(FileEntry entry) {
		return entry == null ? null : entry.getPath();
	}
}
