/*
 * A TaskOperation that transfers nothing: execute adds each source that is not a directory to the
 * results model, the prepare, batch and complete hooks do nothing, and recursion support is
 * reported as false.
 */
package unnamed;

/**
 * Collects the files a walk visits into a results model; folders are walked but not collected.
 */
public final class ResultsCollector implements TaskOperation {
	private final SearchResultsModel results;

	public ResultsCollector(SearchResultsModel results) {
		this.results = results;
	}

	@Override
	public void prepare(QueueItem task) {
	}

	@Override
	public boolean isBlocked(QueueItem task) {
		// Never blocks an item, and isFlagged never flags one, so every item that is run reaches
		// execute.
		return false;
	}

	@Override
	public boolean supportsRecursion() {
		return false;
	}

	@Override
	public boolean isFlagged(QueueItem task) {
		return false;
	}

	@Override
	public void execute(QueueItem item, CloudFrontClient client) {
		if (!item.source.isDirectory()) {
			results.add(item.source);
		}
	}

	@Override
	public void executeBatch(QueueItem task, CloudFrontClient client, CloudFrontClient listingClient,
			FileEntry[] entries, SortableTableModel queue) {
	}

	@Override
	public void complete(QueueItem task, SortableTableModel queue) {
	}
}
