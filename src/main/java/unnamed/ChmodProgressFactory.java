/*
 * Creates, shows and returns the CHMOD progress dialog with its details hidden; changePermissions
 * runs it through DialogUtils.callOnEdt so the dialog is built on the event thread.
 */
package unnamed;

import java.util.concurrent.Callable;

final class ChmodProgressFactory implements Callable
{
   private FileBrowserModel model;

   ChmodProgressFactory(FileBrowserModel model)
   {
      this.model = model;
   }

   @Override
   public final Object call() throws Exception
   {
      ProgressDialog prog = new ProgressDialog(AppContext.getInstance().mainFrame, "CHMOD", "CHMOD");
      prog.setDetailsVisible(false, true);
      prog.setVisible(true);
      return prog;
   }
}
