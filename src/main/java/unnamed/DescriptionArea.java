package unnamed;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/** A read-only, word-wrapped block of text that reads like a label: a dialog's explanation. */
public class DescriptionArea extends JTextArea {
	public DescriptionArea() {
		setEditable(false);
		setFocusable(false);
		setLineWrap(true);
		setWrapStyleWord(true);
		setOpaque(false);
		setFont(UIManager.getFont("Label.font"));
	}
}
