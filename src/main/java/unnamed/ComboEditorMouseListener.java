package unnamed;

import javax.swing.text.JTextComponent;

/** The Cut, Copy, Paste and Select All menu of a text field (ComboPopupListener). */
public class ComboEditorMouseListener extends ComboPopupListener {

	public ComboEditorMouseListener(JTextComponent text) {
		super(text);
	}
}
