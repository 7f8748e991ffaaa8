package unnamed;

/**
 * Paces a transfer: a byte limit, pausing, and the progress tick.
 */
public interface TransferLimiter
{
    long availableBytes(long worstCase, long optimal);

    void setLimit(ByteRange range, long bytesRead);

    void clearLimit();

    boolean isPaused();

    void resume();

    boolean tryAdvance(long bytesRead) throws CancelException;
}
