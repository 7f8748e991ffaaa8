package unnamed;

/**
 * Measures the time since startTime, in milliseconds.
 */
public final class Stopwatch {
	public long startTime = System.currentTimeMillis();

	public long elapsed() {
		return System.currentTimeMillis() - startTime;
	}
}
