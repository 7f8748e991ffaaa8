package unnamed;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The state of one TaskRunner batch, shared with the listener that ends it: the latch it counts
 * down, whether the run was aborted and the messages it left.
 */
public final class ResultHolder {
	public volatile CountDownLatch latch;
	public volatile AtomicBoolean aborted;
	public volatile AtomicReference<List<String>> messages;

	public void reset() {
		latch = null;
		aborted = null;
		messages = null;
	}
}
