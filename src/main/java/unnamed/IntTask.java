package unnamed;

/** A part of a multi-part upload (kind 12): value is the part number. */
public class IntTask extends QueueItem {
	public int value;

	public IntTask() {
		setType((short) 12);
	}
}
