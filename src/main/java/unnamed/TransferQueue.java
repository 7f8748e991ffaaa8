package unnamed;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Puts transfers of files into a pane's folder on the transfer queue: one item per file or folder,
 * its target of the same name inside the folder. A folder's contents are queued when it runs.
 */
public final class TransferQueue {
	/** The panes that show what the queue changes. */
	private static final List<Callback> panes = new CopyOnWriteArrayList<Callback>();

	/**
	 * Told when the queue has run: the transfer report gets its lines and every pane lists its
	 * folder again.
	 */
	public static final TransferListener DONE = new TransferListener() {
		@Override
		public void onComplete(boolean success, List unhandledFiles) {
			AppContext.getInstance().queueModel.flushLog();
			for (Callback pane : panes) {
				if (pane instanceof Component) {
					PropertyChangeListener[] listeners = ((Component) pane).getPropertyChangeListeners();
					for (int i = 0; i < listeners.length; i++) {
						listeners[i].propertyChange(new PropertyChangeEvent(pane, "fileViewChanged", null, null));
					}
				}
			}
		}
	};

	private final Callback pane;

	public TransferQueue(Callback pane) {
		this.pane = pane;
		if (pane != null && !panes.contains(pane)) {
			panes.add(pane);
		}
	}

	/**
	 * Queues the files for the folder target; the transfers start unless queueOnly. With move each
	 * source goes once it has been copied.
	 */
	public QueueItem[] transfer(FileEntry[] files, FileEntry target, boolean move, boolean queueOnly) {
		return transfer(files, null, target, move, queueOnly);
	}

	/** The same, naming the pane the files come from. */
	public QueueItem[] transfer(FileEntry[] files, Callback from, FileEntry target, boolean move, boolean queueOnly) {
		QueueItem[] items = new QueueItem[files.length];
		for (int i = 0; i < files.length; i++) {
			items[i] = TaskRunner2.newTransfer(files[i], from, FileEntry.child(target, files[i].getName()), pane, (short) 0, null);
			items[i].setMove(move);
		}
		SortableTableModel queue = AppContext.getInstance().queueModel;
		if (queueOnly) {
			queue.addItemsByPriority(items);
		} else {
			queue.enqueue(items);
		}
		return items;
	}
}
