package unnamed;

/**
 * The receiver of a session's events: a file pane, a dialog or a queue worker.
 */
public interface Callback {
}
