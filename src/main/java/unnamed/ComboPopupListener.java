/*
 * Builds a fresh Cut, Copy, Paste and Select All menu each time the platform's pop-up click lands
 * on the watched component, enabling each item from the current selection and editability. Both
 * press and release call popup, since platforms differ in which of the two is the trigger.
 */
package unnamed;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * The Cut, Copy, Paste and Select All menu of a text field, a text area or a combo box's editor,
 * shown on the platform's pop-up click.
 */
public class ComboPopupListener extends MouseAdapter {
	private final Component component;

	public ComboPopupListener(Component component) {
		this.component = component;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		popup(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		popup(e);
	}

	private void popup(MouseEvent e) {
		// Only a JTextComponent gets a menu; any other component is accepted by the constructor
		// but ignored here.
		if (!e.isPopupTrigger() || !(component instanceof JTextComponent)) {
			return;
		}
		final JTextComponent text = (JTextComponent) component;
		// Cut and Copy need a non-empty selection, and Cut and Paste also need the text to be
		// editable.
		boolean selected = text.getSelectionStart() != text.getSelectionEnd();
		JPopupMenu menu = new JPopupMenu();
		menu.add(new AbstractAction(Messages.translate("Cut")) {
			public void actionPerformed(ActionEvent event) {
				text.cut();
			}
		}).setEnabled(selected && text.isEditable());
		menu.add(new AbstractAction(Messages.translate("Copy")) {
			public void actionPerformed(ActionEvent event) {
				text.copy();
			}
		}).setEnabled(selected);
		menu.add(new AbstractAction(Messages.translate("Paste")) {
			public void actionPerformed(ActionEvent event) {
				text.paste();
			}
		}).setEnabled(text.isEditable());
		menu.addSeparator();
		menu.add(new AbstractAction(Messages.translate("Select All")) {
			public void actionPerformed(ActionEvent event) {
				// Focus is requested first so the field shows the new selection.
				text.requestFocusInWindow();
				text.selectAll();
			}
		});
		menu.show(component, e.getX(), e.getY());
	}
}
