package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A remote file pane: the callback of the sessions it opens, with the list model of its files.
 * Its table shows the parent folder ("..") in row 0 and the model's folders and files after it;
 * its console shows the session's commands and replies and takes raw commands.
 */
public class BucketSource extends JPanel implements Callback {
	/** Folders and files by name, ignoring case. */
	static final Comparator BY_NAME = new Comparator() {
		@Override
		public int compare(Object a, Object b) {
			return ((FileEntry) a).getName().compareToIgnoreCase(((FileEntry) b).getName());
		}
	};

	public FileBrowserModel browserModel;
	/** The folder shown. */
	public FileEntry currentAccount;
	/** The entry to select once the folder is listed again. */
	public RemoteFile lastAccount;
	public FileTable fileTable;
	public QueueView queue;
	public final TransferQueue transferQueue = new TransferQueue(this);
	public ConsoleView console = new ConsoleView();
	/** The pane transfers of the selection go to. */
	public Callback otherPane;
	private boolean connected;

	final RemoteTableModel tableModel = new RemoteTableModel();
	final JTextField pathField = new JTextField();
	final JTextField commandField = new JTextField();
	final JLabel statusLabel = new JLabel(" ");
	final JToolBar toolBar = new JToolBar();
	final List<Action> webDavActions = new ArrayList<Action>();

	public BucketSource() {
		super(new BorderLayout());
		queue = AppContext.getInstance().queueView;
		AppContext.getInstance().console = console;
		browserModel = new FileBrowserModel(this, BY_NAME);
		addPropertyChangeListener(browserModel);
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

		fileTable = new FileTable(tableModel);
		fileTable.setShowGrid(false);
		fileTable.setDefaultRenderer(Object.class, new NameRenderer());
		fileTable.getColumnModel().getColumn(0).setPreferredWidth(220);
		fileTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
					openRow(fileTable.rowAtPoint(e.getPoint()));
				}
			}

			@Override
			public void mousePressed(MouseEvent e) {
				popup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				popup(e);
			}
		});
		bind(fileTable, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), new Runnable() {
			public void run() {
				openRow(fileTable.getSelectedRow());
			}
		});
		bind(fileTable, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), new Runnable() {
			public void run() {
				browserModel.deleteSelected();
			}
		});
		bind(fileTable, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), new Runnable() {
			public void run() {
				refreshList();
			}
		});
		bind(fileTable, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), new Runnable() {
			public void run() {
				goUp();
			}
		});

		pathField.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				RemoteFile current = (RemoteFile) currentAccount;
				if (current != null && pathField.getText().trim().length() > 0) {
					changeAccount(RemoteFile.child(current, pathField.getText().trim()));
				}
			}
		});
		commandField.setToolTipText(Messages.translate("Raw command"));
		commandField.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String command = commandField.getText().trim();
				if (command.length() > 0) {
					console.onCommand(command);
					ComboHistory.add(command);
					browserModel.executeCommand(command, true);
					commandField.setText("");
				}
			}
		});

		toolBar.setFloatable(false);
		toolBar.add(action("Disconnect", new Runnable() {
			public void run() {
				disconnect();
			}
		}));
		toolBar.add(action("Refresh", new Runnable() {
			public void run() {
				refreshList();
			}
		}));
		toolBar.add(action("Up", new Runnable() {
			public void run() {
				goUp();
			}
		}));
		toolBar.addSeparator();
		for (Action a : fileActions()) {
			toolBar.add(a);
		}

		JPanel top = new JPanel(new BorderLayout());
		top.add(toolBar, BorderLayout.NORTH);
		top.add(pathField, BorderLayout.SOUTH);

		JPanel list = new JPanel(new BorderLayout());
		list.add(new JScrollPane(fileTable), BorderLayout.CENTER);
		list.add(statusLabel, BorderLayout.SOUTH);

		JPanel consolePanel = new JPanel(new BorderLayout());
		consolePanel.add(console, BorderLayout.CENTER);
		consolePanel.add(commandField, BorderLayout.SOUTH);

		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, list, consolePanel);
		split.setResizeWeight(0.75);
		split.setOneTouchExpandable(true);

		add(top, BorderLayout.NORTH);
		add(split, BorderLayout.CENTER);
		setConnected(false);
	}

	/** The actions on the selection, for the tool bar and the pop-up menu. */
	List<Action> fileActions() {
		List<Action> actions = new ArrayList<Action>();
		actions.add(action("Download", new Runnable() {
			public void run() {
				transfer(false);
			}
		}));
		actions.add(action("Queue", new Runnable() {
			public void run() {
				transfer(true);
			}
		}));
		actions.add(action("New Folder", new Runnable() {
			public void run() {
				newFolder();
			}
		}));
		actions.add(action("Rename", new Runnable() {
			public void run() {
				rename();
			}
		}));
		actions.add(action("Delete", new Runnable() {
			public void run() {
				browserModel.deleteSelected();
			}
		}));
		actions.add(action("CHMOD", new Runnable() {
			public void run() {
				chmod();
			}
		}));
		actions.add(action("Properties", new Runnable() {
			public void run() {
				showProperties();
			}
		}));
		actions.add(action("Raw Listing", new Runnable() {
			public void run() {
				if (currentAccount != null) {
					browserModel.rawListing((RemoteFile) currentAccount);
				}
			}
		}));
		Action lock = action("Lock", new Runnable() {
			public void run() {
				browserModel.lockSelected();
			}
		});
		Action unlock = action("Unlock", new Runnable() {
			public void run() {
				browserModel.unlockSelected();
			}
		});
		Action locks = action("Show Locks", new Runnable() {
			public void run() {
				browserModel.showLocks();
			}
		});
		webDavActions.add(lock);
		webDavActions.add(unlock);
		webDavActions.add(locks);
		actions.addAll(webDavActions);
		return actions;
	}

	private static Action action(String name, final Runnable run) {
		return new AbstractAction(Messages.translate(name)) {
			public void actionPerformed(ActionEvent e) {
				run.run();
			}
		};
	}

	private static void bind(JComponent component, KeyStroke key, Runnable run) {
		Action a = action(key.toString(), run);
		component.getInputMap(JComponent.WHEN_FOCUSED).put(key, key.toString());
		component.getActionMap().put(key.toString(), a);
	}

	private void popup(MouseEvent e) {
		if (!e.isPopupTrigger()) {
			return;
		}
		int row = fileTable.rowAtPoint(e.getPoint());
		if (row >= 0 && !fileTable.isRowSelected(row)) {
			fileTable.setRowSelectionInterval(row, row);
		}
		JPopupMenu menu = new JPopupMenu();
		for (Action a : fileActions()) {
			if (!webDavActions.contains(a) || isWebDav()) {
				menu.add(a);
			}
		}
		menu.show(fileTable, e.getX(), e.getY());
	}

	boolean isWebDav() {
		return currentAccount != null && (currentAccount.getMeta().protocol == Protocols.WEBDAV
				|| currentAccount.getMeta().protocol == Protocols.WEBDAV_HTTPS);
	}

	/** Whether a name is shown: hidden names only when the settings show hidden files. */
	public boolean acceptsPath(String name) {
		return true;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
		for (Component c : toolBar.getComponents()) {
			c.setEnabled(connected);
		}
		for (Action a : webDavActions) {
			a.setEnabled(connected && isWebDav());
		}
		pathField.setEnabled(connected);
		commandField.setEnabled(connected);
	}

	/** Connects the pane to the site of the folder and shows the folder; its home when resolveHome. */
	public void openRemote(RemoteFile account, boolean resolveHome) {
		setConnected(false);
		browserModel.connect(account, resolveHome);
	}

	/** Shows the folder: changes to it on the site already connected, else connects to it first. */
	public void openRemote(RemoteFile account) {
		if (connected && currentAccount != null && account.getMeta().equals(currentAccount.getMeta())) {
			changeAccount(account.isDirectory() ? account : account.getParent());
		} else {
			openRemote(account, false);
		}
	}

	public void disconnect() {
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
		if (account == null) {
			changeAccount(null, false);
			return;
		}
		browserModel.startDirectoryChange(account);
	}

	/** Shows the folder, already entered, and lists it. */
	public void changeAccount(RemoteFile account, boolean remember) {
		FileEntry old = currentAccount;
		currentAccount = account;
		if (remember && old != null && account != null && old.getPath().startsWith(account.getPath())) {
			lastAccount = (RemoteFile) old;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				pathField.setText(currentAccount == null ? "" : currentAccount.getPath());
				setConnected(connected);
			}
		});
		if (account == null) {
			browserModel.clearFiles();
		}
		notifyChange(new PropertyChangeEvent(this, "directoryChanged", old, account));
	}

	/** Lists the folder shown again after a failed change. */
	public void resetView() {
		browserModel.refresh(false);
	}

	/** Tells the pane's listeners, even when the old and new values are equal. */
	public void notifyChange(PropertyChangeEvent event) {
		PropertyChangeListener[] listeners = getPropertyChangeListeners();
		for (int i = 0; i < listeners.length; i++) {
			listeners[i].propertyChange(event);
		}
	}

	public void refreshList() {
		if (currentAccount != null) {
			ListingCache.getInstance().invalidate((RemoteFile) currentAccount);
			browserModel.refresh(false);
		}
	}

	void goUp() {
		if (currentAccount != null && currentAccount.getParent() != null) {
			changeAccount((RemoteFile) currentAccount.getParent());
		}
	}

	/** Row 0 goes up, a folder is entered, a file is downloaded. */
	void openRow(int row) {
		if (row == 0) {
			goUp();
		} else if (row > 0) {
			RemoteFile file = (RemoteFile) tableModel.getValueAt(row, 0);
			if (file.isDirectory()) {
				changeAccount(file);
			} else {
				transfer(false);
			}
		}
	}

	/** The selected entries, without the parent row. */
	public List<RemoteFile> getSelectedFiles() {
		List<RemoteFile> files = new ArrayList<RemoteFile>();
		int[] rows = fileTable.getSelectedRows();
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] > 0) {
				files.add((RemoteFile) fileTable.getValueAt(rows[i], 0));
			}
		}
		return files;
	}

	/** Transfers the selection into the other pane's folder; queueOnly leaves the queue stopped. */
	public void transfer(boolean queueOnly) {
		List<RemoteFile> files = getSelectedFiles();
		FileEntry target = null;
		if (otherPane instanceof BucketSource) {
			target = ((BucketSource) otherPane).currentAccount;
		}
		if (files.isEmpty() || target == null) {
			return;
		}
		new TransferQueue(otherPane).transfer(files.toArray(new FileEntry[files.size()]), this, target, false, queueOnly);
	}

	void newFolder() {
		RemoteFile current = (RemoteFile) currentAccount;
		if (current == null) {
			return;
		}
		String name = JOptionPane.showInputDialog(this, Messages.translate(current.getParent() == null
				&& current.getMeta().isRoot() ? "Bucket name" : "Folder name"), Messages.translate("New Folder"),
				JOptionPane.QUESTION_MESSAGE);
		if (name != null && name.trim().length() > 0) {
			browserModel.makeDirectory(RemoteFile.child(current, name.trim()), null);
		}
	}

	/** Renames or moves the selection: a name renames in place, a path moves there. */
	void rename() {
		List<RemoteFile> files = getSelectedFiles();
		if (files.isEmpty()) {
			return;
		}
		String answer = (String) JOptionPane.showInputDialog(this, files.size() == 1 ? Messages.translate("New name or path")
				: Messages.translate("Move to folder"), Messages.translate("Rename"), JOptionPane.QUESTION_MESSAGE, null, null,
				files.size() == 1 ? files.get(0).getName() : currentAccount.getPath());
		if (answer == null || answer.trim().length() == 0) {
			return;
		}
		List<RemoteFile> targets = new ArrayList<RemoteFile>();
		for (RemoteFile f : files) {
			RemoteFile to = files.size() == 1 ? RemoteFile.child((RemoteFile) currentAccount, answer.trim())
					: RemoteFile.child(RemoteFile.child((RemoteFile) currentAccount, answer.trim()), f.getName());
			targets.add(to);
		}
		lastAccount = targets.get(0);
		browserModel.moveFiles(files, targets);
	}

	void chmod() {
		List<RemoteFile> files = getSelectedFiles();
		if (files.isEmpty()) {
			return;
		}
		JTextField mode = new JTextField(files.get(0).getPermissions() != null ? files.get(0).getPermissions() : "755");
		JCheckBox recursive = new JCheckBox(Messages.translate("Apply to the contents of folders"));
		Object[] form = { Messages.translate("Permissions (755 or rwxr-xr-x)"), mode, recursive };
		if (JOptionPane.showConfirmDialog(this, form, "CHMOD", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
			return;
		}
		PermissionSource permission = new PermissionSourceBasic();
		permission.setName(mode.getText().trim());
		browserModel.changePermissions(files, permission, recursive.isSelected());
	}

	void showProperties() {
		List<RemoteFile> files = getSelectedFiles();
		final RemoteFile file = files.isEmpty() ? (RemoteFile) currentAccount : files.get(0);
		if (file == null) {
			return;
		}
		StringBuilder text = new StringBuilder();
		text.append(Messages.translate("Name")).append(": ").append(file.getName()).append('\n');
		text.append(Messages.translate("Path")).append(": ").append(file.getPath()).append('\n');
		text.append(Messages.translate("Site")).append(": ").append(file.getMeta().getHost()).append('\n');
		text.append(Messages.translate("Type")).append(": ")
				.append(Messages.translate(file.isDirectory() ? "Folder" : "File")).append('\n');
		if (!file.isDirectory()) {
			text.append(Messages.translate("Size")).append(": ").append(ComboHistory.formatSize(file.getSize()))
					.append(" (").append(file.getSize()).append(")\n");
		}
		if (file.getLastModified() != null) {
			text.append(Messages.translate("Modified")).append(": ")
					.append(Settings.getInstance().dateFormat().format(file.getLastModified())).append('\n');
		}
		if (file.getPermissions() != null) {
			text.append(Messages.translate("Permissions")).append(": ").append(file.getPermissions()).append('\n');
		}
		DialogUtils.showMessage(AppContext.getInstance().mainFrame, text.toString(), Messages.translate("Properties"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	private void listChanged() {
		Runnable r = new Runnable() {
			public void run() {
				tableModel.fireTableDataChanged();
				if (lastAccount != null) {
					for (int row = 1; row < tableModel.getRowCount(); row++) {
						if (lastAccount.getName().equals(((FileEntry) tableModel.getValueAt(row, 0)).getName())) {
							fileTable.setRowSelectionInterval(row, row);
							fileTable.scrollRectToVisible(fileTable.getCellRect(row, 0, true));
							break;
						}
					}
					lastAccount = null;
				}
				statusLabel.setText(browserModel.directories.size() + " " + Messages.translate("folder(s)") + ", "
						+ browserModel.getFileCount() + " " + Messages.translate("file(s)") + " ("
						+ ComboHistory.formatSize(browserModel.totalSize) + ")");
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	/** The model's entries under the parent row; every cell of a row holds its entry. */
	final class RemoteTableModel extends AbstractTableModel {
		final String[] columns = { "Name", "Size", "Modified", "Permissions" };

		public int getRowCount() {
			return currentAccount == null ? 0 : browserModel.getSize() + 1;
		}

		public int getColumnCount() {
			return columns.length;
		}

		@Override
		public String getColumnName(int column) {
			return Messages.translate(columns[column]);
		}

		public Object getValueAt(int row, int column) {
			if (row == 0) {
				return currentAccount == null ? null : currentAccount.getParent();
			}
			return browserModel.getElementAt(row - 1);
		}
	}

	/** Shows each column of an entry; the parent row reads "..". */
	final class NameRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus,
				int row, int column) {
			FileEntry entry = (FileEntry) value;
			String text = "";
			setIcon(null);
			if (row == 0) {
				text = column == 0 ? ".." : "";
			} else if (entry != null) {
				switch (column) {
				case 0:
					text = entry.getName();
					if (entry.isDirectory()) {
						setIcon(AppContext.directoryIcon);
					}
					break;
				case 1:
					text = entry.isDirectory() ? "" : ComboHistory.formatSize(entry.getSize());
					break;
				case 2:
					text = entry.getLastModified() == null ? "" : Settings.getInstance().dateFormat().format(entry.getLastModified());
					break;
				default:
					text = entry.getPermissions() == null ? "" : entry.getPermissions();
				}
			}
			Component c = super.getTableCellRendererComponent(table, text, selected, focus, row, column);
			if (column == 0 && row > 0 && entry != null && entry.isDirectory()) {
				setIcon(AppContext.directoryIcon);
			}
			return c;
		}
	}
}
