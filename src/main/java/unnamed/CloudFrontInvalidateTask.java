/*
 * Lists the CloudFront distributions for the first account in the list, lets the user choose which
 * to invalidate, then runs an InvalidateOperation over the whole list behind a progress dialog.
 * The session is held only for the listing and freed in finally before any dialog appears. A
 * listing failure shows an error and leaves distributions null, so nothing more happens. A single
 * distribution is used without asking. With several, they are shown in a table with every row
 * preselected, and only the rows still selected when the user confirms are used.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

final class CloudFrontInvalidateTask implements Runnable
{
   private List accounts;
   final FileBrowserModel model;
   CloudFrontInvalidateTask(final FileBrowserModel model, List list)
   {
      this.model = model;
      accounts = list;
   }

   @Override
   public final void run()
   {
      final ProgressDialog dialog;

      Distribution[] distributions = null;

      model.panel.setCursor(AppContext.hourglassCursor);

      // The list must hold at least one entry, or get(0) throws; only this first entry is used to
      // open the session and list distributions.
      RemoteFile path = (RemoteFile)accounts.get(0);

      CloudFrontClient sess = model.lockSession(path, model.panel);

      try
      {
         if (sess != null)
         {
            distributions = sess.listDistributions(false, path);
         }
      }
      catch (ServiceException ex1)  {
         String err = Messages.translate("Failed to list distribution");
         DialogUtils.showMessage(AppContext.getInstance().mainFrame, err
            + ": " + ex1.getMessage(), Messages.translate("Error"), JOptionPane.ERROR_MESSAGE);
      } catch (IOException ex1)  {
         String err = Messages.translate("Failed to list distribution");
         DialogUtils.showMessage(AppContext.getInstance().mainFrame, err
            + ": " + ex1.getMessage(), Messages.translate("Error"), JOptionPane.ERROR_MESSAGE);
      }
      finally
      {
         model.unlockSession();
         model.panel.setCursor(AppContext.normalCursor);
      }




      // distributions is still null when the lock or the listing failed, and an empty array also
      // ends the task without a message.
      if ((distributions != null) && (distributions.length > 0))
      {

         Distribution[] selected = null;
         if (distributions.length > 1)
         {
            DistributionTableModel tableModel = new DistributionTableModel();
            tableModel.setDistributions(Arrays.asList(distributions));
            JTable table = new JTable(tableModel);
            JScrollPane distributionScrollPane = new JScrollPane();
            distributionScrollPane.setViewportView(table);
            distributionScrollPane.getViewport().setBackground(Settings.getInstance().getBackgroundColor());
            table.setBackground(Settings.getInstance().getBackgroundColor());
            distributionScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

            JPanel selectionPanel = new JPanel(new BorderLayout());
            selectionPanel.add(distributionScrollPane, BorderLayout.CENTER);
            selectionPanel.setPreferredSize(new Dimension(400, 100));
            DistributionCellRenderer renderer = new DistributionCellRenderer();
            // Every column shares the one renderer and takes its width from
            // DistributionListDialog's array, so that array needs at least getColumnCount()
            // entries.
            for (int c = 0; c < tableModel.getColumnCount(); c++)
            {
               table.setDefaultRenderer(tableModel.getColumnClass(c), renderer);
               TableColumn column = table.getColumnModel().getColumn(c);
               column.setPreferredWidth(DistributionListDialog.DISTRIBUTION_TABLE_COLUMN_WIDTHS[c]);
            }
            // Every row starts selected, so confirming without changes invalidates all
            // distributions.
            table.setRowSelectionInterval(0, tableModel.getRowCount() - 1);

            final int answer = DialogUtils.chooseOptionByType(AppContext.getInstance().mainFrame, selectionPanel, Messages.translate("Please select CloudFront distribution(s)"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            // OK_OPTION and YES_OPTION are both 0 in JOptionPane, so the first button confirms;
            // any other answer leaves selected null and skips the invalidation.
            if (answer == JOptionPane.OK_OPTION)
            {
               final int[] indices = table.getSelectedRows();
               selected = new Distribution[indices.length];
               for (int i = 0; i < indices.length; ++i)
               {
                  selected[i] = distributions[indices[i]];
               }
            }
         }
         else
         {
            // Auto-select the only distribution
            selected = distributions;
         }

         // An empty array also ends here, which happens when the user deselects every row and then
         // confirms.
         if ((selected != null) && (selected.length > 0))
         {
            // The progress dialog is an inner instance of the model, built and made visible on the
            // event thread.
            dialog = DialogUtils.callOnEdt(new Callable()
            {
               @Override
               public final Object call() throws Exception
               {
                  FileBrowserModel.CloudFrontInvalidateDialog progress = model.new CloudFrontInvalidateDialog();
                  progress.setVisible(true);
                  return progress;
               }
            });

            ArchiveSearchRunner.start(model.panel, accounts, new InvalidateOperation(Arrays.asList(selected)), (ProgressDialog)dialog, true);
         }
      }
   }
}
