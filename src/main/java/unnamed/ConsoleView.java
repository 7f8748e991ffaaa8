package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The console of a remote pane: the commands sent to the site, its replies, and the pane's
 * messages and errors, one a line.
 */
public class ConsoleView extends JPanel implements ConnectionListener {
	private final JTextPane text = new JTextPane();

	public ConsoleView() {
		super(new BorderLayout());
		text.setEditable(false);
		add(new JScrollPane(text), BorderLayout.CENTER);
	}

	public void onCommand(String command) {
		append(command, Color.BLUE);
	}

	public void onResponse(String response) {
		append(response, new Color(0, 128, 0));
	}

	public void onWarning(String message) {
		append(message, new Color(160, 96, 0));
	}

	public void info(String message) {
		append(message, Color.BLACK);
	}

	public void error(String message) {
		append(message, Color.RED);
	}

	public void showError(String message) {
		error(message);
	}

	/** The console's text. */
	public String getText() {
		return text.getText();
	}

	private void append(final String line, final Color color) {
		if (line == null) {
			return;
		}
		Runnable r = new Runnable() {
			@Override
			public void run() {
				SimpleAttributeSet style = new SimpleAttributeSet();
				StyleConstants.setForeground(style, color);
				try {
					text.getDocument().insertString(text.getDocument().getLength(), line + "\n", style);
				} catch (BadLocationException e) {
					return;
				}
				text.setCaretPosition(text.getDocument().getLength());
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}
}
