package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The settings of one folder synchronization: the two folders (left is the source, right the
 * target), the mirror direction (0 both, 1 right to left, 2 left to right) and the compare rules.
 * createModel lists both folders and pairs their entries into a SyncModel.
 */
public class SyncOptions {
	/** The separator the sync model splits relative paths on. */
	public static String uniqueSep = "/";

	public FileEntry leftFile;
	public FileEntry rightFile;
	public int direction = SyncDefaults.DEFAULT_MIRROR_DIRECTION;
	public boolean includeSubDirs = SyncDefaults.INCLUDE_SUB_DIRS;
	public boolean followSymlinks = SyncDefaults.FOLLOW_SYMLINKS;
	private boolean caseSensitive = SyncDefaults.CASE_SENSITIVE;
	public boolean deleteUnnecessary = SyncDefaults.DELETE_UNNECESSARY;
	public boolean ignoreDate = SyncDefaults.IGNORE_DATE;
	public boolean compareContent = SyncDefaults.COMPARE_CONTENT;
	public boolean overwriteWhenMirror = SyncDefaults.OVERWRITE_WHEN_MIRROR;
	private String includePattern = SyncDefaults.INCLUDE_PATTERN;
	private String excludePattern = null;
	public boolean lastModifiedEnabled = false;
	/** 0 days, 1 hours, 2 minutes. */
	public int lastModifiedUnit = 0;
	public int lastModifiedValue = 0;
	public boolean siteLocal = false;
	public boolean forceCopy = false;
	public boolean ignoreFileLock = false;
	public int listCount = 1;
	public int listTimeout = 0;
	public boolean fxpEnabled = false;
	/** A note shown above a preview instead of the counts; null when there is none. */
	public String basePath = null;
	/** Both folders are on one site. */
	public boolean sameConnection = false;
	/** The relation toggles of the sync dialog: rows copied to the left, to the right, equal, unequal are shown. */
	public boolean lessThan = true;
	public boolean greaterThan = true;
	public boolean equal = true;
	public boolean notEqual = true;
	/** The window a comparison reports to, and the model its rows go into. */
	public SyncView view;
	public SyncModel model;
	/** The comparison has ended (done, failed or stopped); syncable once it has been made. */
	public volatile boolean finished = false;
	public volatile boolean syncable = false;
	private volatile boolean stopped = false;

	public void setMirrorDirection(int direction) {
		this.direction = direction;
	}

	public void setMode(int direction) {
		setMirrorDirection(direction);
	}

	public void setSource(FileEntry left) {
		this.leftFile = left;
	}

	public void setLocalRoot(FileEntry left) {
		setSource(left);
	}

	public void setLeft(FileEntry left) {
		setSource(left);
	}

	public void setTarget(FileEntry right) {
		this.rightFile = right;
	}

	public void setRemote(RemoteFile right) {
		setTarget(right);
	}

	public void setRight(FileEntry right) {
		setTarget(right);
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	public String getIncludePattern() {
		return includePattern;
	}

	public void setIncludePattern(String includePattern) {
		this.includePattern = includePattern;
	}

	public String getExcludePattern() {
		return excludePattern;
	}

	public void setExcludePattern(String excludePattern) {
		this.excludePattern = excludePattern;
	}

	/** A stopped comparison ends at the next folder it lists; a new one starts unstopped. */
	public void setStopped(boolean stopped) {
		this.stopped = stopped;
		this.finished = stopped;
	}

	/**
	 * Compares the folders for the sync dialog: both are listed and paired (createModel), the rows
	 * go into model filtered by the relation toggles, and the view is told. Each pane of the window
	 * calls it; the first call compares, a later one finds the run finished.
	 */
	public synchronized void compare(Object connection, Callback pane, Object filter, Object listener)
			throws CompareException, CancelException {
		if (finished) {
			return;
		}
		final SyncModel result;
		try {
			result = createModel(pane);
		} catch (SiteException e) {
			throw new CompareException(e.getMessage(), e);
		} catch (SyncException e) {
			throw new CompareException(e.getMessage(), e);
		} finally {
			finished = true;
			if (view != null) {
				java.awt.EventQueue.invokeLater(new Runnable() {
					public void run() {
						view.start();
					}
				});
			}
		}
		if (stopped) {
			throw new CancelException("The comparison was stopped");
		}
		syncable = true;
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				SyncModel target = model != null ? model : result;
				target.options = SyncOptions.this;
				target.configure(result.leftRootLength, result.rightRootLength, leftFile, rightFile);
				target.setPairs(result.pairs);
				target.applyFilter(!lessThan, !greaterThan, !equal, !notEqual, -1, true);
				target.refresh();
				if (view != null) {
					view.updateDirectories();
					view.modelUpdated(target);
				}
			}
		});
	}

	/**
	 * The keys ConfigOptions.applyOptions reads back.
	 */
	public String toOptionString() {
		StringBuilder sb = new StringBuilder();
		sb.append("isd=").append(includeSubDirs);
		sb.append(",fsl=").append(followSymlinks);
		sb.append(",ics=").append(caseSensitive);
		sb.append(",md=").append(direction);
		sb.append(",du=").append(deleteUnnecessary);
		sb.append(",id=").append(ignoreDate);
		sb.append(",cc=").append(compareContent);
		sb.append(",owm=").append(overwriteWhenMirror);
		if (includePattern != null) {
			sb.append(",im=").append(NumberParser.encode(includePattern));
		}
		if (excludePattern != null) {
			sb.append(",em=").append(NumberParser.encode(excludePattern));
		}
		sb.append(",ifl=").append(ignoreFileLock);
		sb.append(",lic=").append(listCount);
		sb.append(",lit=").append(listTimeout);
		sb.append(",lfxp=").append(fxpEnabled);
		return sb.toString();
	}

	/**
	 * Lists both folders and pairs their entries by relative path. Each pair gets the state the
	 * sync model acts on: 0 equal, 1 copy to the left, 2 copy to the right, 3 different and left
	 * alone, 4 delete, -1 nothing to do.
	 */
	public SyncModel createModel(Callback listener) throws SiteException, SyncException {
		if (leftFile == null || rightFile == null) {
			throw new SyncException("The source and target folders must both be set");
		}
		CloudFrontClient left = CloudFrontClient.forEntry(leftFile);
		CloudFrontClient right = CloudFrontClient.forEntry(rightFile);
		try {
			boolean leftExists = left.exists(leftFile);
			boolean rightExists = right.exists(rightFile);
			// The side copied from must exist; with both directions one side is enough.
			if ((direction != 1 && !leftExists && (direction == 2 || !rightExists)) || (direction == 1 && !rightExists)) {
				FileEntry missing = direction == 1 ? rightFile : leftFile;
				throw new SiteException("Folder does not exist: " + missing.getPath());
			}
			Map<String, FileEntry> lefts = new LinkedHashMap<String, FileEntry>();
			Map<String, FileEntry> rights = new LinkedHashMap<String, FileEntry>();
			if (leftExists) {
				collect(left, leftFile, "", lefts);
			}
			if (rightExists) {
				collect(right, rightFile, "", rights);
			}
			long since = modifiedSince();
			List<FileRow> pairs = new ArrayList<FileRow>();
			List<String> deletedDirs = new ArrayList<String>();
			for (Map.Entry<String, FileEntry> e : lefts.entrySet()) {
				FileEntry l = e.getValue();
				FileEntry r = rights.remove(e.getKey());
				if (underDeleted(e.getKey(), deletedDirs)) {
					continue;
				}
				FileRow row = pair(left, right, l, r, since);
				if (row != null) {
					if (row.state == 4 && l.isDirectory()) {
						deletedDirs.add(e.getKey());
					}
					pairs.add(row);
				}
			}
			for (Map.Entry<String, FileEntry> e : rights.entrySet()) {
				if (underDeleted(e.getKey(), deletedDirs)) {
					continue;
				}
				FileRow row = pair(left, right, null, e.getValue(), since);
				if (row != null) {
					if (row.state == 4 && e.getValue().isDirectory()) {
						deletedDirs.add(e.getKey());
					}
					pairs.add(row);
				}
			}
			SyncModel model = new SyncModel();
			model.options = this;
			model.configure(leftFile.getPath().length(), rightFile.getPath().length(), leftFile, rightFile);
			model.setPairs(pairs);
			model.applyFilter(false, false, false, false, -1, true);
			return model;
		} catch (IOException e) {
			throw new SiteException(e.getMessage(), e);
		} catch (ServiceException e) {
			throw new SiteException(e.getMessage(), e);
		} finally {
			CloudFrontClient.release(left, false);
			CloudFrontClient.release(right, false);
		}
	}

	private static boolean underDeleted(String key, List<String> deletedDirs) {
		for (String dir : deletedDirs) {
			if (key.startsWith(dir + "/")) {
				return true;
			}
		}
		return false;
	}

	private String keyOf(String relative) {
		return caseSensitive ? relative : relative.toLowerCase(Locale.ROOT);
	}

	private void collect(CloudFrontClient client, FileEntry dir, String prefix, Map<String, FileEntry> out)
			throws IOException, ServiceException {
		if (stopped) {
			throw new IOException("The comparison was stopped");
		}
		FileEntry[] children = client.list(dir);
		if (children == null) {
			return;
		}
		for (FileEntry child : children) {
			if (child.isLink() && !followSymlinks) {
				continue;
			}
			String relative = prefix + child.getName();
			if (child.isDirectory()) {
				if (!includeSubDirs || matchesAny(excludePattern, relative, caseSensitive)) {
					continue;
				}
				out.put(keyOf(relative), child);
				collect(client, child, relative + "/", out);
			} else if (matches(relative)) {
				out.put(keyOf(relative), child);
			}
		}
	}

	private boolean matches(String relative) {
		if (includePattern != null && includePattern.trim().length() > 0
				&& !matchesAny(includePattern, relative, caseSensitive)) {
			return false;
		}
		return !matchesAny(excludePattern, relative, caseSensitive);
	}

	/** Patterns are comma-separated Ant-style globs on the path relative to the folder. */
	private static boolean matchesAny(String patterns, String relative, boolean caseSensitive) {
		if (patterns == null) {
			return false;
		}
		GlobMatcher matcher = GlobMatcher.withSeparator("/");
		for (String p : patterns.split(",")) {
			if (p.trim().length() > 0 && matcher.matches(p.trim(), relative, caseSensitive)) {
				return true;
			}
		}
		return false;
	}

	private long modifiedSince() {
		if (!lastModifiedEnabled) {
			return -1;
		}
		long unit = lastModifiedUnit == 1 ? 3600000L : lastModifiedUnit == 2 ? 60000L : 86400000L;
		return System.currentTimeMillis() - lastModifiedValue * unit;
	}

	private FileRow pair(CloudFrontClient lc, CloudFrontClient rc, FileEntry l, FileEntry r, long since)
			throws IOException, ServiceException {
		FileEntry present = l != null ? l : r;
		if (since > 0 && !present.isDirectory()) {
			boolean recent = (l != null && l.getModifiedDate().getTime() >= since)
					|| (r != null && r.getModifiedDate().getTime() >= since);
			if (!recent) {
				return null;
			}
		}
		byte state;
		if (r == null) {
			state = direction == 1 ? (deleteUnnecessary ? (byte) 4 : (byte) -1) : (byte) 2;
		} else if (l == null) {
			state = direction == 2 ? (deleteUnnecessary ? (byte) 4 : (byte) -1) : (byte) 1;
		} else if (l.isDirectory() || r.isDirectory()) {
			state = l.isDirectory() == r.isDirectory() ? (byte) 0 : (byte) 3;
		} else if (same(lc, rc, l, r)) {
			state = 0;
		} else if (direction == 2) {
			state = overwriteWhenMirror ? (byte) 2 : (byte) 3;
		} else if (direction == 1) {
			state = overwriteWhenMirror ? (byte) 1 : (byte) 3;
		} else {
			// Both directions: the newer side wins; equal times cannot decide.
			long lt = l.getModifiedDate().getTime();
			long rt = r.getModifiedDate().getTime();
			state = lt > rt ? (byte) 2 : lt < rt ? (byte) 1 : (byte) 3;
		}
		return new FileRow(l, r, state);
	}

	private boolean same(CloudFrontClient lc, CloudFrontClient rc, FileEntry l, FileEntry r)
			throws IOException, ServiceException {
		if (l.getSize() != r.getSize()) {
			return false;
		}
		// Times are compared to the second, as most servers keep no finer time.
		if (!ignoreDate && l.getModifiedDate().getTime() / 1000 != r.getModifiedDate().getTime() / 1000) {
			return false;
		}
		if (compareContent) {
			return MessageDigest.isEqual(digest(lc, l), digest(rc, r));
		}
		return true;
	}

	private static byte[] digest(CloudFrontClient client, FileEntry file) throws IOException, ServiceException {
		InputStream in = client.openInput(file);
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
			return md.digest();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
	}
}
