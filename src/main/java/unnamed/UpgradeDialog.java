/*
 * Modal upgrade prompt that showIfNeeded opens unless the current licence is registered or the
 * saved hiddenVersion equals the version literal it checks. The user can open the purchase page,
 * which leaves the dialog up, or leave through Later or CloseAction. Both of these call dismiss,
 * which writes that same literal to Settings when the checkbox is ticked; that saved value is what
 * suppresses later calls. initComponents builds the layout, then the constructor packs the dialog,
 * scales the logo and sets the final size.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public final class UpgradeDialog extends JDialog {

    /**
     * Created with the dialog; its action goes through dismiss, so the don't-show-again choice is
     * honoured.
     */
    private CloseAction closeAction = new CloseAction();

    private JButton laterButton;

    private JButton purchaseButton;

    private JCheckBox dontShowAgainBox;

    private JLabel logoLabel;

    private JLabel thankYouLabel;

    private DescriptionArea messageArea;

    private JPanel buttonPanel;

    private JPanel messagePanel;

    private JPanel iconPanel;

    private JPanel contentPanel;

    public UpgradeDialog(JFrame frame) {

        super(frame, Messages.translate("Please Upgrade"), true);
        initComponents();
        pack();

        // set logo when we have it
        ImageIcon icon = (ImageIcon) AppContext.logoBigIcon;
        // logoBigIcon is cast to ImageIcon; when it is null the label is left without an icon.
        if (icon != null) {
            int size = 64;
            // Sizing the label to 64 by 64 makes getWidth and getHeight below return 64, so the
            // image is scaled to exactly 64x64 pixels, matching the preferred size set in
            // initComponents.
            logoLabel.setSize(size, size);
            icon = new ImageIcon(icon.getImage().getScaledInstance(logoLabel.getWidth(), logoLabel.getHeight(),
                            Image.SCALE_SMOOTH));
            logoLabel.setIcon(icon);
        }

        purchaseButton.requestFocus();
        // The fixed 400 by 350 size replaces the size computed by pack, and it is applied before
        // the dialog is centred.
        setSize(400, 350);
        DialogUtils.centerOnScreen(this);
    }

    /**
     * Shows the upgrade offer unless a licence is registered or the user chose not to see it again
     * for this version. Returns whether it was shown.
     */
    public static boolean showIfNeeded(JFrame frame) {
        // This literal must match the one dismiss writes, or ticking the checkbox would not hide
        // the dialog on later calls.
        if (LicenseInfo.current().registered || "2.01.2".equals(Settings.getInstance().hiddenVersion)) {
            return false;
        }
        // setVisible on a modal dialog blocks until the dialog is closed, so true is returned only
        // after the user has left it.
        new UpgradeDialog(frame).setVisible(true);
        return true;
    }

    static void openPurchasePage() {
        Browser.open(AppContext.BUY_URL);
    }

    void dismiss() {
        // The choice is saved only through dismiss; the window's own close button disposes the
        // dialog directly (DISPOSE_ON_CLOSE) without reading the checkbox.
        if (dontShowAgainBox.isSelected()) {
            Settings settings = Settings.getInstance();
            settings.hiddenVersion = "2.01.2";
            Settings.getInstance().save();
        }
        dispose();
    }

    protected final class CloseAction extends NamedAction {

        private UpgradeDialog dialog;

        protected CloseAction() {
            super(Messages.translate("Close"), null, null, null, "close");
            dialog = UpgradeDialog.this;
        }

        public final void actionPerformed(ActionEvent event) {
            dialog.dismiss();
        }

    }

    private void initComponents() {
        contentPanel = new JPanel();
        iconPanel = new JPanel();
        logoLabel = new JLabel();
        messagePanel = new JPanel();
        thankYouLabel = new JLabel();
        messageArea = new DescriptionArea();
        dontShowAgainBox = new JCheckBox();
        buttonPanel = new JPanel();
        laterButton = new JButton();
        purchaseButton = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        contentPanel.setLayout(new BorderLayout());

        logoLabel.setPreferredSize(new Dimension(64, 64));
        iconPanel.add(logoLabel);

        contentPanel.add(iconPanel, BorderLayout.WEST);

        messagePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        messagePanel.setLayout(new BorderLayout());

        // Style 1 is Font.BOLD, at 13 points.
        thankYouLabel.setFont(new Font("Lucida Grande", 1, 13));
        ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
        thankYouLabel.setText(bundle.getString("Thank_you_for_using_DalriNex"));
        thankYouLabel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        messagePanel.add(thankYouLabel, BorderLayout.NORTH);

        messageArea.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        messageArea.setColumns(20);
        messageArea.setRows(5);
        messageArea.setText(bundle.getString("It_takes_many_effort_to_develop_this_application"));
        messagePanel.add(messageArea, BorderLayout.CENTER);

        dontShowAgainBox.setText(bundle.getString("Dont_show_again_for_this_version"));
        messagePanel.add(dontShowAgainBox, BorderLayout.PAGE_END);

        contentPanel.add(messagePanel, BorderLayout.CENTER);

        getContentPane().add(contentPanel, BorderLayout.CENTER);

        // Buttons are right-aligned; Later and Purchase are added in that order.
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

        laterButton.setText(bundle.getString("Later"));
        laterButton.addActionListener(new java.awt.event.ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                dismiss();
            }

        });
        buttonPanel.add(laterButton);

        purchaseButton.setText(bundle.getString("Purchase"));
        purchaseButton.addActionListener(new java.awt.event.ActionListener() {

            public final void actionPerformed(ActionEvent event) {
                // Opens the purchase page without calling dismiss, so the dialog stays open
                // afterwards.
                openPurchasePage();
            }
        });
        buttonPanel.add(purchaseButton);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    }

}
