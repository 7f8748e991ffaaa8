/*
 * Each insert, remove or style change re-reads the whole text, resets all of it to the plain
 * monospaced attributes, and then, in JAVA_STYLE only, lays a foreground colour over each token
 * TOKENS finds, so every edit costs one pass over the full text.
 */
package unnamed;

import java.awt.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * A text document that colours its text after each change. JAVA_STYLE colours quoted strings,
 * numbers and the words true, false and null, as in JSON; PLAIN_STYLE colours nothing.
 */
public class SyntaxStyledDocument extends DefaultStyledDocument {
	public static final int PLAIN_STYLE = 0;
	public static final int JAVA_STYLE = 1;

	/**
	 * Group 1 is a double-quoted string with backslash escapes that stops at a newline; its
	 * closing quote is optional, so an unfinished string is still coloured. Group 2 is a number
	 * with an optional minus, fraction and exponent, and group 3 the three words. In {"a": -1.5e3,
	 * "b": null} the two keys, -1.5e3 and null match.
	 */
	private static final Pattern TOKENS = Pattern.compile(
			"(\"(?:[^\"\\\\\\n]|\\\\.)*\"?)|(-?\\b\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?\\b)|\\b(true|false|null)\\b");

	private final SimpleAttributeSet plain = new SimpleAttributeSet();
	/**
	 * Entry g - 1 colours regex group g.
	 */
	private final SimpleAttributeSet[] colours = new SimpleAttributeSet[3];
	private int style = PLAIN_STYLE;

	public SyntaxStyledDocument() {
		Color[] c = { new Color(0x00, 0x66, 0x00), new Color(0x00, 0x00, 0xcc), new Color(0x99, 0x00, 0x66) };
		for (int i = 0; i < colours.length; i++) {
			colours[i] = new SimpleAttributeSet();
			StyleConstants.setForeground(colours[i], c[i]);
		}
		StyleConstants.setFontFamily(plain, "Monospaced");
	}

	public void setStyle(int style) {
		this.style = style;
		highlight();
	}

	@Override
	public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
		super.insertString(offset, text, attributes);
		highlight();
	}

	@Override
	public void remove(int offset, int length) throws BadLocationException {
		super.remove(offset, length);
		highlight();
	}

	private void highlight() {
		String text;
		try {
			text = getText(0, getLength());
		} catch (BadLocationException e) {
			// A failed read leaves the attributes as they were.
			return;
		}
		// Replacing the attributes first clears the colours of earlier passes, so switching to
		// PLAIN_STYLE leaves the text uncoloured.
		setCharacterAttributes(0, text.length(), plain, true);
		if (style != JAVA_STYLE) {
			return;
		}
		Matcher m = TOKENS.matcher(text);
		while (m.find()) {
			for (int g = 1; g <= 3; g++) {
				if (m.group(g) != null) {
					// Merging rather than replacing keeps the monospaced family under the colour.
					setCharacterAttributes(m.start(g), m.end(g) - m.start(g), colours[g - 1], false);
				}
			}
		}
	}
}
