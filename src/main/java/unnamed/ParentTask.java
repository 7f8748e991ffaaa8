package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of queue rows in the task registry; it is never a row itself. The rows of the group carry
 * its id in taskId. dependent is the row that waits for the group, dependentIds the groups nested
 * in it.
 */
public class ParentTask extends QueueItem {
	public List<Integer> dependentIds = new ArrayList<Integer>();
	public QueueItem dependent;
	/** The rows of the group still in the queue. */
	public int dependencyCount;
	public int childCount;
	public int doneCount;
	public boolean expanded;
}
