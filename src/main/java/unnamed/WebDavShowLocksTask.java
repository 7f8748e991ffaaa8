/*
 * Takes the single selected table row and, for a WebDAV site, locks the session and asks the
 * WebDAV client to show that file's locks. No selection (-1), row 0, a null row or any other
 * protocol ends the task before the session is touched. A failure is passed to showError, and the
 * session and cursor are restored in finally.
 */
package unnamed;

import java.io.IOException;

/**
 * Shows the WebDAV locks of the selected row when its site.protocol is 6 or 7.
 */
final class WebDavShowLocksTask implements Runnable
{
      private FileBrowserModel model;

      WebDavShowLocksTask(FileBrowserModel model)
      {
         this.model = model;
      }

      @Override
      public final void run()
      {
         // getSelectedRow returns -1 with no selection, so the check below covers that case
         // together with row 0.
         int selected = model.panel.fileTable.getSelectedRow();

         if (selected <= 0)
         {
            return;
         }
         RemoteFile file = (RemoteFile)model.panel.fileTable.getValueAt(selected, 0);

         if (file == null)
         {
            return;
         }

         CacheMeta site = file.getMeta();

         if ((site.protocol != Protocols.WEBDAV) && (site.protocol != Protocols.WEBDAV_HTTPS))
         {
            return;
         }

         CloudFrontClient sess = model.lockSession(file, model.panel);
         if (sess == null)
         {
            return;
         }

         model.panel.setCursor(AppContext.hourglassCursor);
         try
         {
            // The cast holds because of the protocol check above.
            WebDavClient client = (WebDavClient)sess.client;
            client.showLocks(file.getPath());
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
      }
}
