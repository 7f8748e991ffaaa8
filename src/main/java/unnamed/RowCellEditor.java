package unnamed;

import java.awt.Component;
import java.awt.event.FocusListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Edits the name of a file in place. It starts only when asked (Rename), never on a click, and
 * ends when the field loses the focus for good (the focus listener given).
 */
public class RowCellEditor extends DefaultCellEditor {
	private final JTextField field;

	public RowCellEditor(FileTable table, FocusListener focusListener) {
		super(new JTextField());
		field = (JTextField) getComponent();
		field.addFocusListener(focusListener);
		setClickCountToStart(Integer.MAX_VALUE);
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean selected, int row, int column) {
		super.getTableCellEditorComponent(table, value, selected, row, column);
		String name = value instanceof FileEntry ? ((FileEntry) value).getName() : "";
		field.setText(name);
		int dot = name.lastIndexOf('.');
		field.select(0, dot > 0 ? dot : name.length());
		return field;
	}
}
