/*
 * Modal prompt for a name or path, typed or picked in an editable combo box pre-filled with given
 * choices and an initial value; the caller reads result and queueName after it closes. OK or Enter
 * in the combo editor calls confirm, which records the editor text with OK_OPTION. The Queue
 * button, hidden until setQueueVisible(true), records the text with QUEUE. Cancel or closing the
 * window leaves result at CANCEL_OPTION and queueName null. The browse button, enabled by
 * browseVisible, opens a file chooser filtered by defaultExtension and fileTypeDescription and
 * copies the chosen path into the editor.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Dialog asking for a path or name, with optional queueing.
 */
public final class QueueDialog extends JDialog
{
    /**
     * Constant QUEUE option.
     */
    public static int QUEUE = 3;

    /**
     * Result index. The default value is <em>CANCEL</em>.
     */
    public int result = JOptionPane.CANCEL_OPTION;
    /**
     * Chosen queue name.
     */
    public String queueName = null;
    /**
    * Default extension for zip files.
    */
    public String defaultExtension = "zip";
    /**
    * Default description for zip file type.
    */
    public String fileTypeDescription = "Zip Archive";

    /**
     * Preselected when the file chooser opens from the browse button.
     */
    File selectedFile = null;

    /**
     * queueNames must not be null: its length is read to fill the combo. The dialog is always
     * modal, whatever the modal argument says.
     */
    public QueueDialog(java.awt.Frame parent, boolean modal, String title, String message, Object[] queueNames, String queueName, boolean browseVisible) {
        super(parent, title, true);
        initComponents();
        this.messageLabel.setText(message);
        for (int x = 0; x < queueNames.length; ++x) {
            pathCombo.addItem(queueNames[x]);
        }
        // Sets the editor text directly, so the initial value need not be one of queueNames.
        pathCombo.getEditor().setItem(queueName);
        pathCombo.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
                public void keyReleased(KeyEvent e) {
                    // Checked on key release in the combo's editor, so Enter there acts like the
                    // OK button.
                    if(e.getKeyCode() == KeyEvent.VK_ENTER) {
                        confirm();
                    }
                }
            });
        pathCombo.getEditor().getEditorComponent().requestFocus();
        this.browseButton.setEnabled(browseVisible);
        // Hidden by default; callers that want the Queue choice call setQueueVisible(true) before
        // showing the dialog.
        this.queueButton.setVisible(false);
        this.cancelButton.requestFocus();
        // This fixed size replaces the size that pack() chose in initComponents.
        this.setSize(550, 170);
        // The cast requires parent to be a JFrame or null; any other Frame throws
        // ClassCastException.
        DialogUtils.positionRelativeTo((javax.swing.JFrame)parent, this);
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        // Grid layout: the message spans both columns of row 0, and row 1 holds the combo in
        // column 0 with the browse button in column 1.
        contentPanel = new JPanel();
        messageLabel = new JLabel();
        browseButton = new JButton();
        pathCombo = new JComboBox();
        buttonPanel = new JPanel();
        okButton = new JButton();
        queueButton = new JButton();
        cancelButton = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        contentPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        contentPanel.setLayout(new GridBagLayout());

        messageLabel.setText("Message");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        contentPanel.add(messageLabel, gridBagConstraints);

        browseButton.setText("...");
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                browseActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        contentPanel.add(browseButton, gridBagConstraints);

        pathCombo.setEditable(true);
        // The 450-pixel preferred width keeps the combo wide next to the small "..." button.
        pathCombo.setPreferredSize(new Dimension(450, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        contentPanel.add(pathCombo, gridBagConstraints);

        getContentPane().add(contentPanel, java.awt.BorderLayout.CENTER);

        ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
        okButton.setText(bundle.getString("ok"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                confirm();
            }
        });

        buttonPanel.add(okButton);

        queueButton.setText(bundle.getString("Queue"));
        queueButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                queueActionPerformed(evt);
            }
        });

        buttonPanel.add(queueButton);

        cancelButton.setText(bundle.getString("cancel"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelActionPerformed(evt);
            }
        });

        buttonPanel.add(cancelButton);

        getContentPane().add(buttonPanel, java.awt.BorderLayout.SOUTH);

        pack();
    }

    private void browseActionPerformed(ActionEvent evt) {
        FileChooser chooser = new FileChooser();
        chooser.setSelectedFile(this.selectedFile);
        ExtensionFileFilter filter = new ExtensionFileFilter();
        filter.setExtension(this.defaultExtension);
        filter.setDescription(this.fileTypeDescription);
        chooser.setFileFilter(filter);
        // Only an approved choice changes the editor; cancelling the chooser keeps the current
        // text.
        if(chooser.showDialog(this) == FileChooser.APPROVE_OPTION) {
            this.pathCombo.getEditor().setItem(chooser.getSelectedFile().getPath());
        }
    }

    private void queueActionPerformed(ActionEvent evt) {
        this.queueName = this.pathCombo.getEditor().getItem().toString();
        // QUEUE is 3, distinct from JOptionPane's OK_OPTION (0) and CANCEL_OPTION (2), so callers
        // can tell the three outcomes apart.
        this.result = QueueDialog.QUEUE;
        this.dispose();
    }

    private void cancelActionPerformed(ActionEvent evt) {
        this.dispose();
    }

    /**
     * Must be called before the modal dialog is shown, since setVisible blocks until the dialog
     * closes.
     */
    public final void setQueueVisible(boolean visible) {
        this.queueButton.setVisible(visible);
    }

    void confirm() {
        // Takes the editor's current text, typed or browsed, rather than the selected list item.
        this.queueName = this.pathCombo.getEditor().getItem().toString();
        this.result = JOptionPane.OK_OPTION;
        this.dispose();
    }
    
    // Variables declaration
    private javax.swing.JButton browseButton;
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JPanel contentPanel;
    private javax.swing.JButton cancelButton;
    private javax.swing.JLabel messageLabel;
    javax.swing.JComboBox pathCombo;
    private javax.swing.JButton okButton;
    private javax.swing.JButton queueButton;
    // End of variables declaration

}
