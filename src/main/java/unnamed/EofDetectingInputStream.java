package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

/**
 * Standard input that counts closedLatch down once the client closes it (end of stream or close).
 */
public class EofDetectingInputStream extends FilterInputStream {
	public final CountDownLatch closedLatch = new CountDownLatch(1);

	public EofDetectingInputStream(InputStream in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b < 0) {
			closedLatch.countDown();
		}
		return b;
	}

	@Override
	public int read(byte[] buf, int off, int len) throws IOException {
		int n = super.read(buf, off, len);
		if (n < 0) {
			closedLatch.countDown();
		}
		return n;
	}

	@Override
	public void close() throws IOException {
		closedLatch.countDown();
		super.close();
	}
}
