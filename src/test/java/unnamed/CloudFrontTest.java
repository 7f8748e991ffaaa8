/*
 * Runs stubs/S3Stub.java and stubs/CloudFrontStub.java as separate processes on free loopback
 * ports. It points CloudFrontService at the CloudFront stub through a system property and creates
 * a /media bucket on the S3 site. Tests drive CloudFrontClient and its service directly for
 * distributions, access identities and invalidations; with a display they also drive the
 * distribution, origin and cache behavior dialogs. twoOrigins supplies the shared distribution
 * config, and get reads the stub's answers as raw text. The property is cleared in stop so it does
 * not outlive this class.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JTextField;
import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CloudFront distributions (the desktop's G14) against stubs/CloudFrontStub.java, on an S3 site of stubs/S3Stub.java. */
class CloudFrontTest {
	@TempDir
	static File dir;

	/**
	 * Both stub processes, destroyed in stop.
	 */
	static Process s3, cloudFront;
	/**
	 * Base URL of the CloudFront stub, ending in a slash so that get can append the API path.
	 */
	static String endpoint;
	static RemoteFile bucket;

	@BeforeAll
	static void start() throws Exception {
		// Both ports are taken before either stub starts.
		int s3Port = freePort(), cfPort = freePort();
		// The S3 stub keeps its data under the class's temporary directory.
		s3 = stub(s3Port, "stubs/S3Stub.java", String.valueOf(s3Port), dir.getPath());
		cloudFront = stub(cfPort, "stubs/CloudFrontStub.java", String.valueOf(cfPort));
		endpoint = "http://" + host() + ":" + cfPort + "/";
		// Set before any client in this class is opened.
		System.setProperty(CloudFrontService.ENDPOINT_PROPERTY, endpoint);
		CacheMeta site = new CacheMeta();
		site.setProtocol("s3");
		site.setHost(host());
		site.setPort(s3Port);
		site.setUsername("access");
		site.setPassword("secret");
		bucket = RemoteFile.create(site, "/media");
		bucket.setType(RemoteFile.TYPE_DIRECTORY);
		CloudFrontClient c = CloudFrontClient.connect(site);
		c.createDirectory(bucket, new FileFilter2());
		c.close();
	}

	@AfterAll
	static void stop() {
		s3.destroy();
		cloudFront.destroy();
		System.clearProperty(CloudFrontService.ENDPOINT_PROPERTY);
	}

	/**
	 * Binding port 0 lets the system choose a free port, which is returned after the socket
	 * closes.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static String host() {
		return InetAddress.getLoopbackAddress().getHostAddress();
	}

	/**
	 * Prepends the running JDK's java launcher to args, starts it and logs to a file named after
	 * the source, e.g. S3Stub.java.log. It then tries to connect every 100 ms, up to 600 times or
	 * about a minute, and throws if the port never accepts.
	 */
	static Process stub(int port, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(args));
		command.add(0, Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		Process p = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(new File(dir, new File(args[0]).getName() + ".log")).start();
		for (int i = 0; i < 600; i++) {
			try (Socket s = new Socket(host(), port)) {
				return p;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException(args[0] + " did not start");
	}

	/** What DistributionDialog sends for the bucket: its S3 origin, a web server, and /images/* from the server. */
	static DistributionConfig twoOrigins() {
		Origin[] origins = { new S3Origin(OriginDialog.defaultOriginId(true, "media"), "media.s3.amazonaws.com", null),
				new CustomOrigin("Custom-www.example.com", "www.example.com", CustomOrigin.OriginProtocolPolicy.MATCH_VIEWER, 80, 443) };
		CacheBehavior images = new CacheBehavior();
		images.pathPattern = "/images/*";
		images.targetOriginId = "Custom-www.example.com";
		images.viewerPolicy = CacheBehavior.ViewerPolicy.HTTPS_ONLY;
		CacheBehavior all = new CacheBehavior();
		all.targetOriginId = origins[0].id;
		return new DistributionConfig(origins, null, new String[0], "media and images", true, null, "index.html", all,
				new CacheBehavior[] { images });
	}

	/**
	 * Linear search of the full listing by id; null when nothing matches, which the delete test
	 * uses to show the removal.
	 */
	static Distribution listed(CloudFrontClient client, String id) throws Exception {
		for (Distribution d : client.listDistributions(false, null)) {
			if (d.id.equals(id)) {
				return d;
			}
		}
		return null;
	}

	@Test
	void createListEditDisableAndDeleteADistribution() throws Exception {
		CloudFrontClient client = CloudFrontClient.open(bucket, null);
		Distribution created = client.createDistribution(twoOrigins());
		Distribution d = listed(client, created.id);
		assertEquals(2, d.config.origins.length);
		assertEquals("www.example.com", d.config.origins[1].domainName);
		// The listing filtered by the bucket still contains the distribution, and the domain names
		// include the bucket name media.
		assertTrue(Arrays.stream(client.listDistributions(false, bucket)).anyMatch(x -> x.id.equals(created.id)));
		assertTrue(Arrays.asList(client.getDomainNames(true)).contains("media"));

		DistributionConfig config = client.getDistributionConfig(false, created.id);
		assertEquals("Custom-www.example.com", config.behaviors[0].targetOriginId);
		assertEquals(CacheBehavior.ViewerPolicy.HTTPS_ONLY, config.behaviors[0].viewerPolicy);
		config.comment = "edited";
		config.cnames = new String[] { "cdn.example.com" };
		client.updateDistribution(created.id, config);
		// CloudFront deletes only a disabled distribution.
		assertThrows(ServiceException.class, () -> client.deleteDistribution(created));
		// Disabling is sent as an update first; only then does the delete succeed, and the
		// distribution drops out of the listing.
		config.enabled = false;
		client.updateDistribution(created.id, config);
		d = listed(client, created.id);
		assertEquals("edited", d.config.comment);
		assertFalse(d.config.enabled);
		client.deleteDistribution(d);
		assertNull(listed(client, created.id));
		client.close();
	}

	@Test
	void createAnAccessIdentityAndFindItUnderTheOriginsName() throws Exception {
		CloudFrontClient client = CloudFrontClient.open(bucket, null);
		CloudFrontService service = client.getCloudFrontService();
		AccessIdentity created = service.createOriginAccessIdentity(null, "for media");
		// The identity is looked up as IDENTITY_PREFIX plus its id, the same form an S3 origin
		// stores.
		AccessIdentity found = service.getOriginAccessIdentity(CloudFrontService.IDENTITY_PREFIX + created.id);
		assertEquals("for media", found.comment);
		assertEquals(created.canonicalUserId, found.canonicalUserId);
		assertTrue(service.listAccessIdentities().stream().anyMatch(a -> a.id.equals(created.id) && "for media".equals(a.comment)));
		DistributionConfig config = twoOrigins();
		((S3Origin) config.origins[0]).setOriginAccessIdentity(CloudFrontService.IDENTITY_PREFIX + created.id);
		Distribution d = client.createDistribution(config);
		assertEquals(CloudFrontService.IDENTITY_PREFIX + created.id,
				((S3Origin) client.getDistributionConfig(false, d.id).origins[0]).originAccessIdentity);
		client.close();
	}

	@Test
	void invalidateTwoFilesOfTheBucket() throws Exception {
		CloudFrontClient client = CloudFrontClient.open(bucket, null);
		Distribution d = client.createDistribution(twoOrigins());
		client.close();
		// reportError collects any failure per file; an empty string after run means both
		// invalidations went through.
		StringBuilder errors = new StringBuilder();
		SearchListener listener = new SearchListener() {
			public void finished(boolean success) {
			}

			public void reportError(FileEntry file, Exception e) {
				errors.append(file.getPath()).append(": ").append(e.getMessage());
			}

			public void onProgress(FileEntry file) {
			}

			public void appendLine(String text) {
			}
		};
		// One top-level and one nested key of the bucket go through the runner, whose run is
		// called on the test thread.
		new ArchiveSearchRunner(null, Arrays.asList(RemoteFile.create(bucket.getMeta(), "/media/a.txt"),
				RemoteFile.create(bucket.getMeta(), "/media/docs/b.txt")), new InvalidateOperation(Arrays.asList(d)), listener,
				true, false).run();
		assertEquals("", errors.toString());
		String list = get("distribution/" + d.id + "/invalidation");
		StringBuilder paths = new StringBuilder();
		for (String part : list.split("<Id>")) {
			if (part.startsWith("I")) {
				String one = get("distribution/" + d.id + "/invalidation/" + part.substring(0, part.indexOf('<')));
				paths.append(one.substring(one.indexOf("<Path>"), one.indexOf("</Items>")));
			}
		}
		assertTrue(paths.toString().contains("<Path>/a.txt</Path>"), paths.toString());
		assertTrue(paths.toString().contains("<Path>/docs/b.txt</Path>"), paths.toString());
	}

	/**
	 * Fetches a path under the stub's API version segment and returns the body decoded as UTF-8.
	 */
	static String get(String path) throws Exception {
		return new String(new URL(endpoint + "2012-05-05/" + path).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Depth-first search for a JTextField whose current text equals text, used to find fields by
	 * the default values they show.
	 */
	static JTextField field(Container container, String text) {
		for (Component c : container.getComponents()) {
			JTextField found = c instanceof JTextField && text.equals(((JTextField) c).getText()) ? (JTextField) c
					: c instanceof Container ? field((Container) c, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	void anEmptyOriginDomainIsRefused() {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// The domain field is found by its default text before switching the dialog to a custom
		// origin.
		OriginDialog dialog = new OriginDialog(null, null, new String[] { "media" }, "media", bucket, null, null);
		JTextField domain = field(dialog.getContentPane(), "www.example.com");
		LicenseDialogsTest.button(dialog, ResourceBundle.getBundle("resources/bundle/strings").getString("Custom_Origin")).doClick();
		// A blank domain is refused: save leaves confirmed false and origin null, and marks the
		// field with AppContext.warningColor. A real domain then passes.
		domain.setText(" ");
		dialog.save();
		assertFalse(dialog.confirmed);
		assertNull(dialog.origin);
		assertEquals(AppContext.warningColor, domain.getBackground());
		domain.setText("www.example.com");
		dialog.save();
		assertTrue(dialog.confirmed);
		assertEquals("www.example.com", dialog.origin.domainName);
		dialog.dispose();
	}

	@Test
	void aDistributionAtTheSiteRootWithOneCustomOriginIsCreated() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		RemoteFile root = RemoteFile.create(bucket.getMeta(), "/");
		DistributionDialog dialog = new DistributionDialog(null, DistributionDialog.COMMAND_CREAT, null, root, null,
				new String[] { "media" }, null);
		// invokeLater lets the test thread go on and wait for the OriginDialog that the click
		// opens.
		SwingUtilities.invokeLater(() -> LicenseDialogsTest.button(dialog, "Add").doClick());
		OriginDialog[] origin = new OriginDialog[1];
		DesktopStartTest.await(() -> Arrays.stream(Window.getWindows())
				.anyMatch(w -> w instanceof OriginDialog && w.isShowing() && (origin[0] = (OriginDialog) w) != null), "origin asked");
		SwingUtilities.invokeAndWait(() -> {
			LicenseDialogsTest.button(origin[0], ResourceBundle.getBundle("resources/bundle/strings").getString("Custom_Origin")).doClick();
			origin[0].save();
		});
		CloudFrontClient client = CloudFrontClient.open(root, null);
		// The dialog's config is created through the client and found by listing, showing that the
		// one custom origin comes first for the site root.
		Distribution d = listed(client, client.createDistribution(dialog.createDistribution(null).config).id);
		assertEquals("www.example.com", d.config.origins[0].domainName);
		client.close();
		dialog.dispose();
	}

	@Test
	void theListFiltersAsTypedAndChangesItsTableOnTheEventThread() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		CloudFrontClient client = CloudFrontClient.open(bucket, null);
		DistributionConfig config = twoOrigins();
		config.comment = "cdn for search";
		config.enabled = false;
		Distribution created = client.createDistribution(config);
		client.close();
		DistributionListDialog dialog = new DistributionListDialog(null, bucket, null);
		List<String> offTheEventThread = new ArrayList<String>();
		// Records the name of any thread that fires a table change off the event thread; the list
		// must still be empty at the end.
		dialog.model.addTableModelListener(e -> {
			if (!SwingUtilities.isEventDispatchThread()) {
				offTheEventThread.add(Thread.currentThread().getName());
			}
		});
		dialog.new RefreshThread().start();
		DesktopStartTest.await(() -> dialog.model.items.stream().anyMatch(d -> d.id.equals(created.id)), "listed");
		// Keys reach the field only when it has the focus in a window that shows.
		SwingUtilities.invokeLater(() -> dialog.setVisible(true));
		// requestFocusInWindow is sent again on every poll until the field reports owning the
		// focus.
		DesktopStartTest.await(() -> {
			SwingUtilities.invokeLater(() -> dialog.searchField.requestFocusInWindow());
			return dialog.searchField.isFocusOwner();
		}, "the search field has the focus");
		SwingUtilities.invokeAndWait(() -> {
			for (char c : "search".toCharArray()) {
				// Each character is sent as pressed, typed and released. Only the typed event
				// inserts text, and it carries VK_UNDEFINED because AWT requires that key code for
				// KEY_TYPED.
				for (int id : new int[] { KeyEvent.KEY_PRESSED, KeyEvent.KEY_TYPED, KeyEvent.KEY_RELEASED }) {
					dialog.searchField.dispatchEvent(new KeyEvent(dialog.searchField, id, System.currentTimeMillis(), 0,
							id == KeyEvent.KEY_TYPED ? KeyEvent.VK_UNDEFINED : KeyEvent.getExtendedKeyCodeForChar(c), c));
				}
			}
		});
		assertEquals("search", dialog.searchField.getText());
		// The model's filter text follows the field, and row 0 column 1 holds the created
		// distribution, the only one matching.
		assertEquals("search", dialog.model.searchText);
		Distribution shown = (Distribution) dialog.model.getValueAt(0, 1);
		assertEquals(created.id, shown.id);
		// as an edit's worker thread hands the edited distribution over
		dialog.updateDistribution(shown, shown);
		// After the delete thread removes the distribution, refreshing, editing and deleting must
		// all have changed the table only on the event thread.
		dialog.new DeleteThread(shown).start();
		DesktopStartTest.await(() -> dialog.model.items.stream().noneMatch(d -> d.id.equals(created.id)), "deleted");
		assertEquals(new ArrayList<String>(), offTheEventThread);
		dialog.dispose();
	}

	@Test
	void aNewBehaviorKeepsAnEmptyPattern() {
		assumeFalse(GraphicsEnvironment.isHeadless());
		CacheBehavior behavior = new CacheBehavior();
		// With one origin and the default pattern, OK accepts, keeps the pattern as an empty
		// string and targets that origin.
		CacheBehaviorDialog dialog = new CacheBehaviorDialog(null, behavior, false,
				Arrays.asList(new S3Origin("S3-media", "media.s3.amazonaws.com", null)));
		LicenseDialogsTest.button(dialog, ResourceBundle.getBundle("resources/bundle/strings").getString("ok")).doClick();
		assertTrue(dialog.accepted);
		assertEquals("", behavior.pathPattern);
		assertEquals("S3-media", behavior.targetOriginId);
		// Before any origin is added there is none to target.
		CacheBehaviorDialog none = new CacheBehaviorDialog(null, new CacheBehavior(), false, new ArrayList<Origin>());
		LicenseDialogsTest.button(none, ResourceBundle.getBundle("resources/bundle/strings").getString("ok")).doClick();
		assertTrue(none.accepted);
	}

	@Test
	void anEmptyLoggingPrefixEndsTheCreateWithItsError() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		DistributionDialog dialog = new DistributionDialog(null, DistributionDialog.COMMAND_CREAT, null, bucket, null,
				new String[] { "media" }, "media");
		// Logging is ticked without a prefix on the event thread. The create thread must then end
		// with a progress dialog, owned by this dialog, that offers Close.
		SwingUtilities.invokeAndWait(() -> BucketDialogsTest.find(dialog, LoggingOptionsPanel.class).loggingCheckBox.setSelected(true));
		dialog.new CreateThread().start();
		Window[] progress = new Window[1];
		DesktopStartTest.await(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof ProgressDialog
				&& w.getOwner() == dialog && w.isShowing() && LicenseDialogsTest.button((ProgressDialog) w, Messages.translate("Close")) != null
				&& (progress[0] = w) != null), "the progress shows the error");
		progress[0].dispose();
		dialog.dispose();
	}

	@Test
	void privateContentTakesTheDefaultBehaviorsSignersOnceAndLetsSelfGo() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		DistributionDialog dialog = new DistributionDialog(null, DistributionDialog.COMMAND_CREAT, null, bucket, null,
				new String[] { "media" }, "media");
		// A known identity, so ticking the box creates none.
		dialog.accessIdentities = new ArrayList<AccessIdentity>(Arrays.asList(new AccessIdentity("E1", "canonical", "known")));
		// One signer is preset on the default behavior; ticking private content enables the
		// self-signer box but leaves it unticked.
		dialog.behaviorsModel.defaultBehavior.trustedSigners = new String[] { "1111-2222-3333" };
		SwingUtilities.invokeAndWait(() -> dialog.privateCheck.doClick());
		assertTrue(dialog.addSelfSignerCheck.isEnabled());
		assertFalse(dialog.addSelfSignerCheck.isSelected());
		// Unticking and ticking again must not add the preset signer a second time, so the list
		// still shows one entry.
		SwingUtilities.invokeAndWait(() -> {
			dialog.privateCheck.doClick();
			dialog.privateCheck.doClick();
		});
		assertEquals(1, ((DefaultListModel<?>) dialog.trustedSignersList.getModel()).getSize());
		// Ticking self puts self before the preset signer; unticking it removes only self.
		SwingUtilities.invokeAndWait(() -> dialog.addSelfSignerCheck.doClick());
		assertArrayEquals(new String[] { "self", "1111-2222-3333" }, dialog.behaviorsModel.defaultBehavior.trustedSigners);
		SwingUtilities.invokeAndWait(() -> dialog.addSelfSignerCheck.doClick());
		assertArrayEquals(new String[] { "1111-2222-3333" }, dialog.behaviorsModel.defaultBehavior.trustedSigners);
		dialog.dispose();
	}

	@Test
	void aNewOriginOpensWithoutBucketsAndOffersTheKnownIdentities() {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// With no bucket names, the origin id field shows S3-Origin.
		OriginDialog empty = new OriginDialog(null, null, new String[0], null, bucket, null, null);
		assertTrue(field(empty.getContentPane(), "S3-Origin") != null);
		empty.dispose();
		OriginDialog dialog = new OriginDialog(null, null, new String[] { "media" }, "media", bucket, null,
				new ArrayList<AccessIdentity>(Arrays.asList(new AccessIdentity("E1", "canonical", "known"))));
		// The combo has three entries, and the known identity comes third, prefixed with
		// IDENTITY_PREFIX.
		assertEquals(3, dialog.identityCombo.getItemCount());
		assertEquals(CloudFrontService.IDENTITY_PREFIX + "E1", dialog.identityCombo.getItemAt(2));
		dialog.dispose();
	}
}
