/*
 * Tracks a byte limit for a transfer and lets a caller pause it. setLimit or clearLimit fixes the
 * limit, and tryAdvance reports progress to the listener and says whether the limit has been
 * reached. A pause makes the next tryAdvance throw CancelException until resume is called.
 */
package unnamed;

public final class FlowController implements TransferLimiter {
    ProgressListener listener;
    boolean ready = false;
    long limit = 0;
    private long windowSize = 65536 - 1;
    private boolean paused = false;

    @Override
    public final long availableBytes(long worstCase, long optimal) {
        // Gives the limit minus worstCase, capped at optimal; for example, limit 60, worstCase 10
        // and optimal 100 give 50.
        return Math.min(this.limit - worstCase, optimal);
    }

    @Override
    public final void setLimit(ByteRange range, long bytesRead) {
        if (range != null) {
            // The range end is inclusive, so an end of 99 with 40 bytes read gives a limit of 60.
            this.limit = (range.end - bytesRead) + 1;
        } else {
            this.limit = Long.MAX_VALUE;
        }
    }

    @Override
    public final void clearLimit() {
        this.limit = Long.MAX_VALUE;
    }

    @Override
    public final synchronized boolean isPaused() {
        return this.paused;
    }

    public final synchronized void pause() {
        this.paused = true;
    }

    @Override
    public final synchronized void resume() {
        this.paused = false;
    }

    @Override
    public final boolean tryAdvance(long bytesRead) throws CancelException {
        if (isPaused()) {
            throw new CancelException();
        }
        if (this.listener != null) {
            this.listener.onProgress(bytesRead);
        }
        this.ready = bytesRead >= this.limit;
        return this.ready;
    }
}
