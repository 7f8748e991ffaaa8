package unnamed;

/**
 * A multi-part upload (kind 13). step: 0 start, 1 upload parts, 2 complete, 3 abort.
 */
public class UploadTask extends QueueItem {
	public long fileSize;
	public long partSize;
	public short step;
	public String uploadId;
	public String[] partChecksums;

	public UploadTask() {
		setType((short) 13);
	}

	/** Sets the size and makes room for the checksum of every part. */
	public final void setFileSize(long fileSize) {
		this.fileSize = fileSize;
		if (partSize > 0) {
			int parts = (int) ((fileSize + partSize - 1) / partSize);
			if (partChecksums == null || partChecksums.length < parts) {
				String[] grown = new String[parts];
				if (partChecksums != null) {
					System.arraycopy(partChecksums, 0, grown, 0, partChecksums.length);
				}
				partChecksums = grown;
			}
		}
	}

	public final void setPartChecksum(String checksum, int index) {
		if (partChecksums == null || partChecksums.length <= index) {
			String[] grown = new String[index + 1];
			if (partChecksums != null) {
				System.arraycopy(partChecksums, 0, grown, 0, partChecksums.length);
			}
			partChecksums = grown;
		}
		partChecksums[index] = checksum;
	}
}
