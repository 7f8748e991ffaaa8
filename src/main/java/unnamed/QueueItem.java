package unnamed;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One row of the transfer queue: a source, an optional target, the kind of work, its status and
 * progress. Subclasses carry the extra state of the special kinds (sync, chmod, Glacier, ...).
 */
public class QueueItem {
	protected static Log logger = LogFactory.getLog(QueueItem.class);

	/** Status codes: running, waiting for a retry, failed, new, done. */
	public static final short STATUS_RUNNING = 1;
	public static final short STATUS_QUEUED = 2;
	public static final short STATUS_FAILED = 4;
	public static final short STATUS_NEW = 5;
	public static final short STATUS_SUCCESS = 6;

	public FileEntry source;
	public FileEntry target;
	/** Both ends of the sync file for the site sync rows. */
	public FileEntry localFile;
	public FileEntry remoteFile;
	/** The file a link source resolves to. */
	public FileEntry linkTarget;
	public Object panel;
	public Callback primaryCallback;
	public Callback secondaryCallback;

	/** The kind of work (1 sync, 2 delete, 3 transfer, 7 chmod, 8 rename, ... 18 mkdir, 19 restore). */
	public short kind = 3;
	public short status = STATUS_NEW;
	public short priority;
	/** -1 until set: derived from the sides of the transfer. */
	public short direction = -1;
	public short overwriteRule;
	/** The id of the registered group (ParentTask) this row belongs to. */
	public Integer taskId;
	public int retries;
	public long transferred;
	public long baseBytes;
	public long resumeOffset;
	public boolean enabled = true;

	private boolean move;
	private String error;
	private FileNode sourceLabel;
	private String tag;
	private ScheduleRule schedule;
	private String comment;
	private boolean flagged;
	private ByteRange byteRange;
	private boolean marked;
	private boolean locked;
	private long startTime;
	private Date finishTime;
	/** Groups registered for this row that must finish before it runs again. */
	final List<ParentTask> blockers = new ArrayList<ParentTask>();

	public QueueItem() {
	}

	/** A new row of the given kind, of the class that carries that kind's state. */
	public static QueueItem create(short kind) {
		QueueItem item;
		switch (kind) {
		case 1:
			item = new ConfigOptions();
			break;
		case 5:
			item = new CategoryOptions();
			break;
		case 7:
			item = new ChmodTask();
			break;
		case 9:
			item = new PropertyMapTask();
			break;
		case 10:
			item = new CommandOptions();
			break;
		case 11:
			item = new WrappedTask();
			break;
		case 12:
			item = new IntTask();
			break;
		case 13:
			item = new UploadTask();
			break;
		case 14:
			item = new DownloadTask();
			break;
		case 16:
			item = new TierTask();
			break;
		case 17:
			item = new LongTask();
			break;
		case 19:
			item = new GlacierRestoreOptions();
			break;
		default:
			item = new QueueItem();
			break;
		}
		if (kind > 0) {
			item.kind = kind;
		}
		return item;
	}

	/** A row read back from a legacy queue file. */
	public static QueueItem create(short status, FileEntry source, FileEntry target, long size, String error) {
		QueueItem item = new QueueItem();
		item.status = status;
		item.source = source;
		item.target = target;
		item.error = error;
		if (source instanceof Account && size >= 0) {
			((Account) source).setSize(size);
		}
		return item;
	}

	public final void setType(short kind) {
		this.kind = kind;
	}

	public final short getKind() {
		return kind;
	}

	/** 0 download, 1 upload, 2 between two sites, 3 on this computer. */
	public final short getDirection() {
		if (direction >= 0) {
			return direction;
		}
		boolean remoteSource = source != null && source.isRemote();
		boolean remoteTarget = target != null && target.isRemote();
		if (remoteSource && remoteTarget) {
			return 2;
		}
		if (remoteSource) {
			return 0;
		}
		if (remoteTarget) {
			return 1;
		}
		return 3;
	}

	public final boolean isMove() {
		return move;
	}

	public final void setMove(boolean move) {
		this.move = move;
	}

	public final String getError() {
		return error;
	}

	public final void setError(String error) {
		this.error = error;
	}

	public final void setTransferred(long transferred) {
		this.transferred = transferred;
	}

	public final FileNode getSourceLabel() {
		return sourceLabel;
	}

	public final void setSourceLabel(FileNode sourceLabel) {
		this.sourceLabel = sourceLabel;
	}

	public final String getTag() {
		return tag;
	}

	public final void setTag(String tag) {
		this.tag = tag;
	}

	public final ScheduleRule getSchedule() {
		return schedule;
	}

	public final void setSchedule(ScheduleRule schedule) {
		this.schedule = schedule;
	}

	public final String getComment() {
		return comment;
	}

	public final void setComment(String comment) {
		this.comment = comment;
	}

	public final boolean isFlagged() {
		return flagged;
	}

	public final void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	public final ByteRange getByteRange() {
		return byteRange;
	}

	public final void setByteRange(ByteRange byteRange) {
		this.byteRange = byteRange;
	}

	public final boolean isMarked() {
		return marked;
	}

	public final void setMarked(boolean marked) {
		this.marked = marked;
	}

	public void setJobId(String jobId) {
	}

	public String getJobId() {
		return null;
	}

	/** The file the row works on. */
	public final FileEntry getFileNode() {
		return source;
	}

	/** The resolved file behind a link source, or null. */
	public final FileEntry getFileEntry() {
		return linkTarget;
	}

	/** Done (6) or failed (4). */
	public final boolean isTerminal() {
		return status == STATUS_SUCCESS || status == STATUS_FAILED;
	}

	/** Running rows are drawn on the thread lines. */
	public final boolean isCalculable() {
		return status == STATUS_RUNNING;
	}

	/**
	 * Takes the row for a change by the queue or a worker; false while someone else holds it.
	 * force takes it even then.
	 */
	public final synchronized boolean tryLock(boolean force, long now) {
		if (locked && !force) {
			return false;
		}
		locked = true;
		if (status == STATUS_RUNNING && startTime == 0L) {
			startTime = now;
		}
		return true;
	}

	public final synchronized void unlock() {
		locked = false;
	}

	/** Ready to run: enabled, or forced by the user. */
	public synchronized boolean canProceed(boolean force, long systime) {
		if (force) {
			return true;
		}
		if (!enabled) {
			return false;
		}
		return schedule == null || !schedule.enabled || schedule.startTime <= systime;
	}

	/** Called when the row leaves the queue. */
	public void dispose() {
		finishTime = new Date();
	}

	/** The group this row still waits for, or null. */
	public final Object blockingTask() {
		for (int i = 0; i < blockers.size(); i++) {
			ParentTask p = blockers.get(i);
			if (p.dependencyCount > 0) {
				return p;
			}
		}
		return null;
	}

	/** The bytes the row still has to move, or -1 when unknown (no source, a directory). */
	public final long remainingBytes(SortableTableModel model) {
		if (source == null || source.isDirectory()) {
			return -1L;
		}
		long size = source.getSize();
		if (size < 0L) {
			return -1L;
		}
		return Math.max(0L, size - transferred);
	}

	/** Bytes per second since the row started running. */
	public final double speed() {
		if (status != STATUS_RUNNING || startTime == 0L) {
			return 0.0D;
		}
		long elapsed = System.currentTimeMillis() - startTime;
		if (elapsed <= 0L) {
			return 0.0D;
		}
		return (double) (transferred - baseBytes) / elapsed * 1000.0D;
	}

	/** 0..100 percent done. */
	public final double progress(SortableTableModel model) {
		if (status == STATUS_SUCCESS) {
			return 100.0D;
		}
		if (source == null) {
			return 0.0D;
		}
		long size = source.getSize();
		if (size <= 0L) {
			return 0.0D;
		}
		return Math.min(100.0D, transferred * 100.0D / size);
	}

	public final String getLabel() {
		return source != null ? source.getName() : (target != null ? target.getName() : "");
	}

	public final String getDetail() {
		String s = source != null ? source.getPath() : "";
		if (target != null) {
			s += " -> " + target.getPath();
		}
		return s;
	}

	/** The columns of the CSV transfer report, in the order format writes them. */
	public static String csvHeader() {
		return CsvFormatter.REPORT.format(new String[] { "Time", "Status", "Action", "Source", "Target", "Size", "Transferred", "Error" });
	}

	/** This row as a line of the CSV transfer report. */
	public final String format(ErrorInfo info) {
		Date when = finishTime != null ? finishTime : new Date();
		String err = error;
		if (info != null && info.toString() != null) {
			err = info.toString();
		}
		return CsvFormatter.REPORT.format(new String[] {
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(when),
			statusName(status),
			actionName(),
			source != null ? source.getPath() : "",
			target != null ? target.getPath() : "",
			source != null && !source.isDirectory() ? Long.toString(source.getSize()) : "",
			Long.toString(transferred),
			err != null ? err : "" });
	}

	static String statusName(short status) {
		switch (status) {
		case STATUS_RUNNING:
			return "running";
		case STATUS_FAILED:
			return "failure";
		case STATUS_SUCCESS:
			return "success";
		default:
			return "queued";
		}
	}

	private String actionName() {
		switch (kind) {
		case 1:
			return "sync";
		case 2:
			return "delete";
		case 7:
			return "chmod";
		case 8:
			return "rename";
		case 10:
			return "command";
		case 11:
			return "settime";
		case 18:
			return "mkdir";
		default:
			return move ? "move" : "copy";
		}
	}

	/** Reads the row's options from an option string's key/value map. */
	public void applyOptions(HashMap optionMap) {
		if (optionMap.containsKey("ow")) {
			overwriteRule = NumberParser.parseShort((String) optionMap.get("ow"), (short) 0);
		}
		if (optionMap.containsKey("mv")) {
			move = NumberParser.parseBoolean((String) optionMap.get("mv"), false);
		}
	}

	/** The row's options as "key=value" pairs joined by commas; applyOptions reads them back. */
	public String toOptionString() {
		String options = "";
		if (overwriteRule != 0) {
			options += "ow=" + overwriteRule;
		}
		if (move) {
			if (options.length() > 0) {
				options += ",";
			}
			options += "mv=T";
		}
		return options;
	}

	@Override
	public String toString() {
		return getDetail();
	}
}
