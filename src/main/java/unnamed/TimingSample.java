/*
 * A sample starts on create, from System.nanoTime unless a start is given. It collects
 * sub-samples, counts and totals through synchronized methods that several threads may call, and
 * gets its elapsed time from stop.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A measured span (start and elapsed nanoseconds) with the named sub-spans, counts and totals
 * recorded during it.
 */
public final class TimingSample {
    public final long start;
    /**
     * Null until stop runs or create is given an elapsed value.
     */
    public Long elapsed;
    private final Map<String, List<TimingSample>> children = new HashMap<String, List<TimingSample>>();
    private final Map<String, Integer> counts = new HashMap<String, Integer>();
    private final Map<String, Long> totals = new HashMap<String, Long>();

    private TimingSample(long start, Long elapsed) {
        this.start = start;
        this.elapsed = elapsed;
    }

    public static TimingSample create() {
        return create(System.nanoTime());
    }

    public static TimingSample create(long start) {
        return create(start, null);
    }

    public static TimingSample create(long start, Long elapsed) {
        return new TimingSample(start, elapsed);
    }

    public TimingSample stop() {
        // Only meaningful when start came from System.nanoTime; a second call overwrites elapsed
        // with the longer span.
        elapsed = Long.valueOf(System.nanoTime() - start);
        return this;
    }

    public synchronized void add(String name, TimingSample sub) {
        List<TimingSample> list = children.get(name);
        if (list == null) {
            list = new ArrayList<TimingSample>();
            children.put(name, list);
        }
        list.add(sub);
    }

    public synchronized void incrementCount(String name) {
        Integer n = counts.get(name);
        // The first call stores 1; three calls leave 3.
        counts.put(name, n == null ? 1 : n + 1);
    }

    public synchronized void addTotal(String name, long amount) {
        Long n = totals.get(name);
        // addTotal("bytes", 100) then addTotal("bytes", 50) leaves 150.
        totals.put(name, n == null ? amount : n + amount);
    }

    /**
     * Hands out the map itself, not a copy, and it is read outside the lock.
     */
    public Map<String, Integer> getCounts() {
        return counts;
    }

    public Map<String, Long> getTotals() {
        return totals;
    }
}
