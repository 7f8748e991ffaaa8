/*
 * Keeps the transfer queue as a Swing table model: a list of QueueItem rows that the table reads
 * through getRowCount and getValueAt, plus methods that add, insert, move, change the status of
 * and delete rows while firing table events. Most changes are synchronized on the model, while
 * reads lock the items list itself. Sorting runs on its own thread and takes both locks. Repaints
 * go to the event thread as UpdateTask objects, and scheduling a newer one disables the one still
 * pending. Parent tasks are tracked in a TaskRegistry so that deleting one row can take its
 * dependent rows with it. The model also saves and loads the queue file, buffers CSV log lines for
 * flushLog, and turns byte counts into speed and totals for the stats display and throttling.
 */
package unnamed;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SortableTableModel extends DefaultTableModel {

	private static Log log = LogFactory.getLog(SortableTableModel.class);

// Fields
	public List<QueueItem> items;
	/**
	 * Cap on unfinished items that recalculateTotals counts before it stops scanning.
	 */
	public static int MAX_CALCULATION_LIMIT = 15000;
	/**
	 * Milliseconds that must pass since lastUpdate before updateStatistics repaints and recomputes
	 * again.
	 */
	public static long UPDATE_INTERVAL = 1000;
	public static long UPDATE_BYTES_INTERVAL = 4096;
	/**
	 * Time in milliseconds of the last statistics pass. updateStatistics sets it and
	 * throttleCheckpoint reads it as its clock.
	 */
	long lastUpdate = 0L;
	/**
	 * Incremented for every UpdateTask that is scheduled and passed to it as its generation.
	 */
	private long revision = 0L;
	private QueueView view = null;
	/**
	 * Comparator built by the latest startSorting call.
	 */
	private RowComparator sortOrder = null;
	/**
	 * Counter bumped for each sort request and handed to the SortTask it starts.
	 */
	private long sortGeneration = 0L;
	private Thread sortThread = null;
	private long totalBytes = 0L;
	/**
	 * Bytes added since the last statistics pass. Divided by the elapsed time, it gives the
	 * fallback speed, and it is then reset to zero.
	 */
	private long bytesSinceUpdate;
	/**
	 * Per-direction byte counters that throttleCheckpoint compares against the configured limit
	 * and resetTransferBytes zeroes.
	 */
	long downloadBytes = 0L;
	long uploadBytes = 0L;
	/**
	 * Start of the current one-second throttling window.
	 */
	private long lastCheckpointTime = 0L;
	/**
	 * Last computed speed in bytes per second. It keeps its old value when a pass measures
	 * nothing.
	 */
	public double speed = 0.0;
	/**
	 * Remaining bytes and count of unfinished items, both rebuilt by recalculateTotals.
	 */
	public long calculatedTotal = 0L;
	public long calculatedCount = 0L;
	/**
	 * Lines logged since the last successful flushLog.
	 */
	int unsavedCount = 0;
	/**
	 * CSV lines waiting to be appended to the log file. They are cleared only after a write
	 * succeeds.
	 */
	private List pendingLines = null;
	public TaskRegistry taskRegistry = null;
	private CsvFormatter csvFormatter = null;
	
	// Move directions for moveItems
	public static final int MOVE_UP = 0;
	public static final int MOVE_DOWN = 1;
	public static final int MOVE_TOP = 2;
	public static final int MOVE_BOTTOM = 3;

// Constructors
	public SortableTableModel(QueueView view)	{
		// Same set-up as the no-argument constructor, plus the view whose table supplies the
		// selection, repaints and the transfer engine.
		items = new ArrayList<QueueItem>();
		pendingLines = new ArrayList();
		taskRegistry = new TaskRegistry();
		csvFormatter = new CsvFormatter(';');
		this.view = view;
	}
	
	/**
	 * load uses this constructor for its scratch model. The view stays null, so selection and
	 * repaint steps do nothing on that model.
	 */
	public SortableTableModel() {
		items = new ArrayList<QueueItem>();
		pendingLines = new ArrayList();
		taskRegistry = new TaskRegistry();
		csvFormatter = new CsvFormatter(';');
	}
	
	public final TaskRegistry getTaskRegistry() {
		return taskRegistry;
	}
	
	/**
	 * Returns a copy, so callers can iterate over it while logLine keeps appending under the lock.
	 */
	public final synchronized List getPendingLines() {
		List result = new ArrayList();
		result.addAll(pendingLines);
		return result;
	}
	
	/**
	 * A finished item is removed whenever tryLock succeeds. The i-- below cancels the i++ so the
	 * element shifted into slot i is checked next.
	 */
	public final synchronized void removeFinishedItems()	{
		// Taken once, so every tryLock in this pass uses the same timestamp.
		long now = new Date().getTime();
		int i = 0;
		for (;;)
		{
			if (i >= items.size())
				break;
			QueueItem item = items.get(i);
			// A finished item that cannot be locked stays in the queue until a later pass.
			if (item.isTerminal() && item.tryLock(false, now))
			{
				disposeItem(item);
				items.remove(i);
				taskRegistry.unregister(item);
				i--;
			}
		
			i++;
		}
		// One full data-changed event, because the removed rows may be scattered and their indexes
		// shift as the loop runs.
		fireTableDataChanged();
	}
	
	
	/**
	 * Reads the application's current date, not the system clock directly.
	 */
	public static long getCurrentTime()	{
		return AppContext.get().getCurrentDate().getTime();
	}
	
	/**
	 * One log file per formatted date under the log folder. It returns null when there is no log
	 * folder, and flushLog then keeps its lines pending.
	 */
	public static File getLogFile()	{
		File dir = AppDirs.getLogDir();
		if (dir == null)
			return null;
		
		Date dt = AppContext.get().getCurrentDate();
		String ds = DateFormats.formatFileName(dt);
		String sName = ds + ".log.csv";
		File log = new File(dir, sName);
		return log;
	}
	
	/**
	 * Appends every pending line in UTF-8 in one pass. Any IOException is swallowed and leaves the
	 * lines and unsavedCount in place, so the next call tries again.
	 */
	public final synchronized void flushLog()	{
		if (pendingLines.size() > 0) {
			Writer writer = null;
			
			File file = getLogFile();
			if (file != null)
				try	{
					String linend = System.getProperty("line.separator");
					writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
					// The header is written only when the file is still empty after being opened
					// for append, which means once per new daily file.
					if (file.length() == 0L)
					{
						writer.write(QueueItem.csvHeader());
						writer.write(linend);
					}
					for (int i = 0; i < pendingLines.size(); i++) {
						String line = (String) pendingLines.get(i);
						writer.write(line);
						writer.write(linend);
					}
					
					writer.flush();
					// The buffer is cleared only after flush succeeds. A failure before this point
					// keeps the lines for a retry.
					pendingLines.clear();
					resetUnsavedCount();
				}
				catch (FileNotFoundException _ex) {	}
				catch (IOException _ex) {}
				finally {
					try	{
						if (writer != null)
							writer.close();
					}
					catch (IOException _ex) {}
				}
		}
	}
	
	
	/**
	 * One formatted line per row, in queue order, formatted without error info.
	 */
	public final List<String> getItemTexts() {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < items.size(); i++)	{
			QueueItem item = items.get(i);
			list.add(item.format(null));
		}
		
		return list;
	}
	
	/**
	 * Every removed item is disposed. LongTask items are also stopped, so their work does not
	 * continue after the row is gone.
	 */
	private static void disposeItem(QueueItem item)	{
		item.dispose();
		if ((item instanceof LongTask))
			((LongTask)item).stop();
	}
	
	/**
	 * Writes the snapshot to a sibling file with a ".tmp" suffix and then swaps it in. The old
	 * data file is renamed to ".bak", the temp file is renamed to the data file, and the backup is
	 * deleted. For queue.dat, the names are queue.dat.tmp and queue.dat.bak. On any IOException
	 * the temp file is deleted and the exception rethrown.
	 */
	public final synchronized void save(FileNode file) throws FileNotFoundException, IOException	{
		FileNode temp = FileNode.of(new File(file.getFile().getAbsolutePath() + ".tmp"));
		try {
			OutputStream out = temp.openOutputStream();
			try {
				QueueSnapshotCodec.writeSnapshot(out, this);
			} finally {
				out.close();
			}

			// Replace the queue file with the temporary one, keeping the old one as .bak during the swap
			File tmpFile = temp.getFile();
			File dataFile = file.getFile();
			File bakFile = new File(dataFile.getAbsolutePath() + ".bak");
			// A leftover backup is removed first, because File.renameTo may fail when the
			// destination already exists.
			deleteQuietly(FileNode.of(bakFile));
			if (dataFile.exists() && !dataFile.renameTo(bakFile)) {
				throw new IOException("Unable to backup existing queue file: " + dataFile.getAbsolutePath());
			}
			if (!tmpFile.renameTo(dataFile)) {
				// Roll back the backup rename
				if (bakFile.exists()) bakFile.renameTo(dataFile);
				throw new IOException("Unable to replace queue file: " + dataFile.getAbsolutePath());
			}
			// Remove the backup once the swap succeeded
			deleteQuietly(FileNode.of(bakFile));
			
			log.debug("Queue saved");
		}
		catch (IOException e)
		{
			// Keeps a partly written snapshot from lingering next to the data file.
			deleteQuietly(temp);
			throw e;
		}
	}

	/**
	 * Does nothing for a null or missing node. A SyncException is only logged, so cleanup never
	 * hides the IOException that led to it.
	 */
	private static void deleteQuietly(FileNode node) {
		if (node == null || !node.exists()) return;
		try { node.delete(); } catch (SyncException e) { log.warn("Failed to delete temporary queue file: " + node, e); }
	}
	
	/**
	 * Marks the current selection so restoreSelection can find those rows again, then parses the
	 * file into a scratch model. Its tasks and rows are merged into this model only after the
	 * whole file has been read, and loaded rows are appended after the existing ones. A missing
	 * file is logged and returns without scheduling any repaint.
	 */
	public final synchronized void load(FileNode file) throws FileNotFoundException, IOException {
		unmarkAllItems();
		markSelectedItems();
		taskRegistry.idRemap.clear();
		
		InputStream stream;
		try {
			stream = file.openInputStream();
		}
		catch (FileNotFoundException e) {
			log.error(e);
			return;
		}
		
		BufferedInputStream bufIn = new BufferedInputStream(stream);
		try {
			SortableTableModel newModel = new SortableTableModel();
			// Format 2 is the snapshot codec, format 1 is tab-separated text with one row per
			// line, and anything else is rejected.
			int snapshotFormat = SnapshotFormat.detect(bufIn);
			if (snapshotFormat == 2) {
				QueueSnapshotCodec.readSnapshot(bufIn, newModel);
			}
			else if (snapshotFormat == 1) {
				BufferedReader rdr = new BufferedReader(new InputStreamReader(bufIn, "UTF-8"));
				try {
					// ParentTask rows collected here are registered but never added as table rows.
					// After every row has been read they go to removeTaskIds.
					Set parentIds = new HashSet();
					String line;
					while ((line = rdr.readLine()) != null) {
						// StringTokenizer skips empty fields, so each field must be non-empty for
						// the later fields to line up. Field order: type, mode, source kind,
						// source path, timestamp, size, target kind, target path, and an optional
						// error message.
						StringTokenizer tokens = new StringTokenizer(line, "\t");
						try {
							String typeStr = tokens.nextToken();
							QueueItem item;
							int typeCode = NumberParser.parseInt(typeStr, 4);
							short savedStatus;
							// Type codes 1 and 2 restore as queued and 6 as success. Code 4 and
							// every other value restore as failed.
							switch (typeCode) {
								case 1: savedStatus = QueueItem.STATUS_QUEUED; break;
								case 2: savedStatus = QueueItem.STATUS_QUEUED; break;
								default:
									if (typeCode == 4) savedStatus = QueueItem.STATUS_FAILED;
									else if (typeCode == 6) savedStatus = QueueItem.STATUS_SUCCESS;
									else savedStatus = QueueItem.STATUS_FAILED;
									break;
							}
							String modeStr = tokens.nextToken();
							typeCode = NumberParser.parseInt(modeStr, 0);
							short writeMode;
							// Modes outside 0 to 3 fall back to 0, so a saved "7" is read as mode
							// 0.
							if (typeCode < 0 || typeCode > 3) writeMode = (short)0;
							else writeMode = (short)typeCode;
							
							String sourcePathStr = tokens.nextToken();
							String sourcePath = tokens.nextToken();
							
							FileEntry node = null;
							// Source kind "0" is a local path, "-2" a cached node and "-3" no
							// source. Any other value is a connection id whose Account is built
							// here, and a connection whose code is "-1" forces the row to failed.
							if (sourcePathStr.equals("0")) {
								node = FileNode.fromLocal(sourcePath);
							}
							else if (sourcePathStr.equals("-2")) {
								node = CachedNode.of(sourcePath);
							}
							else if (sourcePathStr.equals("-3"))
								node = null;
							else {
								ConnectionInfo connInfo = AppContext.getInstance().getConnection(sourcePathStr);
								Account account = Account.create(connInfo, sourcePath);
								boolean connectionUnknown = connInfo.getCode().equals("-1");
								if (connectionUnknown)
									savedStatus = QueueItem.STATUS_FAILED;
								account.setMode(writeMode);
								node = account;
							}
							
							long timestamp = NumberParser.parseLong(tokens.nextToken(), -1L);
							// The timestamp applies only to Account sources. For other sources it
							// is read just to move past the field.
							if ((node instanceof Account))
								((Account)node).setTimestamp(timestamp);
							long itemSize = NumberParser.parseLong(tokens.nextToken(), 0L);
							
							String targetPathStr = tokens.nextToken();
							String targetPath = tokens.nextToken();
							
							FileEntry targetNode = null;
							boolean targetUnknown = false;
							// The target kinds mirror the source kinds. An unknown connection only
							// sets targetUnknown, which is checked once the item exists.
							if (targetPathStr.equals("0")) {
								targetNode = FileNode.fromLocal(targetPath);
							}
							else if (targetPathStr.equals("-2")) {
								targetNode = CachedNode.of(targetPath);
							}
							else if (targetPathStr.equals("-3"))
								targetNode = null;
							else {
								ConnectionInfo connInfo = AppContext.getInstance().getConnection(targetPathStr);
								targetNode = Account.create(connInfo, targetPath);
								targetUnknown = connInfo.getCode().equals("-1");
							}
							
							String errorMsg = null;
							// The error message is optional because older rows may end after the
							// target path.
							if (tokens.hasMoreTokens())
								errorMsg = tokens.nextToken();
							item = QueueItem.create(savedStatus, node, targetNode, itemSize, errorMsg);
							
							if ((item instanceof ParentTask))
							{
								ParentTask parent = (ParentTask)item;
								newModel.taskRegistry.register(parent);
								parentIds.add(parent);
							}
							else
							{
								if (item.taskId != null)
								{
									// Ids that were renumbered during registration are translated
									// through idRemap before the parent lookup.
									Integer mappedId = (Integer)newModel.taskRegistry.idRemap.get(item.taskId);
									if (mappedId != null)
										item.taskId = mappedId;
									ParentTask parent = (ParentTask)newModel.taskRegistry.tasks.get(item.taskId);
									// A row pointing at an unknown task rejects the whole file.
									// Nothing has been merged yet, so this model's rows are left
									// unchanged.
									if (parent == null) {
										String s = item.taskId.toString();
										throw new IOException("Queue file references missing task id: " + s);
									}
									// Counts the rows that depend on this parent.
									parent.dependencyCount += 1;
									
								}
								
								// An unknown target connection fails a pending row, except for
								// terminal rows and kinds 7, 9 and 10.
								if ((targetUnknown) && (!item.isTerminal()) && (item.kind != 7) && (item.kind != 9) && (item.kind != 10))
									item.status = QueueItem.STATUS_FAILED;
								newModel.items.add(item);
							}
						}
						catch (NoSuchElementException e) {
							// A short row surfaces as an IOException that quotes the offending
							// line.
							throw new IOException("Invalid queue row (missing fields): " + line, e);
						}
					}
					newModel.removeTaskIds(parentIds);
				} finally {
					rdr.close();
				}
			}
			else {
				throw new IOException("Unknown or corrupt queue file format: " + file.getName());
			}
			
			// The merge starts only here, after the whole file has parsed. The registry gets the
			// remapped ids and parent tasks first, then the rows are appended.
			taskRegistry.idRemap.putAll(newModel.taskRegistry.idRemap);
			for (Iterator it = newModel.taskRegistry.tasks.values().iterator(); it.hasNext();) {
				ParentTask parent = (ParentTask)it.next();
				taskRegistry.tasks.put(parent.taskId, parent);
			}
			
			items.addAll(newModel.items);
			
		}
		catch (Throwable e) {
			bufIn.close();
			clearPendingUpdate();
			scheduleRunnable(new UpdateTask(++revision, false));
			throw e;
		}
		
		bufIn.close();
		clearPendingUpdate();
		// A successful load repaints and recomputes totals on the event thread.
		scheduleRunnable(new UpdateTask(++revision, true));
	}

	/**
	 * Drops the given parents from the registry, then rebuilds the dependent links of the
	 * remaining rows.
	 */
	final void removeTaskIds(Set parentIds)
	{
		taskRegistry.removeAll(parentIds);
		relinkDependencies();
	}

	/**
	 * For each row of kind 13, 16 or 17 that has a task id, every sub-task listed in that parent's
	 * dependentIds gets this row as its dependent. When several rows share a parent, the later row
	 * in the list wins.
	 */
	private void relinkDependencies()
	{
		TaskRegistry registry = taskRegistry;
		for (int i = 0; i < items.size(); i++) {
			QueueItem item = items.get(i);
			if (item.taskId != null) {
				short tp = item.kind;
				if ((tp == 13) || (tp == 17) || (tp == 16)) {
					ParentTask parent = registry.find(item.taskId);
					if (parent != null) {
						List<Integer> depIds = parent.dependentIds;
						for (int j = 0; j < depIds.size(); j++)
						{
							ParentTask subItem = registry.find(depIds.get(j));
							if (subItem != null)
								subItem.dependent = item;
						}
					}
				}
			}
		}
	}
	
	/**
	 * The event range is worked out after appending. With 5 rows and 3 added, it reports rows 5 to
	 * 7.
	 */
	public final synchronized void addItems(List list) {
		items.addAll(list);
		int top = items.size() - list.size();
		int bottom = items.size() - 1;
		fireTableRowsInserted(top, bottom);
	}
	
	/**
	 * Every element must be a QueueItem, or the cast throws before anything is added.
	 */
	public final void addItems(Object[] elements) {
		List list = new ArrayList();
		for (int i = 0; i < elements.length; i++)
			list.add((QueueItem)elements[i]);
		addItems(list);
	}
	
	/** Redraws the whole table and its totals on the event thread. */
	public final synchronized void refresh() {
		// Disables any UpdateTask that has not run yet, so only the newest one redraws.
		clearPendingUpdate();
		scheduleRunnable(new UpdateTask(++revision, true));
	}
	
	public final synchronized void addItemsFirst(QueueItem[] tasks) {
		// Only the first element is inserted, at row 0. An empty array throws
		// ArrayIndexOutOfBoundsException.
		QueueItem task = (QueueItem)tasks[0];
		items.add(0, task);
		
		fireTableRowsInserted(0, 0);
	}
	
	/** Adds the items by priority and starts the transfers of the queue pane. */
	public final void enqueue(Object[] elements) {
		// Without a view, the items are still queued but no transfers are started.
		addItemsByPriority(elements);
		if (view != null) {
			view.transferEngine.start(Settings.getInstance().getThreadCount(), TransferQueue.DONE);
		}
	}

	/**
	 * Queues a copy (or with move a move) of each file into the folder target, from the pane from to
	 * the pane to, and starts the transfers.
	 */
	public final QueueItem[] enqueue(FileEntry[] files, Callback from, FileEntry target, Callback to, short priority,
			String options, boolean move) throws CancelException {
		QueueItem[] items = new QueueItem[files.length];
		for (int i = 0; i < files.length; i++) {
			// Each target is the child of target named after its source file.
			items[i] = TaskRunner2.newTransfer(files[i], from, FileEntry.child(target, files[i].getName()), to, priority, options);
			items[i].setMove(move);
		}
		enqueue(items);
		return items;
	}

	/**
	 * Appends the elements with priority items ahead of the rest, each group keeping its input
	 * order. The backward walk inserts priority items at the old end and the others after them.
	 * With 3 existing rows and [A(p), B, C(p)], C lands at 3, B at 4, then A at 3, giving A, C, B.
	 * Null elements join the non-priority group.
	 */
	public final synchronized void addItemsByPriority(Object[] elements) {
		int priorities = 0;
		int offset = items.size();
		for (int i = elements.length - 1; i >= 0; i--)	{
			QueueItem task = (QueueItem)elements[i];
			if ((task != null) && (task.source != null) && (Ordering.PRIORITY.appliesTo(task.source.getOrderKey())))	{
				items.add(offset, task);
				priorities++;
			}
			else {
				items.add(offset + priorities, task);
			}
		}
		int top = items.size() - elements.length;
		int bottom = items.size() - 1;
		fireTableRowsInserted(top, bottom);
	}
	
	public final synchronized void insertAfter(QueueItem pos, boolean above, Object[] elements)	{
		// With above true the new rows start just after pos. Otherwise they take pos's index,
		// ahead of it. If pos is not in the list, nothing is inserted.
		int index = above ? 1 : 0;
		for (int i = 0; i < items.size(); i++)
		{
			QueueItem task = items.get(i);
			if (pos == task)
			{
				int priorityOffset = 0;
				
				for (int j = elements.length - 1; j >= 0; j--)
				{
					QueueItem newItem = (QueueItem)elements[j];
					if ((newItem != null) && (newItem.source != null)) {
						// A remote account on a reusable connection is rebuilt under its parent
						// account with the same path, so the new row uses the parent's connection.
						if ((newItem.source.isRemote()) && (newItem.source.isAccount()))
						{
							Account subject = (Account)newItem.source;
							
							ConnectionInfo connection = (ConnectionInfo)subject.getConnection();
							if (connection != null)
							{
								boolean reusable = connection.reusable;
								if (reusable)
								{
									Account parentAccount = (Account)subject.getParentAccount();
									if (parentAccount != null)	{
										Account acc = Account.create(parentAccount, subject.getPath());
										newItem.source = acc;
									}
								}
							}
						}
						
						// Same grouping as addItemsByPriority: priority items go right at the base
						// index, the others after every priority item placed so far.
						if (Ordering.PRIORITY.appliesTo(newItem.source.getOrderKey()))
						{
							items.add(i + index, newItem);
							priorityOffset++;
						}
						else {
							items.add(i + index + priorityOffset, newItem);
						}
					}
					else if ((newItem != null) && ((newItem.kind == 12) || (newItem.kind == 15)))	{
						items.add(i + index, newItem);
					}
				}
				
				fireTableRowsInserted(i + index, i + elements.length - 1 + index);
				break;
			}
		}
	}
	
	/**
	 * The replaced item is removed and its replacements take its index, grouped by priority. Null
	 * elements are dropped; elements without a source join the non-priority group.
	 */
	public final synchronized void replaceItem(QueueItem task, Object[] replacements) {
		for (int i = 0; i < items.size(); i++) {
			QueueItem item = items.get(i);
			if (task == item) {
				// The deletion is fired before any insert, so the table sees a removal followed by
				// insertions at the same index.
				items.remove(i);
				fireTableRowsDeleted(i, i);
				
				int priorityOffset = 0;
				int inserted = 0;
				for (int j = replacements.length - 1; j >= 0; j--) {
					QueueItem newItem = (QueueItem)replacements[j];
					if ((newItem != null) && (newItem.source != null)) {
						if ((newItem.source.isRemote()) && (newItem.source.isAccount()))
						{
							Account subject = (Account)newItem.source;
							
							ConnectionInfo connection = (ConnectionInfo)subject.getConnection();
							if (connection != null) {
								boolean reusable = connection.reusable;
								if (reusable) {
									Account parentAccount = (Account)subject.getParentAccount();
									if (parentAccount != null) {
										Account acc = Account.create(parentAccount, subject.getPath());
										newItem.source = acc;
									}
								}
							}
						}
						if (Ordering.PRIORITY.appliesTo(newItem.source.getOrderKey())) {
							items.add(i, newItem);
							priorityOffset++;
						}
						else {
							items.add(i + priorityOffset, newItem);
						}
						inserted++;
					}
					else if (newItem != null) {
						// A sourceless replacement goes after the priority items placed so far,
						// like a non-priority one.
						items.add(i + priorityOffset, newItem);
						inserted++;
					}
				}
				// Nothing is fired when every replacement was null.
				if (inserted > 0)
					fireTableRowsInserted(i, i + inserted - 1);
				break;
			}
		}
	}
	
	/**
	 * rows must be ascending and in range, because each branch depends on that order. The moved
	 * items are marked, so restoreSelection can reselect them when the scheduled UpdateTask runs.
	 */
	public final synchronized void moveItems(int[] rows, int how) {
		if (rows.length <= 0)
			return;
		QueueItem item;
		unmarkAllItems();
		for (int i = 0; i < rows.length; i++) {
			item = items.get(rows[i]);
			if (item != null)
				item.setMarked(true);
		}
		switch (how)
		{
		case MOVE_UP: 
			// A row already packed at the top is skipped. Rows {0,1,4} leave 0 and 1 in place and
			// move 4 to 3.
			for (int i = 0; i < rows.length; i++)
			{
				if (rows[i] != i)
				{
					item = items.remove(rows[i]);
					items.add(rows[i] - 1, item);
				}
			}
			break;
		case MOVE_DOWN: 
			// Walks from the last row down. A row already packed at the bottom, whose index equals
			// size minus the rows from it to the end, stays put.
			for (int i = rows.length - 1; i >= 0; i--)
			{
				if (rows[i] != items.size() - (rows.length - i))
				{
					item = items.remove(rows[i]);
					items.add(rows[i] + 1, item);
				}
			}
			break;
		case MOVE_TOP: 
			QueueItem[] reused = new QueueItem[rows.length];
			// Removing from the highest index down keeps the lower indexes valid. Re-adding at 0
			// in reverse keeps their order, so rows {2,5} become rows 0 and 1.
			for (int i = rows.length - 1; i >= 0; i--) {
				reused[i] = items.remove(rows[i]);
			}
			for (int i = reused.length - 1; i >= 0; i--) {
				items.add(0, reused[i]);
			}
			break;
		case MOVE_BOTTOM: 
			QueueItem[] moving = new QueueItem[rows.length];
			for (int i = rows.length - 1; i >= 0; i--) {
				moving[i] = items.remove(rows[i]);
			}
			// Appends the removed rows in their original relative order.
			for (int i = 0; i < moving.length; i++) {
				items.add(moving[i]);
			}
			break;
		}
		
		// One full refresh replaces per-row events, since every move shifts many indexes.
		clearPendingUpdate();
		scheduleRunnable(new UpdateTask(++revision));
	}
	
	/**
	 * The loop stops at the first row index that is out of range instead of skipping it. Every
	 * visited row is marked. Only rows currently in status from change; locked rows that are in
	 * from are counted for the notice.
	 */
	public final synchronized void changeStatus(int[] rows, short from, short to) {
		long now = new Date().getTime();
		
		boolean locked = false;
		for (int i = 0; (i < rows.length) && (rows[i] < items.size()); i++)
		{
			QueueItem item = items.get(rows[i]);
			item.setMarked(true);
			
			if (item.tryLock(false, now))
			{
				if (item.status == from)
				{
					item.status = to;
					// Going from 4 to 2 resets the item for another run: kind 14 retries its
					// download, kind 19 resets its job, and the retry count goes back to zero.
					if ((to == 2) && (from == 4))	{
						if (item.kind == 14)
							((DownloadTask)item).retry();
						else if (item.kind == 19)
							((GlacierRestoreOptions)item).resetJob();
						item.retries = 0;
					}
					fireTableRowsUpdated(rows[i], rows[i]);
				}
				
				// Unlocked after every successful tryLock, whether the status matched or not.
				item.unlock();
			}
			else { if (item.status != from)
					continue;
				locked = true;
			}
		}
		
		if (locked)
			AppContext.getInstance().getNotifier(null).show("Failed to change status of some selected items, which are locked.");
	}

	/**
	 * Every lockable item in status from is set to status to; going from 4 to 2 resets it the same
	 * way as in changeStatus.
	 */
	public final synchronized void setStatusForAll(short from, short to) {
		// One timestamp for every tryLock in the pass.
		long now = new Date().getTime();
		
		boolean locked = false;
		for (int i = 0; i < items.size(); i++) {
			QueueItem item = items.get(i);
			
			if (item.tryLock(false, now)) {
				if (item.status == from) {
					if ((to == 2) && (from == 4)) {
						if (item.kind == 14)
							((DownloadTask)item).retry();
						else if (item.kind == 19)
							((GlacierRestoreOptions)item).resetJob();
						item.retries = 0;
					}
					item.status = to;
					fireTableRowsUpdated(i, i);
				}
				
				item.unlock();
			}
			else if (item.status == from)
					locked = true;
		}
		
		if (locked)
			AppContext.getInstance().getNotifier(null).show("Failed to change status of some selected items, which are locked.");
	}

	/**
	 * The line is counted and buffered for flushLog, and also passed straight to the application
	 * log.
	 */
	public final synchronized void logLine(String line) {
		unsavedCount += 1;
		pendingLines.add(line);
		AppContext.get().appendLog(line);
	}
	
	/** Loads the queue kept at the last exit; with ask, only when the user agrees. */
	public final void restoreLastQueue(boolean ask) {
		File file = dalrinex.ui.MainContainer.getQueueFile();
		// A missing file, or any dialog answer other than option 0, returns without loading. Load
		// errors are only logged.
		if (!file.exists() || ask && DialogUtils.chooseOption(null, Messages.translate("Restore the queue of the last run?"),
				Messages.translate("Restore Queue"), 0) != 0) {
			return;
		}
		try {
			load(FileNode.of(file));
		} catch (IOException e) {
			log.error("Cannot restore the queue from " + file + ": " + e.getMessage(), e);
		}
	}

	public final synchronized void resetUnsavedCount() {
		unsavedCount = 0;
	}
	
	/**
	 * Finds the row by identity, removes and disposes it, and unregisters it. The line formatted
	 * with error is logged only when format returns non-null, and bNoLog true skips just the
	 * ItemRecorder call. If the row is not found, the user is notified and a warning logged.
	 */
	public final synchronized void deleteItem(QueueItem task, boolean bNoLog, ErrorInfo error) {
		boolean deleted = false;
		for (int i = 0; i < items.size(); i++) {
			QueueItem item = items.get(i);
			if (task == item)
			{
				removeAt(i);
				taskRegistry.unregister(task);
				String line = task.format(error);
				if (line != null)	{
					logLine(line);
					if (!bNoLog)
						ItemRecorder.record(task, taskListener);
				}
				fireTableRowsDeleted(i, i);
				deleted = true;
				break;
			}
		}
		
		if (!deleted) {
			String line = task.format(error);
			AppContext.getInstance().getNotifier(null).show("Failed to delete the queue item: " + line);
			
			log.warn("Failed to deleted the queue item: " + line);
		}
	}

	/**
	 * Walks from the end so that collectDeletion removing row i does not shift the rows still to
	 * visit. deleteByIds then removes the other rows that share the collected task ids. Locked
	 * failed rows stay and trigger one notice.
	 */
	public final synchronized void deleteFailed(int action) {
		Set toDelete = new HashSet();
		List locked = new ArrayList();
		long now = new Date().getTime();
		for (int i = items.size() - 1; i >= 0; i--) {
			QueueItem item = items.get(i);
			if (item.status == QueueItem.STATUS_FAILED)
				if (item.tryLock(false, now))	{
					// The row is removed while locked, and the lock is released afterwards.
					collectDeletion(item, i, toDelete);
					item.unlock();
				}
				else {
					locked.add(item);
				}
		}
		deleteByIds(toDelete, locked);
		if (locked.size() > 0)
			AppContext.getInstance().getNotifier(null).show("Failed to delete the selected item(s) because of locking.");
	}
	
	public final synchronized void deleteItems(int[] rows) {
		Set ids = new HashSet();
		List locked = new ArrayList();
		long now = new Date().getTime();
		// Walking the ascending rows backward keeps each earlier index valid after later rows are
		// removed.
		for (int i = rows.length - 1; i >= 0; i--) {
			QueueItem item = items.get(rows[i]);
			if (item.tryLock(false, now)) {
				collectDeletion(item, rows[i], ids);
				item.unlock();
			}
			else {
				locked.add(item);
			}
		}
		deleteByIds(ids, locked);
		if (locked.size() > 0)
			AppContext.getInstance().getNotifier(null).show("Failed to delete the selected item(s) because of locking.");
	}
	
	/**
	 * Removing a row always disposes its item.
	 */
	private synchronized void removeAt(int index) {
		QueueItem item = items.remove(index);
		disposeItem(item);
	}
	
	/**
	 * Adds one level of dependent ids of the given task. Null or unknown ids add nothing.
	 */
	private void addDependentIds(Integer taskId, Set targets) {
		if (taskId != null) {
			ParentTask parent = taskRegistry.find(taskId);
			if (parent != null) {
				targets.addAll(parent.dependentIds);
			}
		}
	}
	
	/**
	 * Collects the item's task id, its parent's dependent ids and, when that parent's dependent is
	 * kind 16, the ids under that item's own task plus one further level. Kinds 12 and 13 tied to
	 * an upload whose step is not 0 get step 3 and the row is kept. Any other row is removed,
	 * unregistered and fired as deleted.
	 */
	private void collectDeletion(QueueItem item, int index, Set ids) {
		boolean removable = true;
		if (item.taskId != null) {
			ids.add(item.taskId);
			
			ParentTask parent = taskRegistry.find(item.taskId);
			if (parent != null) {
				ids.addAll(parent.dependentIds);
				
				if (parent.dependent != null) {
					QueueItem depItem = (QueueItem)parent.dependent;
					if (depItem.kind == 16)	{
						TierTask tier = (TierTask)depItem;
						
						Integer tierTaskId = tier.taskId;
						if (tierTaskId != null) {
							ParentTask tierTask = taskRegistry.find(tierTaskId);
							if (tierTask != null) {
								for (Integer collId : tierTask.dependentIds)	{
									ids.add(collId);
									addDependentIds(collId, ids);
								}
							}
						}
					}
				}
			}
		}
		
		switch (item.kind)	{
		case 12: 
			// For kind 12 the upload is the dependent of the row's own task.
			if (item.taskId != null) {
				ParentTask grandparent = taskRegistry.find(item.taskId);
				if ((grandparent != null) && 
					(grandparent.dependent != null)) {
					UploadTask upItem = (UploadTask)grandparent.dependent;
					if (upItem.step != 0) {
						upItem.step = 3;
						removable = false;
					}
				}
			}
			break;
		case 13: 
			UploadTask upload = (UploadTask)item;
			if (upload.step != 0) {
				upload.step = 3;
				removable = false;
			}
			break;
		default:
			break;
		}
		if (removable) {
			removeAt(index);
			taskRegistry.unregister(item);
			fireTableRowsDeleted(index, index);
		}
	}
	
	/**
	 * Gathers the id and every transitive dependent id, removes their rows except locked ones,
	 * then drops all those ids from the registry. Locked rows are only logged.
	 */
	public final synchronized void deleteTask(Integer taskId) {
		if (taskId == null)
			return;
		Set ids = new HashSet();
		collectTaskIds(taskId, ids);
		List locked = new ArrayList();
		deleteByIds(ids, locked);
		taskRegistry.removeIds(ids);
		if (locked.size() > 0)
			log.warn("Failed to delete " + locked.size() + " queue item(s) for task " + taskId + " because of locking.");
	}
	
	/**
	 * Depth-first walk. The contains check stops repeats and cycles: task 1 with dependents [2,3],
	 * where 3 lists 1, visits 1, 2 and 3 once each.
	 */
	private void collectTaskIds(Integer taskId, Set ids) {
		if ((taskId == null) || (ids.contains(taskId)))
			return;
		ids.add(taskId);
		ParentTask parent = taskRegistry.find(taskId);
		if (parent == null)
			return;
		List deplist = parent.dependentIds;
		for (int i = 0; i < deplist.size(); i++) {
			collectTaskIds((Integer)deplist.get(i), ids);
		}
	}
	
	/**
	 * Walks backward so that removals do not shift the rows still to visit. An empty set skips the
	 * scan, and locked rows are collected for the caller.
	 */
	private void deleteByIds(Set ids, List locked) {
		long now = new Date().getTime();
		if (ids.size() > 0)
			for (int i = items.size() - 1; i >= 0; i--) {
				QueueItem item = items.get(i);
				Integer id = item.taskId;
				if ((id != null) && (ids.contains(id))) {
					if (item.tryLock(false, now))	{
						taskRegistry.unregister(item);
						removeAt(i);
						fireTableRowsDeleted(i, i);
					}
					else {
						locked.add(item);
					}
				}
			}
	}
	
	/**
	 * Marks the selection for restoreSelection and sorts the view table when sorting is enabled.
	 * It then interrupts any previous sort thread and starts a new one with a fresh generation,
	 * while the caller keeps the model lock until this returns.
	 */
	public final synchronized void startSorting(int column, boolean ascending) {
		unmarkAllItems();
		markSelectedItems();
		sortOrder = new RowComparator(column, ascending);
		
		if (view != null) {
			FileTable table = view.table;
			if (FileTable.isSortEnabled())
				table.sort(column, ascending);
		}
		if (sortThread != null) {
			sortThread.interrupt();
		}
		sortGeneration += 1L;
		sortThread = new Thread(this.new SortTask(sortOrder, sortGeneration));
		sortThread.start();
	}
	
	/**
	 * Marks each selected row that is still within the list. Without a view, nothing is marked.
	 */
	private synchronized void markSelectedItems()	{
		QueueItem task = null;
		if (view != null) {
			int[] rows = view.table.getSelectedRows();
			for (int i = 0; i < rows.length; i++) {
				if (rows[i] < items.size()) {
					task = items.get(rows[i]);
					if (task != null)
						task.setMarked(true);
				}
			}
		}
	}
	
	private synchronized void unmarkAllItems() {
		for (Iterator i = items.iterator(); i.hasNext();)
		{
			QueueItem task = (QueueItem)i.next();
			task.setMarked(false);
		}
	}
	
	/**
	 * Turns runs of marked rows into selection intervals that are added to the current selection.
	 * Marks at 2, 3, 4 and 7 give [2,4] and [7,7]. Null rows neither extend nor end a run.
	 */
	public final synchronized void restoreSelection() {
		int start = -1;
		int len = 0;
		
		for (int i = 0; i < items.size(); i++) {
			QueueItem item = items.get(i);
			if (item != null) {
				if (item.isMarked()) {
					if (start >= 0) {
						len++;
					}
					else {
						start = i;
						len = 0;
					}
				}
				else if ((start >= 0) && 
						(view != null)) {
					view.table.addRowSelectionInterval(start, start + len);
					start = -1;
				}
			}
		}
		
		if ((start >= 0) && (view != null)) {
			view.table.addRowSelectionInterval(start, start + len);
		}
	}
	
	public final void repaintVisible()	{
		if (view != null) {
			JTable table = view.table;
			
			Rectangle rect = table.getVisibleRect();
			Point point = rect.getLocation();
			// The rows under the top and bottom pixels of the visible area bound the repaint. If
			// either is -1, no row events are sent, but the view is still refreshed.
			int top = table.rowAtPoint(point);
			if (top >= 0) {
				point.setLocation(point.getX(), point.getY() + rect.getHeight() - 1.0D);
				int bottom = table.rowAtPoint(point);
				if (bottom >= 0) {
					// Capped by the list size, in case the table still shows rows that have since
					// been removed.
					for (int i = top; (i <= bottom) && (i < items.size()); i++) {
						QueueItem item = items.get(i);
						fireTableRowsUpdated(i, i);
					}
				}
			}
			
			view.refresh();
		}
	}
	
	/**
	 * Counting stops after MAX_CALCULATION_LIMIT items that are not finished (status 4 or 6), which
	 * bounds the cost on large queues.
	 */
	public final synchronized void recalculateTotals() {
		calculatedTotal = 0L;
		calculatedCount = 0L;
		Vector activeThreads = new Vector();
		for (int i = 0; (i < items.size()) && (calculatedCount < MAX_CALCULATION_LIMIT); i++) {
			QueueItem item = items.get(i);
			// Calculable items with priority at least -1 become display lines that hold the row
			// index, the label and detail text, and the priority as thread index.
			if (item.isCalculable()) {
				short priority = item.priority;
				if (priority >= -1)
				{
					ThreadLineItem thi = new ThreadLineItem();
					thi.target = i;
					thi.tooltipText = (item.getLabel() + "; " + item.getDetail());
					thi.threadIndex = priority;
					activeThreads.add(thi);
					
				}
			}
			if (item.status != QueueItem.STATUS_FAILED && item.status != QueueItem.STATUS_SUCCESS)
			{
				calculatedCount += 1L;
				// Only items with no blocking task and outside the listed kinds add bytes. A
				// negative remainingBytes means unknown and is skipped. Otherwise baseBytes is
				// subtracted, so 5000 remaining with base 1000 adds 4000.
				if ((item.blockingTask() == null) && 
					(item.kind != 17) && 
					(item.kind != 12) && 
					(item.kind != 2) && 
					(item.kind != 9) && 
					(item.kind != 11) && 
					(item.kind != 10) && 
					(item.kind != 7))
				{
					long bytes = item.remainingBytes(this);
					if (bytes >= 0L)
						calculatedTotal += (bytes - item.baseBytes);
				}
			}
		}
		
		// The lines are already built in row order, and the comparator keeps them that way.
		Collections.sort(activeThreads, sortKeyComparator);
		updateView(activeThreads);
	}
	
	/**
	 * Nulls sort first, then lines by ascending row index. Row indexes are non-negative, so the
	 * subtraction cannot overflow.
	 */
	private Comparator sortKeyComparator = new Comparator() {
		@Override
		public final int compare(Object item1, Object item2) {
			if ((item1 == null) && (item2 != null))
				return -1;
			if ((item1 != null) && (item2 == null))
				return 1;
			if ((item1 == null) && (item2 == null)) {
				return 0;
			}
			
			ThreadLineItem left = (ThreadLineItem)item1;
			ThreadLineItem right = (ThreadLineItem)item2;
			
			return left.target - right.target;
		}
	};
	
	/**
	 * Display rows 1 through the thread count are cleared first. Without a queueView the method
	 * returns before the item list is handed over.
	 */
	public final void updateView(Vector items) {
		addTransferred(0L);
		// Clears display rows 1 to the thread count, returning early whenever there is no queue
		// view.
		for (int i = 0; i < Settings.getInstance().getThreadCount(); i++)	{
			if (AppContext.getInstance().queueView == null)
				return;
			AppContext.getInstance().queueView.setRowText(i + 1, "");
		}
		
		if ((items != null) && (AppContext.getInstance().queueView != null)) {
			for (int i = 0; i < items.size(); i++) {
				ThreadLineItem item = (ThreadLineItem)items.get(i);
				// The display row is the thread index plus one: priority -1 maps to row 0 and
				// priority 2 to row 3.
				AppContext.getInstance().queueView.setRowText(item.threadIndex + 1, item.tooltipText);
			}
		}
		if (AppContext.getInstance().queueItems != null)
			AppContext.getInstance().queueItems.setItems(items);
	}
	
	/**
	 * Direction 0 uses the download limit and counter, direction 1 the upload ones, and any other
	 * direction is never throttled. Limits are in KiB, shifted by 10 to bytes, so 256 becomes
	 * 262144. Over the limit within 1000 ms of the window start, the call waits until the window
	 * ends and then starts a new window. Once more than 1000 ms have passed, the window just moves
	 * forward.
	 */
	public final void throttleCheckpoint(QueueItem item) {
		long transferred = 0L;
		long currentTransferred = 0L;
		boolean throttling = false;
		short direction = item.getDirection();
		if (direction == 0)	{
			throttling = Settings.getInstance().isDownloadThrottled();
			transferred = (long) Settings.getInstance().downloadLimit << 10;
			currentTransferred = downloadBytes;
		}
		else if (direction == 1)
		{
			throttling = Settings.getInstance().isUploadThrottled();
			transferred = (long) Settings.getInstance().uploadLimit << 10;
			currentTransferred = uploadBytes;
		}
		
		if (throttling)
			synchronized (this) {
				// lastUpdate serves as the current time. With the window started at 10000 and
				// lastUpdate at 10400, the wait is 600 ms.
				if ((currentTransferred > transferred) && (lastUpdate - lastCheckpointTime < 1000L))
				{
					try {
							long targetTime = lastCheckpointTime + 1000L;
							long timeToWait = targetTime - lastUpdate;
							log.debug("Checkpoint transferred: " + currentTransferred + ", wait time: " + timeToWait);
							if (timeToWait > 0L)
								wait(timeToWait);
						}
						catch (InterruptedException e) {
							log.error(e);
						}
					// Uses the real clock, since the wait has moved time past lastUpdate.
					lastCheckpointTime = System.currentTimeMillis();
					resetTransferBytes(direction);
				}
				else if (lastUpdate - lastCheckpointTime > 1000L)
				{
					lastCheckpointTime = lastUpdate;
					resetTransferBytes(direction);
				}
		}
		else {
			resetTransferBytes(direction);
		}
	}
	
	private void resetTransferBytes(int direction) {
		if (direction == 0)
			downloadBytes = 0L;
		else if (direction == 1)
			uploadBytes = 0L;
	}
	
	public final synchronized void updateStats() {
		long currentTime = System.currentTimeMillis();
		updateStatistics(currentTime);
	}
	
	/**
	 * Runs at most once per UPDATE_INTERVAL. The measured rate is bytes per millisecond times
	 * 1000, so 8192 bytes over 2000 ms gives 4096 B/s. The sum of positive running-item speeds
	 * takes precedence over the measured rate. If neither is positive, the previous speed is kept.
	 * The stats then receive the totals, the speed and the new bytes before the counter resets.
	 */
	private synchronized void updateStatistics(long currentTime) {
		QueueItem item;
		if (currentTime - lastUpdate > UPDATE_INTERVAL) {
			repaintVisible();
			recalculateTotals();
			
			long interval = currentTime - lastUpdate;
			lastUpdate = currentTime;
			double speed = 0.0D;
			// Guards against dividing by zero when the clock has not advanced.
			if (interval > 0L) {
				speed = (double) bytesSinceUpdate / interval * 1000.0D;
			}
			
			double activeSpeed = 0.0D;
			boolean hasActive = false;
			for (int i = 0; i < items.size(); i++) {
				item = items.get(i);
				if (item != null) {
					if (item.status == QueueItem.STATUS_RUNNING) {
						double itemSpeed = item.speed();
						if (itemSpeed > 0.0D) {
							activeSpeed += itemSpeed;
							hasActive = true;
						}
					}
				}
			}
			if (hasActive ? activeSpeed > 0.0D : false)	{
				this.speed = activeSpeed;
			}
			else if (speed > 0.0D) {
				this.speed = speed;
			}
			
			if (AppContext.getInstance().stats != null) {
				AppContext.getInstance().stats.total = calculatedTotal;
				AppContext.getInstance().stats.count = calculatedCount;
				items.size();
				AppContext.getInstance().stats.speed = (long) this.speed;
				// Average speed is given the same value as the current speed.
				AppContext.getInstance().stats.averageSpeed = (long) this.speed;
				AppContext.getInstance().stats.bytes += bytesSinceUpdate;
				AppContext.getInstance().stats.flush();
			}
			bytesSinceUpdate = 0L;
		}
	}
	
	@Override
	public int getRowCount() {
		// Covers any call made during superclass construction, before this class's constructors
		// assign items.
		if (items == null) {
			return 0;
		}
		// Locks the list rather than the model, so the painting thread is not held up behind the
		// model's longer operations.
		synchronized (items) {
			return items.size();
		}
	}
	
	@Override
	public int getColumnCount() {
		return AppContext.queueColumnNames.length;
	}
	
	@Override
	public String getColumnName(int i) {
		return AppContext.queueColumnNames[i];
	}
	
	@Override
	public Class getColumnClass(int i) {
		// Every column is typed as QueueItem, so one renderer registered for that class draws
		// every cell.
		return QueueItem.class;
	}
	
	@Override
	public boolean isCellEditable(int i, int j) {
		return false;
	}
	
	/**
	 * Every column returns the whole QueueItem, matching getColumnClass. An out-of-range row is
	 * logged and yields null.
	 */
	@Override
	public Object getValueAt(int rowIndex, int j) {
		if (items != null) {
			synchronized (items) {
				// An index past the end can occur while the table still uses an older row count.
				if (rowIndex >= items.size()) {
					String msg = "The rowIndex is outrange in getValueAt, rowIndex = " + rowIndex;
					log.error(msg);
					return null;
				}
				QueueItem item = items.get(rowIndex);
				return item;
			}
		}
		return null;
	}
	
	/**
	 * totalBytes is the running total, and bytesSinceUpdate is consumed by updateStatistics.
	 */
	public final synchronized void addTransferred(long bytes) {
		totalBytes += bytes;
		bytesSinceUpdate += bytes;
	}
	
	/**
	 * Listener passed to ItemRecorder.record when deleteItem records a row.
	 */
	public ItemListener taskListener = new ItemListener();
	public List<String> itemTexts = new ArrayList<String>();
	/**
	 * Remembers the last posted task so that clearPendingUpdate can disable it. Each task runs
	 * later on the event thread.
	 */
	private void scheduleRunnable(UpdateTask runnable) {
		pendingUpdate = runnable;
		SwingUtilities.invokeLater(runnable);
	}
	
	/**
	 * Only the newest posted task is tracked. Disabling sets a flag checked when it runs, so a
	 * task that has already run is unaffected.
	 */
	private void clearPendingUpdate() {
		if (pendingUpdate != null)
			pendingUpdate.updateEnabled = false;
	}
	
	private UpdateTask pendingUpdate = null;
	
	/**
	 * Event-thread refresh: fires a full data change, reselects marked rows and, with withStats,
	 * recomputes totals, pushes them to the stats and repaints the visible rows. updateEnabled is
	 * cleared when a newer refresh supersedes it.
	 */
	final class UpdateTask implements Runnable {
		private long generation;
		boolean updateEnabled;
		private boolean withStats;
		
		UpdateTask(long _generation)	{
			this(_generation, false);
		}
		
		UpdateTask(long _generation, boolean _withStats) {
			updateEnabled = true;
			withStats = false;
			
			generation = _generation;
			withStats = _withStats;
		}
		
		@Override
		public final void run() {
			if (updateEnabled) {
				fireTableDataChanged();
				restoreSelection();
				if (withStats) {
					// Takes the model lock from the event thread, so it waits for any synchronized
					// change or sort in progress.
					recalculateTotals();
					if (AppContext.getInstance().stats != null) {
						AppContext.getInstance().stats.total = calculatedTotal;
						AppContext.getInstance().stats.count = calculatedCount;
						items.size();
						AppContext.getInstance().stats.flush();
					}
					repaintVisible();
				}
			}
		}
	}
	
	/**
	 * Sorts the row list on its own thread and then posts a refresh.
	 */
	final class SortTask implements Runnable {
		private long sortGeneration;
		private boolean sortEnabled;
		private Comparator comparator;
		
		SortTask(Comparator _comparator, long _sortGeneration) {
			sortEnabled = true;
			comparator = null;
			
			sortGeneration = _sortGeneration;
			comparator = _comparator;
		}
		
		@Override
		public final void run() {
			if (items != null) {
				if (sortEnabled) {
					// The model's lock, which every change to the queue holds, then the list's,
					// which getRowCount and getValueAt hold.
					synchronized (SortableTableModel.this) {
						synchronized (items) {
							Collections.sort(items, comparator);
						}
					}
					
					// Posted directly instead of through scheduleRunnable, so clearPendingUpdate
					// cannot cancel it.
					SwingUtilities.invokeLater(new UpdateTask(sortGeneration));
				}
			}
		}
	}
	
	/**
	 * Nulls sort last. In column 0, ascending order puts the higher status first, because the
	 * result is negated. Column 9 uses String.compareTo, while columns 2 and 10 use the locale
	 * Collator. Other columns compare as equal, so the stable Collections.sort keeps their current
	 * order.
	 */
	final class RowComparator implements Comparator {
		private int column;
		private boolean ascending;
		private Collator collator;
		
		RowComparator(int _column, boolean _ascending)	{
			// owner is needed by progress in column 4.
			owner = SortableTableModel.this;
			column = 0;
			ascending = true;
			collator = Collator.getInstance();
			column = _column;
			ascending = _ascending;
		}
		
		@Override
		public final int compare(Object lhs, Object rhs) {
			// Equal when both are null. Otherwise a null left side sorts after any item.
			if (lhs == null)
				if (rhs == null) {
					return 0;
				}
				else {
					return 1;
				}
			if (rhs == null)
				return -1;
			QueueItem first = (QueueItem)lhs;
			QueueItem second = (QueueItem)rhs;
			
			switch (column) {
			case 0: 
				int statusOrder = compareInts(first.status, second.status);
				if (ascending) {
					return -statusOrder;
				}
				return statusOrder;
			case 1: 
				int directionOrder = compareInts(first.getDirection(), second.getDirection());
				if (ascending) {
					return directionOrder;
				}
				return -directionOrder;
			case 2: 
				int sourceNameOrder = collator.compare(nameOf(first.source), nameOf(second.source));
				if (ascending) {
					return sourceNameOrder;
				}
				return -sourceNameOrder;
			case 3: 
				// A missing source counts as size 0.
				long firstSize = first.source != null ? first.source.getSize() : 0L;
				long secondSize = second.source != null ? second.source.getSize() : 0L;
				int sizeOrder = firstSize > secondSize ? 1 : firstSize == secondSize ? 0 : -1;
				if (ascending) {
					return sizeOrder;
				}
				return -sizeOrder;
			case 4: 
				double firstProgress = first.progress(owner);
				double secondProgress = second.progress(owner);
				int progressOrder = firstProgress > secondProgress ? 1 : firstProgress == secondProgress ? 0 : -1;
				if (ascending) {
					return progressOrder;
				}
				return -progressOrder;
			case 9: 
				int targetOrder = nameOf(first.target).compareTo(nameOf(second.target));
				if (ascending) {
					return targetOrder;
				}
				return -targetOrder;
			case 10: 
				int labelOrder = collator.compare(first.getLabel(), second.getLabel());
				if (ascending) {
					return labelOrder;
				}
				return -labelOrder;
			default:
				break;
			}
			return 0;
		}
		
		private SortableTableModel owner;
		
		/** Rows without a source or target (a folder to make) sort as an empty name. */
		private String nameOf(FileEntry node) {
			return node != null ? node.getName() : "";
		}
		/**
		 * Returns 1, 0 or -1, the same as Integer.compare.
		 */
		private static int compareInts(int first, int second) { if (first > second)
				return 1;
			if (first == second) {
				return 0;
			}
			return -1;
		}
	}
}
