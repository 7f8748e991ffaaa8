/*
 * A modal dialog for a start-up failure. The top shows a label with the error message and the
 * support address. The middle shows the full stack trace in a read-only text area that the user
 * can copy from. A Close button disposes the dialog. The constructor builds and packs the dialog
 * but does not show it.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Reports an error the program cannot go on after: what happened, its details to copy, and the
 * address to send them to.
 */
public class ErrorDialog extends JDialog {

	public ErrorDialog(String supportEmail, Exception error) {
		setTitle(Messages.translate("Error"));
		setModal(true);
		StringWriter trace = new StringWriter();
		// The stack trace is printed into a StringWriter so it can be shown as text.
		error.printStackTrace(new PrintWriter(trace));
		JPanel panel = new JPanel(new BorderLayout(6, 6));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// String.valueOf turns a null message into "null". Escaping "<" stops the html label from
		// reading the message as markup.
		panel.add(new JLabel("<html>" + Messages.translate("The program failed to start") + ": "
				+ String.valueOf(error.getMessage()).replace("<", "&lt;") + "<br>"
				+ Messages.translate("Please send the details below to") + " " + supportEmail + "</html>"),
				BorderLayout.NORTH);
		// 12 rows by 60 columns set the text area's preferred size, which pack then uses.
		JTextArea details = new JTextArea(trace.toString(), 12, 60);
		details.setEditable(false);
		panel.add(new JScrollPane(details), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton close = new JButton(Messages.translate("Close"));
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Disposing the modal dialog returns control to the code that showed it.
				dispose();
			}
		});
		buttons.add(close);
		panel.add(buttons, BorderLayout.SOUTH);
		setContentPane(panel);
		pack();
	}
}
