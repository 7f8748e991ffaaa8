/*
 * Builds a dialog with three password fields and uses it to change either the bookmark store's
 * master password or the key store password. Each static entry point shows the dialog and does
 * nothing more if it was cancelled. Otherwise it checks that the new password equals its
 * confirmation, then checks the old one, and shows any refusal as an error message. The master
 * password check and change go to the store through change, which turns a false result or a
 * security exception into that message. The key store password is compared with, and replaced in,
 * a field of the settings object.
 */
package unnamed;

import java.awt.Frame;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import resources.images.ImageLoader;

public final class ChangePasswordDialog extends ConfirmDialog {

    public JPasswordField oldPassword;
    public JPasswordField newPassword;
    public JPasswordField confirmPassword;

    public ChangePasswordDialog(Frame frame) {
        // The title is the translated text plus a period, and no extra message lines are passed,
        // so the dialog body is built here item by item.
        super(frame, Messages.translate("Change the Key Store Password") + ".", null);

        this.addItem(new JLabel(ImageLoader.installIcon("sslpassword.gif")));
        this.addItem(new JLabel(Messages.translate("This screen allows you to enter")));
        this.addItem(new JLabel(Messages.translate("a new key store password")));
        this.addItem(new JLabel(" "));
        this.addItem(new JLabel(Messages.translate("Enter the old Password")));
        // Each field is assigned inside the addItem call, so the component shown is the same one
        // the static methods read afterwards.
        this.addItem(this.oldPassword = new JPasswordField());
        this.addItem(new JLabel(Messages.translate("The new Password") + ":"));
        this.addItem(this.newPassword = new JPasswordField());
        this.addItem(new JLabel(Messages.translate("Confirm the new Password") + ":"));
        this.addItem(this.confirmPassword = new JPasswordField());
        this.setSize(240, 320);
        DialogUtils.positionRelativeTo(frame, this);
    }

    public ChangePasswordDialog(Frame frame, String title, String[] messages, boolean changeExisting) {
        super(frame, title, null);

        this.addItem(new JLabel(ImageLoader.installIcon("sslpassword.gif")));
        for (int i = 0; i < messages.length; i++) {
            this.addItem(new JLabel(messages[i]));
        }
        this.addItem(new JLabel(" "));
        // With no existing password to change, the old-password field is never added to the
        // dialog. It is instead pre-filled with the store's current password, so change still
        // receives a matching old value.
        if (changeExisting) {
            this.addItem(new JLabel(Messages.translate("Enter the old Password")));
            this.addItem(this.oldPassword = new JPasswordField());
        } else {
            this.oldPassword = new JPasswordField(BookmarkStore
                    .getInstance().password);
        }
        this.addItem(new JLabel(Messages.translate("The new Password") + ":"));
        this.addItem(this.newPassword = new JPasswordField());
        this.addItem(new JLabel(Messages.translate("Confirm the new Password") + ":"));
        this.addItem(this.confirmPassword = new JPasswordField());
        this.setSize(240, 320);
        DialogUtils.positionRelativeTo(frame, this);
    }

    /**
     * Asks for the bookmark store's old and new master password and changes it. A refusal is
     * shown; the store keeps its password then.
     */
    public static void changeMasterPassword(Frame frame) {
        BookmarkStore store = BookmarkStore.getInstance();
        // The old-password field is shown only when the store already has a master password.
        ChangePasswordDialog dialog = new ChangePasswordDialog(frame, Messages.translate("Change the Master Password"),
                new String[] { Messages.translate("This screen allows you to enter"), Messages.translate("a new master password") },
                store.hasMasterPassword());
        dialog.setVisible(true);
        // The cancelled flag comes from ConfirmDialog and is read only after setVisible returns.
        if (!dialog.cancelled) {
            String refusal = change(store, dialog.oldPassword.getPassword(), dialog.newPassword.getPassword(),
                    dialog.confirmPassword.getPassword());
            if (refusal != null) {
                DialogUtils.showMessage(frame, refusal, Messages.translate("Error"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Asks for the key store's old and new password and changes it. A refusal is shown; the key
     * store keeps its password then.
     */
    public static void changeKeyStorePassword(Frame frame) {
        ChangePasswordDialog dialog = new ChangePasswordDialog(frame);
        dialog.setVisible(true);
        if (!dialog.cancelled) {
            DateFormats settings = DateFormats.getInstance();
            // The mismatch is tested first, so if both checks would fail, only the mismatch
            // message is shown.
            String refusal = !Arrays.equals(dialog.newPassword.getPassword(), dialog.confirmPassword.getPassword())
                    ? Messages.translate("The new password and its confirmation differ")
                    : !new String(dialog.oldPassword.getPassword()).equals(settings.keystorePassword)
                    ? Messages.translate("The old password is not correct") : null;
            if (refusal != null) {
                DialogUtils.showMessage(frame, refusal, Messages.translate("Error"), JOptionPane.ERROR_MESSAGE);
            } else {
                // The new password is stored only when both checks pass; on a refusal the settings
                // keep their old value.
                settings.keystorePassword = new String(dialog.newPassword.getPassword());
            }
        }
    }

    /** Changes the store's password; returns why the change is refused, or null when it is made. */
    static String change(BookmarkStore store, char[] oldPassword, char[] newPassword, char[] confirmPassword) {
        // Arrays.equals compares the characters, so two empty fields count as equal and pass this
        // check.
        if (!Arrays.equals(newPassword, confirmPassword)) {
            return Messages.translate("The new password and its confirmation differ");
        }
        try {
            // A false result from the store means the old password did not match, and nothing is
            // changed.
            if (!store.changePassword(new String(oldPassword), new String(newPassword))) {
                return Messages.translate("The old password is not correct");
            }
        } catch (GeneralSecurityException e) {
            // The exception's message itself becomes the refusal text shown to the user.
            return e.getMessage();
        }
        return null;
    }

}
