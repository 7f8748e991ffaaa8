package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import dalrinex.ui.MainContainer;

/**
 * A file pane of the main window: the folder combo, a filter field and a tool bar over the file
 * table, and a status line. It holds the actions on the selection (go up, refresh, new folder,
 * rename, delete, folder size, shell, transfer to the other pane, bookmarks), the column chooser
 * and drag and drop between panes; the folder itself is shown by the subclass.
 */
public abstract class FilePane extends JPanel implements Callback {
	protected static final Log LOG = LogFactory.getLog(FilePane.class);

	protected final MainContainer window;
	public FileTable fileTable;
	protected JComboBox pathCombo;
	protected final ListSelectionModel listSelection = new DefaultListSelectionModel();
	protected final JLabel statusLabel = new JLabel(" ");
	/** The selected entries, each its own key, rebuilt by updateButtons. */
	protected final Map selectedEntries = new LinkedHashMap();
	protected TableCellEditor cellEditorState;
	protected boolean remoteMode = false;
	/** The column chooser, filled by buildColumnMenu. */
	protected final JPopupMenu popupMenu = new JPopupMenu();
	protected int lastClickRow = -1;
	protected int firstSelectedRow = -1;
	protected long lastClickTime = 0L;
	protected final JTextField filterField = new JTextField(8);
	private String filterText = "";
	private TableColumnModel columns;
	private final TableColumn[] allColumns = new TableColumn[BaseTableModel.COLUMN_NAMES.length];
	private ConnectionSettings host;
	private final JToolBar toolBar = new JToolBar();

	private final Action backAction = new PaneAction("Go Up", KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "up") {
		public void actionPerformed(ActionEvent e) {
			goUpDirectory();
		}
	};
	private final Action bookmarkAction = new PaneAction("Bookmarks",
			KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.CTRL_DOWN_MASK), "bookmarks") {
		public void actionPerformed(ActionEvent e) {
			JPopupMenu menu = new JPopupMenu();
			fillBookmarkMenu(menu);
			menu.show(fileTable, 0, 0);
		}
	};
	private final Action newFolderAction = new PaneAction("New Folder", KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0), "new_folder") {
		public void actionPerformed(ActionEvent e) {
			createNewFolder();
		}
	};
	final Action refreshAction = new PaneAction("Refresh", KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh") {
		public void actionPerformed(ActionEvent e) {
			refreshPath();
		}
	};
	final Action renameAction = new PaneAction("Rename", KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "rename") {
		public void actionPerformed(ActionEvent e) {
			int row = fileTable.getSelectedRow();
			if (row > 0 && fileTable.getSelectedRowCount() == 1) {
				fileTable.editCellAt(row, fileTable.convertColumnIndexToView(BaseTableModel.NAME));
				Component editor = fileTable.getEditorComponent();
				if (editor != null) {
					editor.requestFocusInWindow();
				}
			}
		}
	};
	final Action deleteAction = new PaneAction("Delete", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete") {
		public void actionPerformed(ActionEvent e) {
			updateButtons();
			if (selectedEntries.isEmpty()) {
				return;
			}
			if (DialogUtils.chooseOption(FilePane.this, Messages.translate("Delete the selected items") + " ("
					+ selectedEntries.size() + ")?", Messages.translate("Confirm"), 0) == 0) {
				deleteSelected();
			}
		}
	};
	final Action folderSizeAction = new PaneAction("Folder Size", null, "folder_size") {
		public void actionPerformed(ActionEvent e) {
			updateButtons();
			showDiskStatus();
		}
	};
	final Action shellAction = new PaneAction("Open Shell", null, "shell") {
		public void actionPerformed(ActionEvent e) {
			openShell();
		}
	};
	final Action transferAction = new PaneAction("Transfer", KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0), "transfer") {
		public void actionPerformed(ActionEvent e) {
			transfer();
		}
	};

	public FilePane(MainContainer window) {
		super(new BorderLayout());
		this.window = window;
		filterField.setToolTipText(Messages.translate("Filter"));
		filterField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				filterChanged();
			}

			public void removeUpdate(DocumentEvent e) {
				filterChanged();
			}

			public void changedUpdate(DocumentEvent e) {
				filterChanged();
			}
		});
		filterField.addMouseListener(new ComboPopupListener(filterField));
	}

	private abstract class PaneAction extends AbstractAction {
		PaneAction(String name, KeyStroke key, String command) {
			super(Messages.translate(name));
			putValue(ACCELERATOR_KEY, key);
			putValue(ACTION_COMMAND_KEY, command);
			putValue(SHORT_DESCRIPTION, Messages.translate(name));
		}
	}

	// The folder the pane shows, and what it does with it; the subclass decides.

	public abstract FileEntry getCurrentEntry();

	protected void openUrl(String url) {
	}

	public void reloadPath() {
	}

	protected void deleteSelected() {
	}

	protected void renameEntry(FileEntry entry, String newName, boolean isDownload) {
	}

	protected void showDiskStatus() {
	}

	protected void openShell() {
	}

	protected void createNewFolder() {
	}

	protected void goUpDirectory() {
	}

	protected boolean canGoUp() {
		return false;
	}

	public boolean isLocalOnly() {
		return false;
	}

	public ConnectionSettings getCurrentHost() {
		return host;
	}

	public boolean isSelectionRestricted() {
		return false;
	}

	public Comparator getComparator() {
		return null;
	}

	public void onEnterPressed() {
	}

	public void openRow(int index) {
	}

	public void refreshPath() {
	}

	/** Rebuilds selectedEntries from the table's selected rows. */
	public void updateButtons() {
		selectedEntries.clear();
		for (FileEntry entry : getSelectedEntries()) {
			selectedEntries.put(entry, entry);
		}
	}

	/** Whether the pane shows a site's files. */
	public boolean isRemote() {
		return remoteMode;
	}

	/** Callback: the path of the folder shown, or null. */
	public String getPath() {
		FileEntry entry = getCurrentEntry();
		return entry == null ? null : entry.getPath();
	}

	/** Callback: an error of the pane's work, shown to the user. */
	public void error(String message) {
		LOG.error(message);
		DialogUtils.showMessage(this, message, Messages.translate("Error"), 0);
	}

	public Action getBackAction() {
		return backAction;
	}

	public Action getBookmarkAction() {
		return bookmarkAction;
	}

	public Action getNewFolderAction() {
		return newFolderAction;
	}

	/** The entries of the selected rows, without the parent row. */
	public List<FileEntry> getSelectedEntries() {
		List<FileEntry> entries = new ArrayList<FileEntry>();
		if (fileTable != null) {
			int[] rows = fileTable.getSelectedRows();
			for (int i = 0; i < rows.length; i++) {
				Object value = fileTable.getValueAt(rows[i], 0);
				if (value instanceof FileEntry) {
					entries.add((FileEntry) value);
				}
			}
		}
		return entries;
	}

	/** Shows only the entries whose names hold text (ignoring case); empty shows all. */
	public void setFilterText(String text) {
		filterText = text == null ? "" : text;
		if (!filterField.getText().equals(filterText)) {
			filterField.setText(filterText);
		}
	}

	private void filterChanged() {
		String text = filterField.getText();
		if (!text.equals(filterText)) {
			filterText = text;
			firePropertyChange("fileFilterChanged", null, text);
		}
	}

	/** Whether a name passes the filter text. */
	public boolean acceptsPath(String name) {
		return filterText.length() == 0 || name.toLowerCase().contains(filterText.toLowerCase());
	}

	/** Sets up the table: its key bindings, the row pop-up menu and drag and drop. */
	public void installFileTable(FileTable table) {
		table.setDragEnabled(!java.awt.GraphicsEnvironment.isHeadless());
		table.setTransferHandler(new PaneTransferHandler(this));
		table.setFillsViewportHeight(true);
		Action[] actions = { refreshAction, renameAction, deleteAction, newFolderAction, transferAction };
		for (Action a : actions) {
			table.getInputMap(JComponent.WHEN_FOCUSED).put((KeyStroke) a.getValue(Action.ACCELERATOR_KEY),
					a.getValue(Action.ACTION_COMMAND_KEY));
			table.getActionMap().put(a.getValue(Action.ACTION_COMMAND_KEY), a);
		}
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "open");
		table.getActionMap().put("open", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onEnterPressed();
			}
		});
	}

	/** The columns of a file table: name, size, type, modified, permissions. */
	public TableColumnModel buildColumns() {
		TableColumnModel model = new DefaultTableColumnModel();
		int[] widths = { 220, 80, 70, 140, 90 };
		for (int i = 0; i < BaseTableModel.COLUMN_NAMES.length; i++) {
			TableColumn column = new TableColumn(i, widths[i]);
			column.setHeaderValue(Messages.translate(BaseTableModel.COLUMN_NAMES[i]));
			model.addColumn(column);
		}
		return model;
	}

	/** The pane's own columns, made once. */
	public TableColumnModel getColumnSetOrCreate() {
		if (columns == null) {
			columns = buildColumns();
			for (int i = 0; i < allColumns.length; i++) {
				allColumns[i] = columns.getColumn(i);
			}
		}
		return columns;
	}

	/** Fills the column chooser: one check item per column; the name column always stays. */
	public void buildColumnMenu() {
		popupMenu.removeAll();
		final TableColumnModel model = getColumnSetOrCreate();
		for (int i = 1; i < allColumns.length; i++) {
			final TableColumn column = allColumns[i];
			boolean shown = false;
			for (int k = 0; k < model.getColumnCount(); k++) {
				shown |= model.getColumn(k) == column;
			}
			final JCheckBoxMenuItem item = new JCheckBoxMenuItem(String.valueOf(column.getHeaderValue()), shown);
			item.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setColumnShown(column.getModelIndex(), item.isSelected());
				}
			});
			popupMenu.add(item);
		}
	}

	/** Shows or hides the column of the model index, keeping the columns in model order. */
	public void setColumnShown(int modelIndex, boolean shown) {
		TableColumnModel model = getColumnSetOrCreate();
		TableColumn column = allColumns[modelIndex];
		int at = -1;
		for (int k = 0; k < model.getColumnCount(); k++) {
			if (model.getColumn(k) == column) {
				at = k;
			}
		}
		if (!shown && at >= 0) {
			model.removeColumn(column);
		} else if (shown && at < 0) {
			model.addColumn(column);
			int to = 0;
			while (to < model.getColumnCount() - 1 && model.getColumn(to).getModelIndex() < modelIndex) {
				to++;
			}
			model.moveColumn(model.getColumnCount() - 1, to);
		}
	}

	/** Lays the pane out: the folder combo, filter and tool bar above the table, the status line below. */
	public void buildLayout() {
		toolBar.setFloatable(false);
		toolBar.add(backAction);
		toolBar.add(refreshAction);
		toolBar.add(newFolderAction);
		toolBar.add(renameAction);
		toolBar.add(deleteAction);
		toolBar.add(folderSizeAction);
		toolBar.add(shellAction);
		toolBar.add(transferAction);
		JPanel pathPanel = new JPanel(new BorderLayout(4, 0));
		pathPanel.add(pathCombo, BorderLayout.CENTER);
		pathPanel.add(filterField, BorderLayout.EAST);
		JPanel top = new JPanel(new BorderLayout());
		top.add(toolBar, BorderLayout.NORTH);
		top.add(pathPanel, BorderLayout.SOUTH);
		JScrollPane scroll = new JScrollPane(fileTable);
		scroll.getViewport().setBackground(Settings.getInstance().getTableBackground());
		statusLabel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		add(top, BorderLayout.NORTH);
		add(scroll, BorderLayout.CENTER);
		add(statusLabel, BorderLayout.SOUTH);
	}

	/** The pop-up menu of the file table's rows. */
	public void showFileMenu(Component component, int x, int y) {
		JPopupMenu menu = new JPopupMenu();
		Action[] actions = { transferAction, null, refreshAction, newFolderAction, renameAction, deleteAction,
				folderSizeAction, shellAction };
		for (Action a : actions) {
			if (a == null) {
				menu.addSeparator();
			} else {
				menu.add(a);
			}
		}
		menu.show(component, x, y);
	}

	/** Common work when the folder changed: the selection is forgotten and going up enabled as possible. */
	public void processDirectoryChange(PropertyChangeEvent e) {
		selectedEntries.clear();
		backAction.setEnabled(getCurrentEntry() != null && canGoUp());
	}

	/** Called before the folder shown changes from oldEntry to newEntry: a running name edit is dropped. */
	public void beforeDirectoryChange(FileEntry oldEntry, FileEntry newEntry) {
		if (fileTable != null && fileTable.isEditing()) {
			fileTable.getCellEditor().cancelCellEditing();
		}
	}

	/** The side (this computer or a site) the pane shows. */
	public void setHost(ConnectionSettings host) {
		this.host = host;
	}

	/** Opens a local file with the desktop's program for it. */
	public void openSelected(FileEntry entry, boolean edit) {
		File file = entry.getFile();
		if (file == null) {
			return;
		}
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(edit ? Desktop.Action.EDIT : Desktop.Action.OPEN)) {
				if (edit) {
					Desktop.getDesktop().edit(file);
				} else {
					Desktop.getDesktop().open(file);
				}
			} else {
				new ProcessBuilder("xdg-open", file.getPath()).start();
			}
		} catch (Exception e) {
			error(Messages.translate("Failed to open") + " " + file.getPath() + ": " + e.getMessage());
		}
	}

	public void openEntry(FileEntry entry) {
		openSelected(entry, false);
	}

	/** Opens the entry for editing. */
	public void editFile(FileEntry entry) {
		openSelected(entry, true);
	}

	/** Shows the entry to the user (opens it); a missing entry shows nothing. */
	public void showEntry(FileEntry entry) {
		if (entry != null) {
			openEntry(entry);
		}
	}

	/** Asks before transferring the selection to the other pane's folder; queueOnly only queues it. */
	public void transferDialog(boolean move, boolean queueOnly) {
		List<FileEntry> entries = getSelectedEntries();
		FileEntry target = currentEntryOf(window == null ? null : window.getOtherPane(this));
		if (entries.isEmpty() || target == null) {
			return;
		}
		QueueDialog dialog = new QueueDialog(AppContext.getInstance().frame, true, Messages.translate("Transfer"),
				Messages.translate("Transfer") + " " + entries.size() + " " + Messages.translate("items to"), new Object[0],
				target.getPath(), false);
		dialog.setQueueVisible(!queueOnly);
		DialogUtils.showModal(dialog, this);
		if (dialog.result != JOptionPane.CANCEL_OPTION && dialog.queueName.trim().length() > 0) {
			FileEntry to = target.isRemote() ? RemoteFile.child((RemoteFile) target, dialog.queueName.trim())
					: FileEntry.of(new File(dialog.queueName.trim()));
			new TransferQueue((Callback) window.getOtherPane(this)).transfer(entries.toArray(new FileEntry[entries.size()]),
					this, to, move, queueOnly || dialog.result == QueueDialog.QUEUE);
		}
	}

	/** Transfers the selection into the other pane's folder through the queue. */
	public void transfer() {
		transfer(getSelectedEntries(), false, false);
	}

	void transfer(List<FileEntry> entries, boolean move, boolean queueOnly) {
		Object other = window == null ? null : window.getOtherPane(this);
		FileEntry target = currentEntryOf(other);
		if (entries.isEmpty() || target == null) {
			return;
		}
		new TransferQueue((Callback) other).transfer(entries.toArray(new FileEntry[entries.size()]), this, target, move, queueOnly);
	}

	/** The folder a pane (a FilePane or a remote pane) shows, or null. */
	static FileEntry currentEntryOf(Object pane) {
		if (pane instanceof BucketSource) {
			return ((BucketSource) pane).currentAccount;
		}
		if (pane instanceof FilePane) {
			return ((FilePane) pane).getCurrentEntry();
		}
		return null;
	}

	/** Adds the bookmarked sites to menu; choosing one opens it in the remote pane. */
	public void fillBookmarkMenu(JPopupMenu menu) {
		BookmarkStore store = BookmarkStore.getInstance();
		if (store.password == null) {
			store.tryUnlock(false);
		}
		final List<SiteNode> nodes = new ArrayList<SiteNode>();
		store.visit(new SiteVisitor() {
			public boolean visit(SiteFolder folder, SiteNode node) {
				nodes.add(node);
				return false;
			}
		});
		if (nodes.isEmpty()) {
			JMenuItem none = new JMenuItem(Messages.translate("No bookmarks"));
			none.setEnabled(false);
			menu.add(none);
		}
		for (final SiteNode node : nodes) {
			menu.add(new AbstractAction(node.getName()) {
				public void actionPerformed(ActionEvent e) {
					BucketSource pane = AppContext.getSession();
					if (pane != null) {
						CacheMeta site = CacheMeta.create();
						site.loadFrom(node);
						pane.openRemote(RemoteFile.create(site, site.path), site.path.trim().length() == 0);
					}
				}
			});
		}
	}

	/** Connects the remote pane to the site of info and shows its path (the home folder when none). */
	public static void openConnection(BucketSource pane, ConnectionInfo info) {
		CacheMeta site = CacheMeta.of(info);
		if (site.getName().length() == 0) {
			site.setName(site.getHost());
		}
		boolean home = info.path == null || info.path.trim().length() == 0;
		pane.openRemote(Account.create(site, home ? "/" : info.path.trim()), home);
	}

	/**
	 * Drags the selected entries out of a pane; a drop of entries from another pane, or of files
	 * from the desktop, transfers them into the folder the pane shows.
	 */
	public static class PaneTransferHandler extends TransferHandler {
		static final DataFlavor ENTRIES = new DataFlavor(Selection.class, "File entries");
		private final Callback pane;

		public PaneTransferHandler(Callback pane) {
			this.pane = pane;
		}

		@Override
		public int getSourceActions(JComponent c) {
			return COPY;
		}

		@Override
		protected Transferable createTransferable(JComponent c) {
			List<FileEntry> entries = new ArrayList<FileEntry>();
			JTable table = (JTable) c;
			int[] rows = table.getSelectedRows();
			for (int i = 0; i < rows.length; i++) {
				Object value = table.getValueAt(rows[i], 0);
				if (value instanceof FileEntry) {
					entries.add((FileEntry) value);
				}
			}
			return entries.isEmpty() ? null : new Selection(pane, entries);
		}

		@Override
		public boolean canImport(TransferSupport support) {
			if (currentEntryOf(pane) == null) {
				return false;
			}
			if (support.isDataFlavorSupported(ENTRIES)) {
				try {
					return ((Selection) support.getTransferable().getTransferData(ENTRIES)).source != pane;
				} catch (Exception e) {
					return true;
				}
			}
			return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
		}

		@Override
		public boolean importData(TransferSupport support) {
			if (!canImport(support)) {
				return false;
			}
			try {
				Transferable t = support.getTransferable();
				Callback source = null;
				List<FileEntry> entries = new ArrayList<FileEntry>();
				if (t.isDataFlavorSupported(ENTRIES)) {
					Selection selection = (Selection) t.getTransferData(ENTRIES);
					source = selection.source;
					entries.addAll(selection.entries);
				} else {
					for (Object file : (List) t.getTransferData(DataFlavor.javaFileListFlavor)) {
						entries.add(FileEntry.of((File) file));
					}
				}
				new TransferQueue(pane).transfer(entries.toArray(new FileEntry[entries.size()]), source,
						currentEntryOf(pane), false, false);
				return true;
			} catch (Exception e) {
				LOG.error("Drop failed: " + e.getMessage(), e);
				return false;
			}
		}
	}

	/** The entries dragged out of a pane; local files also as a file list for other programs. */
	static final class Selection implements Transferable {
		final Callback source;
		final List<FileEntry> entries;

		Selection(Callback source, List<FileEntry> entries) {
			this.source = source;
			this.entries = entries;
		}

		private boolean local() {
			for (FileEntry entry : entries) {
				if (entry.isRemote() || entry.isArchive()) {
					return false;
				}
			}
			return true;
		}

		public DataFlavor[] getTransferDataFlavors() {
			return local() ? new DataFlavor[] { PaneTransferHandler.ENTRIES, DataFlavor.javaFileListFlavor }
					: new DataFlavor[] { PaneTransferHandler.ENTRIES };
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			for (DataFlavor f : getTransferDataFlavors()) {
				if (f.equals(flavor)) {
					return true;
				}
			}
			return false;
		}

		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
			if (flavor.equals(PaneTransferHandler.ENTRIES)) {
				return this;
			}
			if (flavor.equals(DataFlavor.javaFileListFlavor) && local()) {
				List<File> files = new ArrayList<File>();
				for (FileEntry entry : entries) {
					files.add(entry.getFile());
				}
				return files;
			}
			throw new UnsupportedFlavorException(flavor);
		}
	}
}
