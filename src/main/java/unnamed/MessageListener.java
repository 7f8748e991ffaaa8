package unnamed;

/** A receiver of the messages an action reports; null stands for the main window. */
public interface MessageListener {
}
