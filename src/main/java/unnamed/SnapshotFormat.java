package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The two formats of a saved queue: 2, the protobuf snapshot that starts with MAGIC, and 1, the
 * older tab-separated rows, which start with a digit.
 */
public final class SnapshotFormat {
	public static final byte[] MAGIC = { 'D', 'X', 'Q', 'S', 0x02 };

	private SnapshotFormat() {
	}

	public static boolean hasMagic(byte[] header) {
		return header != null && header.length >= MAGIC.length
				&& Arrays.equals(Arrays.copyOf(header, MAGIC.length), MAGIC);
	}

	/**
	 * Looks at the start of the stream and resets it, so the reader starts from the beginning. 0 is
	 * neither format. The stream must support mark.
	 */
	public static int detect(InputStream in) throws IOException {
		in.mark(MAGIC.length);
		byte[] head = new byte[MAGIC.length];
		int off = 0;
		while (off < head.length) {
			int n = in.read(head, off, head.length - off);
			if (n < 0) {
				break;
			}
			off += n;
		}
		in.reset();
		if (off == head.length && hasMagic(head)) {
			return 2;
		}
		if (off == 0 || (head[0] >= '0' && head[0] <= '9')) {
			return 1;
		}
		return 0;
	}
}
