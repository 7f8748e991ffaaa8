package unnamed;

/**
 * Receives the number of bytes moved so far by a transfer.
 */
public interface ProgressListener
{
    void onProgress(long bytes);
}
