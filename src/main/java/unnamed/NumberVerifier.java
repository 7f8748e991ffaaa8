package unnamed;

import java.awt.Toolkit;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/** Lets the focus leave a text field only while it holds a whole number (or nothing, when empty is allowed). */
public class NumberVerifier extends InputVerifier {
	private final boolean allowEmpty;

	public NumberVerifier(boolean allowEmpty) {
		this.allowEmpty = allowEmpty;
	}

	@Override
	public boolean verify(JComponent input) {
		String text = ((JTextComponent) input).getText().trim();
		if (text.length() == 0) {
			return allowEmpty;
		}
		try {
			Long.parseLong(text);
			return true;
		} catch (NumberFormatException e) {
			Toolkit.getDefaultToolkit().beep();
			return false;
		}
	}
}
