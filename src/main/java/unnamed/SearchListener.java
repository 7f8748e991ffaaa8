package unnamed;

/**
 * Told the progress of a long run over files: a search, a move or a copy. The progress window and
 * the search dialog name the same calls differently, so each call has two names and either one
 * reaches the listener.
 */
public interface SearchListener {
	default void finished(boolean success) {
		onSearchStopped(success);
	}

	default void onSearchStopped(boolean stopped) {
		finished(stopped);
	}

	default void reportError(FileEntry file, Exception exception) {
		onFileError(file, exception);
	}

	default void onFileError(FileEntry file, Exception exception) {
		reportError(file, exception);
	}

	/** Throws CancelException once the user has cancelled. */
	default void onProgress(FileEntry file) throws CancelException {
		onFileFound(file);
	}

	default void onFileFound(FileEntry file) throws CancelException {
		onProgress(file);
	}

	default void onSkipped(FileEntry file) {
		onFileUpdated(file);
	}

	default void onFileUpdated(FileEntry file) {
		onSkipped(file);
	}

	default void appendLine(String text) {
		onStatus(text);
	}

	default void onStatus(String text) {
		appendLine(text);
	}
}
