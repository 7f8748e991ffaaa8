package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTable;

/** Small helpers of the panes: sizes and durations as text, combo box history, table selection. */
public final class ComboHistory {
	private static final int MAX_HISTORY = 20;
	private static final List<String> history = new ArrayList<String>();

	private ComboHistory() {
	}

	/** 1536 gives "1.5KB". */
	public static String formatSize(long bytes) {
		if (bytes < 1024L) {
			return bytes + "B";
		}
		String[] units = { "KB", "MB", "GB", "TB", "PB" };
		double v = bytes;
		int u = -1;
		while (v >= 1024.0D && u < units.length - 1) {
			v /= 1024.0D;
			u++;
		}
		return String.format(java.util.Locale.ROOT, "%.1f%s", v, units[u]);
	}

	/** 3725 seconds give "1:02:05"; under an hour "2:05". */
	public static String formatDuration(double seconds) {
		long s = (long) Math.ceil(seconds);
		long h = s / 3600L;
		long m = (s % 3600L) / 60L;
		long sec = s % 60L;
		if (h > 0L) {
			return String.format(java.util.Locale.ROOT, "%d:%02d:%02d", h, m, sec);
		}
		return String.format(java.util.Locale.ROOT, "%d:%02d", m, sec);
	}

	/** Selects the row and scrolls it into view. */
	public static void selectRow(JTable table, int row) {
		if (table == null || row < 0 || row >= table.getRowCount()) {
			return;
		}
		table.setRowSelectionInterval(row, row);
		table.scrollRectToVisible(table.getCellRect(row, 0, true));
	}

	/** Puts text first in the combo box's list, once. */
	public static void remember(JComboBox combo, String text) {
		if (combo == null || text == null || text.length() == 0) {
			return;
		}
		combo.removeItem(text);
		combo.insertItemAt(text, 0);
		combo.setSelectedIndex(0);
		while (combo.getItemCount() > MAX_HISTORY) {
			combo.removeItemAt(combo.getItemCount() - 1);
		}
	}

	/** Keeps a text in the shared history. */
	public static synchronized void add(String text) {
		if (text == null || text.length() == 0) {
			return;
		}
		history.remove(text);
		history.add(0, text);
		while (history.size() > MAX_HISTORY) {
			history.remove(history.size() - 1);
		}
	}

	/** Gives a tool bar button the flat look of the bar. */
	public static void install(AbstractButton button) {
		if (button == null) {
			return;
		}
		button.setFocusable(false);
		button.setRolloverEnabled(true);
	}
}
