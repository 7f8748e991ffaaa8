/*
 * Creates a folder on the server through a session locked on the new folder's parent, then updates
 * the parent's cached listing and refreshes the view. When the panel's folder differs from the
 * session's home path, the session moves there first. Permissions come from the site when authType
 * is 4, are copied from the parent when it is 2, and stay null otherwise; the template supplies
 * only the name. The session is unlocked, the cursor reset and the file table focused again in
 * finally.
 */
package unnamed;

final class MakeDirectoryTask implements Runnable
{
   private RemoteFile account;
   private FileFilter2 template;
   private FileBrowserModel model;

   MakeDirectoryTask(FileBrowserModel model, RemoteFile account, FileFilter2 template)
   {
      this.model = model;
      this.account = account;
      this.template = template;
   }

   @Override
   public final void run()
   {
      model.panel.setCursor(AppContext.hourglassCursor);
      boolean success = false;
      CloudFrontClient sess = model.lockSession(account.getParent(), model.panel);

      try
      {
         // A taken session slot ends the task without a message; finally still resets the cursor
         // and focus.
         if (sess == null)
         {
            return;
         }

         if (model.panel.currentAccount != null && !model.panel.currentAccount.getPath().equals(sess.homePath))
         {
            sess.setDirectory(model.panel.currentAccount.getPath());
            sess.refresh();
         }
         FileProperties fp = null;

         CacheMeta site = account.getMeta();
         if (site.authType == 4)
         {
            fp = site.getPermissions();
         }
         else if (site.authType == 2)
         {
            fp = sess.getProperties(account.getParent()); // inherit current mode
         }

         FileFilter2 filter = new FileFilter2();

         if (template != null)
         {
            filter.name = template.name;
         }

         filter.properties = fp;

         if (sess.createDirectory(account, filter))
         {
            success = true;

            model.panel.fileTable.clearSelection();

            RemoteFile created = account;

            FileEntry parent = created.getParent();
            CacheEntry entry = ListingCache.getInstance().lookup(parent);
            if (entry != null)
            {
               // The cached parent listing is updated only when it is present, and lastAccount is
               // set only in that case.
               entry.update(created);
               model.panel.lastAccount = created;
            }
         }
         else
         {
            sess.reportError(new ServiceException("Failed to create the directory"));
         }

         if (success)
         {
            // Unlocked before the refresh so the listing thread can lock the session; the unlock
            // in finally then only logs.
            model.unlockSession();
            model.refresh(false);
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
         model.panel.fileTable.requestFocus();
      }
   }
}
