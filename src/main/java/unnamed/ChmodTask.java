package unnamed;

/**
 * The queue item that changes permissions (kind 7). Inheritance type 5 uses the given
 * permission; with recursive the entries of a directory are changed too.
 */
public class ChmodTask extends QueueItem {
	public short inheritanceType = 5;
	public PermissionSource permission;
	public boolean recursive;

	public ChmodTask() {
		setType((short) 7);
	}
}
