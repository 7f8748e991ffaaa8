package unnamed;

/**
 * An event whose duration a TimingCollector measures, known by its name.
 */
public interface TimingEvent {
    String name();
}
