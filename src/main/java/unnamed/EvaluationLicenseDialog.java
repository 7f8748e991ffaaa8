/*
 * Collects a name and an e-mail address in a modal form and, through requestLicense, turns them
 * into an evaluation licence request. requestLicense first shows ProductChoiceDialog and continues
 * only for the Pro or Enterprise evaluation choices, then shows this dialog and waits until it is
 * disposed, since both dialogs are modal. The submit button's listener validates the fields and
 * sets confirmed before disposing, and requestLicense reads confirmed and the public text fields
 * afterwards. submit passes the edition to LicenseManager as "pro" or "enterprise" and turns an
 * IOException into a message that is shown as an error.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public final class EvaluationLicenseDialog extends JDialog {
    /**
     * Public so requestLicense can read the entered text after the dialog has been disposed; the
     * text is trimmed there, just as in the validation.
     */
    public JTextField nameField;
    public JTextField emailField;
    private javax.swing.JButton submitButton;
    private javax.swing.JLabel nameLabel;
    private javax.swing.JLabel emailLabel;
    /**
     * Becomes true only when the submit handler has accepted both fields; cancelling or closing
     * the window leaves it false, which requestLicense treats as no request.
     */
    public boolean confirmed = false;
    private DescriptionArea licenseTextArea;
    private javax.swing.JLabel licenseTitleLabel;

    /**
     * Creates new form EvaluationLicenseDialog
     *
     * @param parent parent
     */
    public EvaluationLicenseDialog(JFrame parent) {
        // The final true makes the dialog modal, so setVisible(true) in requestLicense does not
        // return until the dialog is disposed.
        super(parent, Messages.translate("Evaluation License"), true);
        initComponents();

        // These texts replace the texts set in initComponents, so they must come after that call.
        titleLabel.setText(Messages.translate("Choose Product"));
        finishedLabel.setText(Messages.translate("Finished"));
        submitButton.setText(Messages.translate("Submit") + " >");
        // The fixed size overrides the size computed by pack() in initComponents, and centring
        // comes after it so the final size is used.
        setSize(480, 330);
        DialogUtils.centerOnScreen(this);
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
                                // Captured for the anonymous listeners below, inside which this
                                // refers to the listener itself.
                                final EvaluationLicenseDialog self = this;
                                headerPanel = new javax.swing.JPanel();
                                titleLabel = new javax.swing.JLabel();
                                arrowLabel = new javax.swing.JLabel();
                                finishedLabel = new javax.swing.JLabel();
                                buttonPanel = new javax.swing.JPanel();
                                cancelButton = new javax.swing.JButton();
                                submitButton = new javax.swing.JButton();
                                mainPanel = new javax.swing.JPanel();
                                formPanel = new javax.swing.JPanel();
                                nameLabel = new javax.swing.JLabel();
                                nameField = new javax.swing.JTextField();
                                emailLabel = new javax.swing.JLabel();
                                emailField = new javax.swing.JTextField();
                                northPanel = new javax.swing.JPanel();
                                licenseTextArea = new DescriptionArea();
                                licenseTitleLabel = new javax.swing.JLabel();

                                // Disposing on close, like the cancel button, ends the modal wait
                                // with confirmed still false.
                                setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
                                headerPanel.setBackground(java.awt.Color.white);
                                titleLabel.setText("jLabel3");
                                headerPanel.add(titleLabel);

                                arrowLabel.setText(">");
                                headerPanel.add(arrowLabel);

                                // Style 1 is Font.BOLD, so this label stands out in the header row
                                // of title, arrow and finished labels.
                                finishedLabel.setFont(new java.awt.Font("Lucida Grande", 1, 13));
                                finishedLabel.setText("jLabel5");
                                headerPanel.add(finishedLabel);

                                getContentPane().add(headerPanel, java.awt.BorderLayout.PAGE_START);

                                // Button, label and description texts come from the strings
                                // resource bundle; a missing key makes getString throw
                                // MissingResourceException.
                                java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("resources/bundle/strings");
                                cancelButton.setText(bundle.getString("cancel"));
                                cancelButton.addActionListener(new java.awt.event.ActionListener() {
                                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                            self.dispose();
                                        }
                                    });
                                buttonPanel.add(cancelButton);

                                // The constructor later replaces this bundle text with the
                                // translated text plus a trailing arrow.
                                submitButton.setText(bundle.getString("Submit"));
                                submitButton.addActionListener(new java.awt.event.ActionListener() {
                                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                                            // Fields are checked in order and the handler stops at
                                            // the first bad one, so only one field is tinted at a
                                            // time; for example, a name of three spaces trims to
                                            // empty, tints the name field and leaves the e-mail
                                            // unchecked.
                                            String name = self.nameField.getText().trim();

                                            if (name.equals("")) {
                                                self.nameField.setBackground(AppContext.warningColor);

                                                return;
                                            }

                                            // Resetting to white clears a warning left by an
                                            // earlier failed attempt.
                                            self.nameField.setBackground(Color.WHITE);

                                            String email = self.emailField.getText().trim();

                                            // The empty test short-circuits, so isValidEmail only
                                            // sees non-empty text.
                                            if (email.equals("") ||
                                                    (!isValidEmail(email))) {
                                                self.emailField.setBackground(AppContext.warningColor);

                                                return;
                                            }

                                            self.emailField.setBackground(Color.WHITE);
                                            // Set before dispose so the flag is in place when
                                            // requestLicense resumes after the modal call.
                                            self.confirmed = true;
                                            self.dispose();
                                        }
                                    });
                                buttonPanel.add(submitButton);

                                getContentPane().add(buttonPanel, java.awt.BorderLayout.PAGE_END);

                                mainPanel.setLayout(new java.awt.BorderLayout());

                                // Form grid: labels sit in column 0 aligned right and fields in
                                // column 1 stretched across their cell, with name on row 1 and
                                // e-mail on row 2.
                                formPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(6, 6,
                                        6, 6));
                                formPanel.setLayout(new java.awt.GridBagLayout());

                                nameLabel.setText(bundle.getString("Name"));
                                java.awt.GridBagConstraints gridBagConstraints;
                                gridBagConstraints = new java.awt.GridBagConstraints();
                                gridBagConstraints.gridx = 0;
                                gridBagConstraints.gridy = 1;
                                gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
                                gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
                                formPanel.add(nameLabel, gridBagConstraints);

                                nameField.setPreferredSize(new Dimension(150, 28));
                                java.awt.GridBagConstraints gridBagConstraints1;
                                gridBagConstraints1 = new java.awt.GridBagConstraints();
                                gridBagConstraints1.gridx = 1;
                                gridBagConstraints1.gridy = 1;
                                gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
                                gridBagConstraints1.insets = new java.awt.Insets(3, 3, 3, 3);
                                formPanel.add(nameField, gridBagConstraints1);

                                emailLabel.setText(bundle.getString("Email"));
                                java.awt.GridBagConstraints gridBagConstraints2;
                                gridBagConstraints2 = new java.awt.GridBagConstraints();
                                gridBagConstraints2.gridx = 0;
                                gridBagConstraints2.gridy = 2;
                                gridBagConstraints2.anchor = java.awt.GridBagConstraints.EAST;
                                gridBagConstraints2.insets = new java.awt.Insets(3, 3, 3, 3);
                                formPanel.add(emailLabel, gridBagConstraints2);

                                emailField.setPreferredSize(new Dimension(150, 28));
                                java.awt.GridBagConstraints gridBagConstraints3;
                                gridBagConstraints3 = new java.awt.GridBagConstraints();
                                gridBagConstraints3.gridx = 1;
                                gridBagConstraints3.gridy = 2;
                                gridBagConstraints3.fill = java.awt.GridBagConstraints.HORIZONTAL;
                                gridBagConstraints3.insets = new java.awt.Insets(3, 3, 3, 3);
                                formPanel.add(emailField, gridBagConstraints3);

                                mainPanel.add(formPanel, java.awt.BorderLayout.CENTER);

                                // The north panel puts the bold licence title above the
                                // descriptive text and sits above the form inside mainPanel.
                                northPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10,
                                        10, 10, 10));
                                northPanel.setLayout(new java.awt.BorderLayout());

                                licenseTextArea.setColumns(20);
                                licenseTextArea.setRows(5);
                                licenseTextArea.setText(bundle.getString("Get_the_evaluation_license"));
                                northPanel.add(licenseTextArea, java.awt.BorderLayout.CENTER);

                                licenseTitleLabel.setFont(new java.awt.Font("Lucida Grande", 1, 13));
                                licenseTitleLabel.setText(bundle.getString("Evaluation_license"));
                                northPanel.add(licenseTitleLabel, java.awt.BorderLayout.PAGE_START);

                                mainPanel.add(northPanel, java.awt.BorderLayout.PAGE_START);

                                getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);

                                // pack() computes a size that the constructor then replaces with a
                                // fixed one.
                                this.pack();
                            }

    /**
     * Asks for an edition, then for a name and an e-mail address, and sends the request to the
     * licence server. Its answer, a refusal included, is shown to the user.
     */
    public static void requestLicense(JFrame parent) {
        // Modal, so this call returns only after the product dialog is disposed; result stays
        // CANCELED if the dialog was closed without pressing Next.
        ProductChoiceDialog choice = new ProductChoiceDialog(parent);
        choice.setVisible(true);
        // Only the two evaluation choices go on; FOUNDATION_LICENSE and CANCELED end here without
        // showing the form.
        if (choice.result != ProductChoiceDialog.EVALUATE_PRO && choice.result != ProductChoiceDialog.EVALUATE_ENTERPRISE) {
            return;
        }
        EvaluationLicenseDialog dialog = new EvaluationLicenseDialog(parent);
        dialog.setVisible(true);
        if (dialog.confirmed) {
            // The same trimmed texts that passed validation are sent; a non-null return is shown
            // as an ERROR_MESSAGE, otherwise a translated confirmation is shown as information.
            String refusal = submit(choice.result, dialog.nameField.getText().trim(), dialog.emailField.getText().trim());
            DialogUtils.showMessage(parent, refusal != null ? refusal : Messages.translate("The evaluation license was requested"),
                    Messages.translate("Evaluation License"), refusal != null ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /** Hands the request to the licence manager; returns the reason it was refused, or null. */
    static String submit(int product, String name, String email) {
        // Any value other than EVALUATE_PRO is sent as "enterprise", so callers pass one of the
        // two evaluation constants.
        try {
            LicenseManager.getInstance().requestEvaluation(product == ProductChoiceDialog.EVALUATE_PRO ? "pro" : "enterprise", name, email);
            return null;
        } catch (IOException e) {
            // The exception message becomes the refusal text; exception types other than
            // IOException are not caught here and propagate to the caller.
            return e.getMessage();
        }
    }

    /**
     * Returns false when the InternetAddress constructor rejects the text or validate() finds a
     * syntax error; both throw AddressException, and that exception is the only thing that clears
     * valid.
     */
    public static boolean isValidEmail(String address) {
        boolean valid = true;

        try {
            InternetAddress emailAddr = new InternetAddress(address);
            emailAddr.validate();
        } catch (AddressException ex) {
            valid = false;
        }

        return valid;
    }

    // Variables declaration
    private javax.swing.JLabel arrowLabel;
    private javax.swing.JButton cancelButton;
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JLabel finishedLabel;
    private javax.swing.JPanel formPanel;
    private javax.swing.JPanel headerPanel;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JPanel northPanel;
    private javax.swing.JLabel titleLabel;
    // End of variables declaration
}
