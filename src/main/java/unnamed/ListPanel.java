package unnamed;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

/** A panel that stacks its items top to bottom, left aligned, each at its own height. */
public class ListPanel extends JPanel {
	public ListPanel() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
	}

	public void addItem(Component item) {
		if (item instanceof JComponent) {
			((JComponent) item).setAlignmentX(LEFT_ALIGNMENT);
		}
		item.setMaximumSize(new Dimension(Integer.MAX_VALUE, item.getPreferredSize().height));
		add(item);
	}
}
