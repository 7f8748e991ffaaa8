/*
 * A JList that stands in for the owner's file table. It shows the table model's list model and
 * forwards hit-testing, cell bounds, selected value, repaint, drag and transfer handling to the
 * table, so code written for a list works on the table's rows.
 */
package unnamed;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.TransferHandler;

final class FileList extends JList {
    private FileTable table;
    private FileBrowserPanel owner;

    /**
     * The table is read from the owner here, so the owner's table must already exist. These fields
     * are still unset while the JList constructor runs, which is why the overrides check table for
     * null.
     */
    FileList(FileBrowserPanel owner, ListModel listModel) {
        super(listModel);
        this.owner = owner;
        this.table = owner.fileTable;
    }

    @Override
    public final int locationToIndex(Point location) {
        return table.rowAtPoint(location);
    }

    /**
     * Uses column 0's cell rectangles for both rows and returns their union.
     */
    @Override
    public final Rectangle getCellBounds(int index0, int index1) {
        Rectangle rect1 = table.getCellRect(index0, 0, false);
        Rectangle rect2 = table.getCellRect(index1, 0, false);

        return rect1.union(rect2);
    }

    @Override
    public final Object getSelectedValue() {
        return table.getValueAt(table.getSelectedRow(), 0);
    }

    @Override
    public final Component add(Component component) {
        // Text fields, such as an inline editor, are placed on the table instead of the list.
        if (component instanceof JTextField) {
            return table.add(component);
        }

        return super.add(component);
    }

    @Override
    public final void repaint() {
        if (table != null) {
            table.repaint();
        }
    }

    @Override
    public final TransferHandler getTransferHandler() {
        if (table != null) {
            return table.getTransferHandler();
        }

        return super.getTransferHandler();
    }

    @Override
    public final void setTransferHandler(TransferHandler transferHandler) {
        if (table != null) {
            table.setTransferHandler(transferHandler);

            return;
        }

        super.setTransferHandler(transferHandler);
    }

    @Override
    public final boolean getDragEnabled() {
        if (table != null) {
            return table.getDragEnabled();
        }

        return super.getDragEnabled();
    }

    @Override
    public final void setDragEnabled(boolean value) {
        if (table != null) {
            table.setDragEnabled(value);

            return;
        }

        super.setDragEnabled(value);
    }
}
