/*
 * Builds one editable list panel. The given items seed a DefaultListModel that a JList shows. Add,
 * or Enter in the text field, appends the trimmed text, and Remove deletes the selected rows.
 * getFilters copies the model's current entries. The model is the only state, shared by both
 * listeners and getFilters.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * One editable filter list of the filters dialog: the description above, the entries (under the
 * column header, when there is one), and a field with Add and Remove below.
 */
public class FilterPanel extends JPanel {
	private final DefaultListModel model = new DefaultListModel();
	private final JList list = new JList(model);
	private final JTextField field = new JTextField();

	public FilterPanel(List items, String columnHeader, String description) {
		super(new BorderLayout(4, 4));
		setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		// Items are added as they stand, so duplicates passed in remain; only typed text is
		// checked against the list.
		for (Object item : items) {
			model.addElement(item);
		}
		// The html wrapper lets a long description wrap across lines.
		add(new JLabel("<html>" + description + "</html>"), BorderLayout.NORTH);
		JScrollPane scroll = new JScrollPane(list);
		if (columnHeader != null) {
			scroll.setColumnHeaderView(new JLabel(columnHeader));
		}
		add(scroll, BorderLayout.CENTER);
		JPanel edit = new JPanel(new BorderLayout(4, 0));
		edit.add(field, BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		JButton addButton = new JButton(Messages.translate("Add"));
		JButton removeButton = new JButton(Messages.translate("Remove"));
		buttons.add(addButton);
		buttons.add(removeButton);
		edit.add(buttons, BorderLayout.EAST);
		add(edit, BorderLayout.SOUTH);
		ActionListener adder = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String text = field.getText().trim();
				// Blank or already-listed text is not added, but the field is cleared either way;
				// contains uses equals, so "TXT" and "txt" can both be listed.
				if (text.length() > 0 && !model.contains(text)) {
					model.addElement(text);
				}
				field.setText("");
			}
		};
		addButton.addActionListener(adder);
		field.addActionListener(adder);
		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int[] rows = list.getSelectedIndices();
				// Selected indices come in ascending order, so removing from the last keeps
				// earlier ones valid: with {1,3}, removing 1 first would shift row 3 to 2.
				for (int i = rows.length - 1; i >= 0; i--) {
					model.remove(rows[i]);
				}
			}
		});
	}

	/** The entries as they stand. */
	public List getFilters() {
		// A fresh list each call, so later edits in the panel do not change a list already
		// returned.
		List filters = new ArrayList();
		for (int i = 0; i < model.size(); i++) {
			filters.add(model.get(i));
		}
		return filters;
	}
}
