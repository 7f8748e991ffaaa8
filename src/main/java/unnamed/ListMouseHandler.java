package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * The mouse on a pane's file table, through its list view: a double click opens the row (the
 * parent row goes up), the pop-up click shows the pane's menu for the row.
 */
public class ListMouseHandler extends MouseAdapter {
	private final FileList list;

	public ListMouseHandler(FileList list) {
		this.list = list;
	}

	private FilePane pane(MouseEvent e) {
		return (FilePane) SwingUtilities.getAncestorOfClass(FilePane.class, (JComponent) e.getSource());
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		FilePane pane = pane(e);
		int row = list.locationToIndex(e.getPoint());
		if (pane != null && row >= 0 && e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
			pane.openRow(row);
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		popup(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		popup(e);
	}

	private void popup(MouseEvent e) {
		FilePane pane = pane(e);
		if (pane == null || !Browser.isPopupTrigger(e)) {
			return;
		}
		int row = list.locationToIndex(e.getPoint());
		if (row >= 0 && !list.isSelectedIndex(row)) {
			list.setSelectedIndex(row);
		}
		pane.showFileMenu(e.getComponent(), e.getX(), e.getY());
	}
}
