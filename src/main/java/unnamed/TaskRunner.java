package unnamed;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs a batch on a TransferRunner and waits up to a timeout for the run's latch to be counted
 * down. Each run gets a fresh latch, abort flag and message holder.
 */
public final class TaskRunner {
    volatile CountDownLatch latch;
    private volatile AtomicBoolean abortFlag;
    volatile Integer taskId;
    private volatile AtomicReference<List<String>> messages;
    volatile TransferRequest2 request;
    /** The items of the last run; they keep their final status once they have left the queue. */
    volatile List<QueueItem> tasks;
    public static final long DEFAULT_TASK_TIMEOUT_MS = 600000L;
    public final ResultHolder state = new ResultHolder();

    /**
     * True from the start of run until reset clears the request.
     */
    public final boolean isActive() {
        return request != null;
    }

    /**
     * The same latch, flag and holder go into both state and this object's own fields, so both see
     * one run.
     */
    public final TaskResult run(TransferRunner r, List<QueueItem> tasks, int parallel, long timeoutMs, TransferRequest2 request) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AtomicBoolean aborted = new AtomicBoolean(false);
        AtomicReference<List<String>> msgs = new AtomicReference<>();
        this.state.latch = done;
        this.state.aborted = aborted;
        this.state.messages = msgs;
        this.request = request;
        this.tasks = tasks;
        this.taskId = null;
        this.latch = done;
        this.abortFlag = aborted;
        this.messages = msgs;
        try {
            // The run goes on in the background, so the wait below can time out while it lasts.
            r.taskId = null;
            Thread worker = new Thread(() -> r.runTasks(tasks, 1, false), "commander-task");
            worker.setDaemon(true);
            worker.start();
            while (r.taskId == null && worker.isAlive()) {
                Thread.sleep(10);
            }
            // Captured before waiting so a timed-out result can still carry the task id.
            this.taskId = r.taskId;
            // Returns early once the latch is counted down; otherwise waits the full timeoutMs.
            if (this.latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                return buildResult(r, TaskResult.Status.COMPLETED);
            }
            return TaskResult.timedOut(this.taskId, timeoutMs);
        } catch (RuntimeException e) {
            reset();
            throw e;
        }
    }

    /**
     * A status of 3 yields ABORTED and any other value yields COMPLETED. Elapsed time is always 0
     * here.
     */
    TaskResult buildResult(TransferRunner r, int status) throws InterruptedException {
        try {
            if (status != TaskResult.Status.ABORTED) {
                // The engine marks its run ended just after telling the listener; a next run
                // started before then would join the ending run and never be told.
                r.engine.awaitCompletion();
            }
            boolean aborted = this.abortFlag.get();
            List<String> msgs = this.messages.get();
            TransferRunner.RunResult raw = TransferRunner.buildResult(!aborted && (msgs == null || msgs.isEmpty()), msgs);
            TransferRunner.RunResult result = new TransferRunner.RunResult(raw.success, raw.messages, raw.logPath, r.taskId);
            if (status == TaskResult.Status.ABORTED) {
                return new TaskResult(TaskResult.Status.ABORTED, result, result != null ? result.taskId : null, 0);
            }
            return new TaskResult(TaskResult.Status.COMPLETED, result, result != null ? result.taskId : null, 0);
        } finally {
            reset();
        }
    }

    private void reset() {
        this.state.reset();
        this.latch = null;
        this.abortFlag = null;
        this.messages = null;
        this.request = null;
        this.taskId = null;
    }
}
