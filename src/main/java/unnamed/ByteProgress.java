/*
 * Immutable pair of bytes done and total bytes.
 */
package unnamed;

public final class ByteProgress
{
	final long done;
	final long total;

	ByteProgress(long done, long total)
	{
		this.done = done;
		this.total = total;
	}

}
