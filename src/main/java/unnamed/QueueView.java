/*
 * Swing panel that builds the queue pane around one SortableTableModel: a FileTable in a scroll
 * pane in the center, a ThreadLinePanel to the east, a column of text labels to the south and the
 * QueueActions toolbar to the north. setRowText lets any thread write into those labels, and
 * refresh repaints the table and thread lines.
 */
package unnamed;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The queue pane: the queue table with the thread lines beside it, and one text row per transfer
 * thread under it.
 */
public class QueueView extends JPanel {
	public final SortableTableModel model;
	public final FileTable table;
	public final ThreadLinePanel threadLines;
	public TransferEngine transferEngine;
	private final JScrollPane scrollPane;
	private final JPanel rowPanel = new JPanel(new java.awt.GridLayout(0, 1));
	private final List<JLabel> rows = new ArrayList<JLabel>();

	public QueueView() {
		super(new BorderLayout());
		model = new SortableTableModel(this);
		table = new FileTable(model);
		transferEngine = new TransferEngine(model);
		scrollPane = new JScrollPane(table);
		threadLines = new ThreadLinePanel();
		add(scrollPane, BorderLayout.CENTER);
		add(threadLines, BorderLayout.EAST);
		add(rowPanel, BorderLayout.SOUTH);
		// Created last because the QueueActions constructor reads model, table, threadLines and
		// transferEngine from this view.
		add(new QueueActions(this).toolBar(), BorderLayout.NORTH);
	}

	public JScrollPane getScrollPane() {
		return scrollPane;
	}

	/** Shows text in the given thread row; row 0 is the heading. */
	public void setRowText(final int row, final String text) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// Missing labels are added up to the requested row, so writing row 3 first also
				// creates rows 0 to 2.
				while (rows.size() <= row) {
					JLabel label = new JLabel(" ");
					rows.add(label);
					rowPanel.add(label);
				}
				rows.get(row).setText(text == null || text.length() == 0 ? " " : text);
				rowPanel.revalidate();
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	public void refresh() {
		table.repaint();
		threadLines.repaint();
	}
}
