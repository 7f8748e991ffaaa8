/*
 * Shows a JDialog as application-modal. When Browser.isSupported() is true and an owner window can
 * be found, it also keeps the dialog above that window while it is open. The owner is the dialog's
 * own owner, or else the window that contains the given component. In that case the dialog is set
 * always-on-top, and three listeners raise it when the owner is activated, gains focus or receives
 * a mouse press. All three are removed and always-on-top is cleared in finally once
 * setVisible(true) returns.
 */
package unnamed;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

final class ModalDisplayTask implements Runnable {
	final JDialog dialog;
	private Component component;

	ModalDisplayTask(JDialog dialog, Component component) {
		this.dialog = dialog;
		this.component = component;
	}

	@Override
	public final void run() {
		final JDialog dialog = this.dialog; final Component component = this.component;
		// Only a dialog without an owner is moved next to the component; an owned dialog keeps its
		// location.
		if (component != null && dialog.getOwner() == null) dialog.setLocationRelativeTo(component);
		try {
			// If setting the modality type throws, plain setModal(true) is used instead.
			dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		} catch (Exception e) {
			dialog.setModal(true);
		}
		Window owner = dialog.getOwner();
		if (owner == null && component != null) owner = SwingUtilities.getWindowAncestor(component);
		final Window mainWindow = owner;
		// keep the dialog above its owner window while it is shown
		boolean useBrowserKludge = Browser.isSupported() && mainWindow != null;
		final ActivationListener activationListener = new ActivationListener(ModalDisplayTask.this);
		final WindowFocusListener focusListener = new WindowFocusListener() {
			@Override
			public final void windowGainedFocus(WindowEvent e) {
				DialogUtils.bringToFront(dialog);
			}
			@Override
			public final void windowLostFocus(WindowEvent e) { }
		};
		final AWTEventListener clickListener = new AWTEventListener() {
			@Override
			public final void eventDispatched(AWTEvent e) {
				// Reacts only to presses while the dialog is showing, and only on components whose
				// window is mainWindow.
				if (!dialog.isShowing() || e.getID() != MouseEvent.MOUSE_PRESSED) return;
				if (!(e.getSource() instanceof Component)) return;
				Window ancestor = SwingUtilities.getWindowAncestor((Component) e.getSource());
				if (ancestor == mainWindow) DialogUtils.bringToFront(dialog);
			}
		};
		if (useBrowserKludge) {
			dialog.setAlwaysOnTop(true);
			mainWindow.addWindowListener(activationListener);
			mainWindow.addWindowFocusListener(focusListener);
			Toolkit.getDefaultToolkit().addAWTEventListener(clickListener, AWTEvent.MOUSE_EVENT_MASK);
		}
		try {
			// Blocks until the dialog is hidden, because the dialog is modal; finally removes the
			// listeners even if showing throws.
			dialog.setVisible(true);
		} finally {
			if (useBrowserKludge) {
				Toolkit.getDefaultToolkit().removeAWTEventListener(clickListener);
				mainWindow.removeWindowListener(activationListener);
				mainWindow.removeWindowFocusListener(focusListener);
				dialog.setAlwaysOnTop(false);
			}
		}
	}
}
