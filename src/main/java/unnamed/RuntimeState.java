package unnamed;

/**
 * Process-wide run state: the listener the transfer engine reports to when a run ends, and
 * whether the process may exit from its cleanup.
 */
public final class RuntimeState {
	public static volatile boolean initialized = false;
	/**
	 * Set for a process that serves requests (MCP): cleanup then never calls System.exit.
	 */
	public static volatile boolean skipExit = false;
	public static volatile TransferListener listener = null;

	private RuntimeState() {
	}

	public static synchronized void start(boolean skipExit, TransferListener listener) {
		RuntimeState.skipExit = skipExit;
		RuntimeState.listener = listener;
		initialized = true;
	}
}
