/*
 * Shows a modal plain-message option dialog with a label holding the message, a read-only text
 * field with text preselected, and a button that copies that text to the system clipboard. call()
 * builds the components on the calling thread and hands the dialog to DialogUtils.showModal, which
 * returns once the dialog is hidden. The result is the pressed button's option constant, or
 * JOptionPane.CLOSED_OPTION when the window is closed without a choice.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class CopyableMessageDialog implements Callable {

	private Object message;
	
	final String text;
	
	private String buttonLabel;
	
	private int optionType;
	
	private Component parent;
	
	private String title;
	
	public CopyableMessageDialog(Object message, String text, String buttonLabel, int optionType, Component parent, String title) {
		super();
		this.message = message;
		this.text = text;
		this.buttonLabel = buttonLabel;
		this.optionType = optionType;
		this.parent = parent;
		this.title = title;
	}
	
	private Integer showDialog() {
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		// message must be non-null; its toString becomes the label text.
		panel.add(new JLabel(message.toString()), BorderLayout.NORTH);

		final JTextField textField = new JTextField(text, 40);
		textField.setEditable(false);
		textField.selectAll();
		
		JPanel textPanel = new JPanel(new BorderLayout(5, 5));
		textPanel.add(textField, BorderLayout.CENTER);

		JButton copyButton = new JButton(buttonLabel); 
		copyButton.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent event) {
				// Copies the constructor text, not whatever is selected, then refocuses the field
				// and reselects its contents.
				StringSelection selection = new StringSelection(text);
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				clipboard.setContents(selection, null);
				textField.requestFocusInWindow();
				textField.selectAll();
			}			
		});
		textPanel.add(copyButton, BorderLayout.EAST);
	
		panel.add(textPanel, BorderLayout.CENTER);

		JOptionPane optionPane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, optionType);
		JDialog dialog = optionPane.createDialog(parent, title);				
		DialogUtils.showModal(dialog, parent);
		// Options are null, so only an Integer pane value counts; for example, pressing OK in an
		// OK_CANCEL pane gives OK_OPTION.
		return DialogUtils.selectedIndex(optionPane, null);
	}

	@Override
	public final Object call() throws Exception {
		return showDialog();
	}

}
