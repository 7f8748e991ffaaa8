package unnamed;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.amazonaws.services.glacier.model.StatusCode;

/**
 * The Glacier items of the transfer queue, run on a transfer engine worker.
 *
 * A download from a Glacier site (kind 14, DownloadTask) goes through a retrieval job: the job is
 * started, or an earlier one of the archive found, and registered with the TransferManager under
 * its id; the StatusPollerThread, started here, moves the item's job status when the job's
 * notification arrives, and once the job has succeeded its output is copied to the target. A
 * restore (kind 19, GlacierRestoreOptions) starts a retrieval job on a Glacier site the same way,
 * or asks for a restore of an object in a Glacier storage class on an S3 site, whose restore state
 * a HEAD request then reads, right away and later at the times canProceed lets the item run.
 * Without a notification session (no queue endpoint for the site's host, see ServiceSupport) the
 * job is asked directly each time the item comes up.
 *
 * Job status codes: 0 unknown, 1 not started, 2 in progress, 3 succeeded, 4 failed, 5 pooling.
 */
final class GlacierJobRunner {
	private static final Log log = LogFactory.getLog(GlacierJobRunner.class);

	private GlacierJobRunner() {
	}

	/** A copy of a file from a Glacier site: a download item (kind 14) takes its place in the queue. */
	static void retrieve(TaskRunner2 tr, SortableTableModel model) {
		QueueItem item = tr.item;
		DownloadTask download = new DownloadTask();
		QueueItem row = download;
		row.source = item.source;
		row.target = item.target;
		row.setMove(item.isMove());
		row.overwriteRule = item.overwriteRule;
		row.priority = item.priority;
		row.taskId = item.taskId;
		row.status = 5;
		item.status = 6;
		model.replaceItem(item, new QueueItem[] { download });
		tr.complete(null, null, false);
	}

	/** Runs a Glacier download (kind 14) or restore (kind 19) item one step. */
	static void run(TaskRunner2 tr, SortableTableModel model) throws IOException, ServiceException {
		if (tr.item instanceof DownloadTask) {
			runDownload(tr, model, (DownloadTask) tr.item);
		} else {
			runRestore(tr, model, (GlacierRestoreOptions) tr.item);
		}
	}

	private static void runDownload(TaskRunner2 tr, SortableTableModel model, DownloadTask job)
			throws IOException, ServiceException {
		QueueItem item = job;
		GlacierSession glacier = glacier(tr.source);
		String path = item.source.getPath();
		String jobId = jobOf(item);
		TransferManager.ArchiveSession session = sessionFor(item);
		if (jobId == null && job.status != 4) {
			String[] found = glacier.retrieve(path, job.tierName(), session != null ? session.topicArn : null);
			jobId = found[0];
			if (job.status != 2 && job.status != 3) {
				job.submittedDate = new Date();
			}
			job.status = statusOf(found[1]);
			register(jobId, item, session);
		}
		if (job.status == 2 && session == null) {
			job.lastDate = new Date();
			job.status = statusOf(glacier.describeJob(path, jobId)[0]);
		}
		if (job.status == 2) {
			waitFor(tr, item);
		} else if (job.status == 3) {
			long bytes = tr.source.copy(item.source, tr.target, item.target, 0);
			model.addTransferred(bytes);
			TransferManager.getInstance().removeJob(jobId);
			if (item.isMove()) {
				tr.source.deleteRemote((RemoteFile) item.source);
			}
			succeed(tr, model, item);
		} else {
			failJob(tr, model, item, glacier, jobId);
		}
	}

	private static void runRestore(TaskRunner2 tr, SortableTableModel model, GlacierRestoreOptions options)
			throws IOException, ServiceException {
		QueueItem item = options;
		String path = item.source.getPath();
		if (item.source.getMeta().isGlacier()) {
			GlacierSession glacier = glacier(tr.source);
			TransferManager.ArchiveSession session = sessionFor(item);
			if (options.state != 4 && (options.jobId == null || jobOf(item) == null)) {
				String[] found = glacier.retrieve(path, options.getTierName(), session != null ? session.topicArn : null);
				if (options.state != 2 && options.state != 3) {
					options.jobCreatedDate = new Date();
					options.recordUsage();
				}
				options.jobId = found[0];
				options.state = statusOf(found[1]);
				register(options.jobId, item, session);
			}
			if (options.state == 2 && session == null) {
				options.lastRetrievalDate = new Date();
				options.state = statusOf(glacier.describeJob(path, options.jobId)[0]);
			}
			if (options.state == 4) {
				failJob(tr, model, item, glacier, options.jobId);
				return;
			}
		} else {
			S3Session s3 = storage(tr.source);
			if (options.state != 2 && options.state != 3 && options.state != 4) {
				if (options.skipRestored && restored(s3.getRestoreState(path))) {
					options.state = 3;
				} else {
					int answer = s3.restoreObject(path, options.retentionDays, options.getTierName());
					options.jobCreatedDate = new Date();
					options.recordUsage();
					options.state = (short) (answer == 200 ? 3 : 2);
				}
			}
			if (options.state == 2) {
				options.lastRetrievalDate = new Date();
				if (restored(s3.getRestoreState(path))) {
					options.state = 3;
				}
			}
			if (options.state == 4) {
				fail(tr, model, item, "Glacier restore failed");
				return;
			}
		}
		if (options.state == 2) {
			waitFor(tr, item);
		} else {
			if (options.jobId != null) {
				TransferManager.getInstance().removeJob(options.jobId);
			}
			succeed(tr, model, item);
		}
	}

	/** An x-amz-restore answer that tells the restored copy is there. */
	private static boolean restored(String restore) {
		return restore != null && restore.contains("ongoing-request=\"false\"");
	}

	private static GlacierSession glacier(CloudFrontClient client) throws ServiceException {
		if (!(client.client instanceof GlacierSession)) {
			throw new ServiceException("Not an Amazon Glacier site");
		}
		return (GlacierSession) client.client;
	}

	private static S3Session storage(CloudFrontClient client) throws ServiceException {
		if (!(client.client instanceof S3Session)) {
			throw new ServiceException("Operation not supported");
		}
		return (S3Session) client.client;
	}

	private static short statusOf(String code) {
		if (StatusCode.InProgress.toString().equals(code)) {
			return 2;
		}
		if (StatusCode.Succeeded.toString().equals(code)) {
			return 3;
		}
		if (StatusCode.Failed.toString().equals(code)) {
			return 4;
		}
		return 0;
	}

	/** The notification session of the item's site, or null when it has none or it cannot be made. */
	private static TransferManager.ArchiveSession sessionFor(QueueItem item) {
		try {
			return TransferManager.getInstance().sessionFor(item);
		} catch (RuntimeException e) {
			log.warn("No job notifications for " + item.source + ": " + e.getMessage());
			return null;
		}
	}

	/** Puts the job in the manager's jobs; with a notification session the poller follows it. */
	private static void register(String jobId, QueueItem item, TransferManager.ArchiveSession session) {
		Map<String, QueueItem> jobs = TransferManager.getInstance().jobsById;
		synchronized (jobs) {
			jobs.put(jobId, item);
		}
		if (session != null) {
			StatusPollerThread.getInstance();
		}
	}

	/** The id under which the item's job is registered, or null. */
	private static String jobOf(QueueItem item) {
		Map<String, QueueItem> jobs = TransferManager.getInstance().jobsById;
		synchronized (jobs) {
			for (Map.Entry<String, QueueItem> e : jobs.entrySet()) {
				if (e.getValue() == item) {
					return e.getKey();
				}
			}
		}
		return null;
	}

	/** The item stays queued until its job has ended. */
	private static void waitFor(TaskRunner2 tr, QueueItem item) {
		item.status = 2;
		tr.proceed(null, null, false);
	}

	private static void succeed(TaskRunner2 tr, SortableTableModel model, QueueItem item) {
		item.status = 6;
		model.deleteItem(item, false, (ErrorInfo) null);
		tr.complete(null, null, false);
	}

	private static void failJob(TaskRunner2 tr, SortableTableModel model, QueueItem item, GlacierSession glacier,
			String jobId) throws IOException, ServiceException {
		String message = "Glacier job failed";
		if (jobId != null) {
			message += ": " + glacier.describeJob(item.source.getPath(), jobId)[1];
			TransferManager.getInstance().removeJob(jobId);
		}
		fail(tr, model, item, message);
	}

	/** A failed job is not tried again by the engine: the item stays with status 4 and goes to the report. */
	private static void fail(TaskRunner2 tr, SortableTableModel model, QueueItem item, String message) {
		item.setError(message);
		item.status = 4;
		log.error("Failed: " + item.source + ": " + message);
		model.logLine(item.format(null));
		tr.complete(null, null, false);
	}
}
