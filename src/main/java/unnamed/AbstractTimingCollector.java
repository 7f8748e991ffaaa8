package unnamed;

/**
 * Collects the timings of one request into a sample and reports them.
 */
public abstract class AbstractTimingCollector {
    protected final TimingSample sample;

    protected AbstractTimingCollector(TimingSample sample) {
        this.sample = sample;
    }

    public abstract void startEvent(TimingEvent event);

    public abstract void endEvent(TimingEvent event);

    public abstract void incrementCount(Metric metric);

    public abstract void addTotal(Metric metric, long amount);

    public abstract void addValue(Metric metric, Object value);

    public abstract void logSummary();

    public abstract boolean isEnabled();
}
