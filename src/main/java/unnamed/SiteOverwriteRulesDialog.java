/*
 * Edits a 3 x 4 grid of rule choices with rows labelled Smaller, Same and Larger and columns
 * labelled Downloading, Uploading, Local to Local and Fxp Site to Site, plus a default choice in a
 * combo box. One tab shows global rules from Settings, and a second tab shows a CacheMeta site's
 * rules; the second tab is removed when there is no site. Rules are stored as indices into
 * AppContext.FILE_EXIST_STRINGS and shown as those strings. RulesTableModel converts indices to
 * strings, while OK and saveSite search the strings back to indices.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SiteOverwriteRulesDialog extends JDialog {

    private static final Log log = LogFactory.getLog(SiteOverwriteRulesDialog.class);

    /**
     * Holds the site being edited, or null when only global rules are shown. When null, the site
     * tab is removed and the site table is built from the global rules.
     */
    CacheMeta site = null;
    JCheckBox globalUseBox;
    JCheckBox siteUseGlobalBox;
    JComboBox globalFileExistBox,siteFileExistBox;
    JTable siteTable,globalTable;

    /**
     * Column 0 holds the row labels, so table column c maps to cells column c - 1. rowNames fixes
     * the table at three rows.
     */
    public static final String[] columnNames;
    public static final String[] rowNames;
    /**
     * OK sets this when hasChanges reports that the site tab differs from site, and saveSite
     * clears it again. It is public, so code holding the dialog can read it after the modal dialog
     * closes.
     */
    public boolean modified = false;

    static {
        columnNames =
        new String[] {
            Messages.translate("Destination"),
            Messages.translate("Downloading"),
            Messages.translate("Uploading"),
            Messages.translate("Local to Local"),
            Messages.translate("Fxp Site to Site")
        };

        rowNames =
        new String[] {
            Messages.translate("Smaller"),
            Messages.translate("Same"),
            Messages.translate("Larger")
        };
    }

    /**
     * Both constructors ignore modal and always create a modal dialog. configureComponents must
     * follow initComponents because it uses the tables and scroll panes built there.
     */
    public SiteOverwriteRulesDialog(Dialog parent, boolean modal , CacheMeta site) {
        super(parent , Messages.translate("Site Overwrite Rules") , true);
        this.site = site;
        initComponents();
        setSize(450,290);
        configureComponents();
    }

    public SiteOverwriteRulesDialog(Frame frame, boolean modal,CacheMeta site) {
        super(frame , Messages.translate("Site Overwrite Rules") , true);
        this.site = site;
        initComponents();
        setSize(450,290);
        configureComponents();
    }


    private void configureComponents() {
        // cancelAction is a field initialized before the constructor body, so it is already set
        // here.
        NamedAction.install(globalTable, cancelAction, 1);
        NamedAction.install(siteTable, cancelAction, 1);
        final BevelBorder bevelBorder
            = new BevelBorder(BevelBorder.LOWERED,
                              UIManager.getColor ("ToolBar.highlight"),
                              UIManager.getColor ("ToolBar.background"),
                              UIManager.getColor ("ToolBar.darkShadow"),
                              UIManager.getColor ("ToolBar.shadow"));

        this.globalScrollPane.setComponentOrientation(AppContext.getInstance().getMainWindow().getComponentOrientation());
        this.globalScrollPane.getViewport().setBackground(Settings.getInstance().getBackgroundColor());
        this.globalScrollPane.setBorder(bevelBorder);
        // Runs on the first resize event only. It widens the first column and then removes itself,
        // so later resizes leave the columns alone.
        this.globalScrollPane.addComponentListener(new ComponentAdapter() {
                public final void componentResized(final ComponentEvent event) {
                    final JScrollPane scrollPane = (JScrollPane)event.getComponent();
                    resizeFirstColumn(globalTable, scrollPane.getViewport().getSize().width);
                    scrollPane.removeComponentListener(this);
                }
        });

        globalTable.setFont(Settings.getInstance().getFont());
        siteTable.setFont(Settings.getInstance().getFont());

        this.siteScrollPane.setComponentOrientation(AppContext.getInstance().getMainWindow().getComponentOrientation());
        this.siteScrollPane.getViewport().setBackground(Settings.getInstance().getBackgroundColor());
        this.siteScrollPane.setBorder(bevelBorder);
        this.siteScrollPane.addComponentListener(new ComponentAdapter() {
                public final void componentResized(final ComponentEvent event) {
                    final JScrollPane scrollPane = (JScrollPane)event.getComponent();
                    resizeFirstColumn(siteTable, scrollPane.getViewport().getSize().width);
                    scrollPane.removeComponentListener(this);
                }
        });

        // Fills both default combo boxes with those of the five FILE_EXIST_STRINGS entries that
        // AppContext.isOptionAllowed accepts for these fixed arguments, keeping their order.
        for (int i = 0 ; i < 5 ; i++) {
            if (AppContext.isOptionAllowed(0,8,0,i)) {
                String check = AppContext.FILE_EXIST_STRINGS[i];
                globalFileExistBox.addItem(check);
                siteFileExistBox.addItem(check);
            }
        }
        // Without a site, removing index 1 drops the site tab and leaves only the global tab.
        if (site != null)
            loadSite(site);
        else {
            globalFileExistBox.setSelectedItem(AppContext.FILE_EXIST_STRINGS[Settings.getInstance().defaultFileExist]);
            tabbedPane.remove(1);
        }
    }


    /**
     * Widens the table's first column so the table fills the viewport. For example, a 430 px
     * viewport and a 380 px table give the first column 50 px more. The column never shrinks.
     */
    void resizeFirstColumn(final JTable table, final int scrollPaneWidth) {
        final TableColumn firstTableColumn = table.getColumnModel().getColumn(0);
        final int tablePreferredWidth = table.getPreferredSize().width;
        if (tablePreferredWidth < scrollPaneWidth) {
            firstTableColumn.setPreferredWidth(firstTableColumn.getPreferredWidth()
                                               + scrollPaneWidth - tablePreferredWidth);
        }
    }

    /**
     * The global table edits Settings.globalFileExistRules with all four rule columns editable.
     * The site table edits the site's rules, or the global ones when site is null, with its Local
     * to Local column locked.
     */
    private void initComponents() {
        tabbedPane = new JTabbedPane();
        globalPanel = new JPanel();
        globalUseBox = new JCheckBox();
        globalScrollPane = new JScrollPane();
        globalTable = new JTable();
        globalMetadataPanel = new JPanel();
        globalMetadataLabel = new JLabel();
        globalFileExistBox = new JComboBox();
        sitePanel = new JPanel();
        siteUseGlobalBox = new JCheckBox();
        siteScrollPane = new JScrollPane();
        siteTable = new JTable();
        siteMetadataPanel = new JPanel();
        siteMetadataLabel = new JLabel();
        siteFileExistBox = new JComboBox();
        buttonPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);


        globalPanel.setLayout(new BorderLayout());

        globalUseBox.setSelected(true);
        ResourceBundle res = ResourceBundle.getBundle("resources/bundle/strings");
        globalUseBox.setText(res.getString("Use_Global_Setting"));
        // The global tab's check box only mirrors siteUseGlobalBox and cannot be toggled by the
        // user.
        globalUseBox.setEnabled(false);
        globalUseBox.setMargin(new Insets(0, 0, 0, 0));
        globalPanel.add(globalUseBox, BorderLayout.NORTH);

        globalScrollPane.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        globalScrollPane.setPreferredSize(new Dimension(350, 150));

        globalTable.setBackground(Settings.getInstance().getBackgroundColor());
        Settings s = Settings.getInstance();
        globalTable.setModel(new RulesTableModel(s.globalFileExistRules,false));
        globalTable.setDefaultEditor(String.class,new RuleCellEditor(true));
        globalTable.getTableHeader().setReorderingAllowed(false);
        globalScrollPane.setViewportView(globalTable);

        globalPanel.add(globalScrollPane, BorderLayout.CENTER);

        globalMetadataPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        globalMetadataLabel.setText(res.getString("Metadata"));
        globalMetadataPanel.add(globalMetadataLabel);

        globalMetadataPanel.add(globalFileExistBox);
        globalPanel.add(globalMetadataPanel, BorderLayout.SOUTH);

        tabbedPane.addTab(res.getString("Global"), globalPanel);
        sitePanel.setLayout(new BorderLayout());

        siteUseGlobalBox.setSelected(true);
        siteUseGlobalBox.setText(res.getString("Use_Global_Setting"));
        siteUseGlobalBox.setMargin(new Insets(0, 0, 0, 0));
        // Commits any open edit before disabling the site table, so the choice in its combo box is
        // not lost. It then mirrors the check box to the global tab and enables the site widgets
        // only when the global setting is not used.
        siteUseGlobalBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                if (siteTable.isEditing()) {
                    siteTable.getCellEditor().stopCellEditing();
                }
                globalUseBox.setSelected(siteUseGlobalBox.isSelected());
                siteTable.setEnabled(!siteUseGlobalBox.isSelected());
                siteFileExistBox.setEnabled(!siteUseGlobalBox.isSelected());
            }
        });
        sitePanel.add(siteUseGlobalBox, BorderLayout.NORTH);

        siteScrollPane.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        siteTable.setBackground(Settings.getInstance().getBackgroundColor());
        // RulesTableModel turns the int indices into its own String cells, so editing the table
        // changes neither site.siteRules nor Settings until OK or saveSite writes them back.
        siteTable.setModel(new RulesTableModel(site!=null?site.siteRules:s.globalFileExistRules,true));
        siteTable.setDefaultEditor(String.class,new RuleCellEditor(false));
        siteTable.getTableHeader().setReorderingAllowed(false);
        siteScrollPane.setViewportView(siteTable);

        sitePanel.add(siteScrollPane, BorderLayout.CENTER);

        siteMetadataPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        siteMetadataLabel.setText(res.getString("Metadata"));
        siteMetadataPanel.add(siteMetadataLabel);

        siteMetadataPanel.add(siteFileExistBox);
        sitePanel.add(siteMetadataPanel, BorderLayout.PAGE_END);

        // The tab title is "Site:" followed by the site's name, or nothing after the colon when
        // there is no site.
        tabbedPane.addTab(ResourceBundle.getBundle("resources/bundle/strings").getString("Site") + ":" + (site != null?site.getName():""), sitePanel);

        getContentPane().add(tabbedPane, BorderLayout.CENTER);

        okButton.setText(res.getString("ok"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // hasChanges runs first, and it also commits any open edit in the site table
                // before comparing.
                if (site != null) {
                    if (hasChanges(site)) {
                        modified = true;
                    }
                }

                // stopCellEditing pushes the editor's current choice into the model through
                // setValueAt. Without it, an open edit would be missing from cells.
                if (globalTable.isEditing()) {
                    globalTable.getCellEditor().stopCellEditing();
                }
                RulesTableModel model =  (RulesTableModel)globalTable.getModel();

                // Compares every global cell with the string for its stored index and stops at the
                // first difference. Only when all cells match is the default combo box compared as
                // well.
                String[][] cells = model.cells;
                boolean changed = false;
                outerloop:
                for (int i=0; i<cells.length; i++) {
                    for (int j=0; j<cells[0].length; j++) {
                        if (!cells[i][j].equals(AppContext.FILE_EXIST_STRINGS[Settings.getInstance().globalFileExistRules[i][j]])) {
                            changed = true;
                            break outerloop;
                        }
                    }
                }
                if (!changed) {
                    if (!AppContext.FILE_EXIST_STRINGS[Settings.getInstance().defaultFileExist].equals(globalFileExistBox.getSelectedItem()))
                        changed = true;
                }
                if (changed) {
                    // Converts each cell string back to its index by a linear search of
                    // FILE_EXIST_STRINGS; for example, a cell equal to FILE_EXIST_STRINGS[2]
                    // stores 2. A string that matches no entry leaves the array's initial 0.
                    int[][] newcells = new int[3][4];
                    model =  (RulesTableModel)globalTable.getModel();
                    cells = model.cells;
                    for (int i=0; i<cells.length; i++) {
                        for (int j=0; j<cells[0].length; j++) {
                            for (int k=0; k<AppContext.FILE_EXIST_STRINGS.length; k++) {
                                if (AppContext.FILE_EXIST_STRINGS[k].equals(cells[i][j])) {
                                    newcells[i][j] = k;
                                    break;
                                }
                            }

                        }
                    }
                    Settings.getInstance().globalFileExistRules = newcells;
                    String newval = (String)globalFileExistBox.getSelectedItem();
                    outerloop:
                    for (int i=0; i<AppContext.FILE_EXIST_STRINGS.length; i++) {
                        if (AppContext.FILE_EXIST_STRINGS[i].equals(newval)) {
                            Settings.getInstance().defaultFileExist = i;
                            break outerloop;
                        }
                    }
                    // Settings is saved only when something changed, but the dialog is disposed
                    // either way.
                    Settings.getInstance().save();
                }
                dispose();
            }
        });
        buttonPanel.add(okButton);

        // The button takes its text and dispose behaviour from cancelAction, and the extra
        // listener also disposes.
        cancelButton.setAction(cancelAction);
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dispose();
            }
        });

        buttonPanel.add(cancelButton);

        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        pack();
    }

    /**
     * Copies the site's flag into both check boxes, enables the site widgets only when the site
     * does not use the global setting, and selects the tab that applies.
     */
    private void loadSite(CacheMeta site) {
        siteUseGlobalBox.setSelected(site.useGlobalSetting);
        globalUseBox.setSelected(site.useGlobalSetting);
        siteTable.setEnabled(!site.useGlobalSetting);
        siteFileExistBox.setEnabled(!site.useGlobalSetting);
        if (site.useGlobalSetting) tabbedPane.setSelectedIndex(0);
        else tabbedPane.setSelectedIndex(1);
        globalFileExistBox.setSelectedItem(AppContext.FILE_EXIST_STRINGS[Settings.getInstance().defaultFileExist]);
        siteFileExistBox.setSelectedItem(AppContext.FILE_EXIST_STRINGS[site.defaultFileExist]);
    }

    /**
     * Writes the site tab into the given site: the check box, each cell converted back to its
     * FILE_EXIST_STRINGS index as in OK, and the default combo choice. It does not stop an open
     * edit in the site table; that edit is only included if it was committed earlier, for example
     * by hasChanges.
     */
    public final void saveSite(CacheMeta site) {
        site.useGlobalSetting = siteUseGlobalBox.isSelected();
        int[][] newcells = new int[3][4];
        RulesTableModel model =  (RulesTableModel)siteTable.getModel();
        String[][] cells = model.cells;
        for (int i=0; i<cells.length; i++) {
            for (int j=0; j<cells[0].length; j++) {
                for (int k=0; k<AppContext.FILE_EXIST_STRINGS.length; k++) {
                    if (AppContext.FILE_EXIST_STRINGS[k].equals(cells[i][j])) {
                        newcells[i][j] = k;
                        break;
                    }
                }

            }
        }
        site.siteRules = newcells;
        String newval = (String)siteFileExistBox.getSelectedItem();
        outerloop:
        for (int i=0; i<AppContext.FILE_EXIST_STRINGS.length; i++) {
            if (AppContext.FILE_EXIST_STRINGS[i].equals(newval)) {
                site.defaultFileExist = i;
                break outerloop;
            }
        }
        this.modified = false;
    }

    /**
     * Returns true at once if the check box differs from site.useGlobalSetting. Otherwise it
     * compares every cell except cells column 2, shown as the locked Local to Local column, and
     * then the default combo box. Any open edit is committed before comparing.
     */
    public final boolean hasChanges(CacheMeta site) {
        if (siteTable.isEditing()) {
            siteTable.getCellEditor().stopCellEditing();
        }
        if (siteUseGlobalBox.isSelected() != site.useGlobalSetting) {
            return true;
        } else {
            RulesTableModel model =  (RulesTableModel)siteTable.getModel();
            String[][] cells = model.cells;
            for (int i=0; i<cells.length; i++) {
                for (int j=0; j<cells[0].length; j++) {
                    if (j==2) continue;
                    if (!(cells[i][j]).equals(AppContext.FILE_EXIST_STRINGS[site.siteRules[i][j]])) {
                        return true;
                    }
                }
            }
        }
        if (!AppContext.FILE_EXIST_STRINGS[site.defaultFileExist].equals(siteFileExistBox.getSelectedItem()))
            return true;
        return false;
    }

    private JPanel buttonPanel;
    private JButton cancelButton;
    private JPanel globalMetadataPanel;
    private JLabel globalMetadataLabel;
    private JScrollPane globalScrollPane;
    private JPanel globalPanel;
    private JPanel sitePanel;
    private JPanel siteMetadataPanel;
    private JScrollPane siteScrollPane;
    private JButton okButton;
    private JLabel siteMetadataLabel;
    private JTabbedPane tabbedPane;


    /**
     * Action used by the Cancel button and installed on both tables. It disposes the enclosing
     * dialog without writing anything.
     */
    protected final class SiteRulesCancelAction extends NamedAction {

        private SiteOverwriteRulesDialog owner;

        protected SiteRulesCancelAction() {
            super(Messages.translate("cancel"), null, null, null, "cancel");
            this.owner = SiteOverwriteRulesDialog.this;
        }

        public final void actionPerformed(final ActionEvent event) {
            owner.dispose();
        }
    }
    private SiteRulesCancelAction cancelAction = new SiteRulesCancelAction();


    /**
     * Keeps one combo box per rule cell, and each box offers only the options allowed for that
     * cell's row and column.
     */
    final class RuleCellEditor extends AbstractCellEditor
    implements TableCellEditor {

        private JComboBox[][] editors = new JComboBox[3][4];
        private JComboBox activeEditor = null;

        private SiteOverwriteRulesDialog owner;

        public RuleCellEditor(boolean global) {

            this.owner = SiteOverwriteRulesDialog.this;

            // The global table uses type 1. The site table uses the site's protocol, or 1 when
            // there is no site, so the offered options can depend on the protocol.
            int sitetype = 1;
            if (!global) sitetype = (SiteOverwriteRulesDialog.this.site==null?1:SiteOverwriteRulesDialog.this.site.protocol);
            for (int i = 0; i < editors.length; i++) {
                for (int j = 0; j < editors[0].length; j++) {

                    JComboBox comboBox = new JComboBox();
                    comboBox.setFont(Settings.getInstance().getFont());
                    comboBox.setBackground(Settings.getInstance().getBackgroundColor());
                    editors[i][j] = comboBox;

                    for (int k=0; k<5; k++) {
                        if (AppContext.isOptionAllowed(sitetype,j, i, k)) {
                            comboBox.addItem(AppContext.FILE_EXIST_STRINGS[k]);
                        }
                    }
                }
            }
        }

        public final Component getTableCellEditorComponent(JTable table,
                                                     Object value, boolean isSelected, int row, int column) {
            // Column 0 is never editable, so column - 1 picks the rule column. The chosen box is
            // remembered so that getCellEditorValue reads it.
            this.activeEditor = editors[row][column - 1];
            this.activeEditor.setSelectedItem((String) value);
            return this.activeEditor;
        }

        public final Object getCellEditorValue() {
            // Returns null until some cell has been opened for editing.
            if (this.activeEditor != null) {
                return this.activeEditor.getSelectedItem();
            } else {
                return null;
            }
        }
    }

    /**
     * Stores the grid as String cells[row][rule column], three by four, matching the table's three
     * rows and five columns minus the label column.
     */
    final class RulesTableModel extends DefaultTableModel {

        String[][] cells = new String[3][4];
        private boolean lastColumnLocked = true;
        private SiteOverwriteRulesDialog owner;

        /**
         * ruleIndices holds indices into FILE_EXIST_STRINGS and must fit in 3 x 4. An index outside
         * that array throws here.
         */
        public RulesTableModel(int[][] ruleIndices, boolean locklastrow) {
            this.owner = SiteOverwriteRulesDialog.this;
            // locklastrow makes table column 3 read-only and displayed from the global rule, while
            // the cell behind it keeps its own value.
            lastColumnLocked = locklastrow;
            for (int i=0; i<ruleIndices.length; i++) {
                for (int j=0; j<ruleIndices[0].length; j++) {
                    cells[i][j] = AppContext.FILE_EXIST_STRINGS[ruleIndices[i][j]];
                }
            }
        }


        public final int getRowCount() {
            return rowNames.length;
        }

        public final int getColumnCount() {
            return columnNames.length;
        }

        public final String getColumnName(int col) {
            return columnNames[col];
        }

        public final Class getColumnClass(int c) {
            return String.class;
        }


        public final boolean isCellEditable(int row, int col) {
            if (col == 0)
                return false;
            if (lastColumnLocked && col == 3)
                return false;
            return true;
        }

        public final Object getValueAt(int row, int col) {
            if (col == 0) {
                return rowNames[row];
            }
            // a locked column always shows the global rule
            if (lastColumnLocked && col == 3) {
                return AppContext.FILE_EXIST_STRINGS[Settings.getInstance().getRule(row,col-1)];
            }
            return cells[row][col - 1];
        }

        public final void setValueAt(Object value, int row, int col) {
            // The table edits only columns 1 to 4, so col - 1 falls in the range 0 to 3.
            cells[row][col - 1] = (String) value;
        }
    }
}
