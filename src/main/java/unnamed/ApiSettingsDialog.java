/*
 * Shows a modal form with three checkboxes and a virtual-path field, holding the logging,
 * CloudFront, DevPay and virtual-path values of a CacheMeta. Both constructors build the same
 * layout and then place the dialog relative to its owner. populate copies a CacheMeta into the
 * controls. The modal setVisible call then blocks until OK, Cancel or the close button disposes
 * the dialog, and isModified compares the controls against that same CacheMeta. edit chains these
 * steps and copies the controls back into the CacheMeta only when OK was pressed and at least one
 * value differs.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Modal dialog for the API options. OK sets confirmed and Cancel does not; nothing is written back
 * here, so callers read the public controls after it closes and can use isModified to detect
 * changes.
 */
public final class ApiSettingsDialog extends JDialog {
	
	private JButton cancelButton;

    private JButton okButton;

    public JCheckBox loggingCheckBox;

    public JCheckBox cloudFrontCheckBox;

    public JCheckBox devPayCheckBox;

    private JLabel virtualPathLabel;

    private JPanel buttonPanel;

    private JPanel contentPanel;

    public JTextField virtualPathField;

    /**
     * Starts false and is set only by the OK listener, so Cancel and the window's close button
     * both leave it false and edit treats them alike.
     */
    public boolean confirmed = false;

    /**
     * Positioning runs after buildUi, whose final pack has already sized the dialog from its
     * controls' preferred sizes.
     */
    public ApiSettingsDialog(Frame owner) {
        super(owner, Messages.translate("API Set"), true);
        buildUi();
        DialogUtils.positionRelativeTo(owner, this);
    }

    public ApiSettingsDialog(Dialog owner) {
        super(owner, Messages.translate("API Set"), true);
        buildUi();
        DialogUtils.positionRelativeTo(owner, this);
    }

    /**
     * Copies each value into its control as stored, with no trimming, so a stored path with
     * surrounding spaces is shown with them.
     */
    public final void populate(CacheMeta meta) {
        this.loggingCheckBox.setSelected(meta.logging);
        this.cloudFrontCheckBox.setSelected(meta.cloudFront);
        this.devPayCheckBox.setSelected(meta.devPay);
        this.virtualPathField.setText(meta.virtualPath);
    }

    /**
     * Returns true at the first setting that differs. The path is compared after trimming, so a
     * stored "docs" and a field holding " docs " count as unchanged. A null stored path always
     * counts as changed, because equals(null) is false.
     */
    public final boolean isModified(CacheMeta meta) {
        if (meta.logging != this.loggingCheckBox.isSelected())
            return true;
        if (meta.cloudFront != this.cloudFrontCheckBox.isSelected())
            return true;
        if (meta.devPay != this.devPayCheckBox.isSelected())
            return true;
        String virtualPath = this.virtualPathField.getText().trim();
        if (!virtualPath.equals(meta.virtualPath)) {
            return true;
        }
        return false;
    }

    /**
     * Shows the dialog for site and, after OK, writes the changed settings into it. Returns true
     * when site was changed.
     */
    public final boolean edit(CacheMeta site) {
        // Loading the current values first means that pressing OK without edits makes isModified
        // false, so edit returns false and leaves site untouched.
        populate(site);
        // Blocks until the modal dialog is disposed by OK, Cancel or the close button.
        setVisible(true);
        if (!this.confirmed || !isModified(site)) {
            return false;
        }
        site.logging = this.loggingCheckBox.isSelected();
        site.cloudFront = this.cloudFrontCheckBox.isSelected();
        site.devPay = this.devPayCheckBox.isSelected();
        // Stored trimmed, which matches how isModified compares the path.
        site.virtualPath = this.virtualPathField.getText().trim();
        return true;
    }

    /**
     * Creates every control, lays them out in a four-row grid and wires the buttons. The public
     * controls are null until this runs, so populate and isModified depend on it having run in the
     * constructor.
     */
    private void buildUi() {
        this.contentPanel = new JPanel();
        this.cloudFrontCheckBox = new JCheckBox();
        this.loggingCheckBox = new JCheckBox();
        this.devPayCheckBox = new JCheckBox();
        this.virtualPathField = new JTextField();
        this.virtualPathLabel = new JLabel();
        this.buttonPanel = new JPanel();
        this.okButton = new JButton();
        this.cancelButton = new JButton();
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        this.contentPanel.setLayout(new GridBagLayout());
        // The labels come from this bundle, while the title comes from Messages; a missing key
        // makes getString throw MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
        this.cloudFrontCheckBox.setText(bundle.getString("CloudFront_Distribution"));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // Grid rows run DevPay (0), logging (1), CloudFront (2), then the virtual-path label and
        // field (3); the checkboxes in rows 1 and 2 span both columns.
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        this.contentPanel.add(this.cloudFrontCheckBox, gridBagConstraints);
        this.loggingCheckBox.setText(bundle.getString("Bucket_Access_Logging"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        this.contentPanel.add(this.loggingCheckBox, gridBagConstraints);
        this.devPayCheckBox.setText(bundle.getString("DevPay"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        this.contentPanel.add(this.devPayCheckBox, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        this.contentPanel.add(this.virtualPathField, gridBagConstraints);
        this.virtualPathLabel.setText(bundle.getString("Virtual_path"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        this.contentPanel.add(this.virtualPathLabel, gridBagConstraints);
        getContentPane().add(this.contentPanel, BorderLayout.CENTER);
        this.okButton.setText(bundle.getString("ok"));
        this.okButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                // The flag is set before dispose so it is already true when the blocked setVisible
                // call returns in edit.
                ApiSettingsDialog.this.confirmed = true;
                ApiSettingsDialog.this.dispose();
            }
        });
        this.buttonPanel.add(this.okButton);
        this.cancelButton.setText(bundle.getString("cancel"));
        this.cancelButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                ApiSettingsDialog.this.dispose();
            }
        });
        this.buttonPanel.add(this.cancelButton);
        getContentPane().add(this.buttonPanel, BorderLayout.SOUTH);
        pack();
    }

}
