package unnamed;

/**
 * A count, total or value a TimingCollector records, known by its name.
 */
public interface Metric {
    String name();
}
