package unnamed;

/**
 * When a queue row may start: from startTime (epoch ms), repeated repeatCount times every interval
 * (-1 minute, 0 hour, 1 day, 2 week, 3 month, 4 year) while enabled.
 */
public class ScheduleRule {
	public long startTime;
	public int repeatCount;
	public boolean enabled;
	public int interval = 1;
}
