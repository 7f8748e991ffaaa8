/*
 * Shows a modal dialog with three radio buttons for picking an evaluation edition or the free
 * product, and records the choice in result. result starts as CANCELED and changes only when Next
 * is pressed: the handler maps the selected radio button to EVALUATE_PRO, EVALUATE_ENTERPRISE or
 * FOUNDATION_LICENSE and then disposes the dialog. initComponents creates the components and the
 * layout, and the constructor then sets the translated texts, the compare link, a fixed size and
 * the position. Callers read result once their modal setVisible call returns.
 */
package unnamed;

import javax.swing.JDialog;
import javax.swing.JFrame;

public final class ProductChoiceDialog extends JDialog {
    /**
     * Values stored in result; EvaluationLicenseDialog.requestLicense goes on only for the first
     * two and stops for the others.
     */
    public static final int EVALUATE_PRO = 0;
    public static final int EVALUATE_ENTERPRISE = 1;
    public static final int FOUNDATION_LICENSE = 2;
    public static final int CANCELED = 3;
    /**
     * Stays CANCELED when the dialog is closed through the window, since only the Next handler
     * assigns it.
     */
    public int result = CANCELED;

    /**
     * Creates new form ProductChoiceDialog
     *
     * @param parent parent
     */
    public ProductChoiceDialog(JFrame parent) {
        // The final true makes the dialog modal, so setVisible(true) blocks the caller until
        // dispose is called.
        super(parent, Messages.translate("Choose Product"), true);
        initComponents();

        // Replaces the texts set in initComponents, so this has to run after that call.
        titleLabel.setText(Messages.translate("Choose Product"));
        finishedLabel.setText(Messages.translate("Finished"));
        nextButton.setText(Messages.translate("Next") + " >");
        promptLabel.setText(Messages.translate(
                "Please choose the product for you") + ":");
        enterpriseButton.setText(Messages.translate(
                "Evaluate DalriNex Enterprise (turn back to free DalriNex after 30 days)"));
        proButton.setText(Messages.translate(
                "Evaluate DalriNex Pro (turn back to free DalriNex after 30 days)"));
        freeButton.setText(Messages.translate("Use free DalriNex"));
        // The compare label gets a LinkMouseListener built from the label itself, 1 and
        // AppContext.FEATURE_PAGE; its blue colour is set in initComponents.
        compareLabel.addMouseListener(new LinkMouseListener(compareLabel,
                1, AppContext.FEATURE_PAGE));

        // Overrides the size chosen by pack(); centring follows so that it uses this size.
        setSize(500, 330);
        DialogUtils.centerOnScreen(this);
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
                                    // Captured for the anonymous Next listener, inside which this
                                    // refers to the listener.
                                    final ProductChoiceDialog self = this;
                                    productGroup = new javax.swing.ButtonGroup();
                                    headerPanel = new javax.swing.JPanel();
                                    titleLabel = new javax.swing.JLabel();
                                    arrowLabel = new javax.swing.JLabel();
                                    finishedLabel = new javax.swing.JLabel();
                                    buttonPanel = new javax.swing.JPanel();
                                    compareLabel = new javax.swing.JLabel();
                                    nextButton = new javax.swing.JButton();
                                    choicePanel = new javax.swing.JPanel();
                                    proButton = new javax.swing.JRadioButton();
                                    promptLabel = new javax.swing.JLabel();
                                    freeButton = new javax.swing.JRadioButton();
                                    enterpriseButton = new javax.swing.JRadioButton();

                                    // Closing the window disposes the dialog without touching
                                    // result.
                                    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
                                    headerPanel.setBackground(java.awt.Color.white);
                                    // Style 1 is Font.BOLD; here the title label is bold, whereas
                                    // EvaluationLicenseDialog bolds its finished label.
                                    titleLabel.setFont(new java.awt.Font("Lucida Grande", 1, 13));
                                    titleLabel.setText("jLabel3");
                                    headerPanel.add(titleLabel);

                                    arrowLabel.setText(">");
                                    headerPanel.add(arrowLabel);

                                    finishedLabel.setText("jLabel5");
                                    headerPanel.add(finishedLabel);

                                    getContentPane().add(headerPanel, java.awt.BorderLayout.NORTH);

                                    compareLabel.setForeground(java.awt.Color.blue);
                                    // The Next text taken from the bundle is replaced later in the
                                    // constructor.
                                    java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("resources/bundle/strings");
                                    compareLabel.setText(bundle.getString("Compare_Features"));
                                    buttonPanel.add(compareLabel);

                                    nextButton.setText(bundle.getString("Next"));
                                    nextButton.addActionListener(new java.awt.event.ActionListener() {
                                            public void actionPerformed(java.awt.event.ActionEvent evt) {
                                                // Checked in the order pro, then enterprise, then
                                                // anything else; with the free button selected both
                                                // tests fail and FOUNDATION_LICENSE is recorded.
                                                if (self.proButton.isSelected()) {
                                                    self.result = EVALUATE_PRO;
                                                } else if (self.enterpriseButton.isSelected()) {
                                                    self.result = EVALUATE_ENTERPRISE;
                                                } else {
                                                    self.result = FOUNDATION_LICENSE;
                                                }

                                                // Disposing ends the modal wait so the caller can
                                                // read result.
                                                self.dispose();
                                            }
                                        });
                                    buttonPanel.add(nextButton);

                                    getContentPane().add(buttonPanel, java.awt.BorderLayout.SOUTH);

                                    choicePanel.setLayout(new java.awt.GridBagLayout());

                                    // All three radio buttons join productGroup, so one selection
                                    // excludes the others; the rows are enterprise 1, pro 2 and
                                    // free 3, all left-aligned in column 0.
                                    productGroup.add(proButton);
                                    proButton.setText("jRadioButton1");
                                    java.awt.GridBagConstraints gridBagConstraints;
                                    gridBagConstraints = new java.awt.GridBagConstraints();
                                    gridBagConstraints.gridx = 0;
                                    gridBagConstraints.gridy = 2;
                                    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
                                    gridBagConstraints.insets = new java.awt.Insets(6, 3, 6, 3);
                                    choicePanel.add(proButton, gridBagConstraints);

                                    // The prompt uses default constraints, so GridBagLayout places
                                    // it by its relative rules rather than in a fixed row.
                                    promptLabel.setText("jLabel1");
                                    java.awt.GridBagConstraints gridBagConstraints1;
                                    gridBagConstraints1 = new java.awt.GridBagConstraints();
                                    gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
                                    gridBagConstraints1.insets = new java.awt.Insets(6, 3, 6, 3);
                                    choicePanel.add(promptLabel, gridBagConstraints1);

                                    productGroup.add(freeButton);
                                    freeButton.setText("jRadioButton1");
                                    java.awt.GridBagConstraints gridBagConstraints2;
                                    gridBagConstraints2 = new java.awt.GridBagConstraints();
                                    gridBagConstraints2.gridx = 0;
                                    gridBagConstraints2.gridy = 3;
                                    gridBagConstraints2.anchor = java.awt.GridBagConstraints.WEST;
                                    gridBagConstraints2.insets = new java.awt.Insets(6, 3, 6, 3);
                                    choicePanel.add(freeButton, gridBagConstraints2);

                                    productGroup.add(enterpriseButton);
                                    // The default choice; clicking a radio button in a ButtonGroup
                                    // never clears the group, so Next always finds exactly one
                                    // button selected.
                                    enterpriseButton.setSelected(true);
                                    enterpriseButton.setText("jRadioButton1");
                                    java.awt.GridBagConstraints gridBagConstraints3;
                                    gridBagConstraints3 = new java.awt.GridBagConstraints();
                                    gridBagConstraints3.gridx = 0;
                                    gridBagConstraints3.gridy = 1;
                                    gridBagConstraints3.anchor = java.awt.GridBagConstraints.WEST;
                                    gridBagConstraints3.insets = new java.awt.Insets(6, 3, 6, 3);
                                    choicePanel.add(enterpriseButton, gridBagConstraints3);

                                    getContentPane().add(choicePanel, java.awt.BorderLayout.CENTER);

                                    // The size from pack() is later replaced by setSize in the
                                    // constructor.
                                    this.pack();
                                }

    // Variables declaration
    private javax.swing.JLabel arrowLabel;
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JPanel choicePanel;
    private javax.swing.JLabel compareLabel;
    /**
     * Package-private, unlike most components here, so other classes in the package can reach this
     * button and proButton.
     */
    javax.swing.JRadioButton enterpriseButton;
    private javax.swing.JLabel finishedLabel;
    private javax.swing.JRadioButton freeButton;
    private javax.swing.JPanel headerPanel;
    private javax.swing.JButton nextButton;
    private javax.swing.JLabel promptLabel;
    javax.swing.JRadioButton proButton;
    private javax.swing.ButtonGroup productGroup;
    private javax.swing.JLabel titleLabel;
    // End of variables declaration
}
