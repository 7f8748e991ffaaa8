/*
 * Modal dialog that gathers lock options for a remote folder: a timeout, a scope of exclusive or
 * shared, and an owner. The constructor builds a three-row form through addRow and an OK/Cancel
 * bar. OK parses the fields into the public fields and sets confirmed. Since the dialog is modal,
 * callers read those fields after setVisible returns.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The options of a WebDAV lock: its timeout in seconds, its scope (exclusive or shared) and its
 * owner. The fields hold the choice once the dialog is closed with OK (confirmed).
 */
public class ProcessOptionsDialog extends JDialog {
	/**
	 * Only the OK handler sets this, so closing by Cancel or the window frame leaves it false.
	 */
	public boolean confirmed = false;
	public int timeout = 120;
	public String scope = "exclusive";
	public String owner = "";

	private final JTextField timeoutField = new JTextField("120", 8);
	private final JComboBox scopeCombo = new JComboBox(new String[] { "exclusive", "shared" });
	private final JTextField ownerField = new JTextField(20);

	public ProcessOptionsDialog(Frame owner, RemoteFile folder) {
		super(owner, Messages.translate("Lock") + " - " + folder.getPath(), true);
		JPanel form = new JPanel(new GridBagLayout());
		form.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		addRow(form, 0, Messages.translate("Timeout (seconds)"), timeoutField);
		addRow(form, 1, Messages.translate("Scope"), scopeCombo);
		addRow(form, 2, Messages.translate("Owner"), ownerField);
		getContentPane().add(form, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton ok = new JButton(Messages.translate("OK"));
		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Non-numeric text, such as an empty field or "2m", gives a timeout of 0
					// rather than keeping 120.
					timeout = Integer.parseInt(timeoutField.getText().trim());
				} catch (NumberFormatException ex) {
					timeout = 0;
				}
				scope = (String) scopeCombo.getSelectedItem();
				// Qualified because a plain owner here would name the constructor's Frame
				// parameter, not this field.
				ProcessOptionsDialog.this.owner = ownerField.getText().trim();
				confirmed = true;
				dispose();
			}
		});
		JButton cancel = new JButton(Messages.translate("cancel"));
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Pressing Enter in a text field triggers OK.
		getRootPane().setDefaultButton(ok);
		pack();
	}

	/**
	 * Puts the label in column 0 and the field in column 1 of the row; only the field stretches.
	 * GridBagLayout copies the constraints on each add, so changing c afterwards leaves the label
	 * as placed.
	 */
	private static void addRow(JPanel form, int row, String label, java.awt.Component field) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = row;
		c.insets = new Insets(3, 3, 3, 3);
		c.anchor = GridBagConstraints.WEST;
		form.add(new JLabel(label), c);
		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		form.add(field, c);
	}
}
