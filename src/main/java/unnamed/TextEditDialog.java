/*
 * Shows a modal text area filled with text and, when a copy label is given, a button that replaces
 * the area's contents with content. OK stores the area's text into text and disposes the dialog.
 * Cancel and the close button dispose without storing, so text keeps its initial value and callers
 * detect an edit by comparing. editFile uses this to edit a file's contents in place.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

public final class TextEditDialog extends JDialog {

    /**
     * Holds the initial text and, after OK, the edited text; callers read it once the modal dialog
     * returns.
     */
    String text = null;

    /**
     * Loaded into the area by the copy button, replacing whatever was typed; editFile passes null
     * here and hides the button.
     */
    String content = null;

    private String copyButtonText = null;

    private JButton okButton;

    private JButton cancelButton;

    private JButton copyButton;

    private JLabel contentLabel;

    private JPanel buttonPanel;

    private JPanel labelPanel;

    private JPanel textPanel;

    private JScrollPane scrollPane;

    JTextArea textArea;

    public TextEditDialog(Frame owner, String title, String text, String content, String copyButtonText) {
        super(owner, title, true);
        this.text = text;
        this.content = content;
        this.copyButtonText = copyButtonText;
        this.textPanel = new JPanel();
        this.scrollPane = new JScrollPane();
        this.textArea = new JTextArea();
        this.labelPanel = new JPanel();
        this.contentLabel = new JLabel();
        this.buttonPanel = new JPanel();
        this.copyButton = new JButton();
        this.okButton = new JButton();
        this.cancelButton = new JButton();
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.textPanel.setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 12));
        this.textPanel.setLayout(new BorderLayout());
        this.scrollPane.setPreferredSize(new Dimension(320, 180));
        this.textArea.setColumns(20);
        this.textArea.setRows(5);
        this.scrollPane.setViewportView(this.textArea);
        this.textPanel.add(this.scrollPane, BorderLayout.CENTER);
        this.labelPanel.setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 12));
        this.labelPanel.setLayout(new BorderLayout());
        ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
        this.contentLabel.setText(bundle.getString("Content"));
        this.labelPanel.add(this.contentLabel, BorderLayout.CENTER);
        this.textPanel.add(this.labelPanel, BorderLayout.PAGE_START);
        getContentPane().add(this.textPanel, BorderLayout.CENTER);
        this.buttonPanel.setBorder(BorderFactory.createEmptyBorder(6, 1, 6, 1));
        this.copyButton.setText(this.copyButtonText);
        this.copyButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                TextEditDialog.this.textArea.setText(TextEditDialog.this.content);
            }
        });
        this.buttonPanel.add(this.copyButton);
        this.okButton.setText(bundle.getString("ok"));
        this.okButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                // Captures the text before dispose so the value is in place when setVisible
                // returns in the caller.
                TextEditDialog.this.text = TextEditDialog.this.textArea.getText();
                TextEditDialog.this.dispose();
            }
        });
        this.buttonPanel.add(this.okButton);
        this.cancelButton.setText(bundle.getString("cancel"));
        this.cancelButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                TextEditDialog.this.dispose();
            }
        });
        this.buttonPanel.add(this.cancelButton);
        getContentPane().add(this.buttonPanel, BorderLayout.PAGE_END);
        pack();
        // Filled after pack, so the area's preferred size comes from its rows and columns rather
        // than from the text; setSize below then fixes the window at 500 by 320 either way.
        this.textArea.setText(this.text);
        // A null or empty label hides the copy button, so content can reach the area only when a
        // label is supplied.
        if (this.copyButtonText == null || this.copyButtonText.equals("")) {
            this.copyButton.setVisible(false);
        }
        setSize(500, 320);
        DialogUtils.positionRelativeTo(owner, this);
    }

    /**
     * Shows the text of file for editing and writes it back when OK leaves it changed. A file that
     * cannot be read or written is reported.
     */
    public static void editFile(Frame owner, File file) {
        try {
            // Read here, and written back below, with the platform default charset.
            String original = new String(Files.readAllBytes(file.toPath()));
            TextEditDialog dialog = new TextEditDialog(owner, file.getName(), original, null, null);
            dialog.setVisible(true);
            // Cancel or close leaves dialog.text equal to original, so the file is rewritten only
            // when OK ended with different text.
            if (!original.equals(dialog.text)) {
                Files.write(file.toPath(), dialog.text.getBytes());
            }
        } catch (IOException e) {
            DialogUtils.showMessage(owner, e.getMessage(), Messages.translate("Error"), JOptionPane.ERROR_MESSAGE);
        }
    }

}
