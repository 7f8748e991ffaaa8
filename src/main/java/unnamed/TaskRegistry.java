package unnamed;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The groups (ParentTask) of a queue by id. Ids are unique in the process: a group read from a
 * queue file whose id is taken gets a new one, and idRemap maps the old id to it.
 */
public class TaskRegistry {
	private static int nextId = 1;
	private static final Set<Integer> usedIds = new HashSet<Integer>();

	public final Map<Integer, ParentTask> tasks = Collections.synchronizedMap(new LinkedHashMap<Integer, ParentTask>());
	public final Hashtable<Integer, Integer> idRemap = new Hashtable<Integer, Integer>();

	private static synchronized Integer newId() {
		while (usedIds.contains(Integer.valueOf(nextId))) {
			nextId++;
		}
		Integer id = Integer.valueOf(nextId++);
		usedIds.add(id);
		return id;
	}

	private static synchronized boolean claim(Integer id) {
		return usedIds.add(id);
	}

	private static synchronized void release(Integer id) {
		usedIds.remove(id);
	}

	/** Adds a group, renumbering it when its id is missing or taken. */
	public final synchronized void register(ParentTask parent) {
		Integer id = parent.taskId;
		if (id == null || !claim(id)) {
			Integer fresh = newId();
			if (id != null) {
				idRemap.put(id, fresh);
			}
			parent.taskId = fresh;
		}
		tasks.put(parent.taskId, parent);
	}

	/** Puts the rows of one run in a new group; every row's taskId becomes the group's id. */
	public final synchronized Integer register(List items) {
		ParentTask group = new ParentTask();
		register(group);
		for (int i = 0; i < items.size(); i++) {
			QueueItem item = (QueueItem) items.get(i);
			item.taskId = group.taskId;
		}
		group.childCount = items.size();
		group.dependencyCount = items.size();
		return group.taskId;
	}

	/**
	 * Puts children of task in a new group nested in task's own group. With blocking, task waits
	 * until the group's rows have left the queue.
	 */
	public final synchronized Integer register(QueueItem task, List children, boolean blocking) {
		ParentTask group = new ParentTask();
		register(group);
		group.dependent = task;
		for (int i = 0; i < children.size(); i++) {
			QueueItem item = (QueueItem) children.get(i);
			item.taskId = group.taskId;
		}
		group.childCount = children.size();
		group.dependencyCount = children.size();
		ParentTask outer = find(task.taskId);
		if (outer != null) {
			outer.dependentIds.add(group.taskId);
		}
		if (blocking) {
			task.blockers.add(group);
		}
		return group.taskId;
	}

	/** A row left the queue: its group counts it done, and a group with no rows left goes. */
	public final synchronized void unregister(QueueItem item) {
		if (item == null || item.taskId == null || item instanceof ParentTask) {
			return;
		}
		ParentTask group = find(item.taskId);
		if (group == null) {
			return;
		}
		group.dependencyCount--;
		group.doneCount++;
		if (group.dependencyCount <= 0) {
			tasks.remove(group.taskId);
			release(group.taskId);
		}
	}

	public final ParentTask find(Integer id) {
		return id == null ? null : tasks.get(id);
	}

	/**
	 * Called after a load with the groups it read: their nested ids are remapped, and those no
	 * loaded row belongs to are dropped.
	 */
	public final synchronized void removeAll(Set loaded) {
		for (Iterator it = loaded.iterator(); it.hasNext();) {
			ParentTask parent = (ParentTask) it.next();
			for (int i = 0; i < parent.dependentIds.size(); i++) {
				Integer mapped = idRemap.get(parent.dependentIds.get(i));
				if (mapped != null) {
					parent.dependentIds.set(i, mapped);
				}
			}
		}
		for (Iterator it = loaded.iterator(); it.hasNext();) {
			ParentTask parent = (ParentTask) it.next();
			if (parent.dependencyCount <= 0 && parent.dependentIds.isEmpty()) {
				tasks.remove(parent.taskId);
				release(parent.taskId);
			}
		}
	}

	public final synchronized void removeIds(Set ids) {
		for (Iterator it = ids.iterator(); it.hasNext();) {
			Integer id = (Integer) it.next();
			if (tasks.remove(id) != null) {
				release(id);
			}
		}
	}
}
