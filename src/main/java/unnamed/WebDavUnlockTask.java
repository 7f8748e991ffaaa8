package unnamed;

import java.io.IOException;

/**
 * Unlocks the selected rows over WebDAV when site.protocol is 6 or 7. Each row's getKey value is sent
 * as its lock token. Null rows are skipped.
 */
final class WebDavUnlockTask implements Runnable
{
      private FileBrowserModel model;

      WebDavUnlockTask(FileBrowserModel model)
      {
         this.model = model;
      }

      @Override
      public final void run()
      {
         int[] selected = model.panel.fileTable.getSelectedRows();

         RemoteFile account = (RemoteFile)model.panel.currentAccount;

         if ((selected.length <= 0) || (account == null))
         {
            return;
         }

         CacheMeta site = account.getMeta();

         if ((site.protocol != Protocols.WEBDAV) && (site.protocol != Protocols.WEBDAV_HTTPS))
         {
            return;
         }

         CloudFrontClient sess = model.lockSession(account, model.panel);
         if (sess == null)
         {
            return;
         }

         model.panel.setCursor(AppContext.hourglassCursor);
         // The first failure is shown in the console and ends the loop, and the remaining rows stay
         // locked. The session and cursor are restored on every path.
         try
         {
            for (int i = 0; i < selected.length; i++)
            {
               int index = selected[i];
               if (index <= 0)
               {
                  continue;
               }

               FileEntry file = (RemoteFile)model.panel.fileTable.getValueAt(index, 0);

               if (file == null)
               {
                  continue;
               }

               String token = file.getKey();
               WebDavClient client = (WebDavClient)sess.client;
               client.unlock(file.getPath(), "-o" + token);
            }
         }
         catch (ServiceException ex)
         {
            model.showError(ex.getMessage());
            return;
         }
         catch (IOException ex1)
         {
            model.showError(ex1.getMessage());
            return;
         }
         finally
         {
            model.unlockSession();
            model.panel.setCursor(AppContext.normalCursor);
         }
         return;
      }
}
