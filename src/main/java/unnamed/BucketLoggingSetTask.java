/*
 * Switches access logging of a bucket on or off on a background thread, with a busy cursor while
 * it works. It does nothing when the panel or its current account is missing, or when another task
 * holds the model's single session slot. Whether the call succeeds or fails, the session is
 * unlocked and the cursor reset in the finally block.
 */
package unnamed;

import java.io.IOException;

final class BucketLoggingSetTask implements Runnable
{
   private String bucketName;
   private LoggingConfig loggingConfig;
   private boolean enabled;
   private FileBrowserModel model;

   BucketLoggingSetTask(FileBrowserModel model, String bucketName, LoggingConfig loggingConfig, boolean enabled)
   {
      this.model = model;
      this.bucketName = bucketName;
      this.loggingConfig = loggingConfig;
      this.enabled = enabled;
   }

   @Override
   public final void run()
   {
      if ((model.panel == null) || (model.panel.currentAccount == null))
      {
         return;
      }
      model.panel.setCursor(AppContext.hourglassCursor);

      // Returns null without waiting when another thread already holds the session.
      CloudFrontClient session = model.lockSession((RemoteFile)model.panel.currentAccount, model.panel);
      if (session == null)
      {
         FileBrowserModel.log.warn("Failed to get session in set bucket logging status");
         model.panel.setCursor(AppContext.normalCursor);
         return;
      }

      try
      {
         session.setBucketLogging(this.bucketName, this.loggingConfig, this.enabled);
      }
      catch (ServiceException ex)
      {
         // A failed call ends the task with no message; the finally block below still unlocks the
         // session and resets the cursor.
         return;
      }
      catch (IOException ex)
      {
         return;
      }
      finally
      {
         model.unlockSession();
         model.panel.setCursor(AppContext.normalCursor);
      }
   }
}
