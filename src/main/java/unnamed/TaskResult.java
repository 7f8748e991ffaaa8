/*
 * The outcome of a task run: a status code from Status, the run data, the task id and an elapsed
 * time. timedOut builds the case that has no data.
 */
package unnamed;

public final class TaskResult {
    final TransferRunner.RunResult data;
    final Integer taskId;
    final long elapsedMs;

    public static final class Status {
        public static final int COMPLETED = 1;
        public static final int TIMED_OUT = 2;
        public static final int ABORTED = 3;
        private static final int[] VALUES = {COMPLETED, TIMED_OUT, ABORTED};

        public static int[] values() {
            // Returns a copy so that callers cannot change the shared array.
            return VALUES.clone();
        }
    }

    final int status;

    TaskResult(int status, TransferRunner.RunResult data, Integer taskId, long elapsedMs) {
        this.status = status;
        this.data = data;
        this.taskId = taskId;
        this.elapsedMs = elapsedMs;
    }

    public static TaskResult timedOut(Integer taskId, long elapsedMs) {
        return new TaskResult(Status.TIMED_OUT, null, taskId, elapsedMs);
    }

    public final boolean isTimedOut() {
        return this.status == Status.TIMED_OUT;
    }
}
