/*
 * A Swing pane that browses local directories and archives. It keeps the current directory, lists
 * its contents in a sortable table, and pairs the table with a shadow list that shares its
 * selection model, plus an editable path combo. Every navigation goes through setCurrentDirectory,
 * which resolves a usable directory and fires "directoryChanged". The property listener installed
 * in the constructor routes that event to onDirectoryChanged, which syncs the combo, actions and
 * history; the loader is registered as a listener too. Selection and model changes rebuild a
 * status line of folder, file and selected-byte counts, and file operations go to the loader,
 * dialogs or platform shell launchers.
 */
package unnamed;

import dalrinex.ui.MainContainer;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ComboBoxEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

public final class FileBrowserPanel extends FilePane {
    /**
     * Filled once in the constructor: the file system view's roots in their given order, followed
     * on a Mac by three extra entries.
     */
    FileEntry[] roots;
    private PropertyChangeListener propertyListener = null;
    FileList fileList;
    public FileLoader loader = null;
    private boolean initialized = false;
    /**
     * These four counters feed the status line; they are rewritten by updateStatus and
     * onDirectoryChanged, and the selection listener rewrites the two selection counters.
     */
    long folderCount = 0L;
    long fileCount = 0L;
    long selectedCount = 0L;
    long selectedBytes = 0L;
    FileEntry currentDir = null;
    /**
     * Set to the directory being left by moveToParent, or to a folder just made by
     * createNewFolder; it is only written here.
     */
    FileEntry pendingDir = null;
    /**
     * Preferred fallback when setCurrentDirectory gets null, used only while it still exists.
     */
    private FileEntry startDir = null;
    private int columnIndex = 0;
    PathComboModel pathModel = null;
    private int pendingRow = -1;
    /**
     * Reset to false by every setCurrentDirectory call that passes the existence check; while
     * false, updateButtons asks the loader to refresh.
     */
    boolean refreshNeeded = false;

    /**
     * Handed to the name cell editor, so a permanent focus loss commits the rename, while a
     * temporary loss such as a window switch keeps the edit open.
     */
    private FocusAdapter focusListener = new FocusAdapter() {
        @Override
        public final void focusLost(FocusEvent event) {
            if (!event.isTemporary()) {
                stopEditing();
            }
        }
    };

    /**
     * Rebuilds selectedEntries from the selected table rows, whose column 0 holds the FileEntry;
     * keying each entry on itself means a repeated entry is kept once. Failures in the map or in
     * the loader refresh are logged and do not propagate.
     */
    public final void updateButtons() {
        if (fileTable == null) {
            return;
        }

        int[] selectedRows = fileTable.getSelectedRows();
        selectedEntries.clear();
        for (int count = 0; count < selectedRows.length; count++) {
            FileEntry entry = (FileEntry) fileTable.getValueAt(
                    selectedRows[count], 0);
            if (entry != null) {
                try {
                    selectedEntries.put(entry, entry);
                } catch (Exception e) {
                    LOG.error(e.getMessage());
                }
            }
        }

        // The refresh is skipped while refreshNeeded is true; it runs again after
        // setCurrentDirectory clears the flag.
        if (!refreshNeeded) {
            try {
                loader.refresh();
            } catch (Exception e) {
                LOG.error(e.getMessage());
                System.out.println("Validate File Cache exception: " + e.getMessage());
            }
        }
    }

    /**
     * Picks the parent: inside an archive it uses the archive's own parent, and otherwise the file
     * system view's parent directory. It then either opens a directory chooser or moves straight
     * to that parent.
     */
    public final void moveToParent() {
        FileEntry myDirectory = this.currentDir;
        FileEntry parent;
        if (myDirectory.isArchive()) {
            parent = myDirectory.getParent();
        } else {
            parent = FileEntry.of(AppContext.getInstance().getFileChooser()
                    .getFileSystemView().getParentDirectory(myDirectory.getFile()));
        }

        // Fallback for when the file system view yields no parent entry, for example at a view
        // root.
        if ((parent == null)) {
            parent = myDirectory.getParent();
        }
        if (parent != null) {
                final FileEntry target = parent;

                // On a supported platform with a local target, the user picks the directory in a
                // chooser that starts at the parent. On cancel the pane stays where it is.
                if (Browser.isSupported() && !target.isRemote()) {
                    // Let the user pick the directory in a chooser dialog on the event thread
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public final void run() {
                            JFrame myFrame = AppContext.getInstance().frame;
                            // The chooser starts at the parent and only accepts directories, so
                            // the user can land on any directory, not only the parent.
                            final FileChooser dialog = new FileChooser((byte) 0);
                            dialog.setInitialPath(target.getFile());
                            dialog.setMode(FileChooser.DIRECTORIES_ONLY);
                            int rv = dialog.showDialog(AppContext.getInstance().frame);
                            if ((rv == FileChooser.APPROVE_OPTION)
                                    && (dialog.getSelected() != null)) {
                                // This inner target shadows the captured parent, so the approved
                                // choice replaces it.
                                FileEntry target = FileEntry.ofPath(dialog.getSelected().getAbsolutePath());
                                // myDirectory was captured when moveToParent ran, so the
                                // directory being left is recorded even if currentDir has changed
                                // since.
                                pendingDir = myDirectory;
                                setCurrentDirectory(target);
                            }

                        }
                    });
                } else {
                    // Recorded before setCurrentDirectory, so pendingDir is already set when the
                    // directoryChanged event fires synchronously.
                    pendingDir = myDirectory;
                    setCurrentDirectory(target);
                }
        }
    }

    @Override
    public final FileEntry getCurrentEntry() {
        return currentDir;
    }

    /**
     * Acts only once a current directory exists; the url is wrapped as an entry and handed on, so
     * an entry that does not exist is dropped by setCurrentDirectory's existence check.
     */
    @Override
    protected final void openUrl(String url) {
        FileEntry myDirectory = this.currentDir;

        if (myDirectory != null) {

            FileEntry entry = FileEntry.of(url);

            this.setCurrentDirectory(entry);
        }
    }

    /**
     * Resolves the directory to show and fires "directoryChanged" only when it differs from the
     * current one. For null it tries startDir, then the configured start path, then the view's
     * default directory. A non-traversable local entry is climbed upward until it is traversable;
     * for example a request for /a/b/note.txt settles on /a/b. An archive entry is climbed with
     * getParent until it is a directory.
     */
    public final void setCurrentDirectory(FileEntry file) {

        LOG.debug("Set current directory:" + (file == null ? "NULL" : file.getPath()));

        FileEntry oldValue = currentDir;
        FileEntry myDirectory = file;

        // An entry that does not exist is ignored silently: no event fires and refreshNeeded keeps
        // its old value.
        if ((myDirectory != null) && !myDirectory.exists()) {
            return;
        }

        refreshNeeded = false;

        // Find directory
        if (myDirectory == null) {
            if ((startDir == null) || !startDir.exists()) {
                // try to use given start path from user
                String startPath = Settings.getInstance().getStartPath();
                FileEntry entry = FileEntry.ofPath(startPath);
                if (!entry.exists()) {
                    entry = null;
                }
                myDirectory = entry;
            } else {
                myDirectory = startDir;
            }

            // always fall back to default
            if (myDirectory == null) {
                myDirectory = FileEntry.of(AppContext.getInstance().getFileChooser()
                        .getFileSystemView().getDefaultDirectory());
            }
        }

        // search up till we are done
        if ((currentDir == null) || !currentDir.equals(myDirectory)) {
            FileEntry previousFile = null;
            if (!myDirectory.isArchive()) {
                // The loop also stops when a step returns the same entry. A null parent is
                // replaced by the previous entry, which makes previousFile equal myDirectory and
                // ends the loop at the highest entry reached.
                while (!AppContext.getInstance().getFileChooser().isTraversable(myDirectory.getFile()) && (previousFile != myDirectory)) {
                    previousFile = myDirectory;
                    myDirectory = FileEntry.of(AppContext.getInstance().getFileChooser()
                            .getFileSystemView().getParentDirectory(myDirectory.getFile()));
                    if (myDirectory == null) {
                        myDirectory = previousFile;
                    }
                }
            } else {
                while (!myDirectory.isDirectory() && (previousFile != myDirectory)) {
                    previousFile = myDirectory;
                    myDirectory = myDirectory.getParent();
                }
            }

            // The hook sees both the old and the new directory before currentDir is overwritten.
            beforeDirectoryChange(currentDir, myDirectory);
            currentDir = myDirectory;

            // Every real change clears the filter, so a filter typed in one folder never hides
            // entries in the next one.
            setFilterText("");

            // Notify all relevant objects, as the current folder has changed
            this.firePropertyChange("directoryChanged", oldValue, currentDir);
        }
    }

    /**
     * Re-enters the directory the path combo currently holds, and does nothing when there is no
     * combo or its current item is missing or is not a directory. The full path is used when it
     * ends with the entry's name; for example, for /home/u/docs the name docs matches and
     * "/home/u/docs" is resolved. Otherwise the bare name is resolved.
     */
    @Override
    public final void reloadPath() {
        String relativePath = null;
        File temp = null;
        FileEntry newFile;

        if (this.pathCombo != null) {
            if (this.pathModel.current.exists() && this.pathModel.current.isDirectory()) {
                String entirePath = pathModel.current.getPath();
                relativePath = pathModel.current.getName();
                if (entirePath.endsWith(relativePath)) {
                    relativePath = entirePath;
                }
            }
        }

        if (relativePath == null) {
            return;
        }

        temp = AppContext.getInstance().getFileChooser().getFileSystemView()
                .createFileObject(relativePath);
        if (temp != null) {
            newFile = FileEntry.of(temp);
        } else {
            newFile = FileEntry.child(currentDir, relativePath);
        }

        setCurrentDirectory(newFile);
        // setCurrentDirectory has just cleared refreshNeeded for an existing entry, so this call
        // also triggers a loader refresh for the new contents.
        updateButtons();
    }

    @Override
    protected final void deleteSelected() {
        Thread thread = new Thread(new LoadRunnable(loader));
        thread.start();
    }

    /**
     * Builds the target in the same parent, using the archive resolver inside archives, and checks
     * it for conflicts before the loader moves the entry. An existing directory aborts the rename
     * with a message. An existing file only prompts on Windows or Mac, and only when its name
     * differs from the old one beyond letter case; on other platforms the move proceeds without a
     * prompt.
     */
    @Override
    protected final void renameEntry(FileEntry entry,
                                     String newName, boolean isDownload) {
        String oldName = entry.getName();
        FileEntry parent = entry.getParent();

        if (parent == null) {
            LOG.error("Parent is null");
            return;
        }

        FileNode target;
        if (!parent.isArchive()) {
            target = FileEntry.child(parent, newName);
        } else {
            ArchiveFiles archive = (ArchiveFiles) parent;
            target = ArchiveFiles.resolve(archive, newName, false);
        }
        boolean result = true;

        if (target.exists()) {
            if (target.isDirectory()) {
                DialogUtils
                        .showMessage(AppContext.getInstance().frame, Messages
                                        .translate("Directory already exists")
                                        + "!",
                                Messages.translate("Target Exists"),
                                2);
                result = false;
            } else if ((Browser.isWindows() || Browser.isMac())
                    && target.getName().compareToIgnoreCase(oldName) != 0) {
                // Only confirm when the names differ ignoring case
                result = DialogUtils
                        .chooseOption(AppContext.getInstance().frame,
                                Messages.translate("Overwrite the existing file") + "?",
                                Messages.translate("Confirm"),
                                1) == 0;
                if (result) {
                    try {
                        // Delete the existing file before moving
                        target.delete();
                    } catch (CancelException u) {
                        LOG.error(u);
                        result = false;
                    }
                }
            }
        }

        if (result) {
            loader.move(entry, target);
        }
    }

    /**
     * Starts a background ScanThread over the loader's panel's current directory and does nothing
     * when that directory is null; the result is produced by ScanRunnable.
     */
    @Override
    protected final void showDiskStatus() {
        FileLoader loader = this.loader;
        FileBrowserPanel panel = this.loader.panel;
        FileEntry myDirectory = panel.currentDir;

        if (myDirectory == null) {
            return;
        } else {
            ScanRunnable scanner =
                    new ScanRunnable(loader);
            FileLoader.ScanThread thread =
                    loader.new ScanThread(scanner, myDirectory, null);
            thread.start();
        }
    }

    /**
     * Opens the configured shell in the current directory using the launcher that matches the
     * platform. A blank or unset command instead offers the configuration dialog, opened at page
     * 3.
     */
    @Override
    protected final void openShell() {
        FileEntry cdir = this.currentDir;
        String shell = Settings.getInstance().getShellCommand();
        String args = Settings.getInstance().getShellArgs();

        if (cdir == null) {
            return;
        }

        if ((shell == null) || shell.trim().equals("")) {

            int choice = DialogUtils
                    .chooseOption(AppContext.getInstance().frame, Messages
                                    .translate("Your shell command has not been properly configured. Press Yes to configure it."),
                            Messages.translate("Shell Configuration"),
                            0);

            if (choice == 0) {
                ShellConfigDialog scd = new ShellConfigDialog(AppContext.getInstance().frame);
                scd.setPage(3);
                scd.display();
            }
        } else {
            try {
                if (Browser.isMac()) {
                    Browser.launchMacShell(
                            shell, args, cdir.getFile(), null);

                } else if (Browser.isWindows()) {
                    Browser.launchWindowsShell(
                            shell, args, cdir.getFile(), null);
                } else {
                    Browser.launchShell(shell,
                            args, cdir.getFile(), null);
                }
            } catch (IOException ioe) {

                // A launch failure is reported only through a registered callback; when none is
                // registered it is dropped.
                if (AppContext.getInstance().findCallback(null) != null) {
                    AppContext.getInstance()
                            .findCallback(null)
                            .error("Failed to execute: " + shell);
                }
            }

        }
    }

    /**
     * Prompts for a name and creates it as a folder in the current directory or archive. A blank
     * or cancelled name just gives the table its focus back. Failure, whether create returns false
     * or throws, shows an error and returns before the selection or pendingDir change. On success,
     * focus returns to the table and updateButtons re-reads the selection and refreshes the
     * loader.
     */
    @Override
    protected final void createNewFolder() {
        FileEntry cdir = this.currentDir;
        String folderName;

        if (cdir == null) {
            return;
        }
        fileTable.requestFocus();

        folderName = DialogUtils.promptTextTyped(AppContext.getInstance().frame,
                Messages.translate("New directory name") + ":", Messages.translate("New Folder"), 3);

        if ((folderName != null) && !folderName.trim().equals("")) {
            try {
                FileEntry newFile;

                if (!cdir.isArchive()) {
                    newFile = FileEntry.child(cdir, folderName);
                } else {
                    ArchiveFiles archive = (ArchiveFiles) cdir;
                    newFile = ArchiveFiles.resolve(archive, folderName, false);
                }

                if (!newFile.create(null, null)) {
                    DialogUtils.showMessage(AppContext.getInstance().frame, Messages
                            .translate("Failed to create the new folder."),
                            AppContext.newFolderErrorText, 0);
                    return;
                }

                // This will clear the selected table rows
                fileTable.clearSelection();

                // remember the newly created folder
                pendingDir = newFile;
            } catch (Exception ioe) {

                DialogUtils
                        .showMessage(AppContext.getInstance().frame,
                                AppContext.newFolderErrorText
                                        + AppContext.newFolderErrorSeparator
                                        + ioe.getMessage(),
                                AppContext.newFolderErrorText,
                                0);
                return;
            }
        } else {
            fileTable.requestFocus();

            return;
        }

        fileTable.requestFocus();

        updateButtons();
    }

    /**
     * The parent lookups are logged first; currentDir must be non-null here, as it is dereferenced
     * straight away.
     */
    @Override
    protected final void goUpDirectory() {
        if (this.currentDir.getParent() == null) {
            LOG.info("parent file is null");
        } else {
            LOG.info("parent file: "
                    + this.currentDir.getParent().describe());

            LOG.info("parent file's last modified is: "
                    + this.currentDir.getParent().getLastModified());
        }
        Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager()
                .getFocusOwner();
        // While any text component owns focus, such as the path editor or the rename field, the
        // shortcut is left to the text component and the pane does not navigate.
        if (c != null) {
            if (c instanceof JTextComponent) {
                return;
            }
        }

        if (this.currentDir.getParent() != null) {
            moveToParent();
        }
    }

    /**
     * Uses the entry's own getParent, not the file system view that moveToParent consults.
     */
    @Override
    protected final boolean canGoUp() {
        if (this.currentDir.getParent() == null) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public final boolean isLocalOnly() {
        return true;
    }

    @Override
    public final ConnectionSettings getCurrentHost() {
        return AppServices.getInstance();
    }

    @Override
    public final boolean isSelectionRestricted() {
        return false;
    }

    /**
     * Construction order matters. The listeners are registered before setCurrentDirectory(null),
     * so the first directory event reaches them. At that point pathModel and fileTable are still
     * null, so onDirectoryChanged returns early and stopEditing does nothing. The path editor is
     * built only after currentDir is set, because it reads that entry. The file list is built
     * after the table, because it captures the table.
     */
    public FileBrowserPanel(MainContainer window, FileEntry startDir,
                            Comparator comparator, boolean isRemote) {
        super(window);
        this.remoteMode = isRemote;
        this.loader = new FileLoader(this, comparator);
        this.startDir = startDir;

        // Property Change Listener Definition Section
        FileBrowserPanel panel = this;
        propertyListener = new PropertyChangeListener() {

            @Override
            public final void propertyChange(PropertyChangeEvent e1) {
                String property = e1.getPropertyName();

                // Filter and file-selection changes both end any edit, drop the shared icon cache
                // and clear the selection, so no stale row or icon survives the change.
                if (property.equals("directoryChanged")) {
                    panel.onDirectoryChanged(e1);
                } else if (property.equals(JFileChooser.FILE_FILTER_CHANGED_PROPERTY)) {
                    panel.stopEditing();
                    clearIconCache();
                    panel.listSelection.clearSelection();
                } else if (property.equals("fileSelectionChanged")) {
                    panel.stopEditing();
                    clearIconCache();
                    panel.listSelection.clearSelection();
                    panel.currentDir.getFile();
                } else if (property.equals("componentOrientation")) {
                    ComponentOrientation o = (ComponentOrientation) e1.getNewValue();
                    // The event source is this panel, whose parts are turned with it. The table's
                    // grandparent, which is the scroll pane when the table sits in one, is turned as
                    // well.
                    Component cc = (Component) e1.getSource();
                    if (o != (ComponentOrientation) e1.getOldValue()) {
                        cc.applyComponentOrientation(o);
                    }
                    if (panel.fileTable != null) {
                        panel.fileTable.setComponentOrientation(o);
                        panel.fileTable.getParent().getParent()
                                .setComponentOrientation(o);
                    }
                } else if (property.equals("ancestor") && (e1.getOldValue() == null)) {
                    e1.getNewValue();
                }
            }
        };

        if (propertyListener != null) {
            this.addPropertyChangeListener(propertyListener);
        }

        this.addPropertyChangeListener(loader);

        // Configure Action Map
        ActionMap panelActions = new ActionMap();
        panelActions.put("Go Up", this.getBackAction());
        SwingUtilities.replaceUIActionMap(this, panelActions);

        // Build the list of root directories
        AppContext.useShellFolder = false;
        File[] rootDirs = AppContext.getInstance().getFileChooser()
                .getFileSystemView().getRoots();
        List localRoots = new ArrayList();

        if (rootDirs != null) {
            for (int count = 0; count < rootDirs.length; count++) {
                localRoots.add(FileEntry.of(rootDirs[count]));
            }
        }
        // On a Mac the Downloads and Pictures folders under the home folder and /Volumes are
        // appended without any existence check; for example, home /Users/x adds
        // /Users/x/Downloads.
        if (Browser.isMac()) {
            String home = System.getProperty("user.home");
            if (home != null) {
                FileEntry homeFile = FileEntry.ofPath(home);

                FileEntry downloads = FileEntry.child(
                        homeFile, "Downloads");
                localRoots.add(downloads);
                FileEntry pictures = FileEntry.child(
                        homeFile, "Pictures");
                localRoots.add(pictures);
            }

            localRoots.add(FileEntry.of(new File("/Volumes")));
        }
        this.roots = new FileEntry[localRoots.size()];
        for (int count = 0; count < localRoots.size(); count++) {
            this.roots[count] = (FileEntry) localRoots.get(count);
        }

        // The initial directory falls back through startDir, the settings and the default, as
        // setCurrentDirectory describes.
        this.setCurrentDirectory(null);

        // Construct path combo reference
        this.pathCombo = new JComboBox();
        // With this Swing client property, arrow keys in an open popup move the list highlight
        // rather than selecting, and so navigating to, each directory passed over.
        this.pathCombo.putClientProperty("JComboBox.lightweightKeyboardNavigation", "Lightweight");

        this.pathCombo.setEditable(true);

        this.pathModel = new PathComboModel(this);
        this.pathCombo.setModel(this.pathModel);
        this.pathCombo.setRenderer(new DirectoryRenderer());
        // currentDir was filled by the setCurrentDirectory call above, so the editor starts with a
        // real entry.
        this.pathCombo.setEditor(new PathEditor(this.currentDir));
        this.pathCombo.setAlignmentX(0);
        this.pathCombo.setAlignmentY(0.5f);
        this.pathCombo.setMaximumRowCount(8);

        this.pathCombo = pathCombo;

        // Construct file table reference
        BaseTableModel fm = new FileTableModel(this);
        // Each model change rebuilds the status line through updateStatus.
        fm.addTableModelListener(new ModelChangeListener(this));
        this.fileTable = new FileTable(fm);

        // bind the go-up action on the table
        Action upAction = getBackAction();
        // Binds the Go Up action's accelerator on the table's focused input map and registers the
        // action under its name, so the key works while the table has focus.
        InputMap inputMap = fileTable.getInputMap(JComponent.WHEN_FOCUSED);
        inputMap.put((KeyStroke) upAction.getValue(Action.ACCELERATOR_KEY),
                upAction.getValue(Action.NAME));
        fileTable.getActionMap().put(upAction.getValue(Action.NAME), upAction);

        installFileTable(this.fileTable);

        // The bookmark shortcut is bound the same way after installFileTable, on the same focused
        // input map.
        Action bookmarkAction = getBookmarkAction();
        inputMap = fileTable.getInputMap(JComponent.WHEN_FOCUSED);
        inputMap.put((KeyStroke) bookmarkAction.getValue(Action.ACCELERATOR_KEY), bookmarkAction.getValue(Action.NAME));
        fileTable.getActionMap().put(bookmarkAction.getValue(Action.NAME), bookmarkAction);

        this.fileTable.setComponentOrientation(
                AppContext.getInstance().getFileChooser().getComponentOrientation());
        this.fileTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        this.fileTable.setShowGrid(false);
        // The table and the file list share listSelection, so a selection made through either is
        // the same selection, and one listener keeps the status line current.
        this.fileTable.setSelectionModel(this.listSelection);
        this.listSelection.addListSelectionListener(new SelectionStatusListener(
                statusLabel, this.listSelection));

        // Typing on a row does not start a rename; the name cell is edited only when editing is
        // started explicitly.
        this.fileTable.putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);

        Font tableFont = Settings.getInstance().getTableFont();
        // Rows are at least 19 px high: a 12 pt font gives max(12, 17) + 2 = 19, and a 20 pt font
        // gives 22.
        int rowHeight = Math.max(tableFont.getSize(), 17) + 2;
        this.fileTable.setRowHeight(rowHeight);
        this.fileTable.setRowMargin(0);

        TableColumnModel tcm = getColumnSetOrCreate();
        this.fileTable.setColumnModel(tcm);
        // The header's sort state starts from the loader's sort column and direction, so the first
        // click toggles from the order already shown.
        SortSettings ss = (SortSettings) this.loader.sortSettings;
        SortState sortState = new SortState(ss.column, ss.ascending);
        JTableHeader header = this.fileTable.getTableHeader();
        // Column dragging is turned off; the header listener keys sortState by view column index.
        header.setReorderingAllowed(false);
        header.addMouseListener(new HeaderClickListener(header,
                sortState));
        ResultCellRenderer cellRenderer = new ResultCellRenderer(this, true);

        // One renderer is installed for the column classes of model columns 0 through 7; columns
        // that share a class simply overwrite the same entry.
        for (int counter = 0; counter <= 7; counter++) {
            fileTable.setDefaultRenderer(fm.getColumnClass(counter),
                    cellRenderer);
        }

        // Add a very basic text-field editor, to be used over the
        // file table
        // to allow for basic editing of the filename
        cellEditorState = new RowCellEditor(fileTable, focusListener);
        getColumnSetOrCreate().getColumn(0).setCellEditor(cellEditorState);

        // Setup file list
        FileList fileList = new FileList(this, fm.listModel);
        fileList.setSelectionModel(this.listSelection);

        this.fileTable.addMouseListener(new ListMouseHandler(fileList));

        this.fileList = fileList;

        // Layout runs last, once the combo, table and list have all been built.
        super_buildLayout();
    }

    @Override
    public final Comparator getComparator() {
        return this.loader.sortSettings;
    }

    /**
     * Opens a row only when exactly one row is selected.
     */
    @Override
    public final void onEnterPressed() {
        int row = fileTable.getSelectedRow();

        if ((row >= 0) && (fileTable.getSelectedRowCount() == 1)) {
            openRow(row);
        }
    }

    /**
     * Row 0 acts as the parent entry and moves up when there is a parent; negative indexes do
     * nothing. A directory row is entered. A file whose canonical path opens as an archive
     * directory is entered like a folder. Any other non-archive file follows the click setting: 3
     * opens it, 0 shows the transfer dialog, 1 transfers directly, and other values do nothing.
     */
    @Override
    public final void openRow(int index) {
        if (index == 0) {
            if (this.currentDir.getParent() != null) {
                moveToParent();
            }
        } else if (index > 0) {
            FileEntry target = (FileEntry) fileTable.getModel().getValueAt(index, 0);

            if (target.isDirectory()) {
                fileList.clearSelection();
                setCurrentDirectory(target);
            } else {
                String path = null;
                FileEntry archiveFile = null;
                try {
                    path = target.getCanonicalPath();
                } catch (IOException io) {
                    LOG.error(io);
                }

                if (ArchiveFiles.isArchive(path)) {
                    archiveFile = ArchiveFiles.open(path);
                }

                if ((archiveFile != null) && archiveFile.isDirectory()) {
                    setCurrentDirectory(archiveFile);
                    return;
                } else if (!target.isArchive()) {
                    if (Settings.getInstance().clickAction == 3) {
                        openSelected(target, false);
                    } else if (Settings.getInstance().clickAction == 0) {
                        transferDialog(false, false);
                    } else if (Settings.getInstance().clickAction == 1) {
                        transfer();

                    }
                }
            }
        }
    }

    /**
     * Tries to commit the edit first; if the editor refuses and editing continues, the edit is
     * cancelled, so the table never stays in editing mode.
     */
    void stopEditing() {
        if ((this.fileTable != null) && this.fileTable.isEditing()) {
            this.fileTable.getCellEditor().stopCellEditing();
        }

        if ((this.fileTable != null) && this.fileTable.isEditing()) {
            this.fileTable.getCellEditor().cancelCellEditing();

        }
    }

    /**
     * Recomputes every counter from the loader's folder and file lists and the list's selected
     * indices. Only existing non-directory entries add to the byte total; for example, selecting a
     * folder plus files of 1000 and 3000 bytes gives 3 selected and 4000 bytes.
     */
    void updateStatus() {
        // No file list yet, do nothing
        if (fileList == null) {
            return;
        }

        folderCount = loader.folders.size();
        fileCount = loader.files.size();
        int[] selectedRows = fileList.getSelectedIndices();
        StringBuffer statusText = new StringBuffer();

        // The model's multi-select flag is true exactly when more than one row is selected.
        if (selectedRows.length > 1) {
            ((MultiSelectTableModel) fileTable.getModel()).setMultiSelect(true);
        } else {
            ((MultiSelectTableModel) fileTable.getModel()).setMultiSelect(false);
        }

        selectedCount = selectedRows.length;
        selectedBytes = 0L;
        for (int i = 0; i < selectedRows.length; i++) {
            FileEntry entry = (FileEntry) fileTable.getModel().getValueAt(
                    selectedRows[i], 0);
            if ((entry != null) && entry.exists() && !entry.isDirectory()) {
                selectedBytes += entry.getSize();
            }
        }

        statusText.append(folderCount + " " + Messages.translate("Folders")
                + ", " + fileCount + " " + Messages.translate("Files") + ", "
                + selectedCount + " " + Messages.translate("Selected") + " ("
                + ComboHistory.formatSize(selectedBytes) + " / "
                + ComboHistory.formatSize(loader.totalBytes) + ")");
        statusLabel.setText(statusText.toString());
    }

    /**
     * Interrupts any running reload, then bumps the generation before creating the new thread, so
     * the new reload's generation differs from that of the one just interrupted.
     */
    @Override
    public final void refreshPath() {
        if (loader.thread != null) {
            loader.thread.interrupt();
        }

        loader.generation++;
        loader.thread = loader.new ReloadThread(loader.generation);
        loader.thread.start();
    }

    /**
     * Handles "directoryChanged": it ends edits, clears icons, activates this panel, points the
     * connection at the new directory and clears the selection. It then returns early when there
     * is no combo model yet or the combo already shows the directory, and in that case the combo,
     * action states, counters, host and history are not updated.
     */
    void onDirectoryChanged(PropertyChangeEvent e) {
        LOG.debug("Do directory changed");

        processDirectoryChange(e);
        stopEditing();
        clearIconCache();
        AppContext.getInstance().mainWindow.activatePanel(this);

        currentDir.connection().setCurrent(currentDir);

        listSelection.clearSelection();

        if ((pathModel == null) || (currentDir == null)
                || currentDir.equals(pathModel.getSelectedItem())) {
            if (currentDir == null) {
                LOG.debug("#3 Error: Current Directory is null");
            }
            return;
        }
        pathModel.select(currentDir);
        // New Folder is enabled only for local-only entries; Back is enabled inside archives or
        // anywhere that is not a file system root.
        getNewFolderAction().setEnabled(currentDir.isLocalOnly());
        getBackAction().setEnabled(
                currentDir.isArchive()
                        || !AppContext.getInstance().getFileChooser()
                        .getFileSystemView()
                        .isRoot(currentDir.getFile()));

        folderCount = loader.folders.size();
        fileCount = loader.files.size();

        setHost(AppServices.getInstance());

        AppContext.getInstance().mainWindow.history.register(this);
    }

    /**
     * The cache belongs to AppContext's file icons, so clearing it affects every view that uses
     * those icons.
     */
    public static void clearIconCache() {
        AppContext.getInstance().getFileIcons().clearCache();
    }

    /**
     * Sorts on a left click that lands inside a header cell less a margin, so clicks near column
     * borders are not taken as sort clicks. The first column loses 3 px on its right edge, and the
     * others lose 3 px on each side, 6 px in all.
     */
    final class HeaderClickListener extends MouseAdapter {
        private JTableHeader header;
        private SortState sortState;

        HeaderClickListener(JTableHeader header, SortState sortState) {
            this.header = header;
            this.sortState = sortState;
        }

        @Override
        public final void mouseClicked(MouseEvent e) {
            if (Browser.isLeftClick(e)) {
                JTableHeader th = (JTableHeader) e.getSource();
                JTable table = th.getTable();
                TableColumnModel tableColMod = table.getColumnModel();
                int vci = tableColMod.getColumnIndexAtX(e.getX());
                int mci = table.convertColumnIndexToModel(vci);

                // -1 means the click fell past the last column.
                if (vci == -1) {
                    return;
                }

                Rectangle r = table.getTableHeader().getHeaderRect(vci);

                if (vci == 0) {
                    r.width -= 3; // empirical fudge factor
                } else {
                    r.grow(-3, 0); // grow rect by -3 in the x-direction
                }

                if (r.contains(e.getX(), e.getY())) {
                    int ascending;
                    int realCol = header.getTable().convertColumnIndexToModel(
                            vci);

                    // Flip it over
                    sortState.toggleColumn(vci);

                    // Any open edit is committed before sorting, because the rows move under the
                    // editor once the order changes.
                    if (header.getTable().isEditing()) {
                        header.getTable().getCellEditor().stopCellEditing();
                    }

                    // sortBy receives true unless the toggled state reports 1 for this column.
                    ascending = sortState.directionOf(vci);

                    ((FileTableModel) header.getTable().getModel()).sortBy(
                            realCol, (ascending != 1));

                    // Now repaint the header
                    header.repaint();
                }
            }
        }

        @Override
        public final void mousePressed(MouseEvent e) {
            // The column menu is rebuilt on every popup trigger before it is shown.
            if (Browser.isPopupTrigger(e)) {
                buildColumnMenu();
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }

        @Override
        public final void mouseReleased(MouseEvent e) {
        }
    }

    /**
     * Renders path combo entries: it uses the table's selection colors when selected and the
     * combo's colors and font otherwise. An entry shows its display name with the archive icon or
     * its file icon, a non-entry value shows its text with the directory icon, and null shows an
     * empty cell.
     */
    protected final class DirectoryRenderer
            extends DefaultListCellRenderer {
        private IndentIcon indentIcon;
        private FileBrowserPanel owner;

        public DirectoryRenderer() {
            super();
            owner = FileBrowserPanel.this;
            indentIcon = owner.new IndentIcon();
        }

        @Override
        public final Component getListCellRendererComponent(
                JList list,
                Object value,
                int index,
                boolean selected,
                boolean focusedRow) {
            Icon normalIcon;
            String label;

            super.getListCellRendererComponent(list,
                    value, index, selected, focusedRow);

            if (selected) {
                setForeground(owner.fileTable.getSelectionForeground());
                setBackground(owner.fileTable.getSelectionBackground());
            } else {
                this.setBackground(owner.pathCombo.getBackground());
                this.setForeground(owner.pathCombo.getForeground());
            }

            this.setFont(owner.pathCombo.getFont());

            if (value == null) {
                label = "";
                normalIcon = null;
                setText(label);

                return this;
            } else {
                if (value instanceof FileEntry) {
                    FileEntry entry = (FileEntry) value;
                    label = entry.getDisplayName();

                    if (entry.isArchive()) {
                        normalIcon = AppContext.archiveIcon;
                    } else {
                        normalIcon = AppContext.getInstance()
                                .getFileIcons().iconFor(entry);
                    }
                } else {
                    label = value.toString();
                    normalIcon = AppContext.directoryIcon;
                }
            }

            setText(label);
            // A single IndentIcon is reused for every cell; each call overwrites its icon and
            // depth before the cell is painted.
            indentIcon.baseIcon = normalIcon;
            // The depth comes from the model's depths array, and is 0 when that array is missing
            // or the index is out of range, such as -1, which Swing passes for the combo's closed
            // display.
            indentIcon.depth =
                    owner.pathModel.depths != null
                            && index >= 0 && index < owner.pathModel.depths.length ?
                            owner.pathModel.depths[index] : 0;
            this.setIcon(indentIcon);

            return this;
        }
    }

    /**
     * An icon wrapper
     */
    final class IndentIcon implements Icon {
        Icon baseIcon;
        int depth;

        private FileBrowserPanel owner;

        IndentIcon() {
            owner = FileBrowserPanel.this;
            baseIcon = null;
            depth = 0;
        }

        @Override
        public final void paintIcon(Component c, Graphics g, int x, int y) {
            if (c.getComponentOrientation().isLeftToRight()) {
                baseIcon.paintIcon(c, g, x + depth * 10, y);
            } else {
                baseIcon.paintIcon(c, g, x, y);

            }
        }

        @Override
        public final int getIconWidth() {
            return baseIcon.getIconWidth() + depth * 10;
        }

        @Override
        public final int getIconHeight() {
            return baseIcon.getIconHeight();
        }
    }

    /**
     * Combo editor backed by an EditorField. getItem returns the typed text as a String, not a
     * FileEntry.
     */
    protected final class PathEditor implements ComboBoxEditor {
        private EditorField editor;

        public PathEditor(FileEntry entry) {
            editor = new EditorField(entry);
        }

        // Implementation of javax.swing.ComboBoxEditor Interface
        @Override
        public final void setItem(Object value) {
            Icon newIcon;

            // Null items are ignored, so the editor keeps its current text and icon.
            if (value == null) {
                return;
            } else {
                FileEntry file = (FileEntry) value;
                FileEntry typedFile = FileEntry.ofPath(editor.getText());

                // enterPressed is set by handleKeyPress and consumed once here: after Enter, the
                // text is replaced by the item's full path only when it differs from what was
                // typed.
                if (editor.enterPressed) {
                    if (!file.equals(typedFile)) {
                        editor.setText(file.getPath());
                    }

                    editor.enterPressed = false;
                } else {
                    List items = new ArrayList();
                    items.addAll(Arrays.asList(pathModel.items));

                    // Entries the model lists are shown by display name, and other paths are shown
                    // in full.
                    if (items.contains(file)) {
                        editor.setText(file.getDisplayName());
                    } else {
                        editor.setText(file.getPath());
                    }
                }

                if (file.isArchive()) {
                    newIcon = AppContext.archiveIcon;
                } else {
                    newIcon = AppContext.getInstance()
                            .getFileIcons().iconFor(file);
                }

                if (newIcon != null) {
                    editor.setIcon(newIcon);
                } else {
                    // The directory icon is the fallback when no icon is found.
                    editor.setIcon(AppContext.directoryIcon);
                }
            }

        }

        @Override
        public final Component getEditorComponent() {
            return editor;
        }

        @Override
        public final Object getItem() {
            return editor.getText();
        }

        @Override
        public final void selectAll() {
            editor.selectAll();
        }

        @Override
        public final void addActionListener(ActionListener l) {
            editor.addActionListener(l);
        }

        @Override
        public final void removeActionListener(ActionListener l) {
            editor.removeActionListener(l);
        }

        final class EditorField extends ComboEditorBase {
            boolean enterPressed = false;
            private PathEditor owner;

            public EditorField(Object value) {
                super();
                owner = PathEditor.this;
                if (value == null) {
                    LOG.debug("# 1, value is null!");
                    setCurrentDirectory(null);
                    this.textField.setBorder(null);
                    this.textField.setFocusTraversalKeysEnabled(false);

                    this.textField.addKeyListener(
                            new EditorKeyAdapter(this));
                }

                // The field starts with the entry's display name and the archive or file icon; the
                // icon label carries a single space as its text.
                FileEntry file = (FileEntry) value;
                Icon newIcon = null;

                if (file.isArchive()) {
                    newIcon = AppContext.archiveIcon;
                } else {
                    newIcon = AppContext.getInstance()
                            .getFileIcons().iconFor(file);
                }

                iconLabel.setIcon(newIcon);
                iconLabel.setText(" ");
                textField.setText(file.getDisplayName());

                // Tab and Shift+Tab are delivered to the key listener instead of moving focus,
                // because focus traversal keys are disabled.
                this.textField.setBorder(null);
                this.textField.setFocusTraversalKeysEnabled(false);

                this.textField.addKeyListener(new EditorKeyAdapter(this));
            }

            /**
             * Only Enter is handled. Empty text or a missing current directory stops after the
             * flag is set. Text equal to the combo's current name expands to its canonical path
             * and marks the model as typed; for example, "docs" becomes /home/u/docs. Text that is
             * an archive candidate navigates to it when it is a directory, or else to its parent.
             * Any other text is reset to the current canonical path, or cleared when that is not a
             * directory.
             */
            final void handleKeyPress(KeyEvent e) {
                if (e.getKeyCode() != KeyEvent.VK_ENTER) {
                    int keyCode = e.getKeyCode();
                } else {
                    this.enterPressed = true;

                    FileEntry cdir = currentDir;

                    if (cdir == null) {
                        LOG.error("jTextField_keyPressed, currentDir is null. Probably has not connected");
                        return;
                    }

                    if ((textField.getText() == null)
                            || textField.getText().equals("")) {
                        return;
                    }

                    String myPathName = pathModel.current.getName();

                    if (textField.getText().equals(myPathName)) {
                        try {
                            String myCurrentDirectoryString =
                                    pathModel.current.getCanonicalPath();
                            File myCurrentDirectory =
                                    new File(myCurrentDirectoryString);

                            if (myCurrentDirectory.isDirectory()) {
                                textField.setText(pathModel.current
                                        .getCanonicalPath());
                                pathModel.typed = true;
                            } else {
                                textField.setText("");
                            }

                            return;
                        } catch (IOException ie) {
                            LOG.error(ie);
                            return;
                        }
                    }
                    FileEntry file =
                            FileEntry.of(textField.getText());
                    // If file is archive, display things inside it

                    if ((file != null) && file.isArchiveCandidate()) {
                        FileEntry temp;

                        if (file.isDirectory()) {
                            setCurrentDirectory(file);

                            textField.setText(file.getPath());
                        } else {
                            temp = file.getParent();

                            if (temp != null) {
                                setCurrentDirectory(temp);
                                textField.setText(temp.getPath());
                            } else {
                                try {
                                    textField.setText(pathModel.current
                                            .getCanonicalPath());
                                } catch (IOException ie) {
                                    LOG.error(ie);
                                }
                            }
                        }

                        return;
                    } else {
                        try {
                            String myCurrentDirectoryString =
                                    pathModel.current.getCanonicalPath();
                            File myCurrentDirectory =
                                    new File(myCurrentDirectoryString);

                            if (myCurrentDirectory.isDirectory()) {
                                textField.setText(pathModel.current
                                        .getCanonicalPath());
                            } else {
                                textField.setText("");
                            }

                            return;
                        } catch (IOException ie) {
                            LOG.error(ie);
                            return;
                        }

                    }
                }

            }
        }

        /**
         * Forwards every key press to the editor field it was built for.
         */
        final class EditorKeyAdapter extends KeyAdapter {
            private EditorField editor;

            EditorKeyAdapter(final EditorField w) {
                super();
                owner = PathEditor.this;
                editor = w;
            }

            @Override
            public final void keyPressed(KeyEvent e) {
                editor.handleKeyPress(e);
            }

            private PathEditor owner;

        }

    }

    /**
     * Rebuilds the status line when a selection gesture finishes. It also records lastClickRow
     * when exactly one row is selected, firstSelectedRow when any row is, and lastClickTime. It
     * reuses the folder and file counts last stored on the panel rather than reading the loader's
     * lists.
     */
    public final class SelectionStatusListener
            implements ListSelectionListener {
        private JLabel statusLabel;
        private ListSelectionModel selectionModel;

        public SelectionStatusListener(JLabel statusLabel,
                                       ListSelectionModel selectionModel) {
            owner = FileBrowserPanel.this;
            this.statusLabel = statusLabel;
            this.selectionModel = selectionModel;
        }

        @Override
        public final void valueChanged(ListSelectionEvent e) {
            // Adjusting events during a drag-select are skipped, so the sizes are summed once per
            // gesture.
            if (!e.getValueIsAdjusting()) {

                int[] selectedRows = owner.fileList.getSelectedIndices();
                StringBuffer statusText = new StringBuffer();
                if (selectedRows.length > 1) {
                    ((MultiSelectTableModel) fileTable.getModel())
                            .setMultiSelect(true);
                } else {
                    if (selectedRows.length == 1) {
                        owner.lastClickRow = selectedRows[0];
                    }
                    ((MultiSelectTableModel) fileTable.getModel())
                            .setMultiSelect(false);
                }

                owner.selectedCount = selectedRows.length;
                owner.selectedBytes = 0L;

                if (selectedRows.length > 0) {
                    owner.firstSelectedRow = selectedRows[0];
                }

                for (int i = 0; i < selectedRows.length; i++) {
                    FileEntry entry = (FileEntry) owner.fileTable.getModel()
                            .getValueAt(selectedRows[i], 0);
                    if ((entry != null) && entry.exists()
                            && !entry.isDirectory()) {
                        owner.selectedBytes += entry.getSize();
                    }
                }

                statusText.append(owner.folderCount + " "
                        + Messages.translate("Folders") + ", "
                        + owner.fileCount + " " + Messages.translate("Files")
                        + ", " + owner.selectedCount + " "
                        + Messages.translate("Selected") + " ("
                        + ComboHistory.formatSize(owner.selectedBytes) + " / "
                        + ComboHistory.formatSize(owner.loader.totalBytes)
                        + ")");
                statusLabel.setText(statusText.toString());
                owner.lastClickTime = System.currentTimeMillis();
            }
        }

        private FileBrowserPanel owner;
    }

    /**
     * Calls the superclass layout; the constructor invokes it last.
     */
    private void super_buildLayout() {
        super.buildLayout();
    }
}
