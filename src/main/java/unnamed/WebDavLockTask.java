package unnamed;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Locks the selected rows over WebDAV, only when site.protocol is 6 or 7. The options dialog is shown
 * modally first, and nothing happens unless it is confirmed.
 */
final class WebDavLockTask implements Runnable
{
   private FileBrowserModel model;

   WebDavLockTask(FileBrowserModel model)
   {
      this.model = model;
   }

   @Override
   public final void run()
   {
      final ProcessOptionsDialog option;

      int[] selected = model.panel.fileTable.getSelectedRows();

      final RemoteFile account = (RemoteFile)model.panel.currentAccount;

      if ((selected.length <= 0) || (account == null))
      {
         return;
      }

      CacheMeta site = account.getMeta();

      if ((site.protocol != Protocols.WEBDAV) && (site.protocol != Protocols.WEBDAV_HTTPS))
      {
         return;
      }

      option = DialogUtils.callOnEdt(new Callable()
      {
         @Override
         public final Object call() throws Exception
         {
            return new ProcessOptionsDialog(AppContext.getInstance().mainFrame, account);
         }
      });

      DialogUtils.showModal(option, AppContext.getInstance().mainFrame);

      if (!option.confirmed)
      {
         return;
      }

      CloudFrontClient sess = model.lockSession(account, model.panel);
      if (sess == null)
      {
         return;
      }

      model.panel.setCursor(AppContext.hourglassCursor);

      // Any timeout that is not positive becomes 120 s, so 0 yields "-t120". The owner is omitted
      // (null) when it is null or empty.
      int timeout = option.timeout > 0 ? option.timeout : 2 * 60; // default timeout: 120s
      String timeoutArg = "-t" + timeout;
      String scopeArg = "-s" + option.scope;
      String ownerArg = null;
      if ((option.owner == null) || (option.owner.equals("")))
      {
         ownerArg = null;
      }
      else
      {
         ownerArg = "-o" + option.owner;
      }

      // The first ServiceException or IOException is shown in the console and ends the loop, and
      // the remaining rows are not processed. The session and cursor are restored on every path.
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

            if (file != null)
            {
               // The cast relies on the site type check above.
               WebDavClient client = (WebDavClient)sess.client;
               client.lock(file.getPath(), timeoutArg, scopeArg, ownerArg);
            }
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
