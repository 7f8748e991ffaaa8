package unnamed;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/**
 * Sorts the table model by the clicked header column. Clicks near a column edge are ignored so
 * that dragging to resize a column does not trigger a sort.
 */
public final class ColumnSortClickListener extends MouseAdapter {

    private JTableHeader tableHeader;
    private SortState sorter;

    ColumnSortClickListener(JTableHeader tableHeader, SortState sorter){
        this.tableHeader = tableHeader;
        this.sorter = sorter;
    }

    @Override
    public final void mouseClicked(MouseEvent evt) {

        JTable table = ((JTableHeader) evt.getSource()).getTable();
        TableColumnModel colModel = table.getColumnModel();

        //determine what column the user clicked on
        int vColIndex = colModel.getColumnIndexAtX(evt.getX());

        int mColIndex = table.convertColumnIndexToModel(vColIndex);

        //-1 means that the user clicked on an empty column
        if (vColIndex == -1) {
            return;
        }

        //check to see if this was a click, as opposed to a resize action
        Rectangle headerRect = table.getTableHeader().getHeaderRect(vColIndex);
        // Trims 3 pixels from each column edge so only clicks well inside a column sort. Column 0
        // keeps its left edge and loses only the right. A column at x=100 with width 100 sorts on
        // clicks from 103 to 196.
        if (vColIndex == 0) {
            headerRect.width -= 3;
        } else {
            headerRect.grow(-3, 0);
        }
        if (!headerRect.contains(evt.getX(), evt.getY())) {
            return;
        }

        boolean ascending;
        int vindex = vColIndex;
        int mindex = tableHeader.getTable().convertColumnIndexToModel(vindex);
        sorter.select(vindex);
        //stop edit in progress in editable table
        if (tableHeader.getTable().isEditing()) {
            tableHeader.getTable().getCellEditor().stopCellEditing();
        }
        // State 1 sorts descending and any other state ascending. The state is read after
        // select(vindex) has run.
        int sortState = sorter.getSortOrder(vindex);
        if (1 == sortState) {
            ascending = false;
        } else {
            ascending = true;
        }

        SortableTableModel model = (SortableTableModel) tableHeader.getTable().getModel();
        model.startSorting(mindex, ascending);
        // force the header to repaint
        tableHeader.repaint();
    }
}
