/*
 * Serves the Swing rules table straight from ruleSet.rules, so each row count and cell is read
 * from that list at the moment the table asks for it. Column headings and status words go through
 * Messages.translate, and every column reports String as its type. removeRow removes a rule from
 * the list and then tells listeners.
 */
package unnamed;

import java.text.SimpleDateFormat;

import javax.swing.table.AbstractTableModel;

import unnamed.LifecycleRuleSet.LifecycleRule;

import org.jets3t.service.model.LifecycleConfig.TimeEvent;
import org.jets3t.service.model.LifecycleConfig.Transition;

/**
 * The rows of the lifecycle rules table: row i is rule i of the rule set, shown as its id, prefix,
 * status, expiration and transition.
 */
@SuppressWarnings("serial")
public final class LifecycleTableModel extends AbstractTableModel {
  static final String[] COL_NAMES = { "ID", "Prefix", "Status", "Expiration", "Transition" };

  LifecycleRuleSet ruleSet = new LifecycleRuleSet();

  public int getRowCount() {
    return ruleSet.rules.size();
  }

  public int getColumnCount() {
    return COL_NAMES.length;
  }

  @Override
  public String getColumnName(final int column) {
    return Messages.translate(COL_NAMES[column]);
  }

  @Override
  public Class<?> getColumnClass(final int column) {
    return String.class;
  }

  LifecycleRule getRule(final int row) {
    return ruleSet.rules.get(row);
  }

  public Object getValueAt(final int row, final int column) {
    LifecycleRule rule = getRule(row);
    switch (column) {
    case 0:
      return rule.getId();
    case 1:
      return rule.getPrefix();
    case 2:
      // A null enabled flag shows as Disabled, since only Boolean.TRUE counts.
      return Messages.translate(Boolean.TRUE.equals(rule.getEnabled()) ? "Enabled" : "Disabled");
    case 3:
      return describe(rule.getExpiration());
    default:
      // Column 4 and any higher index land here.
      Transition t = rule.getTransition();
      // Example: a 30-day transition to GLACIER shows as "30 days → Glacier", with the words
      // before translation.
      return t == null ? "" : describe(t) + " \u2192 " + NameFormat.decode(t.getStorageClass());
    }
  }

  /** "30 days" or "on 2030-01-31"; empty for none. */
  static String describe(final TimeEvent event) {
    if (event == null) {
      return "";
    }
    // A set date wins over the day count.
    if (event.getDate() != null) {
      SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
      // UTC keeps the shown day from moving with the local time zone.
      f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
      return Messages.translate("on") + " " + f.format(event.getDate());
    }
    return event.getDays() + " " + Messages.translate("days");
  }

  public void removeRow(final int row) {
    // An out-of-range row throws here, before any event fires.
    ruleSet.rules.remove(row);
    fireTableRowsDeleted(row, row);
  }
}
