/*
 * Fetches the server's raw directory text for a folder through a locked session and writes it,
 * under a header naming the folder, to the log and the session's console. The home folder is
 * requested with a null path and any other folder by its path. Errors go only to the console, and
 * the session and cursor are restored in finally.
 */
package unnamed;

final class RawListingTask implements Runnable
{
   private RemoteFile account;
   private FileBrowserModel model;

   RawListingTask(FileBrowserModel model, RemoteFile account)
   {
      this.model = model;
      this.account = account;
   }

   @Override
   public final void run()
   {
      model.panel.setCursor(AppContext.hourglassCursor);

      CloudFrontClient sess = model.lockSession(account, model.panel);
      if (sess == null)
      {
         model.panel.setCursor(AppContext.normalCursor);
         return;
      }

      try
      {
         String rawListing;
         if (account.getPath().equals(sess.homePath))
         {
            rawListing = sess.getRawListing(null);
         }
         else
         {
            rawListing = sess.getRawListing(account.getPath());
         }

         String msg = "Raw Directory Content for \"" + account.toString() + "\"" +
            System.getProperty("line.separator") + rawListing;
         FileBrowserModel.log.info(msg);

         if (sess.console != null)
         {
            sess.console.info(msg);
         }
      }
      catch (Exception ex)
      {
         if (sess.console != null)
         {
            sess.console.error(ex.getMessage());
         }
         return;
      }
      finally
      {
         model.panel.setCursor(AppContext.normalCursor);
         model.unlockSession();
      }
      return;
   }
}
