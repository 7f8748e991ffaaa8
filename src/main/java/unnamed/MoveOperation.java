package unnamed;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A move (rename) of remote files on one site: begin opens a session for the site of the first
 * file, each file is then moved to currentEntry, and close ends the session. Every file moved is
 * told to the listener.
 */
public final class MoveOperation {
	private static final Log log = LogFactory.getLog(MoveOperation.class);

	private final SearchListener listener;
	private final BucketSource panel;
	private CloudFrontClient session;
	public MoveTarget.Entry currentEntry;

	public MoveOperation(SearchListener listener, BucketSource panel) {
		this.listener = listener;
		this.panel = panel;
	}

	public void begin(RemoteFile base) {
		session = CloudFrontClient.open(base, panel);
	}

	/** Moves file to currentEntry; a failure or a cancel ends the move with a SyncException. */
	void move(RemoteFile file) throws SyncException {
		if (session == null) {
			throw new SyncException("Cannot connect to " + file.getMeta().getHost());
		}
		RemoteFile target = currentEntry.file;
		try {
			listener.onProgress(file);
			session.rename(file, target);
			listener.appendLine(file.getPath() + " -> " + target.getPath());
		} catch (CancelException e) {
			throw new SyncException("User Aborted");
		} catch (Exception e) {
			log.error("Failed to move " + file.getPath() + ": " + e.getMessage());
			listener.reportError(file, e);
			throw new SyncException(Messages.translate("Failed to move") + " " + file.getPath() + ": " + e.getMessage(), e);
		}
	}

	public void close() {
		CloudFrontClient.release(session, false);
		session = null;
	}
}
