/*
 * Removes a bucket's website configuration on a worker thread started by the website dialog's OK
 * button, showing a progress dialog owned by that dialog. On success it disposes the website
 * dialog. On an IOException or ServiceException it appends the message and reveals the progress
 * details, leaving the website dialog open. Once a client is opened, the finally block detaches
 * its callback and closes it.
 */
package unnamed;

import java.io.IOException;

final class WebsiteConfigClearTask implements Runnable {

	private StaticWebsiteDialog dialog;

	private RemoteFile bucket;

	WebsiteConfigClearTask(StaticWebsiteDialog dlg, RemoteFile bucket) {
		this.dialog = dlg;
		this.bucket = bucket;
	}

	public final void run() {
        ProgressDialog progressDialog = new ProgressDialog(dialog, Messages.translate("Set website configuration"), Messages.translate("Set website configuration"));
        progressDialog.setDetailsVisible(false, true);
        DialogUtils.centerOnScreen(progressDialog);
        progressDialog.setVisible(true);
        CloudFrontClient cf = CloudFrontClient.open(bucket, dialog.callback);
		if (cf != null) {
			try {
				cf.clearWebsiteConfig(bucket);
				progressDialog.finished(true);
				progressDialog.finish();
				this.dialog.dispose();
			} catch (IOException ioe) {
				progressDialog.appendLine(Messages.translate("Error") + ": " + ioe.getMessage());
				progressDialog.finished(true);
				progressDialog.setDetailsVisible(true, true);
			} catch (ServiceException e) {
				progressDialog.appendLine(Messages.translate("Error") + ": " + e.getMessage());
				progressDialog.finished(true);
				progressDialog.setDetailsVisible(true, true);
			} finally {
				cf.setCallback(null);
				cf.close();
			}
		}
		
	}

}
