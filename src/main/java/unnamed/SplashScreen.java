/*
 * Shows a startup window with an image and a status line, through one shared instance. Every Swing
 * change goes through run, which executes directly on the event thread or waits for it through
 * invokeAndWait, so callers block until the change is applied. setImage builds the window lazily,
 * and close disposes it and clears the field so a later setImage builds a new one. Without a
 * display setImage does nothing, while setStatus still updates the label.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * The window shown while the program starts: the splash image with a status line under it.
 * Nothing is shown without a display.
 */
public final class SplashScreen {
	private static SplashScreen instance;
	private JWindow window;
	private final JLabel status = new JLabel(" ");

	private SplashScreen() {
	}

	/**
	 * Synchronized so that threads calling at the same time still share one instance.
	 */
	public static synchronized SplashScreen getInstance() {
		if (instance == null) {
			instance = new SplashScreen();
		}
		return instance;
	}

	/** Shows the splash window with the image. */
	public void setImage(final Image image) {
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		run(new Runnable() {
			public void run() {
				if (window == null) {
					window = new JWindow();
					status.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
					window.getContentPane().add(status, BorderLayout.SOUTH);
				}
				window.getContentPane().add(new JLabel(new ImageIcon(image)), BorderLayout.CENTER);
				window.pack();
				window.setLocationRelativeTo(null);
				window.setVisible(true);
			}
		});
	}

	public void setStatus(final String text) {
		run(new Runnable() {
			public void run() {
				status.setText(text);
			}
		});
	}

	public void close() {
		run(new Runnable() {
			public void run() {
				if (window != null) {
					window.dispose();
					window = null;
				}
			}
		});
	}

	private static void run(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (Exception e) {
				// Failures from invokeAndWait, such as an interrupt, are rethrown unchecked.
				throw new IllegalStateException(e);
			}
		}
	}
}
