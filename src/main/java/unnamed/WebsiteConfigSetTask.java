/*
 * Applies a website configuration with the given index and error documents to a bucket, on a
 * worker thread started by the website dialog's OK button and under a progress dialog owned by
 * that dialog. Success disposes the website dialog. An IOException or ServiceException is appended
 * to the progress dialog with its details revealed, and the website dialog stays open for another
 * try. The finally block detaches the callback and closes any client that was opened.
 */
package unnamed;

import java.io.IOException;

final class WebsiteConfigSetTask implements Runnable {
		
	private RemoteFile bucket;

	private WebsiteConfig config;

	private StaticWebsiteDialog dialog;

	WebsiteConfigSetTask(StaticWebsiteDialog dlg, RemoteFile bucket, WebsiteConfig config) {
		this.dialog = dlg;
		this.bucket = bucket;
		this.config = config;
	}

	public final void run() {
        ProgressDialog progressDialog = new ProgressDialog(dialog, Messages.translate("Set website configuration"), Messages.translate("Set website configuration"));
        progressDialog.setDetailsVisible(false, true);
        DialogUtils.centerOnScreen(progressDialog);
        progressDialog.setVisible(true);
        CloudFrontClient cf = CloudFrontClient.open(bucket, dialog.callback);
		if (cf != null) {
			try {
				cf.setWebsiteConfig(bucket, config);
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
