/*
 * Edits one policy in a modal form. The constructor builds eight labelled rows and a red status
 * line. The subtype combo's listener enables the start and address fields only for custom
 * policies. OK runs confirm, which checks the texts with the static check. Any refusal is written
 * to the status line and the dialog stays open. On acceptance, result becomes OK_OPTION and the
 * dialog closes. The caller then reads result and, if OK, calls applyTo. parseDate is shared by
 * check and applyTo, so both accept exactly the same date texts.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edits one signed-URL policy. setPolicy fills the fields, applyTo copies them into a policy;
 * result is JOptionPane.OK_OPTION once OK passed the checks of check, CANCEL_OPTION otherwise.
 */
@SuppressWarnings("serial")
public final class PolicyEditDialog extends JDialog {
    /**
     * One pattern shows, parses and labels the dates: four-digit year, month, day, 24-hour hour
     * and minutes.
     */
    static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";

    /**
     * Stays CANCEL_OPTION unless confirm accepted the fields; the Cancel button and closing the
     * window leave it unchanged.
     */
    int result = JOptionPane.CANCEL_OPTION;
    /**
     * Used as the title and stamped onto every policy in applyTo; the form does not change it.
     */
    private final String type;

    final JTextField nameField = new JTextField(28);
    /**
     * The combo items are the subtype constants themselves, so the selection is compared with
     * equals and stored as-is in policy.subtype.
     */
    final JComboBox subtypeCombo = new JComboBox(new String[] { PoliciesDialog.POLICY_SUBTYPE_CANNED_POLICY,
            PoliciesDialog.POLICY_SUBTYPE_CUSTOM_POLICY });
    final JTextField resourceField = new JTextField(28);
    final JTextField expiresField = new JTextField(16);
    final JTextField startsField = new JTextField(16);
    final JTextField ipRangeField = new JTextField(16);
    final JTextField keyPairField = new JTextField(20);
    final JTextField keyFileField = new JTextField(20);
    /**
     * A single space gives the empty label a line's height when packed, leaving room for error
     * messages.
     */
    final JLabel statusLabel = new JLabel(" ");

    public PolicyEditDialog(JDialog owner, String type) {
        super(owner, Messages.translate(type), true);
        this.type = type;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        DialogUtils.addFormRow(form, 0, "Name", nameField);
        DialogUtils.addFormRow(form, 1, "Policy", subtypeCombo);
        DialogUtils.addFormRow(form, 2, "Resource URL", resourceField);
        DialogUtils.addFormRow(form, 3, "Expires (" + DATE_FORMAT + ")", expiresField);
        DialogUtils.addFormRow(form, 4, "Starts (" + DATE_FORMAT + ")", startsField);
        DialogUtils.addFormRow(form, 5, "IP range (a.b.c.d/n)", ipRangeField);
        DialogUtils.addFormRow(form, 6, "Key pair ID", keyPairField);
        JPanel keyFile = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        keyFile.add(keyFileField);
        JButton browse = new JButton("...");
        browse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                FileChooser chooser = new FileChooser();
                // Only a non-empty path is handed over as the chooser's starting selection.
                if (keyFileField.getText().trim().length() > 0) {
                    chooser.setSelectedFile(new File(keyFileField.getText().trim()));
                }
                if (chooser.showOpenDialog(PolicyEditDialog.this) == JFileChooser.APPROVE_OPTION) {
                    keyFileField.setText(chooser.getSelectedFile().getAbsolutePath());
                }
            }
        });
        keyFile.add(browse);
        DialogUtils.addFormRow(form, 7, "Private key file", keyFile);
        statusLabel.setForeground(Color.red);
        GridBagConstraints c = new GridBagConstraints();
        // Row 8 lies under the eight form rows 0 to 7 and spans both columns.
        c.gridy = 8;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(6, 3, 3, 3);
        form.add(statusLabel, c);
        // Runs on every selection change, including the one setPolicy makes.
        subtypeCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateEnabledState();
            }
        });
        getContentPane().add(form, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton(Messages.translate("ok"));
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                confirm();
            }
        });
        JButton cancel = new JButton(Messages.translate("cancel"));
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        // Called once here so the fields start matching the combo's first item, the canned
        // subtype.
        updateEnabledState();
        pack();
        DialogUtils.positionRelativeTo(owner, this);
    }

    /** The start time and address range belong to custom policies only. */
    void updateEnabledState() {
        // Disabled fields keep their text; confirm and applyTo ignore that text for canned
        // policies.
        boolean custom = PoliciesDialog.POLICY_SUBTYPE_CUSTOM_POLICY.equals(subtypeCombo.getSelectedItem());
        startsField.setEnabled(custom);
        ipRangeField.setEnabled(custom);
    }

    public void setPolicy(Policy policy) {
        nameField.setText(policy.name);
        subtypeCombo.setSelectedItem(policy.subtype);
        resourceField.setText(policy.resource);
        // A missing time shows as an empty field; a new formatter is made per call.
        expiresField.setText(policy.expires == null ? "" : new SimpleDateFormat(DATE_FORMAT).format(policy.expires));
        startsField.setText(policy.starts == null ? "" : new SimpleDateFormat(DATE_FORMAT).format(policy.starts));
        ipRangeField.setText(policy.ipRange);
        keyPairField.setText(policy.keyPairId);
        keyFileField.setText(policy.privateKeyFile);
        updateEnabledState();
    }

    public void applyTo(Policy policy) {
        boolean custom = PoliciesDialog.POLICY_SUBTYPE_CUSTOM_POLICY.equals(subtypeCombo.getSelectedItem());
        policy.type = type;
        policy.name = nameField.getText().trim();
        policy.subtype = (String) subtypeCombo.getSelectedItem();
        policy.resource = resourceField.getText().trim();
        // applyTo does not validate: an empty or unparsable expiry becomes null here, so call it
        // only after confirm accepted the fields.
        policy.expires = parseDate(expiresField.getText());
        // A canned policy drops any start and address range left in the disabled fields.
        policy.starts = custom ? parseDate(startsField.getText()) : null;
        policy.ipRange = custom ? ipRangeField.getText().trim() : "";
        policy.keyPairId = keyPairField.getText().trim();
        policy.privateKeyFile = keyFileField.getText().trim();
    }

    void confirm() {
        boolean custom = PoliciesDialog.POLICY_SUBTYPE_CUSTOM_POLICY.equals(subtypeCombo.getSelectedItem());
        // For a canned policy, empty start and range are passed, so leftovers in the disabled
        // fields cannot make check fail.
        String error = check(nameField.getText(), custom, resourceField.getText(), expiresField.getText(),
                custom ? startsField.getText() : "", custom ? ipRangeField.getText() : "");
        // On a refusal, the dialog stays open with the reason shown so the user can correct it.
        if (error != null) {
            statusLabel.setText(Messages.translate("Error") + ": " + error);
            return;
        }
        result = JOptionPane.OK_OPTION;
        dispose();
    }

    /**
     * Why a policy with these fields is refused, or null when it is accepted: a name, a resource URL
     * and an expiry time are required; a canned policy covers one URL, so no * wildcard; a custom
     * policy's start must come before its expiry and its address range read a.b.c.d/n.
     */
    static String check(String name, boolean custom, String resource, String expires, String starts, String ipRange) {
        // The checks run in order and the first failure is reported. For example, an empty name
        // together with an empty URL reports only the name.
        if (name == null || name.trim().length() == 0) {
            return Messages.translate("Name cannot be empty");
        }
        if (resource == null || resource.trim().length() == 0) {
            return Messages.translate("Resource URL cannot be empty");
        }
        // Any * anywhere in the URL refuses a canned policy.
        if (!custom && resource.indexOf('*') >= 0) {
            return Messages.translate("A canned policy cannot use wildcards");
        }
        Date end = parseDate(expires);
        if (end == null) {
            return Messages.translate("Give the expiry time as") + " " + DATE_FORMAT;
        }
        if (starts != null && starts.trim().length() > 0) {
            Date start = parseDate(starts);
            if (start == null) {
                return Messages.translate("Give the start time as") + " " + DATE_FORMAT;
            }
            // A start equal to the expiry is refused too, because it is not before it.
            if (!start.before(end)) {
                return Messages.translate("The policy must start before it expires");
            }
        }
        // Each of the four dot-separated parts must be 0 to 255 and the prefix 0 to 32. A part of
        // 256 or a /33 prefix fails.
        if (ipRange != null && ipRange.trim().length() > 0
                && !ipRange.trim().matches("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)/(3[0-2]|[12]?\\d)")) {
            return Messages.translate("Give the IP range as a.b.c.d/n");
        }
        return null;
    }

    /**
     * Null for null, blank or unparsable text; the text is trimmed before parsing.
     */
    static Date parseDate(String text) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT);
        // Non-lenient, so values out of range, such as month 13 or minute 61, are refused instead
        // of rolled into the next unit.
        f.setLenient(false);
        try {
            return f.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
