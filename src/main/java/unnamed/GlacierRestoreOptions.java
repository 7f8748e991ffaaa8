package unnamed;

import java.util.Date;
import java.util.HashMap;

/**
 * Contains info describing the options for restoring a file from Glacier.
 * 
 */
public final class GlacierRestoreOptions extends QueueItem {
	/**
	 * Spacing between repeated checks once a retrieval was recorded, read by getCheckInterval: 1
	 * minute expedited, 30 minutes standard, 1 hour bulk.
	 */
	public static final long CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_EXPEDITED = 1000 * 60 * 1;
	public static final long CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_STANDARD = 1000 * 60 * 30;
	public static final long CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_BULK = 1000 * 60 * 60 * 1;
	public static final long CHECK_INTERVAL_STORAGE_CLASS_DEEP_ARCHIVE_TIER_STANDARD = 1000 * 60 * 60 * 1;
	public static final long CHECK_INTERVAL_STORAGE_CLASS_DEEP_ARCHIVE_TIER_BULK = 1000 * 60 * 60 * 2;
	/**
	 * 2 days specified in millis.
	 */
	public static final long RETRIEVAL_INTERVAL_EXPIRED = 1000 * 60 * 60 * 24 * 2;
	/** Delay before each item is checked for restored (ms). */
    public static final long CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_EXPEDITED_MIN = 1000 * 60 * 1;
    /**
     * Each MIN/MAX pair bounds the expected restore time after job creation, e.g. Glacier standard
     * 3 to 5 hours. The products are computed in int and then widened. The largest here, 60 hours
     * or 216,000,000 ms, stays below 2^31, but anything past about 24.8 days would overflow.
     */
    public static final long CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_EXPEDITED_MAX = 1000 * 60 * 5;
	public static final long CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_STANDARD_MIN = 1000 * 60 * 60 * 3;
    public static final long CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_STANDARD_MAX = 1000 * 60 * 60 * 5;
	public static final long CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_BULK_MIN = 1000 * 60 * 60 * 5;
    public static final long CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_BULK_MAX = 1000 * 60 * 60 * 12;
	public static final long CHECK_INTERVAL_STORAGE_CLASS_DEEP_ARCHIVE_TIER_STANDARD_MIN = 1000 * 60 * 60 * 9;
    public static final long CHECK_INTERVAL_STORAGE_CLASS_DEEP_ARCHIVE_TIER_STANDARD_MAX = 1000 * 60 * 60 * 15;
	public static final long CHECK_INTERVAL_STORAGE_CLASS_DEEP_ARCHIVE_TIER_BULK_MIN = 1000 * 60 * 60 * 36;
    public static final long CHECK_INTERVAL_STORAGE_CLASS_DEEP_ARCHIVE_TIER_BULK_MAX = 1000 * 60 * 60 * 60;
	public static final int GLACIER_RESTORE_DEFAULT_DAYS = 7;
	
	/** Daily quota count tracker. */
	private static long dailyBytes = 0;
	/** Period quota count tracker. */
	private static long periodBytes = 0;
	/** Time that counters were reset. */
	private static long lastCheckTime = 0;
	/** Starting time of period to count. */
	private static long periodStart = 0;
	
	
	/** S3 Storage Class */
	public String storageClass = "GLACIER";
	/** S3 Glacier Tier (0 - Standard, 1 - Expedited, 2 - Bulk) */
	public short tier = 0;
	/** S3 Glacier Retrieval State */
	public short state = 1;
	/** S3 Glacier Job Date */
	public Date jobCreatedDate = null;
	/** Last time Glacier file was restored. */
	public Date lastRetrievalDate = null;
	/** S3 Glacier Restore Days */
	public int retentionDays = GLACIER_RESTORE_DEFAULT_DAYS;
	/** S3 Glacier Job ID */
	public String jobId = null;
	/** Whether or not to skip Glacier files that have already been restored. */
	public boolean skipRestored = false;
	/** FXP enabled option. */
	public boolean fxpEnabled = false;
	
	/**
	 * Default constructor.
	 * 
	 */
	public GlacierRestoreOptions() {
		// set the item type
		setType((short) 19);
	}
	
	/**
	 * Return true if ready to process.
	 * 
	 * @param force
	 * 		the user is forcing override
	 * @param systime
	 * 		the current time (ms)
	 * 
	 * @return
	 * 		true if ready to process
	 */
	@Override
	public final synchronized boolean canProceed(boolean force, long systime) {
		// The base class decides first; if it refuses, no Glacier timing or quota check runs.
		boolean ready = super.canProceed(force, systime);
		// check queue item is ready 
		if (!ready) {
			return ready;
		}

		// if waiting for restore
		if (state == 2) {
			// State 2 waits on a restore job. The flag stays false, and the item is disabled, when
			// no job date is known.
			boolean restored = false;
			
			if (jobCreatedDate != null) {
				long timeMin = 0;
				long timeMax = 0;
				
				// glacier storage class
				if ("GLACIER".equals(storageClass)) {					
					// evaluate based on retrieval tier
					switch(tier) {
						case 1:
							// check every X minutes initially
							timeMin = jobCreatedDate.getTime() + CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_EXPEDITED_MIN;
							// just go ahead and check after 5 minutes 
							timeMax = jobCreatedDate.getTime() + CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_EXPEDITED_MAX;
							break;
						case 0:
							timeMin = jobCreatedDate.getTime() + CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_STANDARD_MIN;
							timeMax = jobCreatedDate.getTime() + CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_STANDARD_MAX;
							break;
						case 2:
							timeMin = jobCreatedDate.getTime() + CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_BULK_MIN;
							timeMax = jobCreatedDate.getTime() + CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_BULK_MAX;
							break;
						default:
							timeMin = jobCreatedDate.getTime() + CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_STANDARD_MIN;
							timeMax = jobCreatedDate.getTime() + CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_STANDARD_MAX;
							break;
					}
					
				// glacier deep archive storage class
				} else if ("DEEP_ARCHIVE".equals(storageClass)) {
					switch(tier) {
						case 2:
							timeMin = jobCreatedDate.getTime() + CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_BULK_MIN;
							timeMax = jobCreatedDate.getTime() + CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_BULK_MAX;
							break;
						default:
							timeMin = jobCreatedDate.getTime() + CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_STANDARD_MIN;
							timeMax = jobCreatedDate.getTime() + CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_STANDARD_MAX;
							break;
					}
				} else {
					// An unknown class throws out of canProceed instead of disabling the item;
					// getCheckInterval only logs a warning for the same input.
					throw new IllegalArgumentException("Unknown Glacier retrieval storage class: " + storageClass);
				}
				
				// if last retrieval unknown
				if (lastRetrievalDate == null) {
					// With no retrieval yet, only timeMin is waited for. For a standard job
					// created at T, that is any time after T+3h.
					if (systime > timeMin) {
						restored = true;
					}
					
				// check if restore expired
				} else {
					// midpoint of the expected window
					long timeMid = (timeMin + timeMax) / 2;
					// add delay to timeMax for retries 
					timeMax += ((timeMax - timeMin) / 2);
					// check retrieval time is within max expiry
					if ((lastRetrievalDate.getTime() < timeMin) || (lastRetrievalDate.getTime() > timeMax) 
							|| (systime > timeMax)) {
						// check if greater than standard interval
						if (systime - lastRetrievalDate.getTime() > getCheckInterval(storageClass, tier)) {
							// For Glacier standard with the job at T: timeMin is T+3h, timeMax is
							// T+5h, the midpoint is T+4h, and timeMax is widened by half the 2h
							// width to T+6h. A retrieval outside that span, or a current time past
							// T+6h, retries once 30 minutes have passed since it.
							restored = true;
						}
					} else {
						// check if within period
						if (systime >= timeMid) {
							// check if greater than standard interval
							if (systime - lastRetrievalDate.getTime() > getCheckInterval(storageClass, tier)) {
								restored = true;
							}
						}
					}
				}
				// we're either restored or not
			}
			
			// not restored, disable
			if (!restored) {
				// This method only ever clears enabled; it never sets it back.
				enabled = false;
				return false;
			}
			
		} else if (state == 5 || state == 1) {
			// check quota usage
			if (!withinQuota(systime)) {
				// States 5 and 1 are gated by quota only. Any other state except 2 proceeds once
				// the base check passes.
				enabled = false;
				return false;
			}
		}
		// we're ready to start processing a restore
		return true;
	}
	
	/**
	 * Record glacier restore usage/quota.
	 * 
	 */
	public final synchronized void recordUsage() {
		// update the quota counters
		long doneSpace = getFileNode().getSize();
		// use the entry size if present
		if (getFileEntry() != null) {
			// Size is picked the same way as in withinQuota, so recorded usage matches what was
			// tested.
			doneSpace = getFileEntry().getSize();
		}
		// The counters are static, so usage adds up across all Glacier items.
		periodBytes += doneSpace;
		dailyBytes += doneSpace;
	}
	
	/**
	 * Check if within quota usage.
	 * 
	 * @param systime
	 * 		current time (ms)
	 * 
	 * @return
	 * 		true if within quota usage
	 */
	private synchronized boolean withinQuota(long systime) {
		Settings settings = Settings.getInstance();
		
		// check if quota enabled
		if (!settings.quotaEnabled) {
			return true;
		}
		
		// Megabytes become bytes by two 10-bit shifts, so 100 becomes 104,857,600. The long cast
		// comes first so that values over 2047 do not overflow int. The period allows four times
		// the daily amount.
		long dayQuota = ((long)settings.quotaMegabytes) << 10 << 10;
		long periodQuota = (dayQuota << 2);
		// check if check period is required.
		if (systime - lastCheckTime > 3615000L) {
			lastCheckTime = systime;
			// check if daily reset is required.
			dailyBytes = 0;
			// check if period reset required.
			if (systime - periodStart > 14460000L) {
				periodStart = systime;
				periodBytes = 0;
			}
		}
		
		// check if within quota
		if (periodBytes == 0) {
			// Nothing has been counted in this period yet, so one item passes even if it is larger
			// than either quota.
			return true;
		}
		long doneSpace = getFileNode().getSize();
		// use the entry size if present
		if (getFileEntry() != null) {
			doneSpace = getFileEntry().getSize();
		}
		if (periodBytes + doneSpace > periodQuota) {
			return false;
		}
		if (dailyBytes + doneSpace > dayQuota) {
			// check if anything done for day
			if (dailyBytes == 0) {
				// The daily limit is soft: an item bigger than the daily quota still runs when
				// nothing has been used since the last reset.
				return true;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Set Retention days.
	 * 
	 * @param glacierRetentionDays
	 *     number of days for restore using Glacier
	 */
	public final void setRetentionDays(int glacierRetentionDays) {
	    // check value
	    if (glacierRetentionDays > 0) {
	        // Zero or negative values are ignored and the current days are kept.
	        retentionDays = glacierRetentionDays;
	    }
	}
	
	/**
     * Resets job ID of queue item.
     * 
     */
    public final void resetJob() {
        // check if request was ever made and reset
        if (state == 4) {
            // Only state 4 is rewound. State 1 sends the item back through the quota check in
            // canProceed.
            jobId = null;
            state = (short) 1;
        }
    }
    	    
    /**
	 * Set the job ID for this glacier item.
	 * 
	 * @param id
	 * 		the job identifier
	 */
	@Override
	public final void setJobId(String id) {
		jobId = id;
	}
	
	/**
	 * Returns the glacier job identifier for this item.
	 * 
	 * @return
	 * 		the job identifier for the glacier item
	 */
	@Override
	public final String getJobId() {
		return jobId;
	}
	
	/**
	 * Get the retrieval tier name.
	 * 
	 * @return 
	 * 		the tier name
	 */
	public final String getTierName() {
		switch (tier) {
			case 0:
				return "Standard";
			case 1:
				return "Expedited";
			case 2:
				return "Bulk";
			default:
				// Tiers outside 0 to 2 throw here, while canProceed and getCheckInterval fall back
				// to standard.
				throw new IllegalArgumentException("Unkown Tier: " + tier);
		}		
	}
	
	/**
	 * Returns the default check interval based on the storage class and tier.
	 * 
	 * @param storageClass
	 * 		the S3 storage class
	 * @param tier
	 * 		the Glacier retrieval tier
	 * 
	 * @return
	 * 		the default check interval (ms)
	 */
	private static long getCheckInterval(String storageClass, short tier) {
		// Glacier standard, 30 minutes, is the fallback for an unknown class and for a Glacier
		// tier outside 0 to 2.
		long timeInterval = CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_STANDARD;
		if ("GLACIER".equals(storageClass)) {
			// evaluate based on retrieval tier
		    switch(tier) {
		        case 1:
		            timeInterval = CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_EXPEDITED;
		            break;
		        case 0:
		            timeInterval = CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_STANDARD;
		            break;
		        case 2:
		            timeInterval = CHECK_INTERVAL_STORAGE_CLASS_GLACIER_TIER_BULK;
		            break;
		    }
		} else if ("DEEP_ARCHIVE".equals(storageClass)) {
            switch(tier) {
                case 2:
                    timeInterval = CHECK_INTERVAL_STORAGE_CLASS_DEEP_ARCHIVE_TIER_BULK;
                    break;
                default:
                    timeInterval = CHECK_INTERVAL_STORAGE_CLASS_DEEP_ARCHIVE_TIER_STANDARD;
                    break;
            }
		} else {
        	logger.warn("Unknown Glacier retrieval storage class: " + storageClass);
        }
		return timeInterval;
	}
	
	/**
	 * Apply the options string format.
	 * 
	 * @param optionMap
	 * 		the option map containing attribute values
	 */
	@Override
	public final void applyOptions(HashMap optionMap) {
		super.applyOptions(optionMap);
		// get the state
		if (optionMap.containsKey("gjsc")) {
			state = NumberParser.parseShort((String)optionMap.get("gjsc"), (short)1);
		}
		// get job date
		if (optionMap.containsKey("gjcd")) {
			Date val = new Date(
				NumberParser.parseLong((String)optionMap.get("gjcd"), 0L));
			// A present key always yields a non-null Date. The fallback 0 gives the epoch, not
			// null, so the timing branch in canProceed still runs.
			jobCreatedDate = val;
		}
		// last restore retrieval date
		if (optionMap.containsKey("glcd")) {
			Date val = new Date(
				NumberParser.parseLong((String)optionMap.get("glcd"), 0L));
			lastRetrievalDate = val;
		}
		// get class
		if (optionMap.containsKey("gsc")) {
			storageClass = NumberParser.parseString((String)optionMap.get("gsc"), "GLACIER");
		}
		// get tier
		if (optionMap.containsKey("grt")) {
			tier = NumberParser.parseShort((String)optionMap.get("grt"), (short)0);
		}
		// get retention days
		if (optionMap.containsKey("grd")) {
		    int val = NumberParser.parseInt(
	            (String)optionMap.get("grd"), GLACIER_RESTORE_DEFAULT_DAYS);
		    // check value
	        if (val > 0) {
	            setRetentionDays(val);
	        }
		}
		// get job ID
		if (optionMap.containsKey("gjid")) {
			jobId = (String)optionMap.get("gjid");
		}
		// check skip restored setting
        if (optionMap.containsKey("gir")) {
            skipRestored = NumberParser.parseBoolean(
    	            (String)optionMap.get("gir"), false);
        }
        // FXP enabled option
        if (optionMap.containsKey("lfxp")) {
            fxpEnabled = NumberParser.parseBoolean(
                    (String)optionMap.get("lfxp"), false);
        }
	}
	
    /**
     * Returns the options string value for this object.
     * 
     * @return
     *         the options string
     */
    @Override
    public final String toOptionString() {
        // Keys mirror applyOptions. gjsc and grd are always written; gsc and grt are written only
        // when not GLACIER and not 0, so a reader starting from the field defaults recovers them.
        String options = "";
        options += super.toOptionString();
        // add on glacier options.
        if (options.length() > 0) {
            options += ",";
        }
        options += "gjsc=" + state;
        if (jobCreatedDate != null) {
            if (options.length() > 0) {
                options += ",";
            }
            options += "gjcd=" + Long.toString(jobCreatedDate.getTime());
        }
        if (lastRetrievalDate != null) {
            if (options.length() > 0) {
                options += ",";
            }
            options += "glcd=" + Long.toString(lastRetrievalDate.getTime());
        }
        if (!"GLACIER".equals(storageClass)) {
            if (options.length() > 0) {
                options += ",";
            }
            options += "gsc=" + storageClass;
        }
        if (tier != 0) {
            if (options.length() > 0) {
                options += ",";
            }
            options += "grt=" + tier;
        }
        if (options.length() > 0) {
            options += ",";
        }
        options += "grd=" + String.valueOf(retentionDays);
        if (jobId != null) {
            if (options.length() > 0) {
                options += ",";
            }
            options += "gjid=" + jobId;
        }
        if (skipRestored) {
            if (options.length() > 0) {
                options += ",";
            }
            options += "gir=T";
        }
        if (fxpEnabled) {
            if (options.length() > 0) {
                options += ",";
            }
            options += "lfxp=T";
        }
        return options;
    }	
}
