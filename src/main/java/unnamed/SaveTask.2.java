package unnamed;

import java.awt.Window;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * Saves or deletes the bucket policy in the background.
 */
final class SaveTask implements Runnable {
    
    private BucketPolicyDialog dialog;
    
    SaveTask(BucketPolicyDialog dialog) {
        this.dialog = dialog;
    }
    
    /**
     * Shows a progress dialog, then either deletes the policy when the editor is blank (after a
     * yes/no prompt) or stores the trimmed text. The editor dialog is disposed after success and
     * also when deletion is declined. On a ServiceException or IOException it stays open and the
     * error goes into the progress details.
     */
    public void run() {
        ProgressDialog prg = new ProgressDialog(dialog, Messages.translate("Bucket Policy"), Messages.translate("Bucket Policy"));
        prg.setDetailsVisible(false, true);
        DialogUtils.centerOnScreen((Window) prg);
        prg.setVisible(true);
        CloudFrontClient c = CloudFrontClient.open(this.dialog.client, this.dialog.bucket);
        if(c != null) {
            try {
                if(this.dialog.policyEditor.getText().trim().equals("")) {
                    int choice = DialogUtils.chooseOption(dialog, Messages.translate("Do you want to delete the bucket policy?"),
                        Messages.translate("Delete"), JOptionPane.YES_NO_OPTION);
                    if(choice == JOptionPane.YES_OPTION) {
                        c.deletePolicy(this.dialog.bucketName);
                    }
                }
                else {
                    c.setPolicy(this.dialog.bucketName, this.dialog.policyEditor.getText().trim());
                }
                this.dialog.dispose();
            }
            catch(ServiceException e) {
                prg.appendLine(Messages.translate("Error") + ": " + e.getMessage());
                prg.finished(true);
                prg.setDetailsVisible(true, true);
            }
            catch(IOException e) {
                prg.appendLine(Messages.translate("Error") + ": " + e.getMessage());
                prg.finished(true);
                prg.setDetailsVisible(true, true);
            }
            finally {
                // The callback is cleared and the client closed on every outcome once it was
                // opened.
                c.setCallback((Callback) null);
                c.close();
            }
        }
    }
}
