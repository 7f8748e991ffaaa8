package unnamed;

import java.util.List;

/**
 * Told when the transfer engine has emptied the queue as far as it can. Also names the transfer
 * mode a session works in (BINARY).
 */
public class TransferListener {
	public static final TransferListener BINARY = new TransferListener("BINARY");

	private final String name;

	public TransferListener() {
		this(null);
	}

	protected TransferListener(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * success is true when no item of the run is left in the queue; unhandledFiles holds the text of
	 * each such item.
	 */
	public void onComplete(boolean success, List unhandledFiles) {
	}
}
