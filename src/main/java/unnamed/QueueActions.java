/*
 * Wires the queue pane's commands and table behaviour to a QueueView. The constructor installs the
 * row renderer, publishes the thread lines in AppContext, starts a one-second stats timer and
 * opens double-clicked sync rows in the sync dialog. toolBar wraps each command's Runnable in a
 * Swing action. Start and Resume run the view's TransferEngine; Pause and Resume set the enabled
 * flag of the selected rows; the other buttons forward to the SortableTableModel.
 */
package unnamed;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.Timer;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The commands of the queue pane: start, pause and resume the selected rows, stop, remove, move
 * rows, save and load the queue, and open the transfer report.
 */
public final class QueueActions {
	private static final Log log = LogFactory.getLog(QueueActions.class);

	private final QueueView view;

	public QueueActions(final QueueView view) {
		this.view = view;
		// Cells whose column class is QueueItem use ItemRenderer, which expects each cell value to
		// be the whole row object.
		view.table.setDefaultRenderer(QueueItem.class, new ItemRenderer());
		AppContext.getInstance().queueItems = view.threadLines;
		// Speed, totals, thread lines and rows are brought up to date once a second.
		new Timer(1000, new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				view.model.updateStats();
			}
		}).start();
		// A double click on a queued sync opens its settings in the sync dialog.
		view.table.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent e) {
				int row = view.table.rowAtPoint(e.getPoint());
				if (e.getClickCount() == 2 && row >= 0) {
					// The view row is mapped to the model index first, since sorting can order the
					// table differently from model.items.
					QueueItem item = view.model.items.get(view.table.convertRowIndexToModel(row));
					if (item instanceof ConfigOptions) {
						new SyncDialog(AppContext.getInstance().frame, (ConfigOptions) item, true).setVisible(true);
					}
				}
			}
		});
	}

	/** Shows each column of a queue row (AppContext.queueColumnNames). */
	static final class ItemRenderer extends DefaultTableCellRenderer {
		static final String[] DIRECTIONS = { "Download", "Upload", "Site to site", "Local" };

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus,
				int row, int column) {
			QueueItem item = (QueueItem) value;
			String text = "";
			if (item != null) {
				SortableTableModel model = (SortableTableModel) table.getModel();
				long remaining = item.remainingBytes(model);
				double speed = item.speed();
				// Switching on the model column keeps the text right after columns are reordered;
				// any column past 9 shows the row's error.
				switch (table.convertColumnIndexToModel(column)) {
				case 0:
					// A disabled row shows paused whatever its status; statusName shows both new
					// (5) and queued (2) as queued.
					text = !item.enabled ? "paused" : QueueItem.statusName(item.status);
					break;
				case 1:
					// A direction outside 0..3, such as an unset -1, gives an empty cell rather
					// than an index error.
					text = item.getDirection() >= 0 && item.getDirection() < DIRECTIONS.length
							? Messages.translate(DIRECTIONS[item.getDirection()]) : "";
					break;
				case 2:
					text = item.getLabel();
					break;
				case 3:
					text = item.source == null || item.source.isDirectory() ? "" : ComboHistory.formatSize(item.source.getSize());
					break;
				case 4:
					text = Math.round(item.progress(model)) + "%";
					break;
				case 5:
					text = speed > 0 ? ComboHistory.formatSize((long) speed) + "/s" : "";
					break;
				case 6:
					// Elapsed time is estimated from the current speed: 3,000,000 bytes at 100,000
					// bytes per second gives 30 seconds.
					text = speed > 0 ? ComboHistory.formatDuration(item.transferred / speed) : "";
					break;
				case 7:
					// Left blank when the size is unknown (remaining is -1) or no speed is
					// measured yet.
					text = speed > 0 && remaining >= 0 ? ComboHistory.formatDuration(remaining / speed) : "";
					break;
				case 8:
					text = item.source == null ? "" : item.source.getPath();
					break;
				case 9:
					text = item.target == null ? "" : item.target.getPath();
					break;
				default:
					text = item.getError() != null ? item.getError() : "";
				}
			}
			// The computed text, not the row, goes to the base renderer, which keeps its usual
			// selection and focus drawing.
			return super.getTableCellRendererComponent(table, text, selected, focus, row, column);
		}
	}

	public JToolBar toolBar() {
		JToolBar bar = new JToolBar();
		bar.setFloatable(false);
		bar.add(action("Start", new Runnable() {
			public void run() {
				start();
			}
		}));
		bar.add(action("Pause", new Runnable() {
			public void run() {
				// Pause only clears enabled on the selected rows; nothing already running is
				// stopped here.
				setEnabled(false);
			}
		}));
		bar.add(action("Resume", new Runnable() {
			public void run() {
				// Enabling first turns failed rows back to queued, so the start that follows
				// retries them.
				setEnabled(true);
				start();
			}
		}));
		bar.add(action("Stop", new Runnable() {
			public void run() {
				view.transferEngine.stop();
				view.refresh();
			}
		}));
		bar.add(action("Remove", new Runnable() {
			public void run() {
				view.model.deleteItems(view.table.getSelectedRows());
			}
		}));
		bar.add(action("Move Up", new Runnable() {
			public void run() {
				view.model.moveItems(view.table.getSelectedRows(), SortableTableModel.MOVE_UP);
			}
		}));
		bar.add(action("Move Down", new Runnable() {
			public void run() {
				view.model.moveItems(view.table.getSelectedRows(), SortableTableModel.MOVE_DOWN);
			}
		}));
		bar.addSeparator();
		bar.add(action("Save Queue", new Runnable() {
			public void run() {
				saveOrLoad(true);
			}
		}));
		bar.add(action("Load Queue", new Runnable() {
			public void run() {
				saveOrLoad(false);
			}
		}));
		bar.add(action("Transfer Report", new Runnable() {
			public void run() {
				// The log is flushed before getLogFile is checked, so the existence test sees what
				// flushLog wrote.
				view.model.flushLog();
				File report = SortableTableModel.getLogFile();
				if (report != null && report.exists()) {
					Browser.open(report.toURI().toString());
				} else {
					DialogUtils.showMessage(view, Messages.translate("No transfer report yet."), Messages.translate("Transfer Report"),
							JOptionPane.INFORMATION_MESSAGE);
				}
			}
		}));
		return bar;
	}

	/**
	 * The button label is the translated name; the action just runs the given Runnable.
	 */
	private static Action action(String name, final Runnable run) {
		return new AbstractAction(Messages.translate(name)) {
			public void actionPerformed(ActionEvent e) {
				run.run();
			}
		};
	}

	void start() {
		// The engine is started with the thread count from Settings and TransferQueue.DONE; the
		// repaint then shows the new state.
		view.transferEngine.start(Settings.getInstance().getThreadCount(), TransferQueue.DONE);
		view.refresh();
	}

	/** A paused row is not started; a resumed failed row is tried again. */
	void setEnabled(boolean enabled) {
		int[] rows = view.table.getSelectedRows();
		for (int i = 0; i < rows.length; i++) {
			view.model.items.get(rows[i]).enabled = enabled;
		}
		if (enabled) {
			// Only on enable: failed rows among the selection go back to queued, while other
			// statuses are kept.
			view.model.changeStatus(rows, QueueItem.STATUS_FAILED, QueueItem.STATUS_QUEUED);
		}
		// A full data change makes every row render again, so the paused label appears or
		// disappears.
		view.model.fireTableDataChanged();
	}

	void saveOrLoad(boolean save) {
		JFileChooser chooser = new JFileChooser(AppPaths.getConfigDir());
		int answer = save ? chooser.showSaveDialog(view) : chooser.showOpenDialog(view);
		// Cancelling or closing the chooser returns without touching the queue.
		if (answer != JFileChooser.APPROVE_OPTION) {
			return;
		}
		try {
			if (save) {
				view.model.save(FileNode.of(chooser.getSelectedFile()));
			} else {
				view.model.load(FileNode.of(chooser.getSelectedFile()));
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			DialogUtils.showMessage(view, e.getMessage(), Messages.translate("Error"), JOptionPane.ERROR_MESSAGE);
		}
	}
}
