/*
 * Uses the default cell look, then greys the text of rules whose enabled flag is not TRUE and
 * shows the cell's text as a tooltip.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/** Draws the cells of the lifecycle rules table; a disabled rule's row is greyed. */
@SuppressWarnings("serial")
public final class RuleCellRenderer extends DefaultTableCellRenderer {
  @Override
  public Component getTableCellRendererComponent(final JTable table, final Object value,
      final boolean selected, final boolean focused, final int row, final int column) {
    super.getTableCellRendererComponent(table, value, selected, focused, row, column);
    boolean enabled = true;
    if (table.getModel() instanceof LifecycleTableModel) {
      LifecycleTableModel model = (LifecycleTableModel) table.getModel();
      // The view row is converted to the model row so that sorting reads the right rule, and a
      // null enabled value counts as disabled.
      enabled = Boolean.TRUE.equals(model.getRule(table.convertRowIndexToModel(row)).getEnabled());
    }
    // Selected rows keep the selection colours.
    if (!selected) {
      setForeground(enabled ? table.getForeground() : Color.gray);
    }
    // Null or empty cells get no tooltip.
    setToolTipText(value == null || value.toString().length() == 0 ? null : value.toString());
    return this;
  }
}
