/*
 * Builds a modal preferences dialog with four tabbed pages, filled from the shared Settings
 * instance when it is constructed. Every page is laid out by the same two-column grid helper. OK
 * copies all controls back into Settings, trims the text fields, saves and closes; Cancel only
 * closes and leaves Settings untouched. Callers may choose the first page shown with setPage
 * before display, which blocks until the dialog is disposed.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * The preferences of the window, one page each: 0 the local pane's start folder, 1 what a double
 * click on a local file does, 2 whether the queue is restored at start, 3 the shell opened in a
 * folder. OK writes them into the settings file.
 */
public class ShellConfigDialog extends JDialog {
	/** The double click actions in the order of Settings.clickAction's codes 0 to 3. */
	private static final String[] CLICK_ACTIONS = { "Ask before transferring", "Transfer to the other pane",
			"Do nothing", "Open with the desktop's program" };
	private final JTabbedPane pages = new JTabbedPane();
	private final JTextField startField = new JTextField(30);
	private final JComboBox clickChoice = new JComboBox();
	private final JCheckBox restoreCheck = new JCheckBox();
	private final JTextField shellField = new JTextField(30);
	private final JTextField argsField = new JTextField(30);

	public ShellConfigDialog(JFrame owner) {
		// The true argument makes the dialog modal, so display returns only after OK or Cancel
		// disposes it.
		super(owner, Messages.translate("Preferences"), true);
		Settings settings = Settings.getInstance();
		for (String action : CLICK_ACTIONS) {
			clickChoice.addItem(Messages.translate(action));
		}
		startField.setText(settings.getStartPath());
		// Clamps a stored code outside 0 to 3, so setSelectedIndex never gets an invalid index: 7
		// selects index 3 and -1 selects 0.
		clickChoice.setSelectedIndex(Math.max(0, Math.min(settings.clickAction, CLICK_ACTIONS.length - 1)));
		restoreCheck.setText(Messages.translate("Restore the queue at start"));
		restoreCheck.setSelected(settings.restoreQueue);
		shellField.setText(settings.getShellCommand());
		argsField.setText(settings.getShellArgs());
		pages.addTab(Messages.translate("General"), page("Start folder", startField, null, null));
		pages.addTab(Messages.translate("Double Click"), page("Double click on a file", clickChoice, null, null));
		// The empty label leaves a blank first column, since the checkbox carries its own text.
		pages.addTab(Messages.translate("Queue"), page("", restoreCheck, null, null));
		pages.addTab(Messages.translate("Shell"), page("Shell command", shellField, "Shell arguments", argsField));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton ok = new JButton(Messages.translate("ok"));
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Settings s = Settings.getInstance();
				s.startPath = startField.getText().trim();
				// The selected index is stored directly as the code, which is why CLICK_ACTIONS
				// must stay in code order.
				s.clickAction = clickChoice.getSelectedIndex();
				s.restoreQueue = restoreCheck.isSelected();
				s.shellCommand = shellField.getText().trim();
				s.shellArgs = argsField.getText().trim();
				// Settings are changed in place and written only on OK.
				s.save();
				dispose();
			}
		});
		JButton cancel = new JButton(Messages.translate("cancel"));
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(pages, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Lays out one or two label-and-field rows, with the label in column 0 and the field in column
	 * 1, anchored left with 3-pixel gaps; the second row is added only when field2 is given.
	 */
	private static JPanel page(String label, JComponent field, String label2, JComponent field2) {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 3, 3);
		// An empty label is not translated and shows as a blank label.
		panel.add(new JLabel(label.length() == 0 ? "" : Messages.translate(label)), c);
		c.gridx = 1;
		panel.add(field, c);
		if (field2 != null) {
			// The same constraints object is reused, so only gridx and gridy change for the second
			// row.
			c.gridx = 0;
			c.gridy = 1;
			panel.add(new JLabel(Messages.translate(label2)), c);
			c.gridx = 1;
			panel.add(field2, c);
		}
		return panel;
	}

	/** Shows the page of the index. */
	public ShellConfigDialog setPage(int index) {
		// Returns the dialog so that calls can chain: new
		// ShellConfigDialog(frame).setPage(3).display() opens on the shell page.
		pages.setSelectedIndex(index);
		return this;
	}

	public void display() {
		// Blocks here while the modal dialog is shown.
		setVisible(true);
	}
}
