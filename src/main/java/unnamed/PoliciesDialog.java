/*
 * Modal Swing dialog that lists stored signed-URL policies in a single-selection table backed by
 * PolicyTableModel, and lets the user add, edit, delete, export and import them. The constructor
 * loads the policies file from AppPaths through importFile. After each add, edit, delete or
 * successful import, setFile is called with that same default policies file path; Save as passes
 * the chosen file instead. Add and edit both open a PolicyEditDialog and copy its values into a
 * Policy only when it returns OK_OPTION. The table model is the only state the buttons share.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

public final class PoliciesDialog extends JDialog {

    /**
     * Policy type passed to every PolicyEditDialog this class opens, for both new and edited
     * policies.
     */
    public static final String POLICY_TYPE_S3_CLOUDFRONT_SIGNED_URL = "S3 CloudFront Signed URL";

    /**
     * For S3 CloudFront signed url canned policy
     */
    public static final String POLICY_SUBTYPE_CANNED_POLICY = "Canned Policy";

    /**
     * For S3 CloudFront signed url custom policy
     */
    public static final String POLICY_SUBTYPE_CUSTOM_POLICY = "Custom Policy";

    private JButton closeButton;

    private JButton deleteButton;

    private JButton editButton;

    private JButton loadButton;

    private JButton newButton;

    private JButton saveAsButton;

    private JPanel buttonPanel;

    private JPanel tablePanel;

    private JScrollPane tableScrollPane;

    /**
     * Package-private so the listeners and helper methods all work on this one table; its model is
     * tableModel, set in the constructor.
     */
    JTable policyTable;

    /**
     * Created when the field is initialised, so it already exists when the constructor attaches it
     * to the table and imports the policies file into it.
     */
    PolicyTableModel tableModel = new PolicyTableModel();

    public PoliciesDialog(JFrame frame) {
        // The third argument makes the dialog modal, which blocks input to the owner frame while
        // the dialog is open.
        super(frame, Messages.translate("Policies"), true);
        buttonPanel = new JPanel();
        newButton = new JButton(); //button "New"
        editButton = new JButton(); //button "Edit"
        deleteButton = new JButton();// button "Delete"
        saveAsButton = new JButton();// button "Save as"
        loadButton = new JButton();
        closeButton = new JButton();
        tablePanel = new JPanel();
        tableScrollPane = new JScrollPane();
        policyTable = new JTable();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
        newButton.setText(bundle.getString("New"));
        newButton.addActionListener(new java.awt.event.ActionListener() {

            public final void actionPerformed(ActionEvent event) {
                addPolicy();
            }
        });
        buttonPanel.add(newButton);

        editButton.setText(bundle.getString("Edit"));
        editButton.addActionListener(new java.awt.event.ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                editSelectedPolicy();
            }

        });
        buttonPanel.add(editButton);

        deleteButton.setText(bundle.getString("Delete"));
        deleteButton.addActionListener(new java.awt.event.ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                int idx = policyTable.getSelectedRow();
                // getSelectedRow returns -1 when nothing is selected, so an empty or out-of-range
                // selection is ignored before any confirmation is asked.
                if (idx < 0 || idx >= tableModel.getRowCount())
                    return;

                int choice = DialogUtils.chooseOption(PoliciesDialog.this,
                    Messages.translate("Are you sure to delete the policy"), Messages.translate("Confirm"),
                    JOptionPane.YES_NO_OPTION);
                // Any answer other than YES_OPTION leaves the table unchanged.
                if (choice != JOptionPane.YES_OPTION)
                    return;
                tableModel.removeRow(idx);
                // The row is removed first, then setFile receives the default policies file path,
                // the same step that follows the other edits.
                tableModel.setFile(FileEntry.of(AppPaths.policiesFile()));
            }

        });
        buttonPanel.add(deleteButton);

        saveAsButton.setText(bundle.getString("Save_as"));
        saveAsButton.addActionListener(new java.awt.event.ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                FileChooser chooser = new FileChooser();
                if (JFileChooser.APPROVE_OPTION == chooser.showSaveDialog(PoliciesDialog.this)) {
                    // Only the chosen file goes to setFile here; this action does not call setFile
                    // with the default policies file.
                    tableModel.setFile(FileEntry.of(chooser.getSelectedFile()));
                }
            }

        });
        buttonPanel.add(saveAsButton);

        loadButton.setText(bundle.getString("Load_from"));
        loadButton.addActionListener(new java.awt.event.ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                FileChooser chooser = new FileChooser();
                if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(PoliciesDialog.this)) {
                    // setFile with the default path runs only when importFile reports true; a
                    // cancelled chooser or a false result does nothing more.
                    if (tableModel.importFile(FileEntry.of(chooser.getSelectedFile()))) {
                        tableModel.setFile(FileEntry.of(AppPaths.policiesFile()));
                    }
                }
            }

        });
        buttonPanel.add(loadButton);

        closeButton.setText(bundle.getString("Close"));
        closeButton.addActionListener(new java.awt.event.ActionListener() {

            public final void actionPerformed(ActionEvent event) {
                dispose();
            }
        });
        buttonPanel.add(closeButton);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        tablePanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        tablePanel.setLayout(new BorderLayout());

        policyTable.setModel(tableModel);
        // Single selection keeps getSelectedRow meaningful for edit and delete, which each act on
        // exactly one row.
        policyTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tableScrollPane.setViewportView(policyTable);

        tablePanel.add(tableScrollPane, BorderLayout.CENTER);

        getContentPane().add(tablePanel, BorderLayout.CENTER);

        pack();

        // load the stored policies and edit on double click
        tableModel.importFile(FileEntry.of(AppPaths.policiesFile()));
        // The double-click listener is attached after the initial import, and positioning comes
        // last so it uses the size that pack computed.
        policyTable.addMouseListener(new EditOnDoubleClick());
        DialogUtils.positionRelativeTo(frame, this);
    }

    /**
     * Opens the editor on a double click; a click count of 2 or more also fires on triple clicks,
     * and with no row selected editSelectedPolicy just returns.
     */
    protected final class EditOnDoubleClick extends MouseAdapter {

        private PoliciesDialog dialog;

        protected EditOnDoubleClick() {
            dialog = PoliciesDialog.this;
        }

        public final void mouseClicked(MouseEvent event) {
            if (event.getClickCount() >= 2)
                dialog.editSelectedPolicy();
        }

    }

    /**
     * Edits the selected Policy in place: the object taken from the model goes to setPolicy, and
     * applyTo writes the dialog's values back into that same object only on OK. After that,
     * setFile gets the default path and fireTableDataChanged redraws the rows.
     */
    void editSelectedPolicy() {
        int idx = policyTable.getSelectedRow();
        if (idx < 0 || idx >= tableModel.getRowCount())
            return;
        Policy policy = tableModel.getPolicy(idx);
        PolicyEditDialog dialog = new PolicyEditDialog(this, POLICY_TYPE_S3_CLOUDFRONT_SIGNED_URL);
        dialog.setPolicy(policy);
        DialogUtils.showModal(dialog, this);
        if (dialog.result == JOptionPane.OK_OPTION) {
            dialog.applyTo(policy);
            tableModel.setFile(FileEntry.of(AppPaths.policiesFile()));
            tableModel.fireTableDataChanged();
        }
    }

    /**
     * The Policy is created only after OK, so cancelling adds nothing. It is appended straight to
     * tableModel.store, which is why fireTableDataChanged must be called afterwards to tell the
     * table.
     */
    void addPolicy() {
        PolicyEditDialog dialog = new PolicyEditDialog(this, POLICY_TYPE_S3_CLOUDFRONT_SIGNED_URL);
        DialogUtils.showModal(dialog, this);
        if (dialog.result == JOptionPane.OK_OPTION) {
            Policy policy = PolicyFactory.create();
            dialog.applyTo(policy);
            tableModel.store.add(policy);
            tableModel.setFile(FileEntry.of(AppPaths.policiesFile()));
            tableModel.fireTableDataChanged();
        }
    }

}
