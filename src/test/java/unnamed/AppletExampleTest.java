/*
 * Hosts MainJApplet the way a browser would: a stub supplies fixed parameters, a localhost code
 * base and resizing of the enclosing frame. The test runs init and start on the event thread and
 * checks that the applet and the shared AppContext container are showing. It then runs stop and
 * destroy and checks that AppContext.running is false. Afterwards it puts the AppContext flags
 * back and disposes every window, so later tests in the same JVM start from a clean state.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dalrinex.ui.MainJApplet;

/** The host's part for the applet: it makes it, gives it its parameters and a frame, starts and ends it. */
@SuppressWarnings("removal")
class AppletExampleTest {
	@TempDir
	Path config;

	@Test
	void appletShowsTheWindowAndEndsThroughDestroy() throws Exception {
		// Skipped without a display, since a JFrame cannot be created headless.
		assumeFalse(GraphicsEnvironment.isHeadless());
		// AppPaths is set up on the per-test temporary directory before the applet is created.
		AppPaths.setup(config.toString());
		Map<String, String> parameters = Map.of("layoutMode", "full", "showMenu", "true", "showToolbar", "true");
		JFrame frame = new JFrame("DalriNex applet");
		MainJApplet applet = new MainJApplet();
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				// The document base is the same URL as the code base.
				return getCodeBase();
			}

			public URL getCodeBase() {
				try {
					return new URL("http://localhost/dalrinex/");
				} catch (MalformedURLException e) {
					throw new IllegalStateException(e);
				}
			}

			public String getParameter(String name) {
				return parameters.get(name);
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
				// Resize requests from the applet are applied to the host frame.
				frame.setSize(width, height);
			}
		});
		frame.add(applet);
		frame.setSize(1000, 700);
		// init, showing the frame and start run together on the event thread, in that order, so
		// the applet's components exist before the frame is realized.
		SwingUtilities.invokeAndWait(() -> {
			applet.init();
			frame.setVisible(true);
			applet.start();
		});
		assertTrue(applet.isShowing());
		assertNotNull(applet.getJMenuBar());
		assertTrue(AppContext.getInstance().mainContainer.isShowing());

		SwingUtilities.invokeAndWait(() -> {
			applet.stop();
			applet.destroy();
			frame.dispose();
		});
		// AppContext is a singleton shared with other tests, so after checking that running is
		// false both flags are set back to true.
		assertFalse(AppContext.getInstance().running);
		AppContext.getInstance().running = true;
		AppContext.getInstance().connectEnabled = true;
		// Disposes every window left in the JVM, including any the applet opened.
		for (Window window : Window.getWindows()) {
			window.dispose();
		}
	}
}
