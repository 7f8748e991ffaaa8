/*
 * Holds the request tier, status, submitted and last dates, and resumable flag of a queued
 * download. It round-trips them through a comma-joined key=value option string. applyOptions reads
 * these keys after the superclass has read its own, and toOptionString appends them after the
 * superclass's text.
 */
package unnamed;

import java.util.Date;
import java.util.HashMap;

public final class DownloadTask extends QueueItem {
	/**
	 * Request tier:
	 * 0 Standard
	 * 1 Expedited
	 * 2 Bulk
	 */
	short tier;
	/**
	 * 0 Unknown
	 * 1 Not Started
	 * 2 In Progress
	 * 3 Succeeded
	 * 4 Failed
	 * 5 Pooling
	 */
	public short status;
	Date submittedDate;
	public Date lastDate;
	boolean resumable;

	public DownloadTask() {
		this.tier = 0;
		this.status = 1;
		this.submittedDate = null;
		this.lastDate = null;
		this.resumable = false;
		this.setType((short) 14);
	}

	public static String statusName(short status) {
		switch (status) {
			case 0:
				return "Unknown";
			case 1:
				return "NotStarted";
			case 2:
				return "InProgress";
			case 3:
				return "Succeeded";
			case 4:
				return "Failed";
			case 5:
				return "Pooling";
			default:
				return "N/A";
		}
	}

	/**
	 * Only a Pooling task (5) goes back to Not Started (1); any other status is left as is.
	 */
	public final void resetPooling() {
		if (this.status == 5) {
			this.status = 1;
		}
	}

	/**
	 * An unknown tier throws here, unlike statusName, which answers N/A. applyOptions can store
	 * any parsed short, so grt=7 makes this throw.
	 */
	public final String tierName() {
		switch (this.tier) {
			case 0:
				return "Standard";
			case 1:
				return "Expedited";
			case 2:
				return "Bulk";
			default:
				throw new IllegalArgumentException("Unkown Tier: " + this.tier);
		}
	}

	public final short getStatus() {
		return this.status;
	}

	/**
	 * Only a Failed task (4) is reset to Not Started, and its error is cleared first.
	 */
	public final void retry() {
		if (this.status == 4) {
			this.setError(null);
			this.status = 1;
		}
	}

	public final boolean isResumable() {
		return this.resumable;
	}

	/**
	 * Keys absent from the map leave fields untouched. An unparsable value falls back to 0 or
	 * false, so a bad date becomes new Date(0).
	 */
	@Override
	public final void applyOptions(HashMap fields) {
		super.applyOptions(fields);

		if (fields.containsKey("gjsc")) {
			this.status = NumberParser.parseShort((String) fields.get("gjsc"), (short) 0);
		}

		if (fields.containsKey("gjcd")) {
			Long date = NumberParser.parseLong((String) fields.get("gjcd"), 0L);
			this.submittedDate = new Date(date);
		}

		if (fields.containsKey("gir")) {
			this.resumable = NumberParser.parseBoolean((String) fields.get("gir"), false);
		}

		if (fields.containsKey("glcd")) {
			Long date = NumberParser.parseLong((String) fields.get("glcd"), 0L);
			this.lastDate = new Date(date);
		}

		if (fields.containsKey("grt")) {
			this.tier = NumberParser.parseShort((String) fields.get("grt"), (short) 0);
		}
	}

	/**
	 * Status is always written; the other fields are written only when not at their default, each
	 * after a comma when text already exists. For example, an empty superclass string with status
	 * 2 and tier 1 gives gjsc=2,grt=1.
	 */
	@Override
	public final String toOptionString() {
		String superFields = "";
		superFields += super.toOptionString();

		if (superFields.length() > 0) {
			superFields += ",";
		}

		superFields += "gjsc=" + this.status;

		if (this.submittedDate != null) {
			if (superFields.length() > 0) {
				superFields += ",";
			}
			superFields += "gjcd=" + Long.toString(this.submittedDate.getTime());
		}

		if (this.resumable) {
			if (superFields.length() > 0) {
				superFields += ",";
			}
			superFields += "gir=T";
		}

		if (this.lastDate != null) {
			if (superFields.length() > 0) {
				superFields += ",";
			}
			superFields += "glcd=" + Long.toString(this.lastDate.getTime());
		}

		if (this.tier != 0) {
			if (superFields.length() > 0) {
				superFields += ",";
			}
			superFields += "grt=" + this.tier;
		}

		return superFields;
	}
}
