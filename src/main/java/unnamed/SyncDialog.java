/*
 * Builds and runs a non-modal window that compares a left and a right directory tree, shows the
 * result per file in a seven-column table, and turns the chosen per-row actions into queue items.
 * The constructor lays out the widgets and fills the path boxes, either from the two file panes or
 * from a saved ConfigOptions. It then wires up the table, the popup menu and the search box.
 * Preview reads the widget state into a fresh SyncOptions through fillConfig and starts one
 * CompareThread per pane; the shared SyncModel holds the rows, and modelUpdated and start refresh
 * the counts and button states. Row actions are then changed by clicking, by popup or by filters,
 * and Synchronize passes model.buildCommands to the queue model. The options field stays null
 * until the first preview, so several handlers check it before use.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SyncDialog extends JDialog implements SyncView {
	private static Log log = LogFactory.getLog(SyncDialog.class);
	/**
	 * Taken from the application's left and right panes in the constructor. fillConfig resolves
	 * typed paths against their current entries, CompareThread compares through them, and
	 * ViewSideAction shows entries in them.
	 */
	FilePane leftPane = null;
	FilePane rightPane = null;
	private FileEntry[] selectedLeft = null;
	private FileEntry[] selectedRight = null;
	private List leftList = null;
	private List rightList = null;
	/**
	 * For a new dialog this is true only when both panes' current entries are remote and
	 * ComponentStyler.sameCacheMeta matches their connections. For a saved item it is copied from
	 * the stored options. fillConfig copies it into every new SyncOptions.
	 */
	private boolean sameConnection = false;
	/**
	 * The options of the comparison run in progress. preview() replaces it and stop() flags it
	 * stopped. start(), findNext, toggleDirection and the Synchronize button read it.
	 */
	SyncOptions options = null;
	/**
	 * One SyncModel for the whole dialog life. Every preview attaches this same instance to its
	 * new options, and the table, the filters, the counts and buildCommands all work on it.
	 */
	public SyncModel model = new SyncModel();
	FileTable table = null;
	private FileRenderer renderer = null;
	JPopupMenu popupMenu = null;
	private JScrollPane tableScroll = null;
	/**
	 * Non-null when the dialog edits an item that is already queued. It decides how paths are
	 * seeded, whether Synchronize replaces or adds queue items, what Queue Settings writes to, and
	 * whether closeDialog calls onDialogClosed.
	 */
	ConfigOptions config = null;
	/**
	 * First selected row, kept by the selection listener and by findNext. -1 means no row yet, so
	 * findNext starts at row 0. Clearing the selection does not reset it.
	 */
	int selectedRow = -1;
	/**
	 * Mirrored layout: name, size and date for the left side, the direction marker in the middle,
	 * then date, size and name for the right side. The positions match the COLUMN_ constants
	 * below.
	 */
	public static final String[] columnNames = {
		AppContext.fileNameHeaderText,
		AppContext.fileSizeHeaderText,
		AppContext.fileDateHeaderText,
		"<=>",
		AppContext.fileDateHeaderText,
		AppContext.fileSizeHeaderText,
		AppContext.fileNameHeaderText
	};

	/**
	 * onFilterChanged maps the selected index to a Calendar field (0 days, 1 hours, 2 minutes),
	 * and fillConfig stores the same index as lastModifiedUnit. The order must therefore stay as
	 * it is.
	 */
	public static final String[] filterTimeType = {Messages.translate("Days"),Messages.translate("Hours"),Messages.translate("Minutes")};
	/**
	 * Matched by index to columnNames. The constructor reads one width per column name, so both
	 * arrays must keep seven entries. The widths add up to 755 pixels, which the one-time resize
	 * listener compares against the viewport width.
	 */
	public static final int[] COLUMN_WIDTHS = {175, 75, 130,20, 130, 75, 150};
	public static final int COLUMN_LEFT_NAME = 0;
	public static final int COLUMN_LEFT_SIZE = 1;
	public static final int COLUMN_LEFT_DATE = 2;
	public static final int COLUMN_DIRECTION = 3;
	public static final int COLUMN_RIGHT_DATE = 4;
	public static final int COLUMN_RIGHT_SIZE = 5;
	public static final int COLUMN_RIGHT_NAME = 6;
	public static final BevelBorder bevelBorder = new BevelBorder(BevelBorder.RAISED);

	/**
	 * initComponents must run before anything else here, because populatePaths and the later
	 * wiring use the combos and buttons it creates.
	 */
	public SyncDialog(JFrame frame, ConfigOptions config, boolean visible) {
		super(frame, Messages.translate("Synchronize Directories"), false);
		this.config = config;
		initComponents();
		leftPane = (FilePane) AppContext.get().leftPane;
		rightPane = (FilePane) AppContext.get().rightPane;

		// No saved item: each path box is seeded from its pane's current entry. A null entry
		// disables that side and also the Preview and Sync buttons (see populatePaths).
		if (config == null) {
			populatePaths(leftPane.getCurrentEntry(), leftPathCombo, leftBrowseButton);
			populatePaths(rightPane.getCurrentEntry(), rightPathCombo, rightBrowseButton);
		}

		// The four operator toggles get icons in place of the text labels set in initComponents.
		lessToggle.setIcon(AppContext.dirLeftIcon);
		lessToggle.setText("");
		greaterToggle.setIcon(AppContext.dirRightIcon);
		greaterToggle.setText("");
		equalToggle.setIcon(AppContext.dirEqualIcon);
		equalToggle.setText("");
		notEqualToggle.setIcon(AppContext.dirUnequalIcon);
		notEqualToggle.setText("");

		// This local SyncTableModel, named model, hides the SyncModel field for the rest of the
		// constructor. The renderer loop below calls getColumnClass on it, while this.model is
		// still the SyncModel passed in here.
		SyncTableModel model = new SyncTableModel(this.model,this);
		// FileTable takes the spans in its constructor, so the spans' back-reference to the table
		// can only be set after the table exists.
		TableSpans spans = new TableSpans();
		table = new FileTable(spans,model);
		spans.table=table;
		table.setFont(Settings.get().getTableFont());
		table.setComponentOrientation(AppContext.get().getMainWindow().getComponentOrientation());
		// With auto-resize off, columns keep their preferred widths and the scroll pane scrolls
		// sideways. The resize listener below widens the name column once to fill any spare space.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setShowHorizontalLines(true);
		table.setShowVerticalLines(false);
		// A DefaultListSelectionModel allows multiple intervals by default, so the popup actions
		// in setSelectedDirection can act on several rows at once.
		table.setSelectionModel(new DefaultListSelectionModel());
		// Keeps a keystroke in the table from starting a cell edit.
		table.putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);
		Font font = table.getFont();
		// Rows are at least 19 pixels high. For example, a 12-point font gives max(12,17)+2 = 19,
		// and a 20-point font gives 22.
		table.setRowHeight(Math.max(font.getSize(), 17)+2);
		table.setRowMargin(0);
		TableColumnModel columnModel = table.getColumnModel();
		columnModel.setColumnMargin(0);
		TableColumn[] tc = new TableColumn[columnNames.length];
		for (int i = 0; i < tc.length; i++) {
			tc[i] = columnModel.getColumn(i);
			tc[i].setPreferredWidth(COLUMN_WIDTHS[i]);
		}
		renderer = new FileRenderer(helpButton.getBackground());
		// Installs one renderer for the class of each of the seven columns. Columns that share a
		// class simply register the same renderer again.
		for (int i = 0; i <= 6; i++) {
			table.setDefaultRenderer(model.getColumnClass(i), renderer);
		}
		table.addMouseListener(new TableMouseListener());
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent ev) {
					// Events during a drag are skipped, and only the final selection is recorded.
					// An empty selection leaves selectedRow unchanged.
					if (ev.getValueIsAdjusting()) {
						return;
					}
					int[] rows = table.getSelectedRows();
					if (rows.length > 0) {
						selectedRow = rows[0];
					}
				}
			});		
		table.setBackground(Settings.get().getTableBackground());
		tableScroll = new JScrollPane(table);
		tableScroll.setComponentOrientation(AppContext.get().getMainWindow().getComponentOrientation());
		tableScroll.getViewport().setBackground(Settings.get().getTableBackground());
		tableScroll.setBorder(new BevelBorder(BevelBorder.LOWERED,
						      UIManager.getColor("ToolBar.highlight"),
						      UIManager.getColor("ToolBar.background"),
						      UIManager.getColor("ToolBar.darkShadow"),
						      UIManager.getColor("ToolBar.shadow")));
		// Runs once, on the first resize. Any gap between the viewport and the table's preferred
		// width goes to the left name column. For example, a 900-pixel viewport against 755 pixels
		// of columns widens that column from 175 to 320. The listener then removes itself, so
		// later resizes keep user-set widths.
		tableScroll.addComponentListener(new ComponentAdapter() {
				public void componentResized(ComponentEvent ev) {
					JScrollPane js = (JScrollPane)ev.getComponent();
					int width = js.getViewport().getSize().width;
					TableColumn wc = table.getColumnModel().getColumn(COLUMN_LEFT_NAME);
					int prefWidth = table.getPreferredSize().width;
					if (prefWidth < width) {
						wc.setPreferredWidth(wc.getPreferredWidth()+width-prefWidth);
					}
					js.removeComponentListener(this);
				}
			});
		// The entries call setSelectedDirection with codes 5, -1, 2, 1 and 6 in the order shown,
		// then the two side views, then the report.
		popupMenu = new JPopupMenu();
		popupMenu.add(new DefaultDirectionAction());
		popupMenu.add(new RemoveSelectionAction());
		popupMenu.add(new LeftToRightAction());
		popupMenu.add(new RightToLeftAction());
		popupMenu.add(new ReverseDirectionAction());
		popupMenu.addSeparator();
		popupMenu.add(new ViewSideAction(true));
		popupMenu.add(new ViewSideAction(false));
		popupMenu.addSeparator();
		popupMenu.add(new ViewReportAction());
		// The same listener goes on the table and on the scroll pane, so a popup trigger in the
		// empty area below the rows also opens the menu.
		PopupMouseListener pml = new PopupMouseListener();
		table.addMouseListener(pml);
		tableScroll.addMouseListener(pml);
		centerPanel.add(tableScroll, BorderLayout.CENTER);
		searchButton.setIcon(AppContext.searchIcon);
		ComboHistory.install(searchButton);
		searchCombo.getEditor().getEditorComponent().addKeyListener(new KeyListener() {
				public void keyTyped(KeyEvent ev) {
				}
				public void keyPressed(KeyEvent ev) {
					// Enter in the search editor does the same as the GO button.
					if (ev.getKeyCode() == KeyEvent.VK_ENTER) {
						findNext();
					}
				}
				public void keyReleased(KeyEvent ev) {
				}
			});
		leftPathCombo.getEditor().getEditorComponent().addMouseListener(new ComboPopupListener(leftPathCombo.getEditor().getEditorComponent()));
		rightPathCombo.getEditor().getEditorComponent().addMouseListener(new ComboPopupListener(rightPathCombo.getEditor().getEditorComponent()));
		includeCombo.getEditor().getEditorComponent().addMouseListener(new ComboPopupListener(includeCombo.getEditor().getEditorComponent()));	
		excludeCombo.getEditor().getEditorComponent().addMouseListener(new ComboPopupListener(excludeCombo.getEditor().getEditorComponent()));	
		searchCombo.getEditor().getEditorComponent().addMouseListener(new ComboPopupListener(searchCombo.getEditor().getEditorComponent()));
		// Puts focus on Preview, the first action needed before any row exists.
		previewButton.requestFocus();			
		FileEntry leftEntry = null;
		FileEntry rightEntry = null;
		if(this.config==null) {
			if (leftPane != null) {
				leftEntry = leftPane.getCurrentEntry();
			}
			if (rightPane != null) {
				rightEntry = rightPane.getCurrentEntry();
			}
			// The cast to CacheMeta is done only when both sides are remote. Otherwise
			// sameConnection keeps its false default.
			if(leftEntry!=null&&rightEntry!=null&&leftEntry.isRemote()&&rightEntry.isRemote()) {
				sameConnection = ComponentStyler.sameCacheMeta((CacheMeta)leftEntry.getConnection(),(CacheMeta)rightEntry.getConnection());
			}
		}else {
		    ConfigOptions current = this.config;
	        if(current!=null) {
	            // This local variable hides the options field. Restoring a saved item therefore
	            // leaves the dialog's options null, and start() below treats the dialog as not yet
	            // previewed.
	            SyncOptions options = current.options;
	            // A config without options gets a fresh one stored back on it, and its sides are
	            // set from the config's source and target. fillConfig can then resolve the typed
	            // paths against existing.leftFile and existing.rightFile.
	            if(options==null) {
	                options = new SyncOptions();
	                current.options=options;
	            }
	            options.setLeft(current.source);
	            options.setRight(current.target);
	            sameConnection=options.sameConnection;
	            populatePaths(options.leftFile,leftPathCombo,leftBrowseButton);
	            populatePaths(options.rightFile,rightPathCombo,rightBrowseButton);
	            includeSubDirsBox.setSelected(options.includeSubDirs);
	            followLinksBox.setSelected(options.followSymlinks);
	            includeCombo.getEditor().setItem(options.getIncludePattern());
	            excludeCombo.getEditor().setItem(options.getExcludePattern());
	            // Direction codes: 0 both ways, 1 right to left, 2 left to right. Deleting
	            // unnecessary files is offered only for the two one-way modes. An unknown code
	            // falls back to left to right with delete disabled.
	            switch(options.direction) {
	            case 0:
	                bothWaysToggle.setSelected(true);
	                deleteUnnecessaryBox.setEnabled(false);
	                break;
	            case 1:
	                rightToLeftToggle.setSelected(true);
	                deleteUnnecessaryBox.setEnabled(true);
	                break;
	            case 2:
	                leftToRightToggle.setSelected(true);
	                deleteUnnecessaryBox.setEnabled(true);
	                break;
	            default:
	                leftToRightToggle.setSelected(true);
	                deleteUnnecessaryBox.setEnabled(false);
	            }
	            compareContentBox.setSelected(options.compareContent);
	            caseSensitiveBox.setSelected(options.isCaseSensitive());
	            ignoreDateBox.setSelected(options.ignoreDate);
	            deleteUnnecessaryBox.setSelected(options.deleteUnnecessary);
	            overwriteBox.setSelected(options.overwriteWhenMirror);
	            lessToggle.setSelected(options.lessThan);
	            greaterToggle.setSelected(options.greaterThan);
	            equalToggle.setSelected(options.equal);
	            notEqualToggle.setSelected(options.notEqual);
	            lastModifiedBox.setSelected(options.lastModifiedEnabled);
	            timeSpinner.setValue(Integer.valueOf(options.lastModifiedValue));
	            timeTypeCombo.setSelectedIndex(options.lastModifiedUnit);
	            // The null event enables or disables the spinner and unit combo to match the
	            // restored checkbox. onFilterChanged returns at once for null, so no filter is
	            // applied yet.
	            onLastModifiedToggled(null);
	        }
	        // For a saved item this button writes back into the existing config (see
	        // openQueueSettings), so it is relabelled.
	        queueSettingsButton.setText(Messages.translate("ok"));
			// The title uses the config's source and target, not the panes' entries.
			leftEntry=config.source;
			rightEntry=config.target;
		}
		// A missing side shows "?" in place of its account name.
		setTitle(Messages.translate("Synchronize Directories")+" ("+(leftEntry==null?"?":leftEntry.getAccount().getDisplayName())+" <==> "+(rightEntry==null?"?":rightEntry.getAccount().getDisplayName())+")");		
		// options is still null here, so start() disables Sync, the directory combo and search,
		// and enables Preview.
		start();
		// The fixed size replaces the packed size computed in initComponents.
		setSize(960, 600);
		DialogUtils.positionRelativeTo(frame, this);
	}	  

	private javax.swing.ButtonGroup directionGroup;
	private javax.swing.JButton closeButton;
	private javax.swing.JButton helpButton;
	private javax.swing.JButton previewButton;
	private javax.swing.JButton queueSettingsButton;
	private javax.swing.JButton searchButton;
	private javax.swing.JButton deleteButton;
	private javax.swing.JButton leftArrowButton;
	private javax.swing.JButton rightArrowButton;
	private javax.swing.JButton unequalButton;
	private javax.swing.JButton leftBrowseButton;
	private javax.swing.JButton stopButton;
	private javax.swing.JButton syncButton;
	private javax.swing.JButton rightBrowseButton;
	private javax.swing.JCheckBox caseSensitiveBox;
	private javax.swing.JCheckBox compareContentBox;
	JCheckBox deleteUnnecessaryBox;
	private javax.swing.JCheckBox followLinksBox;
	private javax.swing.JCheckBox ignoreDateBox;
	private javax.swing.JCheckBox lastModifiedBox;
	private javax.swing.JCheckBox overwriteBox;
	private javax.swing.JCheckBox includeSubDirsBox;
	JComboBox directoryCombo;
	private javax.swing.JComboBox excludeCombo;
	private javax.swing.JComboBox includeCombo;
	private javax.swing.JComboBox searchCombo;
	private javax.swing.JComboBox leftPathCombo;
	private javax.swing.JComboBox rightPathCombo;
	private javax.swing.JComboBox timeTypeCombo;
	private javax.swing.JLabel directoryLabel;
	private javax.swing.JLabel excludeLabel;
	private javax.swing.JLabel includeLabel;
	private javax.swing.JLabel statusLabel;
	private javax.swing.JPanel actionPanel;
	private javax.swing.JPanel centerPanel;
	private javax.swing.JPanel pathPanel;
	private javax.swing.JPanel lastModifiedPanel;
	private javax.swing.JPanel operatorPanel;
	private javax.swing.JPanel howToSyncPanel;
	private javax.swing.JPanel directionPanel;
	private javax.swing.JPanel filterPanel;
	private javax.swing.JPanel filtersPanel;
	private javax.swing.JPanel syncButtonsPanel;
	private javax.swing.JPanel searchPanel;
	private javax.swing.JPanel directoryPanel;
	private javax.swing.JPanel leftPathPanel;
	private javax.swing.JPanel statusPanel;
	private javax.swing.JPanel rightPathPanel;
	private javax.swing.JPanel topPanel;
	private javax.swing.JPanel whatToSyncPanel;
	JSpinner timeSpinner;
	public JToggleButton equalToggle;
	public JToggleButton lessToggle;
	private JToggleButton leftToRightToggle;
	private JToggleButton bothWaysToggle;
	public JToggleButton greaterToggle;
	private JToggleButton rightToLeftToggle;
	public JToggleButton notEqualToggle;
	private JPanel optionsPanel;
	private JPanel leftButtonPanel;
	/**
	 * Creates every widget and lays out the top area (paths, options, filters, directory and
	 * search), the table area in the center and the status bar. The constructor finishes the table
	 * and icons afterwards. The listeners only forward to the dialog's methods.
	 */
	private void initComponents() {
		directionGroup = new javax.swing.ButtonGroup();

		topPanel = new javax.swing.JPanel();
		directoryPanel = new javax.swing.JPanel();
		directoryCombo = new javax.swing.JComboBox();
		directoryLabel = new javax.swing.JLabel();
		searchPanel = new javax.swing.JPanel();
		searchButton = new javax.swing.JButton();
		searchCombo = new javax.swing.JComboBox();
		filterPanel = new javax.swing.JPanel();
		filtersPanel = new javax.swing.JPanel();
		lastModifiedPanel = new javax.swing.JPanel();
		lastModifiedBox = new javax.swing.JCheckBox();
		timeSpinner = new JSpinner();
		timeTypeCombo = new javax.swing.JComboBox();
		operatorPanel = new javax.swing.JPanel();
		greaterToggle = new javax.swing.JToggleButton();
		lessToggle = new javax.swing.JToggleButton();
		equalToggle = new javax.swing.JToggleButton();
		notEqualToggle = new javax.swing.JToggleButton();
		syncButtonsPanel = new javax.swing.JPanel();
		syncButton = new javax.swing.JButton();
		closeButton = new javax.swing.JButton();
		queueSettingsButton = new javax.swing.JButton();
		optionsPanel = new JPanel();
		leftButtonPanel = new JPanel();
		helpButton = new javax.swing.JButton();
		previewButton = new javax.swing.JButton();
		stopButton = new javax.swing.JButton();
		whatToSyncPanel = new javax.swing.JPanel();
		includeLabel = new javax.swing.JLabel();
		excludeCombo = new javax.swing.JComboBox();
		excludeLabel = new javax.swing.JLabel();
		includeCombo = new javax.swing.JComboBox();
		includeSubDirsBox = new javax.swing.JCheckBox();
		followLinksBox = new javax.swing.JCheckBox();
		howToSyncPanel = new javax.swing.JPanel();
		ignoreDateBox = new javax.swing.JCheckBox();
		deleteUnnecessaryBox = new javax.swing.JCheckBox();
		caseSensitiveBox = new javax.swing.JCheckBox();
		directionPanel = new javax.swing.JPanel();
		leftToRightToggle = new JToggleButton();
		rightToLeftToggle = new JToggleButton();
		bothWaysToggle = new JToggleButton();
		compareContentBox = new javax.swing.JCheckBox();
		overwriteBox = new javax.swing.JCheckBox();
		pathPanel = new javax.swing.JPanel();
		leftPathPanel = new javax.swing.JPanel();
		leftPathCombo = new javax.swing.JComboBox();
		leftBrowseButton = new javax.swing.JButton();
		rightPathPanel = new javax.swing.JPanel();
		rightPathCombo = new javax.swing.JComboBox();
		rightBrowseButton = new javax.swing.JButton();
		centerPanel = new javax.swing.JPanel();
		statusPanel = new javax.swing.JPanel();
		statusLabel = new javax.swing.JLabel();
		actionPanel = new javax.swing.JPanel();
		leftArrowButton = new javax.swing.JButton();
		rightArrowButton = new javax.swing.JButton();
		deleteButton = new javax.swing.JButton();
		unequalButton = new javax.swing.JButton();
		// Disposal closes the window, and windowClosing first calls stop() so a running comparison
		// is flagged stopped. Unlike closeDialog, this path does not call config.onDialogClosed.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		addWindowListener(new java.awt.event.WindowAdapter() {
				public void windowClosing(java.awt.event.WindowEvent evt) {
					stop();
				}
			});

		topPanel.setLayout(new java.awt.BorderLayout());

		directoryPanel.setLayout(new java.awt.BorderLayout());

		directoryCombo.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));
		directoryCombo.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					// A selected directory path makes the table jump to its row. The left root
					// path, which updateDirectories puts first, always maps to row 0.
					int index = directoryCombo.getSelectedIndex();
					if(index>=0) {
						String selected = (String)directoryCombo.getItemAt(index);
						if(selected !=null) {
							if(options!=null&&selected.trim().equals(options.leftFile.getPath())) {
								ComboHistory.selectRow(table,0);
								return;
							}
							// Linear scan for a path-header row whose left-name cell is a String
							// exactly equal to the choice. FileRow cells never match, and no match
							// leaves the selection as it is.
							for (int i = 0; i < table.getRowCount(); i++) {
								Object o = table.getValueAt(i, COLUMN_LEFT_NAME);
								if (o instanceof String && selected.equals(o)) {
									ComboHistory.selectRow(table,i);
									return;
								}
							}
						}
					}
				}
			});
		directoryPanel.add(directoryCombo, java.awt.BorderLayout.CENTER);

		ResourceBundle rb = ResourceBundle.getBundle("resources/bundle/strings");

		directoryLabel.setText(rb.getString("Directory"));
		directoryLabel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		directoryPanel.add(directoryLabel, java.awt.BorderLayout.WEST);

		searchPanel.setLayout(new java.awt.BorderLayout());

		searchButton.setText("GO");
		searchButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					findNext();
				}
			});

		searchPanel.add(searchButton, java.awt.BorderLayout.EAST);

		searchCombo.setEditable(true);
		searchCombo.setPreferredSize(new java.awt.Dimension(180, 23));
		searchPanel.add(searchCombo, java.awt.BorderLayout.WEST);

		directoryPanel.add(searchPanel, java.awt.BorderLayout.EAST);

		topPanel.add(directoryPanel, java.awt.BorderLayout.SOUTH);

		filterPanel.setLayout(new java.awt.BorderLayout());

		filtersPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(rb.getString("Filters")));
		filtersPanel.setLayout(new java.awt.BorderLayout());

		lastModifiedBox.setText(rb.getString("Last_Modified_in"));
		lastModifiedBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
		lastModifiedBox.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					onLastModifiedToggled(evt);
				}
			});

		lastModifiedPanel.add(lastModifiedBox);

		// The range is 1 to Integer.MAX_VALUE with step 1, so the last-modified amount is never
		// zero or negative.
		timeSpinner.setModel(new SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(1), Integer.valueOf(Integer.MAX_VALUE), Integer.valueOf(1)));
		timeSpinner.setEnabled(false);
		timeSpinner.setMinimumSize(new java.awt.Dimension(40, 20));
		timeSpinner.setPreferredSize(new java.awt.Dimension(40, 20));
		timeSpinner.setValue(Integer.valueOf(1));
		timeSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
				public void stateChanged(javax.swing.event.ChangeEvent evt) {
					// A synthetic event with the spinner as its source, so it passes the source
					// check in onFilterChanged. Its id and command string are not read there.
					onFilterChanged(new ActionEvent(timeSpinner, 1, "time_number_change"));
				}
			});

		lastModifiedPanel.add(timeSpinner);

		timeTypeCombo.setModel(new javax.swing.DefaultComboBoxModel(filterTimeType));
		timeTypeCombo.setEnabled(false);
		timeTypeCombo.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					onFilterChanged(evt);
				}
			});

		lastModifiedPanel.add(timeTypeCombo);

		filtersPanel.add(lastModifiedPanel, java.awt.BorderLayout.CENTER);

		operatorPanel.setLayout(new java.awt.GridBagLayout());

		// All four comparison toggles start selected, so applyFilter first receives false for each
		// of them.
		greaterToggle.setSelected(true);
		greaterToggle.setText(">");
		greaterToggle.setIconTextGap(0);
		greaterToggle.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					onFilterChanged(evt);
				}
			});

		// The operator toggles fill columns 0 to 3 of a single row.
		java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		operatorPanel.add(greaterToggle, gridBagConstraints);

		lessToggle.setSelected(true);
		lessToggle.setText("<");
		lessToggle.setIconTextGap(0);
		lessToggle.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					onFilterChanged(evt);
				}
			});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		operatorPanel.add(lessToggle, gridBagConstraints);

		equalToggle.setSelected(true);
		equalToggle.setText("=");
		equalToggle.setIconTextGap(0);
		equalToggle.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					onFilterChanged(evt);
				}
			});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		operatorPanel.add(equalToggle, gridBagConstraints);

		notEqualToggle.setSelected(true);
		notEqualToggle.setText("!=");
		notEqualToggle.setIconTextGap(0);
		notEqualToggle.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					onFilterChanged(evt);
				}
			});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 0;
		operatorPanel.add(notEqualToggle, gridBagConstraints);

		filtersPanel.add(operatorPanel, java.awt.BorderLayout.NORTH);

		filterPanel.add(filtersPanel, java.awt.BorderLayout.CENTER);

		syncButtonsPanel.setLayout(new java.awt.GridBagLayout());

		syncButton.setIcon(AppContext.proIcon);
		syncButton.setText(rb.getString("Synchronize"));
		syncButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					try {
						// Synchronize is enabled only after a finished, syncable run (see start),
						// so options is set by then.
						QueueItem[] items = model.buildCommands(options);
						// When editing a queued item whose findOptions() returns null, its
						// commands replace it in the queue. Otherwise they are added by priority
						// as new items.
						if(config!=null&&config.findOptions()==null) {
							AppContext.get().queueModel.replaceItem(config, items);
						}else {
							AppContext.get().queueModel.addItemsByPriority(items);
						}
						// A text summary of the model is added to the queue model's item texts.
						AppContext.get().queueModel.itemTexts.add(model.describe(true));
						DialogUtils.showMessage(SyncDialog.this, Messages.translate("Synchronizaton items have been added"), 
						Messages.translate("Message"), JOptionPane.INFORMATION_MESSAGE);
						closeDialog(evt);
					}catch(CancelException ex) {
						Notifier notifier = AppContext.get().getNotifier(null);
						notifier.show(ex.getMessage());
					}
				}
			});

		// Sync sits in grid row 0, Queue Settings in row 1 and Close in row 3.
		java.awt.GridBagConstraints gridBagConstraints_1 = new java.awt.GridBagConstraints();
		gridBagConstraints_1.gridx = 0;
		gridBagConstraints_1.gridy = 0;
		gridBagConstraints_1.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints_1.insets = new java.awt.Insets(2, 2, 2, 2);
		syncButtonsPanel.add(syncButton, gridBagConstraints_1);

		closeButton.setText(rb.getString("Close"));
		closeButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					closeDialog(evt);
				}
			});

		gridBagConstraints_1 = new java.awt.GridBagConstraints();
		gridBagConstraints_1.gridx = 0;
		gridBagConstraints_1.gridy = 3;
		gridBagConstraints_1.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints_1.insets = new java.awt.Insets(2, 2, 2, 2);
		syncButtonsPanel.add(closeButton, gridBagConstraints_1);

		queueSettingsButton.setText(rb.getString("Queue_Settings"));
		queueSettingsButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					openQueueSettings(evt);
				}
			});

		gridBagConstraints_1 = new java.awt.GridBagConstraints();
		gridBagConstraints_1.gridx = 0;
		gridBagConstraints_1.gridy = 1;
		gridBagConstraints_1.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints_1.insets = new java.awt.Insets(2, 2, 2, 2);
		syncButtonsPanel.add(queueSettingsButton, gridBagConstraints_1);

		filterPanel.add(syncButtonsPanel, java.awt.BorderLayout.EAST);

		optionsPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 6));
		optionsPanel.setLayout(new BorderLayout());

		leftButtonPanel.setLayout(new GridBagLayout());

		helpButton.setText(rb.getString("help"));
		helpButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					openHelp();
				}
			});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
		leftButtonPanel.add(helpButton, gridBagConstraints);

		previewButton.setText(rb.getString("Preview"));
		previewButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					preview();
				}
			});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
		leftButtonPanel.add(previewButton, gridBagConstraints);

		stopButton.setText(rb.getString("Stop"));
		stopButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					stop();
				}
			});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
		leftButtonPanel.add(stopButton, gridBagConstraints);

		optionsPanel.add(leftButtonPanel, BorderLayout.EAST);

		whatToSyncPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(rb.getString("What_to_Sync")));
		whatToSyncPanel.setLayout(new java.awt.GridBagLayout());

		includeLabel.setText(rb.getString("Include"));
		java.awt.GridBagConstraints gridBagConstraints_0 = new java.awt.GridBagConstraints();
		gridBagConstraints_0.gridx = 0;
		gridBagConstraints_0.gridy = 0;
		gridBagConstraints_0.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints_0.insets = new java.awt.Insets(3, 3, 3, 3);
		whatToSyncPanel.add(includeLabel, gridBagConstraints_0);

		excludeCombo.setEditable(true);
		excludeCombo.setPreferredSize(new java.awt.Dimension(90, 22));
		gridBagConstraints_0 = new java.awt.GridBagConstraints();
		gridBagConstraints_0.gridx = 1;
		gridBagConstraints_0.gridy = 1;
		gridBagConstraints_0.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints_0.insets = new java.awt.Insets(3, 3, 3, 3);
		whatToSyncPanel.add(excludeCombo, gridBagConstraints_0);

		excludeLabel.setText(rb.getString("Exclude"));
		gridBagConstraints_0 = new java.awt.GridBagConstraints();
		gridBagConstraints_0.gridx = 0;
		gridBagConstraints_0.gridy = 1;
		gridBagConstraints_0.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints_0.insets = new java.awt.Insets(3, 3, 3, 3);
		whatToSyncPanel.add(excludeLabel, gridBagConstraints_0);

		includeCombo.setEditable(true);
		includeCombo.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "**/**" }));
		includeCombo.setPreferredSize(new java.awt.Dimension(90, 22));
		gridBagConstraints_0 = new java.awt.GridBagConstraints();
		gridBagConstraints_0.gridx = 1;
		gridBagConstraints_0.gridy = 0;
		gridBagConstraints_0.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints_0.insets = new java.awt.Insets(3, 3, 3, 3);
		whatToSyncPanel.add(includeCombo, gridBagConstraints_0);

		includeSubDirsBox.setText(rb.getString("Include_Sub_Directories"));
		includeSubDirsBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
		whatToSyncPanel.add(includeSubDirsBox, gridBagConstraints);

		followLinksBox.setText(rb.getString("Follow_Symbolic_Link"));
		followLinksBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
		whatToSyncPanel.add(followLinksBox, gridBagConstraints);

		optionsPanel.add(whatToSyncPanel, BorderLayout.WEST);

		howToSyncPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(rb.getString("How_to_Sync")));
		howToSyncPanel.setLayout(new java.awt.GridBagLayout());

		// Ignore Date, Case Sensitive and Overwrite start checked. A saved item overrides them in
		// the constructor.
		ignoreDateBox.setSelected(true);
		ignoreDateBox.setText(rb.getString("Ignore_Date"));
		ignoreDateBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
		// Unchecking Ignore Date shows a notice about keeping dates (see showDateInfo). Checking
		// it shows nothing.
		ignoreDateBox.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					showDateInfo();
				}
			});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(1, 9, 1, 3);
		howToSyncPanel.add(ignoreDateBox, gridBagConstraints);

		deleteUnnecessaryBox.setText(rb.getString("Delete_Unnecessary_Files"));
		deleteUnnecessaryBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
		// Checking the box only shows a warning and does not undo the choice.
		deleteUnnecessaryBox.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					if(deleteUnnecessaryBox.isSelected()) {
						DialogUtils.showMessage(SyncDialog.this,"The unnecessary files will be Permanently deleted! Please double check!","Delete Warning",JOptionPane.WARNING_MESSAGE);
					}
				}
			});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(1, 9, 1, 3);
		howToSyncPanel.add(deleteUnnecessaryBox, gridBagConstraints);

		caseSensitiveBox.setSelected(true);
		caseSensitiveBox.setText(rb.getString("Case_Sensitive"));
		caseSensitiveBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(1, 9, 1, 3);
		howToSyncPanel.add(caseSensitiveBox, gridBagConstraints);

		directionPanel.setLayout(new java.awt.GridBagLayout());

		// The ButtonGroup keeps exactly one direction toggle selected. Each toggle calls
		// updateDirectionEnabled to show or hide the options that apply only to one-way modes.
		directionGroup.add(leftToRightToggle);
		leftToRightToggle.setSelected(true);
		leftToRightToggle.setText(rb.getString("Left_to_Right"));
		leftToRightToggle.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					updateDirectionEnabled();
				}
			});

		directionPanel.add(leftToRightToggle, new java.awt.GridBagConstraints());

		directionGroup.add(rightToLeftToggle);
		rightToLeftToggle.setText(rb.getString("Right_to_Left"));
		rightToLeftToggle.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					updateDirectionEnabled();
				}
			});

		directionPanel.add(rightToLeftToggle, new java.awt.GridBagConstraints());

		directionGroup.add(bothWaysToggle);
		bothWaysToggle.setText("<->");
		bothWaysToggle.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					updateDirectionEnabled();
				}
			});

		directionPanel.add(bothWaysToggle, new java.awt.GridBagConstraints());

		java.awt.GridBagConstraints gridBagConstraints_2 = new java.awt.GridBagConstraints();
		gridBagConstraints_2.insets = new java.awt.Insets(1, 9, 1, 3);
		howToSyncPanel.add(directionPanel, gridBagConstraints_2);

		compareContentBox.setText(rb.getString("Compare_content"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(1, 9, 1, 3);
		howToSyncPanel.add(compareContentBox, gridBagConstraints);

		overwriteBox.setSelected(true);
		overwriteBox.setText(rb.getString("Overwrite_when_L2R/R2L"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(1, 9, 1, 3);
		howToSyncPanel.add(overwriteBox, gridBagConstraints);

		optionsPanel.add(howToSyncPanel, BorderLayout.CENTER);

		filterPanel.add(optionsPanel, java.awt.BorderLayout.WEST);

		topPanel.add(filterPanel, java.awt.BorderLayout.CENTER);

		pathPanel.setLayout(new java.awt.BorderLayout());

		leftPathPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(3, 3, 3, 3));
		leftPathPanel.setLayout(new java.awt.BorderLayout());

		leftPathCombo.setEditable(true);
		leftPathCombo.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
		leftPathCombo.setPreferredSize(new java.awt.Dimension(380, 24));
		leftPathPanel.add(leftPathCombo, java.awt.BorderLayout.CENTER);

		leftBrowseButton.setText("...");
		leftBrowseButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					browse(evt);
				}
			});

		leftPathPanel.add(leftBrowseButton, java.awt.BorderLayout.EAST);

		pathPanel.add(leftPathPanel, java.awt.BorderLayout.WEST);

		rightPathPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(3, 3, 3, 3));
		rightPathPanel.setLayout(new java.awt.BorderLayout());

		rightPathCombo.setEditable(true);
		rightPathCombo.setPreferredSize(new java.awt.Dimension(350, 24));
		rightPathPanel.add(rightPathCombo, java.awt.BorderLayout.CENTER);

		rightBrowseButton.setText("...");
		rightBrowseButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					browse(evt);
				}
			});

		rightPathPanel.add(rightBrowseButton, java.awt.BorderLayout.EAST);

		pathPanel.add(rightPathPanel, java.awt.BorderLayout.CENTER);

		topPanel.add(pathPanel, java.awt.BorderLayout.NORTH);

		getContentPane().add(topPanel, java.awt.BorderLayout.NORTH);

		centerPanel.setLayout(new java.awt.BorderLayout());

		getContentPane().add(centerPanel, java.awt.BorderLayout.CENTER);

		statusPanel.setLayout(new java.awt.BorderLayout());

		statusLabel.setText("Status");
		statusPanel.add(statusLabel, java.awt.BorderLayout.CENTER);

		actionPanel.setLayout(new java.awt.GridLayout(1, 0));

		// Left, right and delete filter the table to rows whose action is 1, 2 or 4. modelUpdated
		// writes the matching counts as their labels.
		leftArrowButton.setIcon(AppContext.dirLeftIcon);
		leftArrowButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					applyDirection((byte) 1);
				}
			});

		actionPanel.add(leftArrowButton, java.awt.BorderLayout.WEST);

		rightArrowButton.setIcon(AppContext.dirRightIcon);
		rightArrowButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					applyDirection((byte) 2);
				}
			});

		actionPanel.add(rightArrowButton, java.awt.BorderLayout.CENTER);

		deleteButton.setIcon(AppContext.dirDeleteIcon);
		deleteButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					applyDirection((byte) 4);
				}
			});

		actionPanel.add(deleteButton, java.awt.BorderLayout.EAST);

		unequalButton.setIcon(AppContext.dirUnequalIcon);
		actionPanel.add(unequalButton, java.awt.BorderLayout.EAST);

		statusPanel.add(actionPanel, java.awt.BorderLayout.EAST);

		getContentPane().add(statusPanel, java.awt.BorderLayout.SOUTH);

		pack();
	}

	/**
	 * Sets the buttons from the run state. No run: Sync, directory combo and search are off, and
	 * Preview is on. Running: all four are off. Finished: Sync is on only if the run is syncable,
	 * and Preview, directory combo and search are on. The direction toggles are then synced to
	 * options.direction, using the same codes as the constructor.
	 */
	@Override
	public final void start() {
		if (options != null && options.finished) {
			if (options.syncable) {
				syncButton.setEnabled(true);
			}
			directoryCombo.setEnabled(true);
			searchButton.setEnabled(true);
		} else {
			syncButton.setEnabled(false);
			directoryCombo.setEnabled(false);
			searchButton.setEnabled(false);
		}
		if (options != null && !options.finished) {
			previewButton.setEnabled(false);
		} else {
			previewButton.setEnabled(true);
		}
		if (options != null) {
			switch (options.direction) {
			case 0:
				bothWaysToggle.setSelected(true);
				return;
			case 1:
				rightToLeftToggle.setSelected(true);
				return;
			case 2:
				leftToRightToggle.setSelected(true);
				return;
			default:
				leftToRightToggle.setSelected(true);
				break;
			}
		}
	}

	/**
	 * Called from toggleDirection and setSelectedDirection, and through SyncView by the
	 * comparison. It gives the renderer the model's options, writes the four counts into the
	 * status-bar buttons and the status text, then calls start() to re-check the buttons. A null
	 * result changes nothing.
	 */
	public final void modelUpdated(SyncModel result) {
		if (result != null) {
			if (renderer != null) {
				renderer.options = result.options;
			}
			leftArrowButton.setText(String.valueOf(result.leftCopyCount));
			rightArrowButton.setText(String.valueOf(result.rightCopyCount));
			deleteButton.setText(String.valueOf(result.deleteCount));
			unequalButton.setText(String.valueOf(result.differentCount));
			setStatus("Done. " + result.describe(false));
			start();
		}
	}

	// Cycles the action of a row according to which sides of it exist
	protected final void toggleDirection(int row) {
		// A row with both sides keeps 0 at 0 and cycles 1 to 2, 2 to 3, 3 to 1; any other state
		// resets to defaultState. A right-only row cycles -1, 1, then -1. It goes through 4 only
		// in left-to-right mode with delete enabled: -1, 1, 4, -1. A left-only row does the same
		// with 2, and uses 4 in right-to-left mode. A row with neither side ends at -1.
		// Single-sided rows read options, so a run must exist.
		Object value = table.getValueAt(row, COLUMN_LEFT_NAME);
		if (value instanceof FileRow) {
			FileRow item = (FileRow) value;
			byte oldAction = item.state;
			byte newAction = -1;
			if (item.left != null && item.right != null) {
				switch (oldAction) {
				case 0:
					newAction = 0;
					break;
				case 1:
					newAction = 2;
					break;
				case 2:
					newAction = 3;
					break;
				case 3:
					newAction = 1;
					break;
				default:
					newAction = item.defaultState;
					break;
				}
			} else if (item.left == null && item.right != null) {
				switch (oldAction) {
				case -1:
					newAction = 1;
					break;
				case 1:
					if (options.direction == 2 && options.deleteUnnecessary) {
						newAction = 4;
						break;
					}
					newAction = -1;
					break;
				case 4:
					newAction = -1;
					break;
				default:
					newAction = item.defaultState;
					break;
				}
			} else if (item.left != null && item.right == null) {
				switch (oldAction) {
				case -1:
					newAction = 2;
					break;
				case 2:
					if (options.direction == 1 && options.deleteUnnecessary) {
						newAction = 4;
						break;
					}
					newAction = -1;
					break;
				case 4:
					newAction = -1;
					break;
				default:
					newAction = item.defaultState;
					break;
				}
			}
			item.state = newAction;
			// The counts are moved from the old action to the new one before the buttons refresh.
			// Only the direction cell is repainted.
			model.updateCounts(oldAction, newAction);
			modelUpdated(model);
			((SyncTableModel) table.getModel()).fireTableCellUpdated(row, COLUMN_DIRECTION);
		}
	}

	// Writes the comparison report to a file and opens it with the last matching handler
	protected final void viewReport() {
		// A null report means nothing is written or opened.
		String report = model.buildReport(options);
		if (report == null) {
			return;
		}
		File dir = AppDirs.reportDir();
		// The file is named after the model's creation time plus ".sync", so each model writes to
		// its own file and reopening overwrites it.
		FileEntry file = FileEntry.of(new File(dir, String.valueOf(model.createdAt) + ".sync"));
		BufferedOutputStream out = null;
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			out = new BufferedOutputStream(file.getOutputStream());
			// Written in the configured Settings encoding. A write error is only logged, and the
			// handler is still looked up and the file opened.
			out.write(report.getBytes(Settings.get().encoding));
			out.flush();
		} catch (IOException ex) {
			log.error(ex);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
				}
			}
		}
		List handlers = ReportRegistry.get().handlers;
		ReportHandler handler = null;
		// Scans from the last registered handler back to the first, so the latest matching handler
		// wins. If none match, handler ends up as the first list entry, or null when the list is
		// empty.
		for (int i = handlers.size() - 1; i >= 0; i--) {
			handler = (ReportHandler) handlers.get(i);
			if (handler.matcher.matches(file)) {
				break;
			}
		}
		new ReportOpener(handler, file, new Vector<>()).run();
	}

	/**
	 * Applies one action code to every selected FileRow. -1 clears the action. 1 and 2 are set
	 * only when the source side exists (right for 1, left for 2). 5 restores the row's computed
	 * state. 6 swaps 1 and 2 when the other side exists and leaves other states alone. Unknown
	 * codes change nothing.
	 */
	protected final void setSelectedDirection(byte action) {
		if (table.getSelectedRowCount() > 0) {
			int[] rows = table.getSelectedRows();
			for (int i = 0; i < rows.length; i++) {
				// Rows whose first cell is not a FileRow, such as path rows, are skipped.
				Object value = table.getValueAt(rows[i], COLUMN_LEFT_NAME);
				if (value instanceof FileRow) {
					FileRow item = (FileRow) value;
					byte oldAction = item.state;
					switch (action) {
					case -1:
						item.state = action;
						break;
					case 1:
						if (item.right != null) {
							item.state = 1;
						}
						break;
					case 2:
						if (item.left != null) {
							item.state = 2;
						}
						break;
					case 5:
						item.refreshState();
						break;
					// Example: a row at 1 that also has a left file becomes 2. A row at 2 with no
					// right file stays at 2.
					case 6:
						if (item.state == 1) {
							if (item.left != null) {
								item.state = 2;
							}
							break;
						}
						if (item.state == 2) {
							if (item.right != null) {
								item.state = 1;
							}
						}
						break;
					default:
						break;
					}
					// Counts are adjusted and the buttons refreshed for each row, even when its
					// state did not change; updateCounts then receives equal old and new values.
					model.updateCounts(oldAction, item.state);
					modelUpdated(model);
					((SyncTableModel) table.getModel()).fireTableCellUpdated(rows[i], COLUMN_DIRECTION);
				}
			}
		}
	}

	/**
	 * For an entry, the box lists the paths of the open entries on the same account id and shows
	 * the entry's own path in the editor. Remote entries also disable the local Browse button. A
	 * null entry makes the box read-only and disables it, its Browse button, Preview and Sync.
	 */
	private void populatePaths(FileEntry entry, JComboBox box, JButton button) {
		if (entry != null) {
			if (entry.isRemote()) {
				button.setEnabled(false);
			}
			ConnectionInfo connection = entry.getAccount();
			List entries = connection.getOpenEntries();
			String id = connection.getId();
			for (FileEntry other : (List<FileEntry>) entries) {
				if (id.equals(other.getAccount().getId())) {
					box.addItem(other.getPath());
				}
			}
			box.getEditor().setItem(entry.getPath());
			return;
		}
		box.setEditable(false);
		box.setEnabled(false);
		button.setEnabled(false);
		previewButton.setEnabled(false);
		syncButton.setEnabled(false);
	}

	/**
	 * Opens the application's help page at the section for this dialog.
	 */
	static void openHelp() {
		Browser.open(AppContext.HELP_URL + "#2_9");
	}

	/**
	 * Keeps the spinner and unit combo enabled only while the checkbox is on, then reapplies the
	 * filters with the same event.
	 */
	void onLastModifiedToggled(ActionEvent evt) {
		if (lastModifiedBox.isSelected()) {
			timeSpinner.setEnabled(true);
			timeTypeCombo.setEnabled(true);
		} else {
			timeSpinner.setEnabled(false);
			timeTypeCombo.setEnabled(false);
		}
		onFilterChanged(evt);
	}

	/**
	 * Finds the next row, after selectedRow, whose name starts with the search text, ignoring
	 * case, and does not wrap to the top. A FileRow is matched on its left name, or its right name
	 * if it has no left side. A path row is matched on the part after the last separator of the
	 * left root. Example: "do" matches "/data/docs".
	 */
	void findNext() {
		String text = searchCombo.getEditor().getItem().toString();
		if (text != null && !text.trim().equals("")) {
			String prefix = text.toUpperCase();
			for (int i = selectedRow + 1; i < table.getRowCount(); i++) {
				Object value = table.getValueAt(i, COLUMN_LEFT_NAME);
				if (value != null) {
					if (value instanceof FileRow) {
						FileRow item = (FileRow) value;
						FileEntry entry = item.left;
						if (entry == null) {
							entry = item.right;
						}
						if (entry != null && entry.getName().toUpperCase().startsWith(prefix)) {
							ComboHistory.selectRow(table, i);
							return;
						}
					} else if (value instanceof String && options != null) {
						String path = (String) value;
						// Path rows are searched only when a run exists, because the separator
						// comes from options.leftFile. A path without that separator is skipped.
						int index = path.lastIndexOf(options.leftFile.getSeparator());
						String name;
						if (index >= 0 && (name = path.substring(index + 1)) != null
								&& name.toUpperCase().startsWith(prefix)) {
							ComboHistory.selectRow(table, i);
							// This branch sets selectedRow itself, so the next search continues
							// after this row.
							selectedRow = i;
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Editing a queued item refills that config. Otherwise a new ConfigOptions is filled and added
	 * to the queue as one item. In both cases the dialog then closes, which also stops any running
	 * comparison.
	 */
	void openQueueSettings(ActionEvent evt) {
		if (config != null) {
			fillConfig(config);
		} else {
			ConfigOptions item = new ConfigOptions();
			fillConfig(item);
			AppContext.get().queueModel.addItemsByPriority(new QueueItem[] { item });
		}
		closeDialog(evt);
	}

	/**
	 * Ignores null events and any source other than the four operator toggles, the last-modified
	 * checkbox, the unit combo and the spinner. The cutoff is 0 when the last-modified filter is
	 * off.
	 */
	void onFilterChanged(ActionEvent evt) {
		if (evt == null) {
			return;
		}
		Object source = evt.getSource();
		if (source == equalToggle || source == lessToggle || source == greaterToggle || source == notEqualToggle
				|| source == lastModifiedBox || source == timeTypeCombo || source == timeSpinner) {
			Calendar calendar = null;
			if (lastModifiedBox.isSelected()) {
				calendar = new GregorianCalendar();
				calendar.setTimeInMillis(System.currentTimeMillis());
				int field;
				switch (timeTypeCombo.getSelectedIndex()) {
				case 0:
					field = Calendar.DAY_OF_MONTH;
					break;
				case 1:
					field = Calendar.HOUR;
					break;
				case 2:
					field = Calendar.MINUTE;
					break;
				default:
					field = Calendar.DAY_OF_MONTH;
					break;
				}
				// Example: 3 with Hours selected gives a cutoff three hours before now, and 2 with
				// Days gives two days before now.
				calendar.add(field, -1 * ((Integer) timeSpinner.getValue()).intValue());
			}
			// Each toggle's negated state is passed, so a toggle that is off passes true.
			model.applyFilter(!lessToggle.isSelected(), !greaterToggle.isSelected(), !equalToggle.isSelected(),
					!notEqualToggle.isSelected(), calendar == null ? 0L : calendar.getTimeInMillis(), false);
		}
	}

	/**
	 * Flags the current run stopped and refreshes the buttons. With no run, it only refreshes
	 * them.
	 */
	void stop() {
		if (options != null) {
			options.setStopped(true);
		}
		start();
	}

	/**
	 * Builds the entry for a typed path on the same kind of file system as the base entry. For a
	 * remote base, the trimmed path becomes a RemoteFile child with mode 2. For a local base,
	 * forPath gets the extra true flag. A null base gives null.
	 */
	private static FileEntry resolveEntry(FileEntry entry, String path) {
		if (entry == null) {
			return null;
		}
		FileEntry result;
		if (entry.isRemote()) {
			result = RemoteFile.child((RemoteFile) entry, path.trim());
			((RemoteFile) result).setMode((short) 2);
		} else if (entry.isLocal()) {
			result = FileEntry.forPath(entry, path, true);
		} else {
			result = FileEntry.forPath(entry, path);
		}
		return result;
	}

	public final void setStatus(String text) {
		statusLabel.setText(text);
	}

	/**
	 * Builds a new SyncOptions from the widget values and stores it, with kind 1 and its left and
	 * right files as source and target, into the given config. It always returns true. For a saved
	 * item without options, both sides stay null.
	 */
	private boolean fillConfig(ConfigOptions target) {
		SyncOptions opts = new SyncOptions();
		String leftPath = (String) leftPathCombo.getEditor().getItem();
		String rightPath = (String) rightPathCombo.getEditor().getItem();
		FileEntry left = null;
		FileEntry right = null;
		if (this.config == null) {
			// A new dialog resolves typed paths against the panes' current entries. An edited item
			// resolves them against its stored left and right files.
			left = resolveEntry(leftPane.getCurrentEntry(), leftPath);
			right = resolveEntry(rightPane.getCurrentEntry(), rightPath);
		} else {
			SyncOptions existing = this.config.options;
			if (existing != null) {
				left = resolveEntry(existing.leftFile, leftPath);
				right = resolveEntry(existing.rightFile, rightPath);
			}
		}
		opts.setLeft(left);
		opts.setRight(right);
		opts.sameConnection = sameConnection;
		opts.setIncludePattern(((String) includeCombo.getEditor().getItem()).trim());
		opts.setExcludePattern(((String) excludeCombo.getEditor().getItem()).trim());
		opts.includeSubDirs = includeSubDirsBox.isSelected();
		opts.followSymlinks = followLinksBox.isSelected();
		// Uses the same codes the constructor restores: right to left 1, left to right 2, and 0
		// when the both-ways toggle is selected.
		if (rightToLeftToggle.isSelected()) {
			opts.setMirrorDirection(1);
		} else if (leftToRightToggle.isSelected()) {
			opts.setMirrorDirection(2);
		} else {
			opts.setMirrorDirection(0);
		}
		opts.compareContent = compareContentBox.isSelected();
		opts.ignoreDate = ignoreDateBox.isSelected();
		opts.deleteUnnecessary = deleteUnnecessaryBox.isSelected();
		opts.setCaseSensitive(caseSensitiveBox.isSelected());
		opts.overwriteWhenMirror = overwriteBox.isSelected();
		opts.lessThan = lessToggle.isSelected();
		opts.greaterThan = greaterToggle.isSelected();
		opts.equal = equalToggle.isSelected();
		opts.notEqual = notEqualToggle.isSelected();
		opts.lastModifiedEnabled = lastModifiedBox.isSelected();
		opts.lastModifiedValue = (Integer) timeSpinner.getValue();
		// No selection gives -1, which is stored as 0, meaning days.
		int unit = timeTypeCombo.getSelectedIndex();
		if (unit < 0) {
			unit = 0;
		}
		opts.lastModifiedUnit = unit;
		// Links the options back to this dialog as its SyncView.
		opts.view = this;
		target.kind = 1;
		target.options = opts;
		target.source = opts.leftFile;
		target.target = opts.rightFile;
		return true;
	}

	/**
	 * Starts a comparison only when both sides resolved. Any earlier run is flagged stopped first,
	 * then its options are replaced by the new ones, which carry the shared model. start() then
	 * disables the buttons for the running state.
	 */
	void preview() {
		ConfigOptions item = new ConfigOptions();
		fillConfig(item);
		SyncOptions opts = item.options;
		if (opts.leftFile == null || opts.rightFile == null) {
			return;
		}
		if (options != null) {
			options.setStopped(true);
		}
		// Must be set before the threads are built, because each CompareThread copies this field
		// when it is constructed.
		options = item.options;
		options.model = model;
		options.setStopped(false);
		start();
		// One thread per pane, both sharing the same options and model.
		new CompareThread(leftPane).start();
		new CompareThread(rightPane).start();
	}

	/**
	 * Stops any run, lets an edited config react, then releases the window.
	 */
	void closeDialog(ActionEvent evt) {
		stop();
		if (config != null) {
			config.onDialogClosed();
		}
		dispose();
	}

	/**
	 * Opens a directory-only chooser starting from the typed path, if there is one. On approval
	 * the old text goes into the combo's list and the editor shows the chosen absolute path.
	 * Cancelling changes nothing.
	 */
	void browse(ActionEvent evt) {
		FileChooser chooser = new FileChooser();
		chooser.setMode(FileChooser.DIRECTORIES_ONLY);
		String path;
		if (evt.getSource() == leftBrowseButton) {
			path = (String) leftPathCombo.getEditor().getItem();
		} else {
			path = (String) rightPathCombo.getEditor().getItem();
		}
		if (path != null && !path.trim().equals("")) {
			chooser.setSelectedFile(new File(path));
		}
		if (chooser.showOpen(this) == FileChooser.APPROVE_OPTION) {
			if (evt.getSource() == leftBrowseButton) {
				if (path != null && !path.trim().equals("")) {
					leftPathCombo.addItem(path);
				}
				leftPathCombo.getEditor().setItem(chooser.getSelectedFile().getAbsolutePath());
				return;
			}
			if (evt.getSource() == rightBrowseButton) {
				if (path != null && !path.trim().equals("")) {
					rightPathCombo.addItem(path);
				}
				rightPathCombo.getEditor().setItem(chooser.getSelectedFile().getAbsolutePath());
			}
		}
	}

	/**
	 * In both-ways mode the delete option is disabled and the overwrite option is hidden. Either
	 * one-way mode enables and shows them.
	 */
	void updateDirectionEnabled() {
		if (!rightToLeftToggle.isSelected() && !leftToRightToggle.isSelected()) {
			deleteUnnecessaryBox.setEnabled(false);
			overwriteBox.setVisible(false);
			return;
		}
		deleteUnnecessaryBox.setEnabled(true);
		overwriteBox.setVisible(true);
	}

	/**
	 * Shown only when Ignore Date has just been turned off.
	 */
	void showDateInfo() {
		if (!ignoreDateBox.isSelected()) {
			DialogUtils.showMessage(this,
					Messages.translate("Please toggle keep date option of Actions panel in Site Manager to allow date sync.") + "\n"
					+ Messages.translate("For S3 sites, this option performs extra retrieve operation for unequal files."),
					Messages.translate("Info"), JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Action codes are the row states: 1 right to left, 2 left to right, 4 delete. Example: the
	 * left-arrow button passes 1 and shows only rows whose state is 1.
	 */
	void applyDirection(byte action) {
		List items = new ArrayList<>();
		// This collects the items whose current action equals the requested code and shows them.
		for (int i = 0; i < model.getSize(); i++) {
			Object element = model.getElementAt(i);
			if (element instanceof FileRow) {
				FileRow item = (FileRow) element;
				if (item.state == action) {
					items.add(item);
				}
			}
		}
		model.showItems(items);
	}

	/**
	 * Rebuilds the directory combo from the model's header paths, with the left root path first
	 * when there are headers and a run exists. Null headers leave the combo as it was.
	 */
	@Override
	public final void updateDirectories() {
		List directories = model.headers;
		if (directories != null) {
			directoryCombo.removeAllItems();
			if (directories.size() > 0 && options != null) {
				directoryCombo.addItem(options.leftFile.getPath());
			}
			for (int i = 0; i < directories.size(); i++) {
				directoryCombo.addItem(directories.get(i));
			}
		}
	}

	/**
	 * Popup entry that applies code 2 to the selected rows. Rows without a left file keep their
	 * state.
	 */
	protected final class LeftToRightAction extends NamedAction {
		protected LeftToRightAction() {
			super(Messages.translate("Left to Right"), AppContext.dirRightIcon, null, null, "left_to_right");
		}

		public final void actionPerformed(ActionEvent evt) {
			setSelectedDirection((byte) 2);
		}
	}

	/**
	 * Popup entry that applies code 1 to the selected rows. Rows without a right file keep their
	 * state.
	 */
	protected final class RightToLeftAction extends NamedAction {
		protected RightToLeftAction() {
			super(Messages.translate("Right to Left"), AppContext.dirLeftIcon, null, null, "right_to_left");
		}

		public final void actionPerformed(ActionEvent evt) {
			setSelectedDirection((byte) 1);
		}
	}

	/**
	 * Popup entry that restores each selected row's computed state through refreshState.
	 */
	protected final class DefaultDirectionAction extends NamedAction {
		protected DefaultDirectionAction() {
			super(Messages.translate("Default Direction"), null, null, null, "default_direction");
		}

		public final void actionPerformed(ActionEvent evt) {
			setSelectedDirection((byte) 5);
		}
	}

	/**
	 * Popup entry that swaps copy directions 1 and 2 on the selected rows where the other side
	 * exists.
	 */
	protected final class ReverseDirectionAction extends NamedAction {
		protected ReverseDirectionAction() {
			super(Messages.translate("Reverse Direction"), null, null, null, "reverse_direction");
		}

		public final void actionPerformed(ActionEvent evt) {
			setSelectedDirection((byte) 6);
		}
	}

	/**
	 * Popup entry that writes the report file and opens it.
	 */
	protected final class ViewReportAction extends NamedAction {
		protected ViewReportAction() {
			super(Messages.translate("View Report"), null, null, null, "view_report");
		}

		public final void actionPerformed(ActionEvent evt) {
			viewReport();
		}
	}

	/**
	 * Popup entry that shows one side of the selected row in the matching pane. It uses only the
	 * first selected row, and only after a run exists.
	 */
	protected final class ViewSideAction extends NamedAction {
		private boolean left = false;

		protected ViewSideAction(boolean left) {
			super(Messages.translate("View") + " " + (left ? Messages.translate("Left") : Messages.translate("Right")), null, null, null,
					left ? "view_left" : "view_right");
			this.left = left;
		}

		public final void actionPerformed(ActionEvent evt) {
			int row = table.getSelectedRow();
			if (row >= 0) {
				// A directory path row holds its path, a String, and has no sides to view.
				Object value = table.getValueAt(row, COLUMN_LEFT_NAME);
				FileRow item = value instanceof FileRow ? (FileRow) value : null;
				if (options != null && item != null) {
					FilePane pane;
					FileEntry entry;
					if (left) {
						pane = leftPane;
						entry = item.left;
					} else {
						pane = rightPane;
						entry = item.right;
					}
					// The entry can be null for a row that exists on one side only; it is passed
					// to the pane as it is.
					if (pane != null) {
						pane.showEntry(entry);
					}
				}
			}
		}
	}

	protected final class RemoveSelectionAction extends NamedAction {
		protected RemoveSelectionAction() {
			super(Messages.translate("Remove Selection"), null, null, null, "remove_selection");
		}

		public final void actionPerformed(ActionEvent evt) {
			setSelectedDirection((byte) -1);
		}
	}

	/**
	 * A left click on the direction column toggles that row. Clicks elsewhere only change the
	 * selection.
	 */
	public final class TableMouseListener extends MouseAdapter {
		public TableMouseListener() {
			super();
		}

		public final void mouseClicked(MouseEvent evt) {
			int row;
			if (SwingUtilities.isLeftMouseButton(evt) && (row = table.rowAtPoint(evt.getPoint())) >= 0
					&& table.columnAtPoint(evt.getPoint()) == COLUMN_DIRECTION) {
				toggleDirection(row);
			}
		}
	}

	/**
	 * Runs one pane's comparison off the event thread. preview() starts two of these, one per
	 * pane.
	 */
	final class CompareThread extends Thread {
		private FilePane pane = null;
		/** The run's own options: a later preview replaces the dialog's field, not these. */
		private final SyncOptions options = SyncDialog.this.options;

		public CompareThread(FilePane pane) {
			super();
			this.pane = pane;
		}

		/**
		 * Compares through the pane's current host with null for the last two arguments.
		 */
		public final void run() {
			try {
				// A compare or cancel failure flags this run's options stopped and shows the
				// message. Other exceptions are not caught here.
				options.compare(pane.getCurrentHost(), pane, null, null);
			} catch (CompareException ex) {
				options.setStopped(true);
				AppContext.get().getNotifier(null).show(ex.getMessage());
			} catch (CancelException ex) {
				options.setStopped(true);
				AppContext.get().getNotifier(null).show(ex.getMessage());
			}
		}
	}

	/**
	 * Checks for the popup trigger on both press and release, since platforms differ in which
	 * event carries it. The table gets focus first so the menu's actions apply to the table's
	 * selection.
	 */
	final class PopupMouseListener extends MouseAdapter {
		PopupMouseListener() {
			super();
		}

		public final void mousePressed(MouseEvent evt) {
			showPopup(evt);
		}

		public final void mouseReleased(MouseEvent evt) {
			showPopup(evt);
		}

		private void showPopup(MouseEvent evt) {
			if (evt.isPopupTrigger()) {
				table.requestFocus();
				popupMenu.show(evt.getComponent(), evt.getX(), evt.getY());
			}
		}
	}
}
