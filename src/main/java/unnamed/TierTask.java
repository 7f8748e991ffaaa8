package unnamed;

/** A transfer between two sites through this computer (kind 16), with its retrieval tier. */
public class TierTask extends QueueItem {
	public short tierCode;

	public TierTask() {
		setType((short) 16);
	}
}
