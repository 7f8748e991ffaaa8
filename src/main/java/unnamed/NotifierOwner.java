package unnamed;

/**
 * A window messages can be shown over (AppContext.getNotifier); none means the main window.
 */
public interface NotifierOwner {
}
