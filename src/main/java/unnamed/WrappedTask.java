package unnamed;

import java.util.Date;

/**
 * The queue item that sets a file's modification time (kind 11, MFMT).
 */
public class WrappedTask extends QueueItem {
	public Date date;

	public WrappedTask() {
		setType((short) 11);
	}
}
