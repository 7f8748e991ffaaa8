/*
 * Reads a bucket's policy text on a background thread, then opens the policy editor dialog
 * modally. The session is held only around the read and released in finally, before the dialog is
 * built on the event thread through callOnEdt. A failed lock is written to the console and the
 * log. A failed read is shown in a warning dialog, and no editor opens.
 */
package unnamed;

import java.util.concurrent.Callable;

import javax.swing.JOptionPane;

final class BucketPolicyShowTask implements Runnable
{
   final RemoteFile account;
   final String bucketName;
   final FileBrowserModel model;
   BucketPolicyShowTask(final FileBrowserModel model, RemoteFile account, String bucketName)
   {
      this.model = model;
      this.account = account;
      this.bucketName = bucketName;
   }

   @Override
   public final void run()
   {
      final BucketPolicyDialog dialog;
      final String policyText;

      CloudFrontClient session = model.lockSession(account, model.panel);

      if (session == null)
      {
         String error = "Failed to get a session connection to retrieve bucket policy";
         AppContext.getInstance().getConsole(null).error(error);
         FileBrowserModel.log.warn(error);
         model.panel.setCursor(AppContext.normalCursor);
         return;
      }

      // The busy cursor is set only once the lock has succeeded, so the failed-lock path above
      // only has to reset it.
      try
      {
         model.panel.setCursor(AppContext.hourglassCursor);
         policyText = session.getPolicy(bucketName);
      }
      catch (Exception e)
      {
         DialogUtils.showMessage(AppContext.getInstance().mainFrame, e.getMessage(), Messages.translate("Error"), JOptionPane.WARNING_MESSAGE);
         return;
      }
      finally
      {
         model.unlockSession();
         model.panel.setCursor(AppContext.normalCursor);
      }

      // policyText is assigned only when getPolicy returns, so the editor is built only after a
      // successful read.
      dialog = DialogUtils.callOnEdt(new Callable()
      {
         @Override
         public final Object call() throws Exception
         {
            return new BucketPolicyDialog(AppContext.getInstance().mainFrame, bucketName,
               policyText, account, model.panel);
         }
      });

      DialogUtils.showModal(dialog, AppContext.getInstance().mainFrame);
   }
}
