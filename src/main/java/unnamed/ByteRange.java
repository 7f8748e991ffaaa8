package unnamed;

/** The part of a file a partial download fetches, from start to end. */
public class ByteRange {
	public Long start;
	public Long end;

	public ByteRange(long start, long end) {
		this.start = Long.valueOf(start);
		this.end = Long.valueOf(end);
	}
}
