/*
 * Asks in a modal dialog for the path of the next parts, prefilled with initialPath. The "..."
 * button opens a file chooser that starts at the typed path and writes the chosen absolute path
 * back into the field. OK clears cancelled and disposes the dialog. Cancel and closing the window
 * only dispose it, so cancelled stays true.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal question for the folder (or a file in it) that holds the next parts of a split file. The
 * caller reads cancelled and pathField after it closes; closing the window counts as a cancel.
 */
public final class NextFileDialog extends JDialog {
	/**
	 * Starts true so that every way out other than OK reports a cancel.
	 */
	public boolean cancelled = true;
	public JTextField pathField = new JTextField();

	public NextFileDialog(JDialog owner, String initialPath) {
		super(owner, Messages.translate("Combine"), true);
		// Disposing on close ends the modal wait without touching cancelled.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JPanel content = new JPanel(new BorderLayout(6, 6));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(new JLabel(Messages.translate("Where are the next files? Cancel when all files are combined.")), BorderLayout.NORTH);
		pathField.setText(initialPath);
		pathField.setPreferredSize(new Dimension(300, 28));
		content.add(pathField, BorderLayout.CENTER);
		JButton browseButton = new JButton("...");
		browseButton.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent e) {
				FileChooser chooser = new FileChooser();
				chooser.setMode(2);
				chooser.setSelectedFile(new File(pathField.getText().trim()));
				// Only a result of 0 replaces the field; any other result keeps the typed text.
				if (chooser.showOpen(NextFileDialog.this) == 0) {
					pathField.setText(chooser.getSelectedFile().getAbsolutePath());
				}
			}
		});
		content.add(browseButton, BorderLayout.EAST);
		JPanel buttons = new JPanel();
		JButton okButton = new JButton(Messages.translate("ok"));
		okButton.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent e) {
				// Set before dispose so the caller, resumed when the modal dialog closes, already
				// sees false.
				cancelled = false;
				dispose();
			}
		});
		buttons.add(okButton);
		JButton cancelButton = new JButton(Messages.translate("cancel"));
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		buttons.add(cancelButton);
		content.add(buttons, BorderLayout.SOUTH);
		getContentPane().add(content);
		// Enter in the path field acts as OK.
		getRootPane().setDefaultButton(okButton);
		pack();
		setLocationRelativeTo(owner);
	}
}
