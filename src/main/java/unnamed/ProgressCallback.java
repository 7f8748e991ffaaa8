package unnamed;

/**
 * Progress sink handed to an upload; the same contract as {@link ProgressListener}.
 */
public interface ProgressCallback extends ProgressListener
{
}
