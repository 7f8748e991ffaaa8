/*
 * Shows a modal dialog with editable key and value combo boxes and leaves the outcome in the
 * fields key and value. An optional map from key to String[] supplies suggestions: element 0 of an
 * entry is shown in the status label, and elements 1 onward fill the value list when that key is
 * chosen. The constructor lays out the components that initComponents creates, stores the map,
 * optionally lists its keys and finally passes itself to DialogUtils.showModal. confirm validates
 * and trims the key, encodes the value for the x-amz-storage-class key, and disposes the dialog.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class KeyValueDialog extends JDialog {
    JComboBox keyCombo;
    JComboBox valueCombo;

    /**
     * Results read by the caller. setKey also sets key, while cancel and a rejected confirm clear
     * it; value is set only by a successful confirm.
     */
    String key = null;
    String value = null;

    /**
     * Maps key Strings to String[]; keys must be Strings because the listener, setKey and the key
     * list cast them.
     */
    Map choices = null;

    private boolean suggestKeys = true;

    public KeyValueDialog(Dialog dialog, String caption, Map choices,
        boolean suggestKeys) {
        super(dialog, caption, true);
        final KeyValueDialog self = this;
        initComponents();


        ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
        okButton.setText(bundle.getString("ok"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                confirm();
            }
        });

        buttonPanel.add(okButton);

        cancelButton.setText(bundle.getString("cancel"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Clearing key lets the caller tell a cancel apart from a confirmed entry.
                self.key = null;

                self.dispose();
            }
        });

        buttonPanel.add(cancelButton);

        getContentPane().add(buttonPanel, java.awt.BorderLayout.SOUTH);


        formPanel.setLayout(new java.awt.GridBagLayout());


        valueLabel.setForeground(Color.blue);
        valueLabel.setText(bundle.getString("Value"));
        java.awt.GridBagConstraints gridBagConstraints;

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;

        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 9);
        formPanel.add(valueLabel, gridBagConstraints);

        valueCombo.setEditable(true);
        valueCombo.setPreferredSize(new Dimension(200, 22));

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;

        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        formPanel.add(valueCombo, gridBagConstraints);

        // The key label and combo use default constraints, so GridBagLayout places them by
        // relative positioning rather than in fixed cells.
        keyLabel.setForeground(Color.blue);
        keyLabel.setText(bundle.getString("Key"));
        java.awt.GridBagConstraints gridBagConstraints1;

        gridBagConstraints1 = new java.awt.GridBagConstraints();

        gridBagConstraints1.anchor = java.awt.GridBagConstraints.EAST;

        gridBagConstraints1.insets = new java.awt.Insets(3, 3, 3, 9);
        formPanel.add(keyLabel, gridBagConstraints1);

        keyCombo.setEditable(true);
        keyCombo.setPreferredSize(new Dimension(200, 22));
        keyCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String key = (String) self.keyCombo.getSelectedItem();

                // A blank selection, such as the empty first entry, only clears the status.
                if ((key == null) || key.trim().equals("")) {
                    self.setStatus("");

                    return;
                }

                // A typed key that is absent from the map leaves both the status and the value
                // list unchanged.
                if ((key == null) || (self.choices == null) || (self.choices.get(key) == null)) {
                    return;
                }

                // The current value is saved before the list is rebuilt so it can be reselected;
                // when nothing is selected, the editor text is used instead.
                String value = (String) self.valueCombo.getSelectedItem();

                if (value == null) {
                    value = (String) self.valueCombo.getEditor().getItem();
                }

                String[] values = (String[]) self.choices.get(key);

                if ((values == null) || (values.length <= 0)) {
                    return;
                }

                // With choices {"color" -> ["Pick a color", "red", "blue"]}, choosing color shows
                // "Pick a color", rebuilds the list as "", red, blue, and reselects the earlier
                // value.
                self.setStatus(values[0]);

                if (self.valueCombo.getItemCount() > 0) {
                    self.valueCombo.removeAllItems();
                }

                self.valueCombo.addItem("");

                for (int i = 1; i < values.length; i++) {
                    self.valueCombo.addItem(values[i]);
                }

                if (value != null) {
                    self.valueCombo.setSelectedItem(value);
                }
            }
        });

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.insets = new java.awt.Insets(3, 3, 3, 3);
        formPanel.add(keyCombo, gridBagConstraints1);

        java.awt.GridBagConstraints gridBagConstraints2;

        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 2;
        gridBagConstraints2.gridwidth = 2;
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints2.insets = new java.awt.Insets(6, 6, 6, 6);
        formPanel.add(statusLabel, gridBagConstraints2);

        getContentPane().add(formPanel, java.awt.BorderLayout.CENTER);

        this.pack();

        // Stored before the keys are listed, because both the key list and the combo listener read
        // it.
        this.choices = choices;
        this.suggestKeys = suggestKeys;

        keyLabel.addMouseListener(new LinkMouseListener(this.keyLabel,
                1,
                AppContext.HOME_PAGE + "kb/entry/52"));
        valueLabel.addMouseListener(new LinkMouseListener(this.valueLabel,
                1,
                AppContext.HOME_PAGE + "kb/entry/52"));

        // Pre-filling needs both suggestKeys and a map; the blank entry is selected last so that
        // no key is chosen at first.
        if ((suggestKeys) && (this.choices != null)) {
            keyCombo.addItem(""); // add an empty string

            Iterator iterator = this.choices.keySet().iterator();

            while (iterator.hasNext()) {
                keyCombo.addItem(iterator.next());
            }

            keyCombo.setSelectedItem("");
        }

        setSize(400, 200);
        DialogUtils.showModal(this, dialog);
    }

    /**
     * Puts the key into the combo's editor and shows element 0 of its entry as the status; choices
     * must be non-null whenever key is non-null.
     */
    public void setKey(String key) {
        this.key = key;
        keyCombo.getEditor().setItem(key);

        String[] values;

        if ((key != null) && (choices.get(key) != null)) {
            values = (String[]) choices.get(key);

            if ((values != null) && (values.length > 0)) {
                setStatus(values[0]);
            }
        }
    }

    /**
     * Reverses the encoding that confirm applies for x-amz-storage-class: the value is decoded
     * only if NameFormat.isEncoded accepts its normalized form. This relies on key having been set
     * first, for example through setKey.
     */
    public void setValue(String value) {
        if ("x-amz-storage-class".equals(key)) {
            if (NameFormat.isEncoded(NameFormat.normalize(value))) {
                value = NameFormat.decode(value);
            }
        }

        valueCombo.getEditor().setItem(value);
    }

    /**
     * Leaves the dialog open; clearing key means a later read sees no result, and the key editor
     * is tinted with the warning colour.
     */
    private void showError(String message) {
        key = null;
        keyCombo.getEditor().getEditorComponent().setBackground(AppContext.warningColor);
        statusLabel.setText(Messages.translate("Error") + ": " + message);
    }

    private JButton cancelButton;
    private JButton okButton;
    private JLabel keyLabel;
    private JLabel statusLabel;
    private JLabel valueLabel;
    private JPanel buttonPanel;
    private JPanel formPanel;

    /**
     * Only creates the components; their texts, listeners and layout are set in the constructor,
     * which must call this method first.
     */
    private void initComponents() {
        buttonPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();

        formPanel = new JPanel();
        valueLabel = new JLabel();
        valueCombo = new JComboBox();
        keyLabel = new JLabel();
        keyCombo = new JComboBox();
        statusLabel = new JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    }

    public void setStatus(String status) {
        this.statusLabel.setText(status);
    }

    void confirm() {
        // Editor contents are read, so typed text counts even when it is not a list item.
        String key = (String) keyCombo.getEditor().getItem();

        String value = (String) valueCombo.getEditor().getItem();

        if ((key == null) || (key.trim().equals(""))) {
            showError(Messages.translate("Key cannot be empty"));

            return;
        }

        // The space test runs on the trimmed key, so only inner spaces fail: " a b " is rejected,
        // while " ab " becomes ab.
        if (key.trim().indexOf(" ") >= 0) {
            showError(Messages.translate("Space is not allowed in key"));

            return;
        }

        this.key = key.trim();
        this.value = value.trim();

        // Encoded on the way out and decoded again for display by setValue.
        if ("x-amz-storage-class".equals(this.key)) {
            this.value = NameFormat.encode(this.value);
        }

        this.dispose();
    }
}
