/*
 * Edits a bucket's policy as JSON text in a modal dialog. The constructor builds the Swing form,
 * installs a syntax-styled document and pre-fills the editor with the given policy, reformatted by
 * JsonFormatter when that works. Validate runs the text through a Jackson streaming parser, and a
 * caret listener keeps a row and column readout current. Popup actions reformat the text or jump
 * to a line. Save hands off to SaveTask on a new thread, which opens a CloudFrontClient with the
 * stored account and callback and then deletes the policy (blank text, after confirmation) or
 * stores the trimmed text.
 */
package unnamed;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.text.Element;

public final class BucketPolicyDialog extends JDialog {
    
    /**
     * Read by SaveTask as the target of setPolicy or deletePolicy, and shown in the headline.
     */
    String bucketName = null;
    /**
     * Only used once in the constructor to fill the editor; later edits live in policyEditor, not
     * here.
     */
    private String policyText = null;
    RemoteFile account = null;
    /**
     * Holds the BucketSource passed to the constructor; SaveTask hands it with account to
     * CloudFrontClient.open and clears it from the client afterwards.
     */
    Callback callback = null;
    
    private JPopupMenu popupMenu = new JPopupMenu();

    /**
     * Link to sample bucket policies documentation topic.
     * http://docs.amazonwebservices.com/AmazonS3/latest/dev/index.html?AccessPolicyLanguage_UseCases_s3_a.html
     */
    public static final String URL_SAMPLE_BUCKET_POLICY =
            "http://docs.amazonwebservices.com/AmazonS3/latest/dev/" +
            "index.html?AccessPolicyLanguage_UseCases_s3_a.html";

    /**
     * Help link.
     */
    public static final String URL_HELP = "";

    /**
     * Creates the bucket policy editor dialog. */
    public BucketPolicyDialog(java.awt.Frame parent, String bucketName, String policyText,
            RemoteFile account, BucketSource callback) {
        // The true flag makes the dialog modal, so setVisible blocks the caller until the dialog
        // is disposed.
        super(parent, Messages.translate("Bucket Policy"), true);
        this.bucketName = bucketName;
        this.policyText = policyText;
        this.account = account;
        this.callback = callback;
        // Must come first: policyEditor, headLabel and messageLabel are null until initComponents
        // creates them.
        initComponents();
        SyntaxStyledDocument doc = new SyntaxStyledDocument();
        doc.setStyle(SyntaxStyledDocument.JAVA_STYLE);
        // The styled document replaces the editor's default one before any text is set, so the
        // initial policy is inserted into it and gets styled.
        this.policyEditor.setStyledDocument(doc);
        // Set bucket name in headline.
        headLabel.setText(Messages.formatMessage("Bucket_policy_for_bucket", this.bucketName));
        // A null or whitespace-only policy leaves the editor empty, which SaveTask later treats as
        // a request to delete.
        if(this.policyText != null && !this.policyText.trim().equals("")) {
            try {
                String formatedJSON = JsonFormatter.format(this.policyText);
                policyEditor.setText(formatedJSON);                
            }
            catch(IOException ex) {
                // If formatting fails, the parse error goes to the status bar and the raw,
                // unformatted text is shown so nothing is lost.
                this.messageLabel.setText(ex.getMessage());
                policyEditor.setText(this.policyText);
            }
        }
        sampleLink.addMouseListener(new LinkMouseListener(sampleLink, 1, URL_SAMPLE_BUCKET_POLICY));
        // The popup offers navigate-to-line and format; setComponentPopupMenu lets Swing show it
        // on the platform's popup trigger.
        this.popupMenu.add(new NavigateToLineAction());
        this.popupMenu.add(new FormatAction());
        this.policyEditor.add(this.popupMenu);
        this.policyEditor.setComponentPopupMenu(this.popupMenu);
        // This fixed size replaces the size that pack() chose in initComponents.
        this.setSize(600, 560);
        DialogUtils.positionRelativeTo(parent, this);
    }

    static void openHelp() {
        Browser.openUrl(URL_HELP);
    }
    
    /**
     * Checks syntax only: the loop pulls tokens until the end of input, and any malformed JSON
     * throws an IOException partway through. For example, {"a":} fails at the closing brace. The
     * policy's meaning is not checked. Errors are shown in the status label, its tooltip and a
     * warning box.
     */
    void validatePolicy() {
        try {
            String json = this.policyEditor.getText();
            JsonFactory f = new ObjectMapper().getJsonFactory();
            JsonParser jp = f.createJsonParser(json);
            while(jp.nextToken() != null) {
                continue;
            }
            DialogUtils.showMessage(this, Messages.translate("Syntax is valid")+".", Messages.translate("Validate"), JOptionPane.PLAIN_MESSAGE);
        }
        catch(IOException ex) {
            this.messageLabel.setText(ex.getMessage());
            this.messageLabel.setToolTipText(ex.getMessage());
            DialogUtils.showMessage(this, ex.getMessage(), Messages.translate("Error"), JOptionPane.WARNING_MESSAGE);
        }
    }
    
    /**
     * Root element children are the document's lines, so getElementIndex gives the zero-based line
     * of the caret, and the column is the offset from that line's start plus one. For text
     * "ab\ncd" with the caret at offset 4: line index 1, line start 3, column 4-3+1=2, shown as "2
     * | 2".
     */
    void updateCaretPosition() {
        int caretPos = this.policyEditor.getCaretPosition();
        Element root = this.policyEditor.getDocument().getDefaultRootElement();
        int rowNum = root.getElementIndex(caretPos);
        int colNum = caretPos - root.getElement(rowNum).getStartOffset()+1;
        this.positionLabel.setText(rowNum+1+" | " + colNum);
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        // Layout: the south panel holds the button row above a status bar with the message and the
        // caret position. The center holds the headline, the scrolling editor and the sample link.
        // The north holds the title, the description and a separator.
        bottomPanel = new javax.swing.JPanel();
        statusPanel = new javax.swing.JPanel();
        positionLabel = new javax.swing.JLabel();
        messageLabel = new javax.swing.JLabel();
        buttonPanel = new javax.swing.JPanel();
        validateButton = new javax.swing.JButton();
        saveButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        helpButton = new javax.swing.JButton();
        mainPanel = new javax.swing.JPanel();
        centerPanel = new javax.swing.JPanel();
        headLabel = new javax.swing.JLabel();
        scrollPane = new javax.swing.JScrollPane();
        policyEditor = new javax.swing.JTextPane();
        sampleLink = new javax.swing.JLabel();
        northPanel = new javax.swing.JPanel();
        separator = new javax.swing.JSeparator();
        titlePanel = new javax.swing.JPanel();
        titleLabel = new javax.swing.JLabel();
        policyArea = new DescriptionArea();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        bottomPanel.setLayout(new java.awt.BorderLayout());

        statusPanel.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        statusPanel.setLayout(new java.awt.BorderLayout());

        // Matches the caret at offset 0 until the first caret event replaces it.
        positionLabel.setText("1 | 1");
        statusPanel.add(positionLabel, java.awt.BorderLayout.EAST);

        statusPanel.add(messageLabel, java.awt.BorderLayout.CENTER);

        bottomPanel.add(statusPanel, java.awt.BorderLayout.SOUTH);

        // Each getString below throws MissingResourceException if the bundle lacks the key.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("resources/bundle/strings");
        validateButton.setText(bundle.getString("Validate"));
        validateButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                validateActionPerformed(evt);
            }
        });

        buttonPanel.add(validateButton);

        saveButton.setText(bundle.getString("Save"));
        saveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveActionPerformed(evt);
            }
        });

        buttonPanel.add(saveButton);

        cancelButton.setText(bundle.getString("cancel"));
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelActionPerformed(evt);
            }
        });

        buttonPanel.add(cancelButton);

        helpButton.setText(bundle.getString("help"));
        helpButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                helpActionPerformed(evt);
            }
        });

        buttonPanel.add(helpButton);

        bottomPanel.add(buttonPanel, java.awt.BorderLayout.NORTH);

        getContentPane().add(bottomPanel, java.awt.BorderLayout.SOUTH);

        mainPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.setLayout(new java.awt.BorderLayout());

        centerPanel.setLayout(new java.awt.BorderLayout());

        headLabel.setText("Head");
        headLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 3, 5, 3));
        centerPanel.add(headLabel, java.awt.BorderLayout.NORTH);

        // Fires on every caret move, including those caused by setText and setCaretPosition, so
        // the readout stays current after formatting or navigation.
        policyEditor.addCaretListener(new javax.swing.event.CaretListener() {
            public void caretUpdate(javax.swing.event.CaretEvent evt) {
                policyEditorCaretUpdate(evt);
            }
        });

        scrollPane.setViewportView(policyEditor);

        centerPanel.add(scrollPane, java.awt.BorderLayout.CENTER);

        sampleLink.setForeground(java.awt.Color.blue);
        sampleLink.setText(bundle.getString("Sample_Bucket_Policies"));
        centerPanel.add(sampleLink, java.awt.BorderLayout.PAGE_END);

        mainPanel.add(centerPanel, java.awt.BorderLayout.CENTER);

        northPanel.setLayout(new java.awt.BorderLayout());

        northPanel.add(separator, java.awt.BorderLayout.SOUTH);

        titlePanel.setLayout(new java.awt.BorderLayout());

        titleLabel.setFont(new java.awt.Font("Lucida Grande", java.awt.Font.BOLD, 13));
        titleLabel.setText(bundle.getString("Bucket_Policy"));
        titlePanel.add(titleLabel, java.awt.BorderLayout.NORTH);

        policyArea.setColumns(20);
        policyArea.setRows(5);
        policyArea.setText(bundle.getString("Bucket_policies_define_access_rights_for_Amazon_S3_resources"));
        titlePanel.add(policyArea, java.awt.BorderLayout.CENTER);

        northPanel.add(titlePanel, java.awt.BorderLayout.CENTER);

        mainPanel.add(northPanel, java.awt.BorderLayout.NORTH);

        getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);

        pack();
    }

    private void saveActionPerformed(java.awt.event.ActionEvent evt) {
        // SaveTask runs on a fresh thread instead of the event thread; each click on Save starts
        // another one.
        SaveTask saveTask = new SaveTask(this);
        new Thread(saveTask).start();
    }

    private void cancelActionPerformed(java.awt.event.ActionEvent evt) {
        // Closes without saving; edits in the editor are dropped.
        this.dispose();
    }

    private void helpActionPerformed(java.awt.event.ActionEvent evt) {
        BucketPolicyDialog.openHelp();
    }

    private void validateActionPerformed(java.awt.event.ActionEvent evt) {
        this.validatePolicy();
    }

    private void policyEditorCaretUpdate(javax.swing.event.CaretEvent evt) {
        this.updateCaretPosition();
    }
    
    // Variables declaration
    private javax.swing.JPanel bottomPanel;
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JPanel centerPanel;
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton helpButton;
    private javax.swing.JLabel headLabel;
    javax.swing.JLabel messageLabel;
    private javax.swing.JPanel northPanel;
    private DescriptionArea policyArea;
    javax.swing.JTextPane policyEditor;
    private javax.swing.JLabel positionLabel;
    private javax.swing.JButton saveButton;
    private javax.swing.JScrollPane scrollPane;
    private javax.swing.JLabel sampleLink;
    private javax.swing.JSeparator separator;
    private javax.swing.JPanel statusPanel;
    private javax.swing.JPanel titlePanel;
    private javax.swing.JLabel titleLabel;
    private javax.swing.JButton validateButton;
    private javax.swing.JPanel mainPanel;
    // End of variables declaration

    protected final class FormatAction extends NamedAction {
        private BucketPolicyDialog owner;
        protected FormatAction() {
            super(Messages.translate("Format"), null, null, null, "format");
            // Captures the enclosing dialog whose editor and status label the action works on.
            this.owner = BucketPolicyDialog.this;
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            // Reformats whatever is currently in the editor; on a parse error the text stays
            // unchanged and the error is reported as in validatePolicy.
            String json = this.owner.policyEditor.getText();
            try {                
                String formatedJSON = JsonFormatter.format(json);
                this.owner.policyEditor.setText(formatedJSON);
            }
            catch(IOException ex) {
                 this.owner.messageLabel.setText(ex.getMessage());
                 this.owner.messageLabel.setToolTipText(ex.getMessage());
                 DialogUtils.showMessage(this.owner, ex.getMessage(), Messages.translate("Error"), JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    protected final class NavigateToLineAction extends NamedAction {
        private BucketPolicyDialog owner;
        protected NavigateToLineAction() {
            // The trailing "..." marks that the action opens a prompt.
            super(Messages.translate("Navigate to line") + "...", null, null, null, "navigate_to_line");
            this.owner = BucketPolicyDialog.this;
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            // Prompt user for line number
            String line = DialogUtils.promptTextTyped(this.owner, Messages.translate("Navigate to line"), Messages.translate("Navigate to line"), JOptionPane.INFORMATION_MESSAGE);
            // A null answer from the prompt is ignored, so no caret move and no error.
            if(line != null) {
                try {
                    // Set cursor position to selected line.
                    int number = Integer.valueOf(line);
                    // Integer.valueOf above throws NumberFormatException for input such as "abc",
                    // "" or " 5", which the catch turns into a warning.
                    Element root = this.owner.policyEditor.getDocument().getDefaultRootElement();
                    // Ignore line numbers outside the document.
                    if(number >= 1 && number <= root.getElementCount()) {
                        // Lines are one-based for the user and zero-based in the root element:
                        // entering 3 moves the caret to the start offset of element 2.
                        int linePosition = root.getElement(number-1).getStartOffset();
                        this.owner.policyEditor.setCaretPosition(linePosition);
                    }
                }
                catch(NumberFormatException ex) {
                    DialogUtils.showMessage(this.owner, ex.getMessage(), Messages.translate("Error"), JOptionPane.WARNING_MESSAGE);
                }
            }
        }
    }
    

    /**
     * Saves or deletes the bucket policy in the background.
     */
    final class SaveTask implements Runnable {
        
        /**
         * The dialog whose account, callback, bucket name and editor text are read when run
         * executes.
         */
        private BucketPolicyDialog dialog;
        
        SaveTask(BucketPolicyDialog dialog) {
            this.dialog = dialog;
        }
        
        public void run() {
            // The progress dialog is shown before the client is opened; a null client skips the
            // save with no further message here.
            ProgressDialog progress = new ProgressDialog(dialog, Messages.translate("Bucket Policy"), Messages.translate("Bucket Policy"));
            progress.setDetailsVisible(false, true);
            DialogUtils.centerOnScreen(progress);
            progress.setVisible(true);
            CloudFrontClient client = CloudFrontClient.open(this.dialog.account, this.dialog.callback);
            if(client != null) {
                try {
                    // Blank or whitespace-only text means delete, and only after the user answers
                    // YES; otherwise the trimmed text is sent as the new policy.
                    if(this.dialog.policyEditor.getText().trim().equals("")) {
                        int choice = DialogUtils.chooseOption(dialog, Messages.translate("Do you want to delete the bucket policy?"),
                            Messages.translate("Delete"), JOptionPane.YES_NO_OPTION);
                        if(choice == JOptionPane.YES_OPTION) {
                            client.deletePolicy(this.dialog.bucketName);
                        }
                    }
                    else {
                        client.setPolicy(this.dialog.bucketName, this.dialog.policyEditor.getText().trim());
                    }
                    // Reached after either branch completes without an exception, closing the
                    // editor dialog.
                    this.dialog.dispose();
                }
                catch(ServiceException e) {
                    // On a service error the dialog stays open with its text intact, and the
                    // message appears in the progress details.
                    progress.appendLine(Messages.translate("Error") + ": " + e.getMessage());
                    progress.finished(true);
                    progress.setDetailsVisible(true, true);
                }
                catch(IOException e) {
                    progress.appendLine(Messages.translate("Error") + ": " + e.getMessage());
                    progress.finished(true);
                    progress.setDetailsVisible(true, true);
                }
                finally {
                    // Runs on every path once a client was opened, detaching the callback before
                    // closing the client.
                    client.setCallback(null);
                    client.close();
                }
            }
        }
    }
}
