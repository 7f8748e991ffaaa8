package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * What a file search looks for, and the walk that finds it: the name (a wildcard or a regular
 * expression), how deep to go, inside archives or not, the text a file holds (or does not hold),
 * the modification dates, the size and the attributes. Found entries go to results; each entry
 * looked at is told to the listener, whose CancelException ends the search.
 */
public class SearchCriteria {
	public boolean bucketSearch;
	public boolean caseSensitive;
	public boolean regexName;
	public boolean archives;
	public boolean searchContent;
	public boolean contentCaseSensitive;
	public boolean contentRegex;
	public boolean notContaining;
	public boolean dateRange;
	public boolean sizeFilter;
	public boolean attributes;
	public boolean readOnly;
	public boolean hidden;
	public SearchResultsModel results;
	public int maxDepth = Integer.MAX_VALUE;
	public String namePattern;
	public String contentText;
	public String permissions;
	public Date dateFrom;
	public Date dateTo;
	public long sizeBytes;
	/** 0 equal, 1 greater, 2 less. */
	public int sizeOperator;

	/** Searches the local folders (and files) given, on the calling thread. */
	public void searchLocal(List files, SearchListener listener) {
		boolean cancelled = false;
		try {
			for (Object file : files) {
				FileEntry entry = (FileEntry) file;
				if (entry.isDirectory() || entry.isArchive()) {
					walkLocal(entry, 1, listener);
				} else {
					visit(entry, listener);
				}
			}
		} catch (CancelException e) {
			cancelled = true;
		} finally {
			listener.onSearchStopped(cancelled);
		}
	}

	private void walkLocal(FileEntry dir, int depth, SearchListener listener) throws CancelException {
		FileEntry[] children = dir.listFiles();
		if (children == null) {
			listener.onFileError(dir, new IOException("Cannot list " + dir.getPath()));
			return;
		}
		for (FileEntry child : children) {
			visit(child, listener);
			if (depth >= maxDepth) {
				continue;
			}
			if (child.isDirectory() && !child.isLink()) {
				walkLocal(child, depth + 1, listener);
			} else if (archives && LicenseInfo.getInstance().pro && !child.isArchive()
					&& ArchiveFiles.isArchive(child.getPath())) {
				// Inside archives only with a licence that has it.
				ArchiveFiles root = ArchiveFiles.open(child.getPath());
				if (root != null) {
					walkLocal(root, depth + 1, listener);
				}
			}
		}
	}

	/** Searches the remote folders given through session, on the calling thread. */
	public void searchRemote(CloudFrontClient session, List files, SearchListener listener) {
		boolean cancelled = false;
		try {
			for (Object file : files) {
				walkRemote(session, (FileEntry) file, 1, listener);
			}
		} catch (CancelException e) {
			cancelled = true;
		} finally {
			listener.onSearchStopped(cancelled);
		}
	}

	private void walkRemote(CloudFrontClient session, FileEntry dir, int depth, SearchListener listener)
			throws CancelException {
		FileEntry[] children;
		try {
			children = session.list(dir);
		} catch (Exception e) {
			listener.onFileError(dir, e);
			return;
		}
		if (children == null) {
			listener.onFileError(dir, new IOException("Cannot list " + dir.getPath()));
			return;
		}
		for (FileEntry child : children) {
			visit(child, listener);
			if (depth < maxDepth && child.isDirectory() && !child.isLink()) {
				walkRemote(session, child, depth + 1, listener);
			}
		}
	}

	private void visit(FileEntry entry, SearchListener listener) throws CancelException {
		listener.onFileFound(entry);
		try {
			if (matches(entry)) {
				results.add(entry);
			}
		} catch (IOException e) {
			listener.onFileError(entry, e);
		}
	}

	/** Whether the entry meets every criterion that is set. */
	public boolean matches(FileEntry entry) throws IOException {
		if (!matchesName(entry.getName())) {
			return false;
		}
		if (dateRange) {
			Date modified = entry.getModifiedDate();
			if (modified == null || (dateFrom != null && modified.before(dateFrom))
					|| (dateTo != null && modified.after(dateTo))) {
				return false;
			}
		}
		if (sizeFilter) {
			long size = entry.getSize();
			if (entry.isDirectory() || (sizeOperator == 0 && size != sizeBytes) || (sizeOperator == 1 && size <= sizeBytes)
					|| (sizeOperator == 2 && size >= sizeBytes)) {
				return false;
			}
		}
		if (attributes) {
			if (bucketSearch) {
				String p = entry.getPermissions();
				if (p == null || !Pattern.compile(permissions).matcher(p).matches()) {
					return false;
				}
			} else {
				File file = entry.getFile();
				if ((readOnly && (file == null || file.canWrite())) || (hidden && !entry.isHidden())) {
					return false;
				}
			}
		}
		if (searchContent) {
			if (entry.isDirectory()) {
				return false;
			}
			return containsText(entry) != notContaining;
		}
		return true;
	}

	/** The name against the pattern: a regular expression found in the name, or a wildcard (* and ?) for the whole name. */
	public boolean matchesName(String name) {
		if (regexName) {
			return Pattern.compile(namePattern, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
					.matcher(name).find();
		}
		StringBuilder regex = new StringBuilder();
		for (char c : namePattern.toCharArray()) {
			if (c == '*') {
				regex.append(".*");
			} else if (c == '?') {
				regex.append('.');
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(regex.toString(), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
				.matcher(name).matches();
	}

	private boolean containsText(FileEntry entry) throws IOException {
		Pattern pattern = contentRegex ? Pattern.compile(contentText, contentCaseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE) : null;
		String text = contentCaseSensitive || contentRegex ? contentText : contentText.toLowerCase(Locale.ROOT);
		InputStream in = entry.openInputStream();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				if (pattern != null ? pattern.matcher(line).find()
						: (contentCaseSensitive ? line : line.toLowerCase(Locale.ROOT)).contains(text)) {
					return true;
				}
			}
			return false;
		} finally {
			in.close();
		}
	}
}
