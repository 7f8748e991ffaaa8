/*
 * Writes a lifecycle rule set back to a bucket on a worker thread while a progress dialog is
 * shown. On success it closes the owning LifecycleRulesDialog; on an IO or service error it leaves
 * that dialog open and shows the message in the progress details.
 */
package unnamed;

import java.io.IOException;

final class SaveTask implements Runnable {

  private RemoteFile bucket;
  private LifecycleRuleSet rules;
  private LifecycleRulesDialog dialog;

  SaveTask(final LifecycleRulesDialog dialog, final RemoteFile bucket,
      final LifecycleRuleSet rules) {
    this.dialog = dialog;
    this.bucket = bucket;
    this.rules = rules;
  }

  public final void run() {
    final ProgressDialog progress = new ProgressDialog(this.dialog, Messages
      .translate("List"), Messages.translate("Save"));
    progress.setDetailsVisible(false, true);
    DialogUtils.centerOnScreen(progress);
    progress.setVisible(true);
    final CloudFrontClient client = CloudFrontClient.forBucket(this.bucket, this.dialog.connection);
    if (client != null) {
      try {
        client.setLifecycleRules(this.bucket, rules);
        progress.finished(true);
        progress.finish();
        // Disposing the editor only after a successful write means a failure leaves the edited
        // rules in place to retry.
        this.dialog.dispose();
      } catch (final IOException e) {
        progress.appendLine(Messages.translate("Error") + ": " + e.getMessage());
        progress.finished(true);
        progress.setDetailsVisible(true, true);
      } catch (final ServiceException e) {
        progress.appendLine(Messages.translate("Error") + ": " + e.getMessage());
        progress.finished(true);
        progress.setDetailsVisible(true, true);
      } finally {
        client.setCallback(null);
        client.close();
      }
    }
  }
}
