package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Start-up of the MCP server's transfer side: the process keeps serving after a run, and the end of
 * each run is handed to the waiting TaskRunner through its ResultHolder.
 */
public final class McpStartup {
	private McpStartup() {
	}

	public static void configure(boolean skipExit, final ResultHolder state) {
		RuntimeState.start(skipExit, new TransferListener() {
			@Override
			public void onComplete(boolean success, List unhandledFiles) {
				List<String> messages = new ArrayList<String>();
				if (unhandledFiles != null) {
					for (Object item : unhandledFiles) {
						messages.add(String.valueOf(item));
					}
				}
				if (state.messages != null) {
					state.messages.set(messages);
				}
				if (state.latch != null) {
					state.latch.countDown();
				}
			}
		});
	}
}
