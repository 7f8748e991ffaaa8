package unnamed;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

/**
 * Makes a label a link: a hand cursor over it and a click opens url in the web browser. Style 1
 * underlines the text while the mouse is over it.
 */
public class LinkMouseListener extends MouseAdapter {
	private final JLabel label;
	private final int style;
	private final String url;
	private String text;

	public LinkMouseListener(JLabel label, int style, String url) {
		this.label = label;
		this.style = style;
		this.url = url;
		label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		Browser.open(url);
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		if (style == 1) {
			text = label.getText();
			label.setText("<html><u>" + text + "</u></html>");
		}
	}

	@Override
	public void mouseExited(MouseEvent e) {
		if (style == 1 && text != null) {
			label.setText(text);
		}
	}
}
