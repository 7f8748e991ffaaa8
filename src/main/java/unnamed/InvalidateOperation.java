package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Invalidates files of a bucket in CloudFront distributions: each file at its key
 * ("/bucket/dir/a.txt" is "/dir/a.txt"), in every distribution given. A folder's files are handed
 * over one by one (ArchiveSearchRunner walks it), so a folder itself has nothing to invalidate.
 */
public final class InvalidateOperation implements TaskOperation {
	private final List<Distribution> distributions;

	public InvalidateOperation(List<Distribution> distributions) {
		this.distributions = distributions;
	}

	@Override
	public void prepare(QueueItem task) {
	}

	@Override
	public boolean isBlocked(QueueItem task) {
		return false;
	}

	@Override
	public boolean supportsRecursion() {
		return false;
	}

	@Override
	public boolean isFlagged(QueueItem task) {
		return task.source.isDirectory();
	}

	@Override
	public void execute(QueueItem item, CloudFrontClient client) throws ServiceException, IOException {
		invalidate(client, new FileEntry[] { item.source });
	}

	@Override
	public void executeBatch(QueueItem task, CloudFrontClient client, CloudFrontClient listingClient,
			FileEntry[] entries, SortableTableModel queue) throws ServiceException, IOException {
		invalidate(client, entries);
	}

	@Override
	public void complete(QueueItem task, SortableTableModel queue) {
	}

	/** Invalidates the files among entries, in one batch per distribution. */
	private void invalidate(CloudFrontClient client, FileEntry[] entries) throws ServiceException, IOException {
		List<String> paths = new ArrayList<String>();
		for (FileEntry entry : entries) {
			String path = entry.getPath();
			if (!entry.isDirectory() && path.indexOf('/', 1) > 0) {
				paths.add(path.substring(path.indexOf('/', 1)));
			}
		}
		if (paths.isEmpty()) {
			return;
		}
		CloudFrontService service;
		try {
			service = client.getCloudFrontService();
		} catch (ConfigException e) {
			throw new ServiceException(e.getMessage(), e);
		}
		for (Distribution distribution : distributions) {
			service.invalidate(distribution.id, paths.toArray(new String[paths.size()]));
		}
	}
}
