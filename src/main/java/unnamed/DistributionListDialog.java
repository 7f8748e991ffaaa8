/*
 * Lists distributions for one account in a modal dialog and lets the user filter, create, edit and
 * delete them. The constructor builds the widgets, installs a shared renderer and hover tooltips,
 * then starts a RefreshThread that fetches the list off the event thread and hands it to the
 * DistributionTableModel through invokeLater. The combo boxes and search field write filter values
 * into the model and call refresh on it. addDistribution and updateDistribution apply a created or
 * edited distribution to the model on the event thread. Delete asks for confirmation, then runs a
 * DeleteThread that removes the item from the model once the service call succeeds.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

public final class DistributionListDialog extends JDialog {
    /**
     * Header texts, in the same order as the COL_ constants below; each is passed through
     * Messages.translate once, when the class loads.
     */
    public static final String[] DISTRIBUTION_TABLE_COLUMN_NAMES = {
        Messages.translate("Delivery Method"),
        Messages.translate("Domain Name"),
        Messages.translate("Comments"),
        Messages.translate("Origin"),
        Messages.translate("Status"),
        Messages.translate("Enabled"),
        Messages.translate("Last Modified")
    };

    /**
     * Delivery filter choices; the combo's selected index is copied into model.deliveryIndex, so
     * index 0 is the "Any" choice and the order here is the order of the indexes.
     */
    public static final String[] DISTRIBUTION_DELIVERY_METHOD = {
        Messages.translate("Any Delivery Method"),
        Messages.translate("Streaming"),
        Messages.translate("Download")
    };

    /**
     * Status filter choices, used by index the same way as DISTRIBUTION_DELIVERY_METHOD, with
     * index 0 as the "Any" choice.
     */
    public static final String[] DISTRIBUTION_STATUS = {
        Messages.translate("Any Status"),
        Messages.translate("Enabled"),
        Messages.translate("Disabled")
    };

    /**
     * Preferred widths in pixels, read by column index in the constructor, so the array needs at
     * least as many entries as the model has columns or that loop throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] DISTRIBUTION_TABLE_COLUMN_WIDTHS = {90, 160, 120, 150, 50, 30, 70};

    /**
     * Column indexes matching the order of DISTRIBUTION_TABLE_COLUMN_NAMES and
     * DISTRIBUTION_TABLE_COLUMN_WIDTHS.
     */
    public static final int COL_DELIVERY_METHOD = 0;
    public static final int COL_DOMAIN_NAME = 1;
    public static final int COL_COMMENT = 2;
    public static final int COL_ORIGIN = 3;
    public static final int COL_STATUS = 4;
    public static final int COL_ENABLED = 5;
    public static final int COL_LAST_MODIFIED = 6;

    /**
     * Domain names fetched by the last refresh that got that far, passed to every
     * DistributionDialog; null until then.
     */
    String[] cachedNames;
    /**
     * Account whose path gives the bucket for New and which, with pane, opens each
     * CloudFrontClient session.
     */
    RemoteFile account;
    FilePane pane;
    private JFrame owner = null;
    /**
     * Holds the loaded items and the filter settings; written by the listeners and by work the
     * threads post to the event thread.
     */
    DistributionTableModel model = null;
    private ButtonGroup buttonGroup;
    private JButton closeButton;
    private JButton deleteButton;
    private JButton editButton;
    private JButton newButton;
    private JButton refreshButton;
    private JButton searchButton;
    JComboBox<String> deliveryCombo;
    JComboBox<String> statusCombo;
    private JLabel queryLabel;
    private JPanel buttonPanel;
    private JPanel contentPanel;
    private JPanel searchPanel;
    private JScrollPane tableScroll;
    JTable table;
    JTextField searchField;

    public DistributionListDialog(JFrame owner, RemoteFile account, FilePane pane) {
        super(owner, Messages.translate("List Distributions"), true);
        cachedNames = null;
        model = null;
        this.owner = owner;
        this.account = account;
        this.pane = pane;
        model = new DistributionTableModel();
        initComponents();
        // One renderer instance is shared by every column class the model reports.
        DistributionCellRenderer renderer = new DistributionCellRenderer();
        for (int i = 0; i < model.getColumnCount(); i++) {
            table.setDefaultRenderer(model.getColumnClass(i), renderer);
            TableColumn tableColumn = table.getColumnModel().getColumn(i);
            tableColumn.setPreferredWidth(DISTRIBUTION_TABLE_COLUMN_WIDTHS[i]);
        }

        // Both the viewport and the table get the configured background so the rows and the empty
        // area below them match.
        tableScroll.getViewport().setBackground(Settings.getInstance().getBackgroundColor());
        table.setBackground(Settings.getInstance().getBackgroundColor());
        // Tooltips follow the mouse: a Distribution cell shows the text
        // DistributionCellRenderer.formatCell gives for that column, other values show their
        // toString, and pointing outside any cell clears the tooltip.
        table.addMouseMotionListener(
            new MouseMotionAdapter() {
                public final void mouseMoved(MouseEvent event) {
                    Point point = event.getPoint();
                    int row = table.rowAtPoint(point);
                    int column = table.columnAtPoint(point);
                    if (row >= 0 && column >= 0) {
                        Object value = table.getValueAt(row, column);
                        if (value instanceof Distribution) {
                            table.setToolTipText(DistributionCellRenderer.formatCell((Distribution)value, column));
                        } else {
                            table.setToolTipText(value != null ? value.toString() : null);
                        }
                    } else {
                        table.setToolTipText(null);
                    }
                }
            }
        );
        // The first load starts as soon as the dialog is built; the thread shows its own progress
        // window.
        new RefreshThread().start();
        // Set after the pack in initComponents, so this fixed size replaces the packed size.
        setSize(850, 400);
    }

    private void initComponents() {
        buttonGroup = new ButtonGroup();
        contentPanel = new JPanel();
        tableScroll = new JScrollPane();
        table = new JTable();
        searchPanel = new JPanel();
        queryLabel = new JLabel();
        deliveryCombo = new JComboBox<>();
        statusCombo = new JComboBox<>();
        searchField = new JTextField();
        searchButton = new JButton();
        buttonPanel = new JPanel();
        newButton = new JButton();
        editButton = new JButton();
        deleteButton = new JButton();
        refreshButton = new JButton();
        closeButton = new JButton();
        // Closing the window frees it, the same as the Close button does.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        contentPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        contentPanel.setLayout(new BorderLayout());
        table.setModel(model);
        // Edit and Delete act on the one selected row.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tableScroll.setViewportView(table);
        contentPanel.add(tableScroll, "Center");
        // The query label and buttons take their texts from the strings bundle, while column and
        // filter texts come from Messages.translate.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("resources/bundle/strings");
        queryLabel.setText(resourceBundle.getString("Query"));
        searchPanel.add(queryLabel);
        deliveryCombo.setModel(new DefaultComboBoxModel<>(DISTRIBUTION_DELIVERY_METHOD));
        // Changing the delivery filter only sets the model's filter index and calls refresh on the
        // model; no new thread is started.
        deliveryCombo.addActionListener(
            new ActionListener() {
                public final void actionPerformed(ActionEvent event) {
                    model.deliveryIndex = deliveryCombo.getSelectedIndex();
                    model.refresh();
                }
            }
        );
        searchPanel.add(deliveryCombo);
        statusCombo.setModel(new DefaultComboBoxModel<>(DISTRIBUTION_STATUS));
        statusCombo.addActionListener(
            new ActionListener() {
                public final void actionPerformed(ActionEvent event) {
                    model.statusIndex = statusCombo.getSelectedIndex();
                    model.refresh();
                }
            }
        );
        searchPanel.add(statusCombo);
        searchField.setPreferredSize(new Dimension(200, 22));
        // Runs the search on every key release, so the filter follows the typing; the Search
        // button does the same on demand.
        searchField.addKeyListener(
            new KeyAdapter() {
                public final void keyReleased(KeyEvent event) {
                    applySearch();
                }
            }
        );
        searchPanel.add(searchField);
        searchButton.setIcon(AppContext.searchIcon);
        searchButton.setText(resourceBundle.getString("Search"));
        searchButton.addActionListener(
            new ActionListener() {
                public final void actionPerformed(ActionEvent event) {
                    applySearch();
                }
            }
        );
        searchPanel.add(searchButton);
        contentPanel.add(searchPanel, "North");
        getContentPane().add(contentPanel, "Center");
        newButton.setText(resourceBundle.getString("New"));
        newButton.addActionListener(
            new ActionListener() {
                public final void actionPerformed(ActionEvent event) {
                    // The bucket for a new distribution comes from the account path, and
                    // cachedNames is still null if no refresh has reached the domain-name step.
                    String bucket = PathUtils.getBucketName(account.getPath());
                    DistributionDialog dialog = new DistributionDialog(DistributionListDialog.this, DistributionDialog.COMMAND_CREAT, null, account, pane, cachedNames, bucket);
                    DialogUtils.centerOnScreen(dialog);
                    DialogUtils.showModal(dialog, DistributionListDialog.this);
                }
            }
        );
        buttonPanel.add(newButton);
        editButton.setText(resourceBundle.getString("Edit"));
        editButton.addActionListener(
            new ActionListener() {
                public final void actionPerformed(ActionEvent event) {
                    // Without a selection nothing happens.
                    int row = table.getSelectedRow();
                    if (row < 0)
                        return;
                    // Column 1 of a row yields the Distribution object itself, which is cast here
                    // rather than read as text.
                    Distribution distribution = (Distribution) table.getValueAt(row, 1);
                    // Only a distribution whose config has at least one origin opens the edit
                    // dialog; otherwise the user is told to refresh the list.
                    if (distribution.config != null && distribution.config.origins != null
                            && distribution.config.origins.length != 0) {
                        String bucket = null;
                        // When several origins are S3Origin the last one wins, and when none is,
                        // bucket stays null. For example "media.s3.amazonaws.com" loses its
                        // 17-character suffix and gives "media", while a domain without that
                        // suffix is used whole.
                        for (int i = 0; i < distribution.config.origins.length; i++) {
                            if (distribution.config.origins[i] instanceof S3Origin) {
                                S3Origin origin = (S3Origin) distribution.config.origins[i];
                                String domain = origin.domainName;
                                // strip the S3 endpoint suffix to get the bucket name
                                bucket = domain.endsWith(".s3.amazonaws.com")
                                        ? domain.substring(0, domain.length() - 17) : domain;
                            }
                        }
                        DistributionDialog dialog = new DistributionDialog(DistributionListDialog.this, DistributionDialog.COMMAND_UPDATE, distribution, account, pane, cachedNames, bucket);
                        DialogUtils.centerOnScreen(dialog);
                        DialogUtils.showModal(dialog, DistributionListDialog.this);
                        return;
                    }
                    DialogUtils.showMessage(DistributionListDialog.this, Messages.translate("Please refresh the list first"), Messages.translate("Refresh"), JOptionPane.INFORMATION_MESSAGE);
                }
            }
        );
        buttonPanel.add(editButton);
        deleteButton.setText(resourceBundle.getString("Delete"));
        deleteButton.addActionListener(
            new ActionListener() {
                public final void actionPerformed(ActionEvent event) {
                    deleteSelected();
                }
            }
        );
        buttonPanel.add(deleteButton);
        refreshButton.setText(resourceBundle.getString("Refresh"));
        refreshButton.addActionListener(
            new ActionListener() {
                public final void actionPerformed(ActionEvent event) {
                    // Each click starts its own RefreshThread with its own client session.
                    new RefreshThread().start();
                }
            }
        );
        buttonPanel.add(refreshButton);
        closeButton.setText(resourceBundle.getString("Close"));
        closeButton.addActionListener(
            new ActionListener() {
                public final void actionPerformed(ActionEvent event) {
                    // Only this dialog is disposed; threads already started are not stopped here.
                    dispose();
                }
            }
        );
        buttonPanel.add(closeButton);
        getContentPane().add(buttonPanel, "South");
        // Packs to the components' preferred sizes before the constructor sets the final size.
        pack();
    }

    /**
     * Deletes the selected distribution after a yes/no prompt that names its id; any answer other
     * than YES_OPTION leaves everything unchanged, and the service call itself runs in a
     * DeleteThread.
     */
    void deleteSelected() {
        int row = table.getSelectedRow();
        if (row < 0)
            return;
        Distribution distribution = (Distribution) table.getValueAt(row, 1);
        String message = Messages.translate("Are you sure to delete the distribution");
        int confirm = DialogUtils.chooseOptionByType(DistributionListDialog.this, message +
                " " + distribution.id + "?", Messages.translate("Confirm"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (confirm != JOptionPane.YES_OPTION)
            return;
        new DeleteThread(distribution).start();
    }

    /** Shows a distribution just created. */
    void addDistribution(final Distribution distribution) {
        // Worker threads call this; the table changes on the event thread that paints it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                model.items.add(distribution);
                model.refresh();
            }
        });
    }

    /** Shows an edited distribution in place of the one it was made from. */
    void updateDistribution(final Distribution old, final Distribution distribution) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // indexOf uses equals, so the edited item replaces the first item equal to old; if
                // none is found it is appended instead of being lost.
                int index = model.items.indexOf(old);
                if (index >= 0) {
                    model.items.set(index, distribution);
                } else {
                    model.items.add(distribution);
                }
                model.refresh();
            }
        });
    }

    /**
     * Leading and trailing blanks are dropped, so "  cdn  " searches for "cdn", and a blank field
     * stores an empty search text.
     */
    void applySearch() {
        String text = searchField.getText().trim();
        model.searchText = text;
        model.refresh();
    }

    /**
     * Fetches the full distribution list in the background while a ProgressDialog is shown, then
     * replaces the model's items and updates cachedNames. Each run opens and closes its own client
     * session.
     */
    final class RefreshThread extends Thread {
        private DistributionListDialog dialog;

        RefreshThread() {
            super();
            dialog = DistributionListDialog.this;
        }

        public final void run() {
            ProgressDialog progressDialog = new ProgressDialog(dialog, Messages.translate("List Distributions"), Messages.translate("Retrieve"));
            // The log part starts hidden and is shown only when an error line is added.
            progressDialog.setDetailsVisible(false, true);
            DialogUtils.centerOnScreen(progressDialog);
            progressDialog.setVisible(true);
            // A null client means no session could be opened; the error is shown and the method
            // returns before the try, so there is nothing to close.
            CloudFrontClient client = CloudFrontClient.open(account, pane);
            if (client == null) {
                progressDialog.appendLine((Messages.translate("Error") + ": ") + Messages.translate("Failed to create connection session"));
                progressDialog.finished(true);
                progressDialog.setDetailsVisible(true, true);
                return;
            }
            try {
                final List list = new ArrayList();
                // The delivery filter is read before the service calls, while the status and
                // search text are read later on the event thread when the items are handed over.
                final int deliveryIndex = deliveryCombo.getSelectedIndex();
                Distribution distributions[] = null;
                // Two lists are fetched, one for each value of the boolean flag, and joined in
                // that order; the second call runs only if the first succeeds.
                distributions = client.listDistributions(false, null);
                for (int i = 0; i < distributions.length; i++)
                    list.add(distributions[i]);

                distributions = client.listDistributions(true, null);
                for (int i = 0; i < distributions.length; i++)
                    list.add(distributions[i]);

                // The table is emptied before the filters are reset and the new items are set, on
                // the event thread that paints the table.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        model.items.clear();
                        model.refresh();
                        model.deliveryIndex = deliveryIndex;
                        model.statusIndex = statusCombo.getSelectedIndex();
                        model.searchText = searchField.getText().trim();
                        model.setDistributions(list);
                    }
                });
                // Domain names are cached only after the items are handed over. If this call fails,
                // the items are still replaced but cachedNames keeps its old value.
                cachedNames = client.getDomainNames(true);
                // finished puts the progress window in its done state and finish then closes it,
                // so a successful refresh leaves no window open.
                progressDialog.finished(true);
                progressDialog.finish();
            }
            catch (IOException e) {
                progressDialog.appendLine((Messages.translate("Error") + ": ") + e.getMessage());
                progressDialog.finished(true);
                progressDialog.setDetailsVisible(true, true);
                return;
            }
            catch (ServiceException e) {
                progressDialog.appendLine((Messages.translate("Error") + ": ") + e.getMessage());
                progressDialog.finished(true);
                progressDialog.setDetailsVisible(true, true);
                return;
            }
            finally {
                client.setCallback(null);
                client.close();
            }
            return;
        }
    }

    /**
     * Deletes one distribution through its own client session while a ProgressDialog is shown,
     * then drops it from the model on the event thread.
     */
    final class DeleteThread extends Thread {
        private Distribution distribution = null;
        private DistributionListDialog owner;

        public DeleteThread(Distribution d) {
            super();
            owner = DistributionListDialog.this;
            distribution = d;
        }

        public final void run() {
            ProgressDialog progressDialog = new ProgressDialog(owner, Messages.translate("Delete Distribution"), Messages.translate("Delete"));
            progressDialog.setDetailsVisible(false, true);
            DialogUtils.centerOnScreen(progressDialog);
            progressDialog.setVisible(true);
            // Opens the session with the same account and pane as a refresh.
            CloudFrontClient client = CloudFrontClient.open(owner.account, owner.pane);
            if (client == null) {
                progressDialog.appendLine((Messages.translate("Error") + ": ") + Messages.translate("Failed to create connection session"));
                progressDialog.finished(true);
                progressDialog.setDetailsVisible(true, true);
                return;
            }
            try {
                // The model changes only after this call returns without an exception, so a failed
                // delete leaves the row in place.
                client.deleteDistribution(distribution);
                // remove matches by equals. The table is refreshed only when the item was found in
                // the model, on the event thread that paints the table.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (owner.model.items.remove(distribution))
                            owner.model.refresh();
                    }
                });
                progressDialog.finished(true);
                progressDialog.finish();
            }
            catch (IOException e) {
                progressDialog.appendLine((Messages.translate("Error") + ": ") + e.getMessage());
                progressDialog.finished(true);
                progressDialog.setDetailsVisible(true, true);
                return;
            }
            catch (ServiceException e) {
                progressDialog.appendLine((Messages.translate("Error") + ": ") + e.getMessage());
                progressDialog.finished(true);
                progressDialog.setDetailsVisible(true, true);
                return;
            }
            finally {
                client.setCallback(null);
                client.close();
            }
            return;
        }
    }

}
