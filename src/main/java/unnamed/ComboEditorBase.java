/*
 * A panel pairing an icon label at its west edge with a text field that fills the rest; text,
 * selection and action-listener calls go straight to the field, so callers work with it as with
 * the field alone.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** A combo box editor showing an icon left of the text field. */
public class ComboEditorBase extends JPanel {
	protected final JTextField textField = new JTextField();
	protected final JLabel iconLabel = new JLabel();

	public ComboEditorBase() {
		super(new BorderLayout());
		setOpaque(true);
		// Opaque with the field's background, so the strip behind the icon matches the field.
		setBackground(textField.getBackground());
		add(iconLabel, BorderLayout.WEST);
		add(textField, BorderLayout.CENTER);
	}

	public String getText() {
		return textField.getText();
	}

	public void setText(String text) {
		textField.setText(text);
	}

	public void setIcon(Icon icon) {
		iconLabel.setIcon(icon);
	}

	public void selectAll() {
		textField.selectAll();
	}

	public void addActionListener(ActionListener l) {
		textField.addActionListener(l);
	}

	public void removeActionListener(ActionListener l) {
		textField.removeActionListener(l);
	}
}
