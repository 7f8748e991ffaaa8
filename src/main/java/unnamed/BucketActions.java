package unnamed;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The storage actions of a remote pane: the bucket's policy, lifecycle rules, static website and
 * access logging, an object's metadata, the restore of Glacier-class objects, plus a batch of
 * downloads and the stored signed-URL policies. The bucket is the selected one at the root of an
 * S3 or Google Storage site, else the one the pane's folder is in; the bucket and object actions
 * are enabled only on such sites.
 */
public final class BucketActions {
	private static final Log log = LogFactory.getLog(BucketActions.class);

	private BucketActions() {
	}

	/** The actions of the pane, for its pop-up menu. */
	public static List<Action> create(final BucketSource pane) {
		List<Action> actions = new ArrayList<Action>();
		actions.add(new StorageAction(pane, "Bucket Policy...") {
			void run(RemoteFile bucket) {
				pane.browserModel.showBucketPolicy(bucket, bucket.getName());
			}
		});
		actions.add(new StorageAction(pane, "Lifecycle Rules...") {
			void run(RemoteFile bucket) {
				DialogUtils.showModal(new LifecycleRulesDialog(AppContext.getInstance().mainFrame, pane, bucket),
						AppContext.getInstance().mainFrame);
			}
		});
		actions.add(new StorageAction(pane, "Static Website...") {
			void run(RemoteFile bucket) {
				DialogUtils.showModal(new StaticWebsiteDialog(AppContext.getInstance().mainFrame, pane, bucket),
						AppContext.getInstance().mainFrame);
			}
		});
		actions.add(new StorageAction(pane, "Bucket Logging...") {
			void run(RemoteFile bucket) {
				editLogging(pane, bucket);
			}
		});
		actions.add(new StorageAction(pane, "Metadata...") {
			void run(RemoteFile bucket) {
				RemoteFile file = selectedFile(pane);
				if (file != null) {
					editMetadata(pane, file);
				}
			}
		});
		actions.add(new StorageAction(pane, "Restore from Glacier...") {
			void run(RemoteFile bucket) {
				List files = new ArrayList(pane.getSelectedEntries());
				if (!files.isEmpty()) {
					FileBrowserModel.restoreGlacierObjects(pane, files, pane.currentAccount, pane.currentAccount, pane, pane);
				}
			}
		});
		actions.add(new StorageAction(pane, "Invalidate CloudFront...") {
			void run(RemoteFile bucket) {
				List files = new ArrayList(pane.getSelectedEntries());
				if (!files.isEmpty()) {
					pane.browserModel.invalidate(files);
				}
			}
		});
		actions.add(new AbstractAction(Messages.translate("Add Batch Download...")) {
			public void actionPerformed(ActionEvent e) {
				new AddBatchDownloadDialog(AppContext.getInstance().mainFrame).setVisible(true);
			}
		});
		actions.add(new AbstractAction(Messages.translate("Signed URL Policies...")) {
			public void actionPerformed(ActionEvent e) {
				new PoliciesDialog(AppContext.getInstance().mainFrame).setVisible(true);
			}
		});
		return actions;
	}

	/** Whether the pane shows an S3 or Google Storage site. */
	static boolean isStorage(BucketSource pane) {
		if (pane.currentAccount == null || !pane.isConnected()) {
			return false;
		}
		int protocol = pane.currentAccount.getMeta().protocol;
		return protocol == Protocols.S3 || protocol == Protocols.S3_HTTPS || protocol == Protocols.GS;
	}

	/** The selected bucket at the site's root, else the bucket of the pane's folder; null at the root with none selected. */
	static RemoteFile bucketOf(BucketSource pane) {
		String name = PathUtils.getBucketName(pane.currentAccount.getPath());
		if (name == null) {
			for (FileEntry e : pane.getSelectedEntries()) {
				if (e.isDirectory()) {
					name = e.getName();
					break;
				}
			}
		}
		if (name == null) {
			return null;
		}
		RemoteFile bucket = RemoteFile.create(pane.currentAccount.getMeta(), "/" + name);
		bucket.setType(RemoteFile.TYPE_DIRECTORY);
		return bucket;
	}

	/** The first selected file (not folder), or null with a message. */
	static RemoteFile selectedFile(BucketSource pane) {
		for (FileEntry e : pane.getSelectedEntries()) {
			if (!e.isDirectory() && e instanceof RemoteFile) {
				return (RemoteFile) e;
			}
		}
		DialogUtils.showMessage(pane, Messages.translate("Select a file"), Messages.translate("Metadata"), JOptionPane.INFORMATION_MESSAGE);
		return null;
	}

	/**
	 * Reads the buckets of the site and the bucket's logging, shows them in a LoggingOptionsPanel and
	 * on OK turns logging on into the chosen bucket and prefix, or off (BucketLoggingSetTask).
	 */
	static void editLogging(final BucketSource pane, final RemoteFile bucket) {
		FileBrowserModel.runInBackground(new Runnable() {
			public void run() {
				final List<String> buckets = new ArrayList<String>();
				LoggingConfig current = null;
				CloudFrontClient client = CloudFrontClient.open(bucket, pane);
				if (client == null) {
					pane.console.error(Messages.translate("Cannot connect"));
					return;
				}
				try {
					FileEntry[] all = client.list(RemoteFile.create(bucket.getMeta(), "/"));
					if (all != null) {
						for (FileEntry e : all) {
							buckets.add(e.getName());
						}
					}
					current = client.getBucketLogging(bucket.getName());
				} catch (Exception e) {
					pane.console.error(e.getMessage());
					return;
				} finally {
					client.setCallback(null);
					client.close();
				}
				final LoggingConfig shown = current;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						LoggingOptionsPanel panel = new LoggingOptionsPanel(bucket.getMeta(), Messages.translate("Log access to bucket")
								+ " " + bucket.getName(), buckets.toArray(new String[0]), bucket.getName());
						panel.setPreferredSize(panel.getPreferredSize());
						panel.setLogSettings(shown);
						while (JOptionPane.showConfirmDialog(AppContext.getInstance().mainFrame, panel, Messages.translate("Bucket Logging"),
								JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
							try {
								LoggingConfig config = panel.createLogSettings();
								pane.browserModel.setBucketLogging(bucket.getName(), config, panel.loggingCheckBox.isSelected());
								return;
							} catch (RuntimeException e) {
								DialogUtils.showMessage(pane, Messages.translate(e.getMessage()), Messages.translate("Error"), JOptionPane.WARNING_MESSAGE);
							}
						}
					}
				});
			}
		});
	}

	/**
	 * Reads the object's headers, lets KeyValueDialog add or change one of them (the storage class
	 * among them; an empty value removes the header), stores them and shows what the object then
	 * holds in the pane's console.
	 */
	static void editMetadata(final BucketSource pane, final RemoteFile file) {
		FileBrowserModel.runInBackground(new Runnable() {
			public void run() {
				final Map<String, String> headers = metadata(pane, file, null);
				if (headers == null) {
					return;
				}
				final String[] answer = new String[2];
				DialogUtils.invokeOnEdt(new Runnable() {
					public void run() {
						KeyValueDialog dialog = new KeyValueDialog((Dialog) null, Messages.translate("Metadata") + ": " + file.getName(),
								choices(headers, file.getMeta().protocol != Protocols.GS), true);
						answer[0] = dialog.key;
						answer[1] = dialog.value;
					}
				});
				if (answer[0] == null) {
					return;
				}
				if (answer[1].length() == 0) {
					headers.remove(answer[0]);
				} else {
					headers.put(answer[0], answer[1]);
				}
				metadata(pane, file, headers);
			}
		});
	}

	/** Stores headers when not null, then reads the object's headers back and writes them to the console. */
	static Map<String, String> metadata(BucketSource pane, RemoteFile file, Map<String, String> headers) {
		CloudFrontClient client = CloudFrontClient.open(file, pane);
		if (client == null) {
			pane.console.error(Messages.translate("Cannot connect"));
			return null;
		}
		try {
			if (headers != null) {
				client.setMetadata(file, headers);
			}
			Map<String, String> read = client.getMetadata(file);
			StringBuilder text = new StringBuilder(file.getPath());
			for (Map.Entry<String, String> e : read.entrySet()) {
				text.append("\n   ").append(e.getKey()).append(": ").append(e.getValue());
			}
			pane.console.info(text.toString());
			return read;
		} catch (Exception e) {
			log.error(file.getPath() + ": " + e.getMessage());
			pane.console.error(e.getMessage());
			return null;
		} finally {
			client.setCallback(null);
			client.close();
		}
	}

	/**
	 * KeyValueDialog's choices: each header the object has, with its value, and the usual headers
	 * it may get, each with a line of help and suggested values.
	 */
	static Map<String, String[]> choices(Map<String, String> headers, boolean s3) {
		Map<String, String[]> choices = new LinkedHashMap<String, String[]>();
		for (Map.Entry<String, String> e : headers.entrySet()) {
			String value = "x-amz-storage-class".equals(e.getKey()) ? NameFormat.decode(e.getValue()) : e.getValue();
			choices.put(e.getKey(), new String[] { Messages.translate("Current value") + ": " + value, value });
		}
		put(choices, "Content-Type", "The media type of the object", "text/plain", "text/html", "image/jpeg",
				"application/json", "application/octet-stream");
		put(choices, "Cache-Control", "How long browsers and proxies keep the object", "no-cache", "max-age=3600", "max-age=86400");
		put(choices, "Content-Disposition", "How a browser presents the object", "inline", "attachment");
		put(choices, "Content-Encoding", "The encoding of the object's bytes", "gzip");
		put(choices, "Content-Language", "The language of the object", "en");
		put(choices, "Expires", "When the object may no longer be cached", "");
		if (s3) {
			String[] classes = NameFormat.storageClassNames();
			String[] values = new String[classes.length + 1];
			values[0] = Messages.translate("The storage class of the object");
			System.arraycopy(classes, 0, values, 1, classes.length);
			if (choices.containsKey("x-amz-storage-class")) {
				values[0] = choices.get("x-amz-storage-class")[0];
			}
			choices.put("x-amz-storage-class", values);
		}
		put(choices, s3 ? "x-amz-meta-" : "x-goog-meta-", "User metadata: complete the name", "");
		return choices;
	}

	private static void put(Map<String, String[]> choices, String key, String help, String... values) {
		if (!choices.containsKey(key)) {
			String[] all = new String[values.length + 1];
			all[0] = Messages.translate(help);
			System.arraycopy(values, 0, all, 1, values.length);
			choices.put(key, all);
		}
	}

	/** An action on the pane's bucket, enabled only while the pane shows a storage site. */
	abstract static class StorageAction extends AbstractAction {
		final BucketSource pane;

		StorageAction(BucketSource pane, String name) {
			super(Messages.translate(name));
			this.pane = pane;
		}

		@Override
		public boolean isEnabled() {
			return super.isEnabled() && isStorage(pane);
		}

		public void actionPerformed(ActionEvent e) {
			RemoteFile bucket = bucketOf(pane);
			if (bucket == null) {
				DialogUtils.showMessage(pane, Messages.translate("Select a bucket"), getValue(NAME).toString(),
						JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			run(bucket);
		}

		abstract void run(RemoteFile bucket);
	}
}
