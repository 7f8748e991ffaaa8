/*
 * Starts stubs/S3Stub.java as a separate Java process on a free loopback port, registers an S3
 * site for it in the shared AppContext, and creates a /dialogs bucket holding a.txt and b.txt.
 * Each test then drives a bucket dialog, task or table model and reads the result back through the
 * same CloudFrontClient. Most tasks are run by calling run directly on the test thread, so their
 * effect is complete before the check. The static helpers poll for a condition, find buttons or
 * components by walking the Swing tree, and answer a showing JOptionPane. Tests that open real
 * dialogs skip themselves when headless.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The S3 bucket dialogs of the desktop (G13) against stubs/S3Stub.java: what each saves reads back. */
class BucketDialogsTest {
	@TempDir
	static File dir;
	/**
	 * The stub's process, destroyed in stop after the client is closed.
	 */
	static Process stub;
	static CacheMeta site;
	static RemoteFile bucket;
	static CloudFrontClient client;

	@BeforeAll
	static void start() throws Exception {
		// Binding port 0 lets the system pick a free port; the socket is closed at once so the
		// stub can bind that port.
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Runs the stub as a single-file source program with the same JDK that runs the tests; its
		// output and errors both go to stub.log.
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		stub = new ProcessBuilder(java, "stubs/S3Stub.java", String.valueOf(port), new File(dir, "s3").getPath())
				.redirectErrorStream(true).redirectOutput(new File(dir, "stub.log")).start();
		String host = InetAddress.getLoopbackAddress().getHostAddress();
		// A successful connection shows the stub is listening; await gives up after about 20
		// seconds.
		await(() -> {
			try (Socket s = new Socket(host, port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		}, "S3Stub listens");
		site = new CacheMeta();
		site.siteId = "dialogs";
		site.setProtocol("s3");
		site.setHost(host);
		site.setPort(port);
		site.setUsername("access");
		site.setPassword("secret");
		// The site, and a QueueView with its model, are placed in the shared AppContext before any
		// pane or task is created.
		AppContext.getInstance().sites.put(site.siteId, site);
		QueueView view = new QueueView();
		AppContext.getInstance().queueView = view;
		AppContext.getInstance().queueModel = view.model;
		client = CloudFrontClient.connect(site);
		bucket = RemoteFile.create(site, "/dialogs");
		// Typed as a directory before createDirectory makes it on the stub.
		bucket.setType(RemoteFile.TYPE_DIRECTORY);
		client.createDirectory(bucket, new FileFilter2());
		// Each file holds "text of " plus its name, e.g. "text of b.txt", which the batch download
		// test reads back.
		for (String name : new String[] { "a.txt", "b.txt" }) {
			File f = new File(dir, name);
			Files.writeString(f.toPath(), "text of " + name);
			client.upload(FileEntry.fromFile(f), RemoteFile.create(site, "/dialogs/" + name), true, 0);
		}
	}

	@AfterAll
	static void stop() {
		client.close();
		stub.destroy();
	}

	/**
	 * Polls up to 400 times at 50 ms, about 20 seconds, and stops as soon as the condition holds.
	 * It then evaluates the condition once more, so a timeout fails with the given message.
	 */
	static void await(BooleanSupplier condition, String what) throws Exception {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean(), what);
	}

	/**
	 * Opens a BucketSource on /dialogs and waits until it is connected, has listed at least one
	 * entry and its session is unlocked, so each test starts from a finished listing.
	 */
	static BucketSource pane() throws Exception {
		BucketSource pane = new BucketSource(null);
		pane.openRemote(RemoteFile.create(site, "/dialogs"), false);
		await(() -> pane.isConnected() && pane.browserModel.getSize() > 0 && !pane.browserModel.isSessionLocked(), "listed");
		return pane;
	}

	@Test
	void bucketLoggingGoesOnAndOffThroughTheRemotePane() throws Exception {
		BucketSource pane = pane();
		client.createDirectory(RemoteFile.create(site, "/dialogs-logs"), new FileFilter2());
		// Turns logging on with the target bucket given by its host name and a prefix; the
		// read-back short name is the host's first label, "dialogs-logs".
		new BucketLoggingSetTask(pane.browserModel, "dialogs", new LoggingConfig("dialogs-logs.s3.amazonaws.com", "access/"), true).run();
		LoggingConfig read = client.getBucketLogging("dialogs");
		assertEquals("dialogs-logs", read.getShortBucketName());
		assertEquals("access/", read.getPrefix());
		// A null config with false turns logging off, after which the bucket reports no logging at
		// all.
		new BucketLoggingSetTask(pane.browserModel, "dialogs", null, false).run();
		assertNull(client.getBucketLogging("dialogs"));
	}

	@Test
	void metadataAndStorageClassAreReplacedAndReadBack() throws Exception {
		BucketSource pane = pane();
		RemoteFile file = RemoteFile.create(site, "/dialogs/a.txt");
		// Called with null headers, metadata returns the current headers; a freshly uploaded
		// object's storage class is STANDARD.
		Map<String, String> headers = BucketActions.metadata(pane, file, null);
		assertEquals("STANDARD", headers.get("x-amz-storage-class"));
		// The storage class is written in its encoded display form; the stub answers with
		// REDUCED_REDUNDANCY, which decodes back to "Reduced Redundancy".
		headers.put("x-amz-storage-class", NameFormat.encode("Reduced Redundancy"));
		headers.put("x-amz-meta-owner", "ops");
		Map<String, String> read = BucketActions.metadata(pane, file, headers);
		assertEquals("REDUCED_REDUNDANCY", read.get("x-amz-storage-class"));
		assertEquals("ops", read.get("x-amz-meta-owner"));
		assertEquals("Reduced Redundancy", NameFormat.decode(read.get("x-amz-storage-class")));
	}

	@Test
	void invalidRuleOrSignedUrlPolicyIsRefused() {
		// check returns null when the input is accepted and otherwise the message to show. The
		// second and third arguments each take days or a yyyy-MM-dd date. For example, "10" then
		// "30" is refused because expiring after 10 days comes before a transition at 30.
		assertNull(RuleEditorDialog.check("rule-1", "30", "10"));
		assertNull(RuleEditorDialog.check("rule-2", "2031-01-31", ""));
		assertEquals("ID cannot be empty", RuleEditorDialog.check(" ", "30", ""));
		assertEquals("A rule needs an expiration or a transition", RuleEditorDialog.check("r", "", ""));
		assertEquals("Give a number of days above 0 or a date as yyyy-MM-dd", RuleEditorDialog.check("r", "0", ""));
		assertEquals("Give a number of days above 0 or a date as yyyy-MM-dd", RuleEditorDialog.check("r", "", "2031-02-30"));
		assertEquals("Objects must expire after their transition", RuleEditorDialog.check("r", "10", "30"));

		// Accepted here: the true flag allows the wildcard resource, and the start is before the
		// expiry. A false flag with a wildcard, a start after the expiry, or an address with an
		// octet of 300 each return their message.
		assertNull(PolicyEditDialog.check("p", true, "https://d1.example/*", "2031-01-31 12:00", "2031-01-01 00:00", "10.0.0.0/8"));
		assertEquals("A canned policy cannot use wildcards", PolicyEditDialog.check("p", false, "https://d1.example/*", "2031-01-31 12:00", "", ""));
		assertEquals("The policy must start before it expires", PolicyEditDialog.check("p", true, "https://d1.example/a", "2031-01-01 00:00", "2031-02-01 00:00", ""));
		assertEquals("Give the IP range as a.b.c.d/n", PolicyEditDialog.check("p", true, "https://d1.example/a", "2031-01-01 00:00", "", "10.0.0.300/8"));
	}

	@Test
	void signedUrlPoliciesAreWrittenAndImported() throws Exception {
		// One policy is stored to an XML file and imported into a second model; importing a file
		// that does not exist returns false.
		PolicyTableModel model = new PolicyTableModel();
		Policy p = PolicyFactory.create();
		p.name = "downloads";
		p.resource = "https://d1.example/file.zip";
		p.expires = PolicyEditDialog.parseDate("2031-01-31 12:00");
		model.store.add(p);
		File file = new File(dir, "policies.xml");
		// The import of the same file below reads back the policy that setFile left there,
		// including its exact expiry.
		model.setFile(FileEntry.of(file));
		PolicyTableModel read = new PolicyTableModel();
		assertTrue(read.importFile(FileEntry.of(file)));
		assertEquals("downloads", read.getValueAt(0, 0));
		assertEquals(p.expires, read.getPolicy(0).expires);
		assertFalse(read.importFile(FileEntry.of(new File(dir, "none.xml"))));
	}

	// The dialogs themselves need a display (run under Xvfb); they are skipped when headless.

	@Test
	void lifecycleRulesSaveReadBackAndAnEmptySetRemovesThem() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		LifecycleRulesDialog dialog = new LifecycleRulesDialog(null, null, bucket);
		LifecycleRuleSet rules = dialog.model.ruleSet;
		// One enabled rule for the prefix logs/ that expires after 30 days; Expiration is an inner
		// class of the rule set, hence rules.new.
		rules.addRule("rule-1", "logs/", Boolean.TRUE).setAction(rules.new Expiration(30));
		// run is called on the test thread, so the save has finished before the rules are read
		// back.
		new SaveTask(dialog, bucket, rules).run();
		LifecycleRuleSet read = client.getLifecycleRules(bucket);
		assertEquals("logs/", read.rules.get(0).getPrefix());
		assertEquals(30, read.rules.get(0).getExpiration().getDays());

		// A new dialog loads the stored rules on its own, hence the wait for its single row.
		// Removing that row and saving the empty set leaves the bucket with no rules at all.
		LifecycleRulesDialog again = new LifecycleRulesDialog(null, null, bucket);
		await(() -> again.model.getRowCount() == 1, "the dialog loads the stored rule");
		again.model.removeRow(0);
		new SaveTask(again, bucket, again.model.ruleSet).run();
		assertNull(client.getLifecycleRules(bucket));
	}

	@Test
	void lifecycleRulesOfASiteThatCannotBeReachedEndTheirProgress() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// A site whose port has nothing listening, so the dialog's load fails.
		CacheMeta gone = new CacheMeta();
		gone.setProtocol("s3");
		gone.setHost(site.getHost());
		gone.setPort(DesktopStartTest.closedPort());
		gone.setUsername("access");
		gone.setPassword("secret");
		LifecycleRulesDialog dialog = new LifecycleRulesDialog(null, null, RemoteFile.create(gone, "/dialogs"));
		Window[] progress = new Window[1];
		// Passes once a progress dialog owned by this dialog is showing a Close button; the
		// one-element array carries the window out of the lambda.
		await(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof ProgressDialog && w.getOwner() == dialog && w.isShowing()
						&& button((ProgressDialog) w, Messages.translate("Close")) != null) {
					progress[0] = w;
				}
			}
			return progress[0] != null;
		}, "the progress shows the failure");
		progress[0].dispose();
		dialog.dispose();
	}

	@Test
	void bucketPolicySavesRefusesMalformedTextAndDeletesWhenEmpty() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		BucketPolicyDialog dialog = new BucketPolicyDialog(null, "dialogs", null, bucket, null);
		// An empty but well-formed policy; comparisons go through JsonFormatter so that formatting
		// differences do not matter.
		String policy = "{\"Version\":\"2012-10-17\",\"Statement\":[]}";
		dialog.policyEditor.setText(policy);
		dialog.new SaveTask(dialog).run();
		assertEquals(JsonFormatter.format(policy), JsonFormatter.format(client.getPolicy("dialogs")));

		// Text that is not JSON: the save leaves the stored policy as it was, and JsonFormatter
		// itself throws IOException on the same text.
		dialog.policyEditor.setText("Version: 2012");
		dialog.new SaveTask(dialog).run();
		assertEquals(JsonFormatter.format(policy), JsonFormatter.format(client.getPolicy("dialogs")));
		assertThrows(java.io.IOException.class, () -> JsonFormatter.format("Version: 2012"));

		// Blank text leads to a confirmation before deleting, so the save runs on its own thread
		// while answer picks Yes; join waits at most 20 seconds.
		dialog.policyEditor.setText(" ");
		Thread save = new Thread(dialog.new SaveTask(dialog));
		save.start();
		answer(JOptionPane.YES_OPTION);
		save.join(20000);
		assertNull(client.getPolicy("dialogs"));
	}

	@Test
	void websiteHostingTurnsOnAndOff() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		StaticWebsiteDialog dialog = new StaticWebsiteDialog(null, null, bucket);
		new WebsiteConfigSetTask(dialog, bucket, new WebsiteConfig("index.html", "missing.html")).run();
		assertEquals("missing.html", client.getWebsiteConfig(bucket).errorDocument);
		// A fresh dialog loads the configuration by itself, hence the wait on its radio button and
		// index field.
		StaticWebsiteDialog shown = new StaticWebsiteDialog(null, null, bucket);
		await(() -> shown.enableRadio.isSelected() && "index.html".equals(shown.indexDocField.getText()), "the dialog shows hosting on");
		new WebsiteConfigClearTask(shown, bucket).run();
		// Once hosting is cleared, reading the configuration throws a ServiceException whose
		// HttpFailure cause carries status 404.
		ServiceException none = assertThrows(ServiceException.class, () -> client.getWebsiteConfig(bucket));
		assertEquals(404, ((HttpFailure) none.getCause()).statusCode);
	}

	@Test
	void batchDownloadLandsItsFiles() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		File target = new File(dir, "batch");
		target.mkdirs();
		AddBatchDownloadDialog dialog = new AddBatchDownloadDialog(null);
		dialog.site = site;
		dialog.urlsArea.setText("/dialogs/a.txt\n\ns3://" + site.getHost() + "/dialogs/b.txt\n");
		dialog.destinationField.setText(target.getPath());
		// OK is clicked on the event thread; the downloads finish later, so the test polls for
		// both files.
		SwingUtilities.invokeAndWait(() -> button(dialog, Messages.translate("ok")).doClick());
		await(() -> new File(target, "a.txt").length() > 0 && new File(target, "b.txt").length() > 0, "both files land");
		assertEquals("text of b.txt", Files.readString(new File(target, "b.txt").toPath()));
	}

	@Test
	void restoreDialogQueuesTheRestoreOfAGlacierObject() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		RemoteFile file = RemoteFile.create(site, "/dialogs/b.txt");
		Map<String, String> headers = client.getMetadata(file);
		// Setting the storage class to GLACIER through the metadata is what makes b.txt need a
		// restore.
		headers.put("x-amz-storage-class", "GLACIER");
		client.setMetadata(file, headers);
		SearchResultsModel results = new SearchResultsModel();
		results.add(file);
		RestoreGlacierDialog dialog = new RestoreGlacierDialog(null, results, bucket, bucket, null, null, new SyncOptions2());
		// Picks the second tier before queueing, then waits for the first queued item to reach
		// state 3; the stub's session must then hold a restore state for the key.
		dialog.tierCombo.setSelectedIndex(1);
		dialog.queueRestores();
		GlacierRestoreOptions item = dialog.queued.get(0);
		await(() -> item.state == 3, "the restore completes through the queue");
		assertNotNull(((S3Session) client.client).getRestoreState(file.getPath()));
	}

	@Test
	void apiSettingsChangeTheSiteOnlyOnOk() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		CacheMeta api = new CacheMeta();
		api.virtualPath = "docs";
		// Runs once with Cancel and once with OK, each on a new dialog. edit is run on its own
		// thread so the test can tick the box and click while it waits; its result comes back
		// through a one-element array.
		for (String press : new String[] { "Cancel", "OK" }) {
			ApiSettingsDialog dialog = new ApiSettingsDialog((java.awt.Frame) null);
			boolean[] changed = new boolean[1];
			Thread edit = new Thread(() -> changed[0] = dialog.edit(api));
			edit.start();
			await(dialog::isShowing, "the dialog shows");
			SwingUtilities.invokeAndWait(() -> {
				dialog.devPayCheckBox.setSelected(true);
				button(dialog.getContentPane(), press).doClick();
			});
			edit.join(20000);
			// Only OK returns true and sets devPay; Cancel leaves the site unchanged even though
			// the box was ticked.
			assertEquals(press.equals("OK"), changed[0], press);
			assertEquals(press.equals("OK"), api.devPay, press);
		}
	}

	/** Answers the option pane that is showing. */
	static void answer(int option) throws Exception {
		// Polls every showing window for a JOptionPane inside it, then sets the option as the
		// pane's value on the event thread, which closes it as a button press would.
		JOptionPane[] found = new JOptionPane[1];
		await(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && find(w, JOptionPane.class) != null) {
					found[0] = find(w, JOptionPane.class);
					return true;
				}
			}
			return false;
		}, "an option pane");
		SwingUtilities.invokeAndWait(() -> found[0].setValue(Integer.valueOf(option)));
	}

	/**
	 * Depth-first search for the first AbstractButton whose text equals text exactly; returns null
	 * when there is none.
	 */
	static AbstractButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
				return (AbstractButton) child;
			}
			if (child instanceof Container && button((Container) child, text) != null) {
				return button((Container) child, text);
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				return (T) child;
			}
			if (child instanceof Container && find((Container) child, type) != null) {
				return find((Container) child, type);
			}
		}
		return null;
	}
}
