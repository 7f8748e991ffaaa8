package unnamed;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shows a short message to the user: a message box on the desktop, the log when headless.
 */
public class Notifier {
	private static final Log log = LogFactory.getLog(Notifier.class);
	private final Component owner;

	public Notifier(Component owner) {
		this.owner = owner;
	}

	public Notifier setCallback(Callback callback) {
		return this;
	}

	public void showError(String message) {
		show(message);
	}

	public void error(String message) {
		show(message);
	}

	/** Off the event thread the box is shown later, so a worker holding a lock never waits for it. */
	public void show(final String message) {
		log.warn(message);
		if (!GraphicsEnvironment.isHeadless() && AppContext.getInstance().mainFrame != null) {
			Runnable box = new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(owner != null ? owner : AppContext.getInstance().mainFrame, message);
				}
			};
			if (javax.swing.SwingUtilities.isEventDispatchThread()) {
				box.run();
			} else {
				javax.swing.SwingUtilities.invokeLater(box);
			}
		}
	}
}
