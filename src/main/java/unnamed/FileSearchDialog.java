/*
 * Builds a non-modal search dialog over a file pane: it collects name, path, content, date, size
 * and attribute criteria and starts the search. It also receives the search's callbacks as a
 * SearchListener and lists the hits in a table with view, edit, open-folder and feed-to-pane
 * actions. The pane decides the backend: a BucketSource pane gets remote RemoteFile roots run
 * through ArchiveSearchRunner, and any other pane is cast to FileBrowserPanel and searched through
 * its loader. The boolean searching is the shared switch between the dialog and a running search.
 * startSearch sets it before launching and clears it to stop. onFileFound aborts the search with
 * CancelException once it is false, and the result actions stay disabled while it is true. Past
 * paths, names and find texts live in SearchHistory, which seeds the combos when the dialog is
 * built and gains new values each time a search starts.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileSearchDialog extends JDialog implements SearchListener {

    private static Log log = LogFactory.getLog(FileSearchDialog.class);

    /**
     * Index 0 is the localized word for no limit, and startSearch maps a selection equal to it to
     * Integer.MAX_VALUE. The combo is editable, so any other typed text must parse as an int or
     * the search is refused.
     */
    private String[] depthOptions = {Messages.translate("Unlimited"), "2", "3", "4"};
    /**
     * Shared run flag. startSearch sets it just before launching and clears it when pressed again,
     * close() clears it too, and onFileFound throws CancelException as soon as it reads false.
     * While it is true, the selection listener and feedToPane do nothing.
     */
    boolean searching = false;

    FilePane pane = null;
    /**
     * One model for the whole dialog life: it is handed to each search as criteria.results and
     * shown by resultTable through BaseTableModel, so hits appear in the table without being
     * copied.
     */
    protected SearchResultsModel results;
    JTable resultTable = null;

	private JButton viewButton = null;
	private JButton editButton = null;
	private JButton openFolderButton = null;
	private JButton feedButton = null;

    /**
     * These three are created at declaration because updateAttributesFields touches all of them on
     * every call. Only hiddenCheck and readOnlyCheck (local pane) or permissionsField (remote
     * pane) are actually placed in the layout.
     */
    private JCheckBox hiddenCheck = new JCheckBox();
    private JCheckBox readOnlyCheck = new JCheckBox();
    private JTextField permissionsField = new JTextField();

	/**
	 * Counts onFileFound callbacks; the status text uses results.getSize() instead.
	 */
	private int fileCount = 0;
    private ViewAction viewAction = new ViewAction();
    private EditAction editAction = new EditAction();

	// <editor-fold defaultstate="collapsed" desc=" Generated Code ">
	private JButton browseButton;
	private JButton closeButton;
	private JButton helpButton;
	private JButton startButton;

	private JCheckBox attributesCheck;
	private JCheckBox caseSensitiveCheck;
	private JCheckBox dateRangeCheck;

	private JCheckBox sizeCheck;
	private JCheckBox regexNameCheck;
	private JCheckBox archivesCheck;
	private JCheckBox findTextCheck;
	private JCheckBox findCaseSensitiveCheck;
	private JCheckBox notContainingCheck;

	private JCheckBox findRegexCheck;
	private JComboBox sizeOperatorCombo;
	private JComboBox sizeUnitCombo;
	private JComboBox depthCombo;
	private JComboBox nameCombo;

	JComboBox pathCombo;
	private JComboBox findTextCombo;
	private JLabel andLabel;

	private JLabel proIconLabel;

	private JLabel depthLabel;
	private JLabel searchForLabel;
	private JLabel searchInLabel;
	private JLabel separatorLabel;
	JLabel statusLabel;

	private JPanel advancedPanel;

	private JPanel statusPanel;

	private JPanel searchButtonsPanel;

	private JPanel actionPanel;

	private JPanel generalPanel;
	private JPanel resultsPanel;

	private JPanel archivesPanel;
	private JPanel depthPanel;
	private JPanel mainPanel;

	private JScrollPane resultsScroll;

	private JSpinner sizeSpinner;

	private JTabbedPane tabbedPane;

	private JTextField dateToField;
	private JTextField dateFromField;
    // </editor-fold>

	// <editor-fold defaultstate="collapsed" desc=" Constructor ">
    public FileSearchDialog(FilePane pane) {
        // Non-modal, so the main window stays usable while a search runs in the background.
        super(AppContext.getInstance().frame, Messages.translate("Search Files"), false);
        this.pane = pane;
        // Without a current entry the path cannot be defaulted. The dialog is disposed and
        // construction stops before the results model or any component exists, so no other method
        // may run on such an instance.
        if (pane.getCurrentEntry() == null) {
            dispose();
            return;
        }
        results = new SearchResultsModel();

        resultsPanel = new JPanel();
        resultsScroll = new JScrollPane();
        statusPanel = new JPanel();
        statusLabel = new JLabel();
        searchButtonsPanel = new JPanel();
        mainPanel = new JPanel();
        tabbedPane = new JTabbedPane();
        generalPanel = new JPanel();
        searchForLabel = new JLabel();
        nameCombo = new JComboBox();
        searchInLabel = new JLabel();
        pathCombo = new JComboBox();
        regexNameCheck = new JCheckBox();
        browseButton = new JButton();
        caseSensitiveCheck = new JCheckBox();
        separatorLabel = new JLabel();
        findTextCheck = new JCheckBox();
        findTextCombo = new JComboBox();
        findCaseSensitiveCheck = new JCheckBox();
        findRegexCheck = new JCheckBox();
        notContainingCheck = new JCheckBox();
        depthPanel = new JPanel();
        depthLabel = new JLabel();
        depthCombo = new JComboBox(depthOptions);
        archivesPanel = new JPanel();
        archivesCheck = new JCheckBox();
        proIconLabel = new JLabel();
        advancedPanel = new JPanel();
        dateRangeCheck = new JCheckBox();
        dateFromField = new JTextField();
        andLabel = new JLabel();
        dateToField = new JTextField();
        sizeCheck = new JCheckBox();
        sizeOperatorCombo = new JComboBox();
        sizeSpinner = new JSpinner();
        sizeUnitCombo = new JComboBox();
        attributesCheck = new JCheckBox();
        actionPanel = new JPanel();
        startButton = new JButton();
        closeButton = new JButton();
        helpButton = new JButton();

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        resultsPanel.setLayout(new BorderLayout());
        resultsPanel.add(resultsScroll, BorderLayout.CENTER);
        statusPanel.setLayout(new BorderLayout());
        statusLabel.setText(" ");
        statusLabel.setBorder(BorderFactory.createEtchedBorder());
        statusPanel.add(statusLabel, BorderLayout.SOUTH);
        statusPanel.add(searchButtonsPanel, BorderLayout.CENTER);
        resultsPanel.add(statusPanel, BorderLayout.SOUTH);
        getContentPane().add(resultsPanel, BorderLayout.CENTER);
        mainPanel.setLayout(new BorderLayout());
        generalPanel.setLayout(new GridBagLayout());
        // Shared string bundle for labels; startSearch and updateButtons load the same bundle
        // again for their own texts.
        ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
        searchForLabel.setText(bundle.getString("Search_For"));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(3, 3, 3, 3);
        generalPanel.add(searchForLabel, gbc);
        nameCombo.setEditable(true);
        nameCombo.setPreferredSize(new Dimension(290, 22));
        gbc = new GridBagConstraints();
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(3, 3, 3, 3);
        generalPanel.add(nameCombo, gbc);
        searchInLabel.setText(bundle.getString("Search_In"));
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(3, 3, 3, 3);
        generalPanel.add(searchInLabel, gbc);
        pathCombo.setEditable(true);
        pathCombo.setPreferredSize(new Dimension(290, 22));
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(3, 3, 3, 3);
        generalPanel.add(pathCombo, gbc);
        regexNameCheck.setText(bundle.getString("RegEx"));
        regexNameCheck.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        regexNameCheck.setMargin(new Insets(0, 0, 0, 0));
        gbc = new GridBagConstraints();
        gbc.gridx = 2;
        gbc.gridy = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(3, 3, 3, 3);
        generalPanel.add(regexNameCheck, gbc);
        browseButton.setText("...");
        // Limited to directories, and the chosen absolute path replaces the whole editor text,
        // including any ';'-separated list already typed.
        browseButton.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent event) {
                FileChooser chooser = new FileChooser();
                chooser.setSelectionMode(FileChooser.DIRECTORIES_ONLY);
                if (chooser.showDialog(FileSearchDialog.this) == FileChooser.APPROVE_OPTION)
                    pathCombo.getEditor().setItem(chooser.getSelectedFile().getAbsolutePath());
            }
        });
        gbc = new GridBagConstraints();
        gbc.gridx = 3;
        gbc.gridy = 1;
        generalPanel.add(browseButton, gbc);
        caseSensitiveCheck.setText(bundle.getString("Case_Sensitive"));
        caseSensitiveCheck.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        caseSensitiveCheck.setMargin(new Insets(0, 0, 0, 0));
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(3, 3, 3, 3);
        generalPanel.add(caseSensitiveCheck, gbc);
        separatorLabel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 4;
        gbc.gridwidth = 4;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        generalPanel.add(separatorLabel, gbc);
        findTextCheck.setText(bundle.getString("Find_Text"));
        findTextCheck.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        findTextCheck.setMargin(new Insets(0, 0, 0, 0));
        // Each of these checkbox listeners re-runs its matching update method, so the dependent
        // fields follow the box on every click.
        findTextCheck.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent event) {
                updateFindTextFields();
            }
        });
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 5;
        gbc.insets = new Insets(3, 3, 3, 3);
        generalPanel.add(findTextCheck, gbc);
        findTextCombo.setEditable(true);
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 5;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(3, 3, 3, 3);
        generalPanel.add(findTextCombo, gbc);
        findCaseSensitiveCheck.setText(bundle.getString("Case_Sensitive"));
        findCaseSensitiveCheck.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        findCaseSensitiveCheck.setMargin(new Insets(0, 0, 0, 0));
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 6;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(3, 3, 3, 3);
        generalPanel.add(findCaseSensitiveCheck, gbc);
        findRegexCheck.setText(bundle.getString("RegEx"));
        findRegexCheck.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        findRegexCheck.setMargin(new Insets(0, 0, 0, 0));
        gbc = new GridBagConstraints();
        gbc.gridx = 2;
        gbc.gridy = 6;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(3, 3, 3, 3);
        generalPanel.add(findRegexCheck, gbc);
        notContainingCheck.setText(bundle.getString("Find_files_NOT_having_the_text"));
        notContainingCheck.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        notContainingCheck.setMargin(new Insets(0, 0, 0, 0));
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 7;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(3, 3, 3, 3);
        generalPanel.add(notContainingCheck, gbc);
        depthPanel.setLayout(new BorderLayout());
        depthLabel.setText(bundle.getString("Depth"));
        depthPanel.add(depthLabel, BorderLayout.WEST);
        depthCombo.setEditable(true);
        depthPanel.add(depthCombo, BorderLayout.CENTER);
        gbc = new GridBagConstraints();
        gbc.gridx = 2;
        gbc.gridy = 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(3, 3, 3, 3);
        generalPanel.add(depthPanel, gbc);
        archivesPanel.setLayout(new BorderLayout());
        archivesCheck.setText(bundle.getString("Search_Archives"));
        archivesCheck.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        archivesCheck.setMargin(new Insets(0, 0, 0, 0));
        archivesPanel.add(archivesCheck, BorderLayout.WEST);
        proIconLabel.setIcon(AppContext.proIcon);
        archivesPanel.add(proIconLabel, BorderLayout.CENTER);
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 3;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(3, 3, 3, 3);
        generalPanel.add(archivesPanel, gbc);
        tabbedPane.addTab(bundle.getString("General"), generalPanel);
        advancedPanel.setLayout(new GridBagLayout());
        dateRangeCheck.setText(bundle.getString("Date_between"));
        dateRangeCheck.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        dateRangeCheck.setMargin(new Insets(0, 0, 0, 0));
        dateRangeCheck.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent event) {
                updateDateFields();
            }
        });
        gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(3, 3, 3, 3);
        advancedPanel.add(dateRangeCheck, gbc);
        dateFromField.setPreferredSize(new Dimension(100, 20));
        gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(3, 3, 3, 3);
        advancedPanel.add(dateFromField, gbc);
        andLabel.setText(bundle.getString("and"));
        gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(3, 3, 3, 3);
        advancedPanel.add(andLabel, gbc);
        dateToField.setPreferredSize(new Dimension(100, 20));
        gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(3, 3, 3, 3);
        advancedPanel.add(dateToField, gbc);
        sizeCheck.setText(bundle.getString("File_size"));
        sizeCheck.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        sizeCheck.setMargin(new Insets(0, 0, 0, 0));
        sizeCheck.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent event) {
                updateSizeFields();
            }
        });
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(3, 3, 3, 3);
        advancedPanel.add(sizeCheck, gbc);
        // Index order matters: startSearch stores the selected index as criteria.sizeOperator, so
        // 0 means '=', 1 '>' and 2 '<'.
        sizeOperatorCombo.setModel(new DefaultComboBoxModel(new String[]{"=", ">", "<"}));
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(3, 3, 3, 3);
        advancedPanel.add(sizeOperatorCombo, gbc);
        gbc = new GridBagConstraints();
        gbc.gridx = 2;
        gbc.gridy = 1;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(3, 3, 3, 3);
        advancedPanel.add(sizeSpinner, gbc);
        // Index order matters here too: startSearch turns index 0, 1 and 2 into multipliers of 1,
        // 1024 and 1024*1024.
        sizeUnitCombo.setModel(new DefaultComboBoxModel(new String[]{"bytes", "Kbytes", "Mbytes"}));
        gbc = new GridBagConstraints();
        gbc.gridx = 4;
        gbc.gridy = 1;
        gbc.insets = new Insets(3, 3, 3, 3);
        advancedPanel.add(sizeUnitCombo, gbc);
        attributesCheck.setText(bundle.getString("Attributes"));
        attributesCheck.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        attributesCheck.setMargin(new Insets(0, 0, 0, 0));
        attributesCheck.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent event) {
                updateAttributesFields();
            }
        });
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(3, 3, 3, 3);
        advancedPanel.add(attributesCheck, gbc);
        tabbedPane.addTab(bundle.getString("Advanced"), advancedPanel);
        mainPanel.add(tabbedPane, BorderLayout.CENTER);
        actionPanel.setLayout(new GridBagLayout());
        startButton.setText(bundle.getString("Start"));
        startButton.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent event) {
                startSearch();
            }
        });
        gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(3, 3, 3, 3);
        actionPanel.add(startButton, gbc);
        closeButton.setText(bundle.getString("Close"));
        closeButton.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent event) {
                close();
            }
        });
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(3, 3, 3, 3);
        actionPanel.add(closeButton, gbc);
        helpButton.setText(bundle.getString("help"));
        helpButton.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent event) {
                openHelp();
            }
        });
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(3, 3, 3, 3);
        actionPanel.add(helpButton, gbc);
        mainPanel.add(actionPanel, BorderLayout.EAST);
        getContentPane().add(mainPanel, BorderLayout.NORTH);
        // Packs the top part now; the results table and the remote or local attribute controls are
        // added afterwards, and the final size comes from setSize at the end.
        pack();

        FileEntry[] entries;
        // The pane's type alone decides remote mode, and startSearch repeats the same instanceof
        // test for criteria.bucketSearch.
        boolean remote = pane instanceof BucketSource;
        LicenseInfo li = LicenseInfo.getInstance();
        String name = "";
        String permissions = "";
        // For a local search without pro, the archive box is unchecked, disabled and marked with
        // the pro prefix. Remote mode disables it further down whatever the license.
        if (!li.pro && !remote) {
            archivesCheck.setSelected(false);
            archivesCheck.setEnabled(false);
            archivesCheck.setText(Messages.PRO_PREFIX + archivesCheck.getText());
        }
        // Reads column 0 of each selected row in the pane as its FileEntry, keeping selection
        // order.
        int[] selected = pane.fileTable.getSelectedRows();
        entries = new FileEntry[selected.length];

	    for (int i = 0; i < selected.length; i++)
	        entries[i] = (FileEntry) pane.fileTable.getValueAt(selected[i], 0);

	    // Joins the names of selected directories and archives with ';', which startSearch splits
	    // again. For example, selecting folder docs, archive a.zip and file x.txt yields
	    // "docs;a.zip", and the plain file is skipped.
	    for (int i = 0; i < entries.length; i++) {
	        if (entries[i] == null)
	            continue;
	        if (entries[i].isDirectory()
	                || ArchiveFiles.isArchiveName(entries[i].getPath())) {
	            if (!name.trim().equals(""))
	                name += ";";
	            name += entries[i].getName();
	        }
	        // Permissions are taken from the first selected entry that has any; the empty-string
	        // test keeps a later entry from overwriting them.
	        if (remote && "".equals(permissions) && entries[i].getPermissions() != null)
	            permissions = entries[i].getPermissions();
	    }
	    // With no directory or archive selected, the current entry's full path becomes the path.
	    if (name.trim().equals(""))  {
	        // Unlike the joined names, this is a full path, so startSearch uses it as it stands.
	        name += pane.getCurrentEntry().getPath();
	        if (remote && "".equals(permissions) && pane.getCurrentEntry().getPermissions() != null)
	            permissions = pane.getCurrentEntry().getPermissions();
	    }
	    // Columns come from the pane's own column builder, so results show the same columns as the
	    // pane.
	    resultTable = new JTable(new BaseTableModel(results, pane));
		resultTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		resultTable.setColumnModel(pane.buildColumns());
		TableColumnModel tableColumnModel = resultTable.getColumnModel();
		tableColumnModel.setColumnMargin(0);
		resultTable.setFont(Settings.getInstance().getTableFont());

		Font font = resultTable.getFont();
        // Row height is the font size with a floor of 17, plus 2: a 12-point font gives 19 pixels,
        // and a 20-point font gives 22.
        int size = Math.max(font.getSize(), 17);
		resultTable.setRowHeight(size + 2);
		resultTable.setRowMargin(0);
		resultTable.setComponentOrientation(AppContext.getInstance().getMainWindow().getComponentOrientation());
		resultTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		resultTable.setShowGrid(false);
		JTableHeader header = resultTable.getTableHeader();
		header.setReorderingAllowed(false);
		ResultCellRenderer renderer = new ResultCellRenderer(pane, false);
		// Installs the renderer for the class of each of the first N model columns, where N comes
		// from SearchHistory for a local or remote pane.
		int model = SearchHistory.getInstance().columnCount(!(pane.isRemote()));
		for (int i = 0; i < model; i++)
			resultTable.setDefaultRenderer(resultTable.getModel().getColumnClass(i), renderer);

		resultsScroll.getViewport().add(resultTable);
		resultsScroll.getViewport().setBackground(Settings.getInstance().getTableBackground());

		// Single selection, because every action works on resultTable.getSelectedRow() alone.
		ListSelectionModel selectionModel = new DefaultListSelectionModel();
		selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		resultTable.setSelectionModel(selectionModel);
		// Once the user finishes a selection outside a search, the status line shows the hit count
		// and the selected entry's name. Updates during a search are ignored, since onFileFound
		// owns the status then.
		selectionModel.addListSelectionListener(new ListSelectionListener() {
			@Override
			public final void valueChanged(ListSelectionEvent event) {
				if (searching)
					return;
				if (!event.getValueIsAdjusting()) {
					int selectedIndex = resultTable.getSelectedRow();
					if (selectedIndex >= 0) {
						FileEntry entry = (FileEntry) results.getElementAt(selectedIndex);
						statusLabel.setText("[" + results.getSize() + " file(s) found] " + entry.getName());
					}
				}
			}
		});

		// The view and edit buttons share their action instances with the table key bindings
		// installed below, so both paths run the same code.
		viewButton = new JButton(viewAction);
		editButton = new JButton(editAction);
		openFolderButton = new JButton(new OpenFolderAction());
		feedButton = new JButton(new FeedToPaneAction());

	    // Remote mode: the local file chooser cannot pick remote folders, and attributes become a
	    // permissions pattern instead of read-only and hidden checks.
	    if (remote) {
	        browseButton.setEnabled(false);
	        permissionsField.setPreferredSize(new Dimension(100, 20));

	        // Used when no selected or current entry gave permissions; startSearch compiles this
	        // text as a regular expression.
	        if (permissions == null || permissions.equals(""))
	            permissions = "-rw-rw-rw-";
	        permissionsField.setText(permissions);
	        GridBagConstraints c = new GridBagConstraints();
	        c.fill = GridBagConstraints.HORIZONTAL;
	        c.anchor = GridBagConstraints.WEST;
	        c.gridx = 1;
	        c.gridy = 2;
	        c.insets = new Insets(3, 3, 3, 3);
	        advancedPanel.add(permissionsField, c);

	        JLabel regexLabel = new JLabel();
	        regexLabel.setText(Messages.translate("in RegEx"));
	        c = new GridBagConstraints();
	        c.gridx = 2;
	        c.gridy = 2;
	        c.insets = new Insets(3, 3, 3, 3);
	        advancedPanel.add(regexLabel, c);

	        // Content search and archives stay off for remote panes. Because findTextCheck starts
	        // unchecked and is now disabled, criteria.searchContent stays false.
	        findTextCheck.setEnabled(false);
	        archivesCheck.setEnabled(false);
	    }
	    else {
	        // Local mode: the attribute row holds read-only and hidden checkboxes in the grid
	        // cells the remote controls would use.
	        readOnlyCheck.setText(Messages.translate("Read Only"));
	        readOnlyCheck.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
	        readOnlyCheck.setMargin(new Insets(0, 0, 0, 0));
	        GridBagConstraints c = new GridBagConstraints();
	        c.anchor = GridBagConstraints.WEST;
	        c.gridx = 1;
	        c.gridy = 2;
	        c.insets = new Insets(3, 3, 3, 3);
	        advancedPanel.add(readOnlyCheck, c);

	        hiddenCheck.setText(Messages.translate("Hidden"));
	        hiddenCheck.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
	        hiddenCheck.setMargin(new Insets(0, 0, 0, 0));
	        c = new GridBagConstraints();
	        c.anchor = GridBagConstraints.WEST;
	        c.gridx = 2;
	        c.gridy = 2;
	        c.insets = new Insets(3, 3, 3, 3);
	        advancedPanel.add(hiddenCheck, c);
	    }

		searchButtonsPanel.add(viewButton);
		searchButtonsPanel.add(editButton);
		searchButtonsPanel.add(openFolderButton);
		searchButtonsPanel.add(feedButton);

	    // Every option checkbox starts unchecked, so these calls disable or lock their dependent
	    // fields until the box is ticked.
	    updateFindTextFields();
		updateDateFields();
		updateSizeFields();
	    updateAttributesFields();

		// Binds the view and edit actions to the results table; the meaning of the last argument
		// belongs to NamedAction.
		NamedAction.install(resultTable, viewAction, 0);
		NamedAction.install(resultTable, editAction, 0);

	    // New values are appended at the end of each history list, so walking backwards puts the
	    // most recent entry at the top of the combo.
	    List paths = SearchHistory.getInstance().paths;
        for (int i = paths.size() - 1; i >= 0; i--) {
            String path = (String) paths.get(i);
            pathCombo.addItem(path);
        }
	    // This local list of past find texts hides the results model field from here to the end of
	    // the constructor.
	    List results = SearchHistory.getInstance().findTexts;
        for (int i = results.size() - 1; i >= 0; i--) {
            String result = (String) results.get(i);
            findTextCombo.addItem(result);
        }
	    List names = SearchHistory.getInstance().names;
        for (int i = names.size() - 1; i >= 0; i--) {
            String path = (String) names.get(i);
            nameCombo.addItem(path);
        }
        // Enter in the name editor calls startSearch, which toggles, so pressing Enter during a
        // search stops it.
        nameCombo.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
            @Override
            public final void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                    startSearch();
            }
        });

	    // Fills the path editor with the ';'-joined names or the current entry's path built above.
	    pathCombo.getEditor().setItem(name);
	    // The upper date bound defaults to now, written with the same Settings format that
	    // startSearch later parses it with, so the default always parses back.
	    dateToField.setText(Settings.getInstance().getDateFormat().format(new
	            Date(System.currentTimeMillis())));

		// Attaches a ComboPopupListener to the permissions field and to each combo's editor
		// component.
		permissionsField.addMouseListener(new ComboPopupListener(permissionsField));
		nameCombo.getEditor().getEditorComponent().addMouseListener(new ComboPopupListener(nameCombo.getEditor().
		    getEditorComponent()));
		pathCombo.getEditor().getEditorComponent().addMouseListener(new ComboPopupListener(pathCombo.getEditor().
		    getEditorComponent()));
		findTextCombo.getEditor().getEditorComponent().addMouseListener(new ComboPopupListener(findTextCombo.
		    getEditor().getEditorComponent()));

		// Focus goes to the name editor, the one whose Enter key starts a search.
		nameCombo.requestFocus();
	    setSize(650, 550);
		DialogUtils.positionRelativeTo(AppContext.getInstance().frame, this);
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc=" Event Handlers ">
	@Override
	public final void onSearchStopped(boolean stopped) {
	    // Clears the flag so the Start label and the result buttons come back, whether the search
	    // finished or was cancelled.
	    searching = false;
	    updateButtons();
	}

	@Override
	public final void onFileError(FileEntry fileEntry, Exception ex) {
	}

	@Override
	public final void onFileFound(FileEntry newFile) throws CancelException {
	    // This is how Stop and Close reach a running search: once the flag is cleared, the next
	    // hit throws CancelException out of the search loop.
	    if (!searching)
	        throw new CancelException("File Search Aborted");
	    fileCount++;
	    // Reports the model's size rather than fileCount, for example "12 files found. Searching
	    // notes.txt", and leaves out the name part when newFile is null.
	    String message = results.getSize() + " " + Messages.translate("files found") + ".";
	    if (newFile != null)
	        message += " " + Messages.translate("Searching") + " " + newFile.getName();
	    statusLabel.setText(message);
	}

	@Override
	public final void onStatus(String status) {
	    throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public final void onFileUpdated(FileEntry fileEntry) {
	    throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Sends every hit to the pane and then closes the dialog. It does nothing during a search or
	 * when there are no results.
	 */
	protected final void feedToPane() {
	    if (searching)
	        return;
	    List entries = results.getAllEntries();
	    if (entries.size() == 0)
	        return;
	    FileEntry[] toCreate = (FileEntry[]) entries.toArray(new FileEntry[0]);
	    // Remote pane: the entries are handed to the pane's transfer queue with the pane's current
	    // entry as the target.
	    if (pane instanceof BucketSource)
	        ((BucketSource) pane).transferQueue.transfer(toCreate, (RemoteFile) pane.getCurrentEntry(), false, false);
	    else {
	        ((FileBrowserPanel) pane).refreshNeeded = true;
	        // Local pane: after refreshNeeded is set, a load task for the hit entries goes into
	        // the loader's queue.
	        FileLoader fl = ((FileBrowserPanel) pane).loader;
	        pane.getCurrentEntry();
	        // The task count is raised first so the new LoadTask carries the updated count.
	        fl.taskCount++;
	        FileLoader.markBusy(fl.queue);
	        // LoadTask is an inner class of FileLoader, hence the fl.new form, and it takes the
	        // session and task count of that loader.
	        FileLoader.LoadTask lt = fl.new LoadTask(toCreate, 0, fl.session, 0, fl.taskCount, false);
	        fl.queue.addElement(lt);
	        // The task is queued and also scheduled with invokeLater, so it runs on the event
	        // thread after the current event finishes.
	        SwingUtilities.invokeLater(lt);
	    }
	    // Closing also clears the searching flag; no search can be running here because of the
	    // check at the top.
	    close();
	}

	/**
	 * Works only with a selected row and shows the pane on that entry; a link is followed to its
	 * target first.
	 */
	protected final void openContainingFolder() {
	    int selectedIndex = resultTable.getSelectedRow();
	    if (selectedIndex >= 0) {
	        FileEntry entry = (FileEntry) results.getElementAt(selectedIndex);
	        // When the link cannot be resolved, the entry itself is used instead.
	        FileEntry rel = entry.resolveLink();
	        if (rel == null)
	            rel = entry;
	        if (rel == null)
	            return;
	        // The remote pane opens the entry through openRemote, and a local pane is given the
	        // entry as its new current directory.
	        if (pane instanceof BucketSource)
	            ((BucketSource) pane).openRemote((RemoteFile) rel);
	        else
	            ((FileBrowserPanel) pane).setCurrentDirectory(rel);
	    }
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc=" Actions ">
	protected final class ViewAction extends NamedAction {
	    /**
	     * Each action keeps the enclosing dialog here and reads its table, results and pane
	     * through it.
	     */
	    private FileSearchDialog dialog;

	    protected ViewAction() {
	        super(Messages.translate("View"), null, Messages.translate("View the selected file"), null, "view");
	        dialog = FileSearchDialog.this;
	    }

		/**
		 * With no row selected, getSelectedRow returns -1 and nothing happens; otherwise the pane
		 * opens the entry in the selected row.
		 */
		@Override
		public final void actionPerformed(ActionEvent evt) {
			int selectedIndex = dialog.resultTable.getSelectedRow();
			if (selectedIndex >= 0) {
				FileEntry entry = (FileEntry) dialog.results.getElementAt(selectedIndex);
			    dialog.pane.openEntry(entry);
			}
		}
	}

	/**
	 * Same pattern as ViewAction, except that the selected entry goes to the pane's editFile.
	 */
	protected final class EditAction extends NamedAction {
	    private FileSearchDialog dialog;

	    protected EditAction() {
	        super(Messages.translate("Edit"), null, Messages.translate("Edit the selected file"), null, "edit");
	        dialog = FileSearchDialog.this;
	    }

	    @Override
	    public final void actionPerformed(ActionEvent evt) {
			int selectedIndex = dialog.resultTable.getSelectedRow();
			if (selectedIndex >= 0) {
				FileEntry entry = (FileEntry) dialog.results.getElementAt(selectedIndex);
			    dialog.pane.editFile(entry);
			}
		}
	}

	/**
	 * Delegates to openContainingFolder; no tooltip text is passed to the constructor.
	 */
	protected final class OpenFolderAction extends NamedAction {
	    private FileSearchDialog dialog;

	    protected OpenFolderAction() {
	        super(Messages.translate("Open Containing Folder"), null, null, null, "open_folder");
	        dialog = FileSearchDialog.this;
	    }

	    @Override
	    public final void actionPerformed(ActionEvent evt) {
			dialog.openContainingFolder();
		}
	}

	/**
	 * Delegates to feedToPane, which closes the dialog once the entries are handed over.
	 */
	protected final class FeedToPaneAction extends NamedAction {
	    private FileSearchDialog dialog;

	    protected FeedToPaneAction() {
	        super(Messages.translate("Feed to Pane"), null, Messages.translate("Feed the result to the current pane"), null, "feed_to_pane");
	        dialog = FileSearchDialog.this;
	    }

	    @Override
	    public final void actionPerformed(ActionEvent evt) {
			dialog.feedToPane();
		}
	}

	/**
	 * Static, so it needs no dialog instance; it opens the application help URL at a fixed anchor.
	 */
	static void openHelp() {
        Browser.open(AppContext.HELP_URL + "#2_8");
	}
	// </editor-fold>

    void updateAttributesFields() {
	    // Locks the attribute controls unless the attributes box is ticked. The permissions field
	    // is made read-only rather than disabled.
	    readOnlyCheck.setEnabled(attributesCheck.isSelected());
	    hiddenCheck.setEnabled(attributesCheck.isSelected());
	    permissionsField.setEditable(attributesCheck.isSelected());
	}

	/**
	 * The operator, spinner and unit are enabled only with the size box ticked; startSearch
	 * ignores them otherwise.
	 */
	void updateSizeFields() {
	    sizeOperatorCombo.setEnabled(sizeCheck.isSelected());
	    sizeUnitCombo.setEnabled(sizeCheck.isSelected());
	    sizeSpinner.setEnabled(sizeCheck.isSelected());
	}

	/**
	 * setEditable rather than setEnabled keeps the default dates readable while the range is off.
	 */
	void updateDateFields() {
	    dateFromField.setEditable(dateRangeCheck.isSelected());
	    dateToField.setEditable(dateRangeCheck.isSelected());
	}

	/**
	 * The content options follow the find-text box; when it is off, startSearch skips them
	 * entirely.
	 */
	void updateFindTextFields() {
	    findTextCombo.setEnabled(findTextCheck.isSelected());
	    findRegexCheck.setEnabled(findTextCheck.isSelected());
	    findCaseSensitiveCheck.setEnabled(findTextCheck.isSelected());
	    notContainingCheck.setEnabled(findTextCheck.isSelected());
	}

	/**
	 * Clearing the flag before disposing makes a running search cancel itself on its next hit
	 * instead of writing into a closed dialog.
	 */
	void close() {
	    searching = false;
		dispose();
	}

	/**
	 * Validates the form into a SearchCriteria and then starts the search. Every rejection returns
	 * before searching is set, so an invalid input leaves the button on Start and nothing else
	 * changed. A second call while a search runs only stops it.
	 */
	void startSearch() {
	    // Stop request: clearing the flag lets onFileFound throw CancelException, and
	    // updateButtons restores the Start label at once.
	    if (searching) {
	        searching = false;
	        updateButtons();
	        return;
	    }
	    String pathText;
        // A blank path aborts silently; no message is shown.
        if ((pathText = (String) pathCombo.getEditor().getItem()).trim().equals(""))
            return;
        String name;
        // Unlike the path, the name is tested without trimming, so only a fully empty editor stops
        // here.
        if ((name = (String) nameCombo.getEditor().getItem()).equals(""))
            return;
	    Vector pathv = new Vector();
	    // Splits on ';' and drops tokens that are blank after trimming, but keeps the kept ones
	    // untrimmed. For example, "docs; ;lib" gives [docs, lib], while "docs; lib" keeps " lib"
	    // with its leading space.
	    for (StringTokenizer strTok = new StringTokenizer(pathText, ";");
	            strTok.hasMoreTokens();) {
	        String sPath = strTok.nextToken();
	        if (!sPath.trim().equals(""))
	            pathv.add(sPath);
	    }
	    SearchCriteria criteria = new SearchCriteria();
	    // The same instanceof test as the constructor's remote flag; it picks the search backend
	    // and the attribute handling below.
	    criteria.bucketSearch = pane instanceof BucketSource;
	    criteria.results = results;
	    boolean selection = caseSensitiveCheck.isSelected();
	    criteria.caseSensitive = selection;
	    // An unlimited selection keeps Integer.MAX_VALUE. "3" gives depth 3, and typed text such
	    // as "abc" shows the parse error and moves focus back to the combo.
	    int depth = Integer.MAX_VALUE;
	    Object selectedItem;
	    if (!(selectedItem = depthCombo.getSelectedItem()).equals(depthOptions[0])) {
	        try {
	            depth = Integer.parseInt(selectedItem.toString());
	        } catch (NumberFormatException ne) {
	            DialogUtils.showMessage(this, ne.getMessage(), "Search Depth Error", JOptionPane.ERROR_MESSAGE);
	            depthCombo.requestFocus();
	            return;
	        }
	    }
	    criteria.maxDepth = depth;
	    criteria.namePattern = name;
	    selection = regexNameCheck.isSelected();
	    criteria.regexName = selection;
	    // The name is compiled only to check it and the Pattern is discarded; criteria carries the
	    // raw string and the regexName flag.
	    if (criteria.regexName) {
	        try {
	            Pattern.compile(name);
	        } catch (PatternSyntaxException ex) {
	            DialogUtils.showMessage(this, ex.getMessage(), "Regular Expression Pattern Error",
	                    JOptionPane.ERROR_MESSAGE);
	            nameCombo.requestFocus();
	            return;
	        }
	    }
	    else {
	        // Outside regex mode "*.*" is turned into "*", and this normalized pattern is also
	        // what gets saved to the name history.
	        if (criteria.namePattern.equals("*.*"))
	            criteria.namePattern = "*";
	    }
	    selection = archivesCheck.isSelected();
	    criteria.archives = selection;
	    selection = findTextCheck.isSelected();
	    criteria.searchContent = selection;
	    // When content search is on, an empty find text moves focus to its combo and aborts. The
	    // case, regex and NOT-containing options are read only in this branch, so with it off they
	    // keep their SearchCriteria defaults.
	    if (criteria.searchContent) {
	        String findText = (String) findTextCombo.getEditor().getItem();
	        if (findText.equals("")) {
	            findTextCombo.requestFocus();
	            return;
	        }
	        criteria.contentText = findText;
	        selection = findCaseSensitiveCheck.isSelected();
	        criteria.contentCaseSensitive = selection;
	        selection = findRegexCheck.isSelected();
	        criteria.contentRegex = selection;
	        if (criteria.contentRegex) {
	            try {
	                Pattern.compile(findText);
	            } catch (PatternSyntaxException ex) {
	                DialogUtils.showMessage(this, ex.getMessage(), "Regular Expression Pattern Error",
	                        JOptionPane.ERROR_MESSAGE);
	                findTextCombo.requestFocus();
	                return;
	            }
	        }
	        selection = notContainingCheck.isSelected();
	        criteria.notContaining = selection;
	    }
	    selection = dateRangeCheck.isSelected();
	    criteria.dateRange = selection;
	    // An empty date field leaves that bound null, so either end of the range may be open. A
	    // parse error is logged, shown through the notifier, and aborts the search.
	    if (criteria.dateRange) {
	        Date dTo = null;
	        Date dFrom = null;
	        if (!dateToField.getText().equals("")) {
	            try {
	                dTo = Settings.getInstance().getDateFormat().parse(dateToField.getText());
	            } catch (ParseException ex) {
	                log.error(ex);
	                AppContext.getInstance().getNotifier((NotifierOwner) null).show(ex.getMessage());
	                return;
	            }
	        }
	        if (!dateFromField.getText().equals("")) {
	            try {
	                dFrom = Settings.getInstance().getDateFormat().parse(dateFromField.getText());
	            } catch (ParseException ex) {
	                log.error(ex);
	                AppContext.getInstance().getNotifier((NotifierOwner) null).show(ex.getMessage());
	                return;
	            }
	        }
	        // The first field of the row is the earlier bound, the second (today at first) the later.
	        criteria.dateTo = dTo;
	        // Both bounds are stored only when the range box is ticked; otherwise they keep their
	        // SearchCriteria defaults.
	        criteria.dateFrom = dFrom;
	    }
	    selection = sizeCheck.isSelected();
	    criteria.sizeFilter = selection;
	    if (criteria.sizeFilter) {
	        Integer integer = (Integer) sizeSpinner.getValue();
	        // The spinner value is widened to long before scaling, so large sizes do not overflow
	        // int: 3000 Mbytes gives 3000 * 1048576 = 3,145,728,000, beyond the int range.
	        long size = integer.intValue();

	        long multiplier = 1;
	        switch (sizeUnitCombo.getSelectedIndex()) {
	            case 0:
	                multiplier = 1;
	                break;
	            case 1:
	                multiplier = 1024;
	                break;
	            case 2:
	                multiplier = 1024 * 1024;
	                break;
	        }
	        // Worked case: 5 with Kbytes selected gives 5 * 1024 = 5120 bytes, compared against
	        // each file by the operator index stored next.
	        size *= multiplier;
	        criteria.sizeBytes = size;
	        int operator = sizeOperatorCombo.getSelectedIndex();
	        criteria.sizeOperator = operator;
	    }

	    selection = attributesCheck.isSelected();
	    criteria.attributes = selection;
	    if (criteria.attributes) {
	        if (criteria.bucketSearch) {
	            // Remote attributes are a permissions regular expression. It is stored before the
	            // check, but a failed compile shows the error and returns before the search
	            // starts.
	            criteria.permissions = permissionsField.getText();
	            try {
	                Pattern.compile(permissionsField.getText());
	            } catch (PatternSyntaxException ex) {
	                ResourceBundle res = ResourceBundle.getBundle("resources/bundle/strings");
	                DialogUtils.showMessage(this, ex.getMessage(),
	                        res.getString("Regular_Expression_Pattern_Error"), JOptionPane.ERROR_MESSAGE);
	                permissionsField.requestFocus();
	                return;
	            }
	        }
	        else {
	            // Local attributes are the two checkboxes, copied only when the attributes box is
	            // ticked.
	            selection = readOnlyCheck.isSelected();
	            criteria.readOnly = selection;

	            selection = hiddenCheck.isSelected();
	            criteria.hidden = selection;
	        }
	    }
	    // From here the search counts as running, and updateButtons switches the button to Stop,
	    // disables the result actions and calls results.begin() before any backend starts.
	    searching = true;
	    updateButtons();

	    // each history list gets the value appended unless it repeats the latest entry
    	ComboHistory.remember(pathCombo, pathText);
		// Each SearchHistory list gains a value only if it is non-null, non-empty and different
		// from its last element. Searching "docs" twice in a row stores it once, while "docs",
		// "lib", "docs" stores all three.
		SearchHistory history = SearchHistory.getInstance();
		if (pathText != null && !pathText.equals("")) {
			String last = null;
			if (history.paths.size() > 0)
				last = (String) history.paths.get(history.paths.size() - 1);
			if (!pathText.equals(last))
				history.paths.add(pathText);
		}
	    ComboHistory.remember(nameCombo, criteria.namePattern);
		history = SearchHistory.getInstance();
		if (criteria.namePattern != null && !criteria.namePattern.equals("")) {
			String last = null;
			if (history.names.size() > 0)
				last = (String) history.names.get(history.names.size() - 1);
			if (!criteria.namePattern.equals(last))
				history.names.add(criteria.namePattern);
		}
	    ComboHistory.remember(findTextCombo, criteria.contentText);
		history = SearchHistory.getInstance();
		if (criteria.contentText != null && !criteria.contentText.equals("")) {
			String last = null;
			if (history.findTexts.size() > 0)
				last = (String) history.findTexts.get(history.findTexts.size() - 1);
			if (!criteria.contentText.equals(last))
				history.findTexts.add(criteria.contentText);
		}

	    // Remote search: each path is resolved from the pane's current account and run through
	    // ArchiveSearchRunner with this dialog as the listener.
	    if (criteria.bucketSearch) {
            BucketSource bs = ((BucketSource) pane);
	        RemoteFile remoteFile = (RemoteFile) bs.currentAccount;
	        List files = new ArrayList();
	        for (int i = 0; i < pathv.size(); i++) {
	            // Each relative path is taken inside the remote directory shown in the pane, an
	            // absolute one as it is.
	            RemoteFile rf = RemoteFile.child(remoteFile, (String) pathv.get(i));
	            rf.setMode((short) 2);
	            files.add(rf);
	        }
	        ArchiveSearchRunner.run(bs, files, criteria, this, false);
	    }
	    else {
	        FileBrowserPanel fb = ((FileBrowserPanel) pane);
	        // Local search: paths are resolved from the pane's current directory, so the bare
	        // names the constructor put in the path editor find their folders there.
	        FileEntry fileEntry = fb.currentDir;
	        List files = new ArrayList();
	        for (int i = 0; i < pathv.size(); i++) {
	            try {
	                // Relative local paths are resolved against the pane's current directory,
	                // absolute ones taken as they are; a path that raises an IOException is
	                // logged and left out.
	                FileEntry ff = FileEntry.forPath(fileEntry, (String) pathv.get(i), true);
	                files.add(ArchiveFiles.entryFor(ff.getFile()));
	            } catch (IOException ex) {
	                log.error(ex.getMessage());
	                continue;
	            }
	            // Each entry is checked right after it is added. One archive among the roots
	            // without a pro license stops the whole search, offers the purchase page, and
	            // resets the flag and buttons set above.
	            if (((FileEntry) files.get(files.size() - 1)).isArchive() && !LicenseInfo.getInstance().pro) {
	                int result = DialogUtils.chooseOption(AppContext.getInstance().frame,
	                        Messages.translate("This function is available in DalriNex Pro only"),
	                        Messages.translate("Get License"), 0);
	                if (result == JOptionPane.OK_OPTION)
	                    Browser.open(AppContext.BUY_URL);
	                searching = false;
	                updateButtons();
	                return;
	            }
	        }
	        // The loader runs the search and reports hits and the stop back through this dialog's
	        // SearchListener methods.
	        fb.loader.search(files, criteria, this);
	    }
	}

    /**
     * Brings the start button, the result actions and the status line in line with the searching
     * flag; it is called on each start, stop and refusal after the flag changes.
     */
    private void updateButtons() {
        if (searching) {
            startButton.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("Stop"));
            // Called only on the way into a search, so begin() runs on the shared model before the
            // backend is launched.
            results.begin();
        }
        else
            startButton.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("Start"));
	    // The result actions work on the results model, so they are disabled while it is being
	    // filled.
	    viewButton.setEnabled(!searching);
	    editButton.setEnabled(!searching);
	    feedButton.setEnabled(!searching);
	    openFolderButton.setEnabled(!searching);

        // Shows the current count in brackets; on a start this is read right after begin() on the
        // model.
        statusLabel.setText("[" + results.getSize() + " " +
                ResourceBundle.getBundle("resources/bundle/strings").getString("files_found") + "]");
    }
}
