/*
 * Raises the given task's dialog, if it is showing, whenever the window this listener watches is
 * activated.
 */
package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ActivationListener extends WindowAdapter {
	ActivationListener(ModalDisplayTask task) {
		super();
		this.task = task;
	}
	@Override
	public final void windowActivated(WindowEvent e) {
		DialogUtils.bringToFront(task.dialog);
	}
	private ModalDisplayTask task;
}
