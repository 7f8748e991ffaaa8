/*
 * Collects event timings, per-name counts and totals, and lists of values, then writes them as one
 * info line to a named log. startEvent stores a start sample under the event name. endEvent stops
 * it and adds a start/elapsed sample to the inherited sample. Counts and totals go to the
 * inherited sample, while values go to a local map of lists. The summary prints the value lists,
 * then the counts, then the totals; timed samples are not part of that line.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Records event timings, counts, totals and values, and logs them as a
 * single summary line to the latency log.
 */
public final class TimingCollector extends AbstractTimingCollector {

    /**
     * Values per metric name are kept in the order added, and a list is created when a name gets
     * its first value.
     */
    private final Map<String, List<Object>> listsByName = new HashMap<String, List<Object>>();
    /**
     * Holds one running timer per event name, so starting a name again replaces its earlier start.
     */
    private final Map<String, TimingSample> timers = new HashMap<String, TimingSample>();

    private static final Log log = LogFactory.getLog("com.amazonaws.latency");

    private static final Object pairSeparator = "=";
    private static final Object entrySeparator = ", ";

    public TimingCollector()
    {
        // The inherited sample that receives counts, totals and finished timings.
        super(TimingSample.create());
    }

    @Override
    public final void startEvent(final TimingEvent event) {
        String name = event.name();
        this.timers.put(name, TimingSample.create(System.nanoTime()));
    }

    @Override
    public final void endEvent(final TimingEvent event) {
        String name = event.name();
        TimingSample timer = this.timers.get(name);
        // Ending an event that has no timer logs a warning and records nothing.
        if (timer == null) {
            LogFactory.getLog(getClass()).warn("Trying to end an event which was never started: " + name);
            return;
        }

        timer.stop();

        // A null elapsed time is recorded as -1 rather than dropped.
        this.sample.add(name, TimingSample.create(timer.start,
                Long.valueOf(timer.elapsed == null ? -1L : timer.elapsed.longValue())));
    }

    @Override
    public final void incrementCount(Metric metric) {
        super.sample.incrementCount(metric.name());
    }

    @Override
    public final void addTotal(Metric metric, long amount) {
        super.sample.addTotal(metric.name(), amount);
    }

    @Override
    public final void addValue(Metric metric, Object value) {
        String key = metric.name();

        List<Object> list = listsByName.get(key);
        if (list == null) {
            list = new ArrayList<Object>();
            listsByName.put(key, list);
        }

        list.add(value);
    }

    @Override
    public final void logSummary() {
        // When info logging is off, the summary string is never built.
        if (log.isInfoEnabled() == false)
            return;

        StringBuilder builder = new StringBuilder();

        // Order within each group follows HashMap iteration. Every pair ends with ", ", so values
        // 3 and 5 under X give "X=[3, 5], ".
        for (final Map.Entry<String, List<Object>> entry : listsByName.entrySet()) {
            appendPair(entry.getKey(), entry.getValue(), builder);
        }

        for (final Map.Entry<String, Integer> entry : this.sample.getCounts().entrySet()) {
            appendPair(entry.getKey(), entry.getValue(), builder);
        }

        for (final Map.Entry<String, Long> entry : this.sample.getTotals().entrySet()) {
            appendPair(entry.getKey(), entry.getValue(), builder);
        }

        log.info(builder.toString());
    }

    private static void appendPair(Object key, Object value, StringBuilder builder) {
        builder.append(key)
                .append(pairSeparator)
                .append(value)
                .append(entrySeparator);
    }

    @Override
    public final boolean isEnabled()
    {
        // Always true, so callers never skip collecting.
        return true;
    }
}
