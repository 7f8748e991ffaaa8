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

	public void show(String message) {
		log.warn(message);
		if (!GraphicsEnvironment.isHeadless() && AppContext.getInstance().mainFrame != null) {
			JOptionPane.showMessageDialog(owner != null ? owner : AppContext.getInstance().mainFrame, message);
		}
	}
}
