package unnamed;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Cuts a local file into parts of a fixed size and joins parts back into one file. Each part is
 * reported to progress before it is written, so a cancel there stops the work between parts.
 */
public class FileSplitter {
	public ProgressDialog progress;

	/** Set once a local target has been resumed, so its offset is taken only the first time. */
	public boolean resumed;

	/** Writes sourceFile into parts in order, partSize bytes each; the last part takes the rest. */
	public void split(FileEntry sourceFile, List parts, long partSize) throws IOException, CancelException {
		byte[] buffer = new byte[65536];
		try (InputStream in = sourceFile.openInputStream()) {
			for (Object o : parts) {
				FileEntry part = (FileEntry) o;
				report(part);
				try (OutputStream out = part.openOutputStream()) {
					long left = partSize;
					int n;
					while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
						out.write(buffer, 0, n);
						left -= n;
					}
				}
			}
		}
	}

	/**
	 * Joins parts in order into target. With append the parts go after what target already holds;
	 * with deleteParts each part is removed once all are written.
	 */
	public void split(List<FileNode> parts, FileNode target, boolean append, boolean deleteParts) throws IOException, CancelException {
		try (OutputStream out = new FileOutputStream(target.getFile(), append)) {
			for (FileNode part : parts) {
				report(part);
				try (InputStream in = part.openInputStream()) {
					in.transferTo(out);
				}
			}
		}
		if (deleteParts) {
			for (FileNode part : parts) {
				part.getFile().delete();
			}
		}
	}

	private void report(FileNode part) throws CancelException {
		if (progress != null) {
			progress.onProgress((FileEntry) part);
		}
	}
}
