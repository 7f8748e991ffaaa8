/*
 * Turns a remote site into a browsable pane. The pane builds its table, path box, command line and
 * actions, then hands connecting, listing, moves, deletes and raw commands to its
 * FileBrowserModel. Every change to the model's list calls listChanged, which reselects the entry
 * named by lastAccount and updates the status line. changeAccount(RemoteFile) asks the model to
 * start a folder change, while changeAccount(RemoteFile, boolean) records the folder shown, tells
 * the pane's listeners and refreshes the path box. The connected flag, set only through
 * setConnected, decides which actions are enabled.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import dalrinex.ui.MainContainer;

/**
 * A remote file pane: the callback of the sessions it opens, with the list model of its files.
 * Its table shows the parent folder ("..") in row 0 and the model's folders and files after it;
 * its console shows the session's commands and replies and takes raw commands.
 */
public class BucketSource extends FilePane {
	/** Folders and files by name, ignoring case. */
	static final Comparator BY_NAME = new Comparator() {
		@Override
		public int compare(Object a, Object b) {
			// Compares names case-insensitively, so "Readme" and "README" compare as equal; both
			// arguments must be FileEntry objects or the cast throws.
			return ((FileEntry) a).getName().compareToIgnoreCase(((FileEntry) b).getName());
		}
	};

	/**
	 * Created in the constructor and registered as this pane's property listener, so the
	 * directoryChanged events sent by notifyChange reach it.
	 */
	public FileBrowserModel browserModel;
	/** The folder shown. */
	public FileEntry currentAccount;
	/** The entry to select once the folder is listed again. */
	public RemoteFile lastAccount;
	public QueueView queue;
	public final TransferQueue transferQueue = new TransferQueue(this);
	/**
	 * The constructor makes this the application-wide console, so the last BucketSource created
	 * owns it.
	 */
	public ConsoleView console = new ConsoleView();
	/**
	 * Written only by setConnected, which also enables or disables the actions that need a
	 * session.
	 */
	private boolean connected;

	/**
	 * Adds a ".." row in front of the model's entries, so table rows are one higher than list
	 * indexes.
	 */
	final RemoteTableModel tableModel;
	final JTextField commandField = new JTextField();
	/**
	 * Filled in the constructor; setConnected enables these only while the folder shown is on a
	 * WebDAV site.
	 */
	final List<Action> webDavActions = new ArrayList<Action>();
	/**
	 * Offered only in the pop-up menu, after a separator, and never on the tool bar.
	 */
	final List<Action> bucketActions = BucketActions.create(this);

	/**
	 * Each action runs its Runnable through action(), which translates the label.
	 */
	final Action disconnectAction = action("Disconnect", new Runnable() {
		public void run() {
			disconnect();
		}
	});
	final Action queueAction = action("Queue", new Runnable() {
		public void run() {
			transfer(getSelectedEntries(), false, true);
		}
	});
	final Action moveAction = action("Rename / Move", new Runnable() {
		public void run() {
			rename();
		}
	});
	final Action deleteNowAction = action("Delete", new Runnable() {
		public void run() {
			browserModel.deleteSelected();
		}
	});
	final Action chmodAction = action("CHMOD", new Runnable() {
		public void run() {
			chmod();
		}
	});
	final Action propertiesAction = action("Properties", new Runnable() {
		public void run() {
			showProperties();
		}
	});
	final Action rawListingAction = action("Raw Listing", new Runnable() {
		public void run() {
			// Does nothing until a folder is shown.
			if (currentAccount != null) {
				browserModel.rawListing((RemoteFile) currentAccount);
			}
		}
	});

	public BucketSource(MainContainer window) {
		super(window);
		// Marks the pane as the remote side for the FilePane base.
		remoteMode = true;
		queue = AppContext.getInstance().queueView;
		AppContext.getInstance().console = console;
		browserModel = new FileBrowserModel(this, BY_NAME);
		addPropertyChangeListener(browserModel);
		// Every kind of list change, whether added, removed or changed, goes through listChanged.
		browserModel.addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) {
				listChanged();
			}

			public void intervalRemoved(ListDataEvent e) {
				listChanged();
			}

			public void contentsChanged(ListDataEvent e) {
				listChanged();
			}
		});

		tableModel = new RemoteTableModel();
		fileTable = new FileTable(tableModel);
		installFileTable(fileTable);
		// The model asks whether to delete now or queue the deletes.
		fileTable.getActionMap().put("delete", deleteNowAction);
		fileTable.setColumnModel(getColumnSetOrCreate());
		fileTable.setDefaultRenderer(FileEntry.class, new ResultCellRenderer(this, true));
		fileTable.setSelectionModel(listSelection);
		fileTable.setShowGrid(false);
		// Typing no longer starts an edit; editing goes through the row cell editor.
		fileTable.putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);
		// Commits an open edit when focus leaves for good; temporary losses leave the edit open.
		// Committing ends in RemoteTableModel.setValueAt, which renames on the site.
		cellEditorState = new RowCellEditor(fileTable, new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				if (!e.isTemporary() && fileTable.isEditing()) {
					fileTable.getCellEditor().stopCellEditing();
				}
			}
		});
		getColumnSetOrCreate().getColumn(BaseTableModel.NAME).setCellEditor(cellEditorState);
		fileTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// rowAtPoint gives -1 outside the rows, and openRow ignores negative rows.
				if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
					openRow(fileTable.rowAtPoint(e.getPoint()));
				}
			}

			@Override
			public void mousePressed(MouseEvent e) {
				// Checked on both press and release because Swing reports the pop-up trigger on
				// different events by platform.
				popup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				popup(e);
			}
		});

		pathCombo = new JComboBox();
		pathCombo.setEditable(true);
		pathCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object path = pathCombo.getEditor().getItem();
				RemoteFile current = (RemoteFile) currentAccount;
				// Only a value committed in the editor ("comboBoxEdited") counts. Blank text or
				// the current path is ignored, so with "/a" shown, typing " /a " changes nothing.
				if ("comboBoxEdited".equals(e.getActionCommand()) && current != null && path != null
						&& path.toString().trim().length() > 0 && !path.toString().trim().equals(current.getPath())) {
					changeAccount(RemoteFile.child(current, path.toString().trim()));
				}
			}
		});
		commandField.setToolTipText(Messages.translate("Raw command"));
		commandField.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String command = commandField.getText().trim();
				// Blank commands are dropped; a sent command is added to the history and the field
				// is cleared.
				if (command.length() > 0) {
					ComboHistory.add(command);
					browserModel.executeCommand(command, true);
					commandField.setText("");
				}
			}
		});
		webDavActions.add(action("Lock", new Runnable() {
			public void run() {
				browserModel.lockSelected();
			}
		}));
		webDavActions.add(action("Unlock", new Runnable() {
			public void run() {
				browserModel.unlockSelected();
			}
		}));
		webDavActions.add(action("Show Locks", new Runnable() {
			public void run() {
				browserModel.showLocks();
			}
		}));
		// Disabling everything here means no action works until a connection is made.
		buildLayout();
		setConnected(false);
	}

	private static Action action(String name, final Runnable run) {
		return new AbstractAction(Messages.translate(name)) {
			public void actionPerformed(ActionEvent e) {
				run.run();
			}
		};
	}

	/** The actions on the selection, for the tool bar and the pop-up menu. */
	List<Action> fileActions() {
		// A new list is built on each call, but it holds the same Action objects, so their enabled
		// states carry over. Its order sets the order on the tool bar and in the pop-up menu.
		List<Action> actions = new ArrayList<Action>(Arrays.asList(transferAction, queueAction, getNewFolderAction(),
				moveAction, deleteNowAction, chmodAction, propertiesAction, rawListingAction));
		actions.addAll(webDavActions);
		return actions;
	}

	/** The tool bar and folder above the table, the console with its command line below it. */
	@Override
	public void buildLayout() {
		JToolBar bar = new JToolBar();
		bar.setFloatable(false);
		bar.add(getBackAction());
		bar.add(refreshAction);
		bar.add(disconnectAction);
		bar.addSeparator();
		for (Action a : fileActions()) {
			bar.add(a);
		}
		JPanel pathPanel = new JPanel(new BorderLayout(4, 0));
		pathPanel.add(pathCombo, BorderLayout.CENTER);
		pathPanel.add(filterField, BorderLayout.EAST);
		JPanel top = new JPanel(new BorderLayout());
		top.add(bar, BorderLayout.NORTH);
		top.add(pathPanel, BorderLayout.SOUTH);

		JPanel list = new JPanel(new BorderLayout());
		JScrollPane scroll = new JScrollPane(fileTable);
		scroll.getViewport().setBackground(Settings.getInstance().getTableBackground());
		list.add(scroll, BorderLayout.CENTER);
		list.add(statusLabel, BorderLayout.SOUTH);

		JPanel consolePanel = new JPanel(new BorderLayout());
		consolePanel.add(console, BorderLayout.CENTER);
		consolePanel.add(commandField, BorderLayout.SOUTH);

		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, list, consolePanel);
		// The table gets three quarters of any extra height and the console the rest.
		split.setResizeWeight(0.75);
		split.setOneTouchExpandable(true);
		add(top, BorderLayout.NORTH);
		add(split, BorderLayout.CENTER);
	}

	@Override
	public void showFileMenu(Component component, int x, int y) {
		// The menu is rebuilt each time and lists only enabled actions; the separator is added
		// even when no bucket action is enabled.
		JPopupMenu menu = new JPopupMenu();
		for (Action a : fileActions()) {
			if (a.isEnabled()) {
				menu.add(a);
			}
		}
		menu.addSeparator();
		for (Action a : bucketActions) {
			if (a.isEnabled()) {
				menu.add(a);
			}
		}
		menu.show(component, x, y);
	}

	private void popup(MouseEvent e) {
		if (!e.isPopupTrigger()) {
			return;
		}
		int row = fileTable.rowAtPoint(e.getPoint());
		// A right-click on an unselected row selects only that row so the menu acts on it; a
		// selected row keeps a multiple selection, and empty space (-1) keeps the selection as it
		// is.
		if (row >= 0 && !fileTable.isRowSelected(row)) {
			fileTable.setRowSelectionInterval(row, row);
		}
		showFileMenu(fileTable, e.getX(), e.getY());
	}

	boolean isWebDav() {
		// Only the two WebDAV protocols count, and it is false while no folder is shown.
		return currentAccount != null && (currentAccount.getMeta().protocol == Protocols.WEBDAV
				|| currentAccount.getMeta().protocol == Protocols.WEBDAV_HTTPS);
	}

	@Override
	public FileEntry getCurrentEntry() {
		return currentAccount;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
		Action[] actions = { refreshAction, disconnectAction, renameAction, deleteAction };
		for (Action a : actions) {
			a.setEnabled(connected);
		}
		// Back also needs a parent folder, so it stays off at the top of a site.
		getBackAction().setEnabled(connected && canGoUp());
		for (Action a : fileActions()) {
			// Non-WebDAV actions follow the connected flag; WebDAV actions also need isWebDav().
			a.setEnabled(connected && (!webDavActions.contains(a) || isWebDav()));
		}
		commandField.setEnabled(connected);
	}

	/** Connects the pane to the site of the folder and shows the folder; its home when resolveHome. */
	public void openRemote(RemoteFile account, boolean resolveHome) {
		// An open session is dropped first, and actions stay disabled until the model connects to
		// the new site.
		if (connected) {
			disconnect();
		}
		setConnected(false);
		setHost(account.getMeta());
		browserModel.connect(account, resolveHome);
	}

	/** Shows the folder: changes to it on the site already connected, else connects to it first. */
	public void openRemote(RemoteFile account) {
		// Matching site meta reuses the session and changes folder, using a file's parent;
		// otherwise a new connection opens without resolving the home folder.
		if (connected && currentAccount != null && account.getMeta().equals(currentAccount.getMeta())) {
			changeAccount(account.isDirectory() ? account : account.getParent());
		} else {
			openRemote(account, false);
		}
	}

	public void disconnect() {
		// The folder is taken before changeAccount clears it, so the message can still name the
		// host.
		RemoteFile account = (RemoteFile) currentAccount;
		browserModel.disconnect(this, account);
		setConnected(false);
		changeAccount(null, false);
		if (account != null) {
			console.info(Messages.translate("Disconnected from") + " " + account.getMeta().getHost());
		}
	}

	/** Changes to the folder through the session; null shows no folder. */
	public void changeAccount(RemoteFile account) {
		// Null clears the view at once; any other folder goes through the model.
		if (account == null) {
			changeAccount(null, false);
			return;
		}
		browserModel.startDirectoryChange(account);
	}

	/** Shows the folder, already entered, and lists it; remember selects the folder left when going up. */
	public void changeAccount(RemoteFile account, boolean remember) {
		FileEntry old = currentAccount;
		beforeDirectoryChange(old, account);
		currentAccount = account;
		// Set only when going up. For example, old "/a/b/c" and new "/a/b" match "/a/b/", so "c"
		// is selected after listing; a sibling "/a/bc" does not match thanks to the slash.
		if (remember && old != null && account != null && old.getPath().startsWith(account.getPath() + "/")) {
			lastAccount = (RemoteFile) old;
		}
		// Runs later on the event thread and reads currentAccount at that time, so the newest
		// change wins. Calling setConnected again refreshes Back for the new folder.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				pathCombo.getEditor().setItem(currentAccount == null ? "" : currentAccount.getPath());
				if (currentAccount != null) {
					ComboHistory.remember(pathCombo, currentAccount.getPath());
					if (window != null) {
						window.history.register(BucketSource.this);
					}
				}
				setConnected(connected);
			}
		});
		if (account == null) {
			// With no folder shown, the model's entries are cleared so the table empties.
			browserModel.clearFiles();
		}
		// Sent through notifyChange rather than firePropertyChange, so listeners hear it even when
		// old and new are the same folder.
		notifyChange(new PropertyChangeEvent(this, "directoryChanged", old, account));
		processDirectoryChange(null);
	}

	/** Lists the folder shown again after a failed change. */
	public void resetView() {
		browserModel.refresh(false);
	}

	/** Tells the pane's listeners, even when the old and new values are equal. */
	public void notifyChange(PropertyChangeEvent event) {
		// Calls each listener directly on the calling thread.
		PropertyChangeListener[] listeners = getPropertyChangeListeners();
		for (int i = 0; i < listeners.length; i++) {
			listeners[i].propertyChange(event);
		}
	}

	@Override
	public void refreshPath() {
		if (currentAccount != null) {
			// The cached listing of the folder is invalidated before the model lists it again.
			ListingCache.getInstance().invalidate((RemoteFile) currentAccount);
			browserModel.refresh(false);
		}
	}

	@Override
	public void reloadPath() {
		refreshPath();
	}

	@Override
	protected boolean canGoUp() {
		return currentAccount != null && currentAccount.getParent() != null;
	}

	@Override
	protected void goUpDirectory() {
		if (canGoUp()) {
			changeAccount((RemoteFile) currentAccount.getParent());
		}
	}

	@Override
	protected void deleteSelected() {
		browserModel.deleteSelected();
	}

	@Override
	public void onEnterPressed() {
		openRow(fileTable.getSelectedRow());
	}

	/** Row 0 goes up, a folder is entered, a file is transferred to the other pane. */
	@Override
	public void openRow(int row) {
		// Row 0 is the ".." row; -1 (no selection) does nothing.
		if (row == 0) {
			goUpDirectory();
		} else if (row > 0) {
			RemoteFile file = (RemoteFile) tableModel.getValueAt(row, 0);
			if (file.isDirectory()) {
				changeAccount(file);
			} else if (Settings.getInstance().clickAction == 0) {
				transferDialog(false, false);
			} else {
				transfer();
			}
		}
	}

	/** A new name typed into the name cell renames the entry on the site. */
	@Override
	protected void renameEntry(FileEntry entry, String newName, boolean isDownload) {
		// The new name is resolved against the folder shown, and lastAccount makes the renamed
		// entry selected after the next listing.
		RemoteFile to = RemoteFile.child((RemoteFile) currentAccount, newName);
		lastAccount = to;
		browserModel.moveFiles(Arrays.asList(entry), Arrays.asList(to));
	}

	@Override
	protected void createNewFolder() {
		RemoteFile current = (RemoteFile) currentAccount;
		if (current == null) {
			return;
		}
		// At the top of a root site the prompt asks for a bucket name, elsewhere for a folder
		// name.
		String name = JOptionPane.showInputDialog(this, Messages.translate(current.getParent() == null
				&& current.getMeta().isRoot() ? "Bucket name" : "Folder name"), Messages.translate("New Folder"),
				JOptionPane.QUESTION_MESSAGE);
		// Cancel or a blank name does nothing.
		if (name != null && name.trim().length() > 0) {
			RemoteFile dir = RemoteFile.child(current, name.trim());
			lastAccount = dir;
			browserModel.makeDirectory(dir, null);
		}
	}

	/** Renames or moves the selection: a name renames in place, a path moves there. */
	void rename() {
		List<FileEntry> files = getSelectedEntries();
		if (files.isEmpty()) {
			return;
		}
		// With one entry the answer is its new name or path; with several it is a target folder.
		// The default text is the name or the current path.
		Object answer = JOptionPane.showInputDialog(this, files.size() == 1 ? Messages.translate("New name or path")
				: Messages.translate("Move to folder"), Messages.translate("Rename / Move"), JOptionPane.QUESTION_MESSAGE, null,
				null, files.size() == 1 ? files.get(0).getName() : currentAccount.getPath());
		if (answer == null || answer.toString().trim().length() == 0) {
			return;
		}
		List<RemoteFile> targets = new ArrayList<RemoteFile>();
		for (FileEntry f : files) {
			RemoteFile to = RemoteFile.child((RemoteFile) currentAccount, answer.toString().trim());
			// For example, x and y with answer "dest" move to dest/x and dest/y under the folder
			// shown, while one entry moves to dest itself.
			targets.add(files.size() == 1 ? to : RemoteFile.child(to, f.getName()));
		}
		lastAccount = targets.get(0);
		browserModel.moveFiles(files, targets);
	}

	void chmod() {
		List<FileEntry> files = getSelectedEntries();
		if (files.isEmpty()) {
			return;
		}
		// The form starts from the first entry's mode and falls back to "755" when that cannot be
		// parsed.
		FileProperties mode = FileProperties.parse(files.get(0).getPermissions());
		JTextField field = new JTextField(mode != null ? mode.getOctal() : "755");
		JCheckBox recursive = new JCheckBox(Messages.translate("Apply to the contents of folders"));
		Object[] form = { Messages.translate("Permissions (755 or rwxr-xr-x)"), field, recursive };
		if (JOptionPane.showConfirmDialog(this, form, "CHMOD", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
			return;
		}
		PermissionSource permission = new PermissionSourceBasic();
		// The text is passed on as typed, octal or symbolic.
		permission.setName(field.getText().trim());
		browserModel.changePermissions(files, permission, recursive.isSelected());
	}

	void showProperties() {
		List<FileEntry> files = getSelectedEntries();
		// With nothing selected, the folder shown is described.
		FileEntry file = files.isEmpty() ? currentAccount : files.get(0);
		if (file == null) {
			return;
		}
		StringBuilder text = new StringBuilder();
		text.append(Messages.translate("Name")).append(": ").append(file.getName()).append('\n');
		text.append(Messages.translate("Path")).append(": ").append(file.getPath()).append('\n');
		text.append(Messages.translate("Site")).append(": ").append(file.getMeta().getHost()).append('\n');
		text.append(Messages.translate("Type")).append(": ").append(BaseTableModel.typeOf(file)).append('\n');
		// Size appears only for files, both formatted and in raw bytes.
		if (!file.isDirectory()) {
			text.append(Messages.translate("Size")).append(": ").append(ComboHistory.formatSize(file.getSize()))
					.append(" (").append(file.getSize()).append(")\n");
		}
		if (file.getLastModified() != null) {
			text.append(Messages.translate("Modified")).append(": ")
					.append(DateFormats.getInstance().getModifiedFormat().format(file.getLastModified())).append('\n');
		}
		if (file.getPermissions() != null) {
			text.append(Messages.translate("Permissions")).append(": ").append(file.getPermissions()).append('\n');
		}
		DialogUtils.showMessage(this, text.toString(), Messages.translate("Properties"), JOptionPane.INFORMATION_MESSAGE);
	}

	private void listChanged() {
		Runnable r = new Runnable() {
			public void run() {
				if (lastAccount != null) {
					// Starts at row 1 to skip "..", and matches by name only. lastAccount is
					// cleared once found; if it is not found, it stays pending for the next list
					// change.
					for (int row = 1; row < tableModel.getRowCount(); row++) {
						if (lastAccount.getName().equals(((FileEntry) tableModel.getValueAt(row, 0)).getName())) {
							fileTable.setRowSelectionInterval(row, row);
							fileTable.scrollRectToVisible(fileTable.getCellRect(row, 0, true));
							lastAccount = null;
							break;
						}
					}
				}
				statusLabel.setText(browserModel.directories.size() + " " + Messages.translate("folder(s)") + ", "
						+ browserModel.getFileCount() + " " + Messages.translate("file(s)") + " ("
						+ ComboHistory.formatSize(browserModel.totalSize) + ")");
			}
		};
		// The model may change its list off the event thread, so the update is moved onto it when
		// needed.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	/** Row 0 stands for the parent folder (no entry); the model's folders and files follow. */
	final class RemoteTableModel extends BaseTableModel {
		RemoteTableModel() {
			super(browserModel, BucketSource.this);
		}

		@Override
		public int getRowCount() {
			// No folder means no rows at all, not even "..".
			return currentAccount == null ? 0 : listModel.getSize() + 1;
		}

		@Override
		public Object getValueAt(int row, int column) {
			// Row 0 has no entry; other rows read model index row - 1.
			return row == 0 ? null : super.getValueAt(row - 1, column);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return column == NAME && row > 0;
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			// A null or blank value, or an unchanged name, leaves the entry as it is.
			FileEntry entry = (FileEntry) getValueAt(row, column);
			String name = value == null ? "" : value.toString().trim();
			if (entry != null && name.length() > 0 && !name.equals(entry.getName())) {
				renameEntry(entry, name, false);
			}
		}
	}
}
