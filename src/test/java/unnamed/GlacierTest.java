/*
 * Tests that Glacier archives and S3 objects in a Glacier storage class go through the program's
 * transfer and restore paths. The tests run against two local helper servers, each launched as a
 * separate JVM on a free loopback port before any test runs. start() also moves the configuration
 * into the temp directory and sets the endpoint system property, so service clients reach the
 * local AWS server; stop() undoes both. Transfers are built from command-line style options by
 * commander(). commanderWaiting() runs such a transfer in the background and cuts the status
 * poller's wait short once a job shows up in TransferManager.jobsById. The sites map, the queue
 * model, the job map and the poller are shared singletons, so each test registers its site again
 * and the queue model is cleared after every test.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.security.AWSCredentials;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;

/**
 * Glacier sites and jobs against stubs/AwsStub.java (Glacier, SQS, SNS) and stubs/S3Stub.java:
 * archives stored through the transfer path come back through retrieval jobs whose notifications
 * the StatusPollerThread receives, and S3 objects in a Glacier storage class are restored.
 */
class GlacierTest {
	/**
	 * Static, so one directory is shared by all tests and exists before start() runs; it holds the
	 * servers' data and logs, the configuration and every test folder, which is why folder names
	 * must differ between tests.
	 */
	@TempDir
	static File dir;

	/**
	 * Kept so that stop() can destroy both server processes after the last test.
	 */
	static Process aws;
	static Process s3;
	static int awsPort;
	static int s3Port;

	@BeforeAll
	static void start() throws Exception {
		// Both ports are picked before launch, so the endpoint property and the site entries can
		// be built without asking the servers.
		awsPort = freePort();
		s3Port = freePort();
		// stub() inserts this option before the source file, so it becomes a system property of
		// the launched JVM rather than a program argument.
		aws = stub("AwsStub", awsPort, "-Dawsstub.jobDelayMs=300");
		s3 = stub("S3Stub", s3Port, null);
		AppPaths.setup(new File(dir, "config").getPath());
		// Set only after both servers accept connections;
		// queueEndpointFollowsTheSettingOrTheAwsRegion clears it for a moment and puts it back.
		System.setProperty(ServiceSupport.ENDPOINT_PROPERTY, "http://" + host() + ":" + awsPort);
	}

	@AfterAll
	static void stop() {
		System.clearProperty(ServiceSupport.ENDPOINT_PROPERTY);
		aws.destroy();
		s3.destroy();
	}

	@AfterEach
	void clearQueue() {
		// AppContext is a singleton, so without this reset the next test's runner would start with
		// the previous test's queue.
		AppContext.getInstance().queueModel = null;
	}

	static int freePort() throws Exception {
		// Port 0 lets the OS choose a free port; the socket is closed on return so the server
		// process can bind the same port.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static Process stub(String name, int port, String option) throws Exception {
		File data = new File(dir, name);
		data.mkdirs();
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// Runs the server in source-file mode, with the port and its own data folder (named after
		// the server) as program arguments.
		List<String> cmd = new java.util.ArrayList<String>(Arrays.asList(java, "stubs/" + name + ".java", String.valueOf(port), data.getPath()));
		if (option != null) {
			// Index 1 places the option right after the java executable, where the launcher reads
			// JVM options.
			cmd.add(1, option);
		}
		// Output and errors go to one log file per server, so the child never blocks on a full
		// pipe that nobody reads.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, name + ".log")).start();
		// Tries to connect up to 600 times at 100 ms intervals (about 60 s); the first connection
		// that succeeds is closed at once and shows that the server is listening.
		for (int i = 0; i < 600; i++) {
			try (Socket s = new Socket(host(), port)) {
				return p;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException(name + " did not start");
	}

	static String host() {
		return InetAddress.getLoopbackAddress().getHostAddress();
	}

	/**
	 * The protocol name serves as both siteId and map key, so --sourceSite or --targetSite
	 * "glacier" or "s3" finds this entry; each call replaces any earlier entry under that key.
	 */
	static CacheMeta site(String protocol, int port) {
		CacheMeta site = new CacheMeta();
		site.siteId = protocol;
		site.setProtocol(protocol);
		site.setHost(host());
		site.setPort(port);
		site.setUsername("access");
		// These credentials match the ones the S3 test passes to the Jets3t client.
		site.setPassword("secret");
		AppContext.getInstance().sites.put(protocol, site);
		return site;
	}

	/** Runs an action the way Commander does once the licence check has passed. */
	static TransferRunner.RunResult commander(String action, String... args) throws Exception {
		// Only these six options are declared, so DefaultParser throws an
		// UnrecognizedOptionException for any other option.
		Options options = new Options();
		for (String name : new String[] { "sourceSite", "sourceDir", "sourceFile", "targetSite", "targetDir", "targetFile" }) {
			options.addOption(null, name, true, name);
		}
		TransferRequest request = CliTaskFactory.buildRequest(new DefaultParser().parse(options, args), action);
		// The request becomes a single task, run to completion before this returns; tests check
		// the result's success flag and messages.
		return new TransferRunner().runTasks(Arrays.asList(CliTaskFactory.toTask(request)), 1, false);
	}

	/**
	 * Runs an action that waits for a Glacier job. Once the job is registered, the poller's pause
	 * between polls is cut short, so the notification is read in seconds instead of minutes.
	 */
	static TransferRunner.RunResult commanderWaiting(String action, String... args) throws Exception {
		// Round limits: up to 300 rounds of 200 ms (about 60 s), checked again each round until
		// the run is done.
		CompletableFuture<TransferRunner.RunResult> run = inBackground(action, args);
		for (int i = 0; i < 300 && !run.isDone(); i++) {
			if (!TransferManager.getInstance().jobsById.isEmpty()) {
				// Set again in every round while jobs are registered, so each later pause of the
				// poller is cut short too.
				StatusPollerThread.getInstance().waitCounter.set(-1);
			}
			Thread.sleep(200);
		}
		// If the run is still not done after the loop, get throws a TimeoutException after one
		// more second, and the test fails.
		return run.get(1, TimeUnit.SECONDS);
	}

	static CompletableFuture<TransferRunner.RunResult> inBackground(String action, String... args) {
		// Runs on the common pool; checked exceptions are wrapped here, so get() later reports
		// them as an ExecutionException.
		return CompletableFuture.supplyAsync(() -> {
			try {
				return commander(action, args);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** A local folder holding a.txt and b.txt, each with its own name as content. */
	static File folder(String name) throws Exception {
		File root = new File(dir, name);
		root.mkdirs();
		for (String f : new String[] { "a.txt", "b.txt" }) {
			// CREATE_NEW makes a second call with the same name throw FileAlreadyExistsException,
			// so each test passes its own folder name.
			Files.writeString(new File(root, f).toPath(), f, StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.CREATE_NEW);
		}
		return root;
	}

	static String[] names(FileEntry[] entries) {
		// Sorted, so comparisons do not depend on the order in which the listing returns entries.
		return Stream.of(entries).map(FileEntry::getName).sorted().toArray(String[]::new);
	}

	@Test
	void archiveComesBackThroughDownloadJob() throws Exception {
		CacheMeta site = site("glacier", awsPort);
		File src = folder("up");
		assertTrue(commander("copy", "--sourceSite", "MyComputer", "--sourceDir", src.getPath(), "--targetSite", "glacier", "--targetDir", "/photos").success);

		// Lists the vault directly with the client, so the check does not depend on the transfer
		// code that just uploaded it.
		CloudFrontClient c = CloudFrontClient.connect(site);
		RemoteFile vault = RemoteFile.create(site, "/photos");
		vault.setType(RemoteFile.TYPE_DIRECTORY);
		assertEquals(Arrays.asList("a.txt", "b.txt"), Arrays.asList(names(c.list(vault))));
		c.close();

		File back = new File(dir, "back-a.txt");
		// Reading the archive back requires a retrieval job, so this uses the waiting variant.
		TransferRunner.RunResult result = commanderWaiting("copy", "--sourceSite", "glacier", "--sourceFile", "/photos/a.txt",
				"--targetSite", "MyComputer", "--targetFile", back.getPath());
		assertTrue(result.success, String.valueOf(result.messages));
		assertEquals("a.txt", Files.readString(back.toPath()));
		// The finished job has been removed from the map, so later tests start with no job
		// registered.
		assertTrue(TransferManager.getInstance().jobsById.isEmpty());
	}

	/** The notifications of a folder's three retrieval jobs are all read in one poll. */
	@Test
	void folderComesDownInOnePoll() throws Exception {
		site("glacier", awsPort);
		File src = folder("three");
		// A third file gives three archives, and so three retrieval jobs to wait for.
		Files.writeString(new File(src, "c.txt").toPath(), "c.txt");
		assertTrue(commander("copy", "--sourceSite", "MyComputer", "--sourceDir", src.getPath(), "--targetSite", "glacier", "--targetDir", "/three").success);

		File back = new File(dir, "three-back");
		CompletableFuture<TransferRunner.RunResult> run = inBackground("copy", "--sourceSite", "glacier", "--sourceDir", "/three",
				"--targetSite", "MyComputer", "--targetDir", back.getPath());
		// Waits up to 300 × 100 ms (30 s) until all three jobs are registered.
		for (int i = 0; i < 300 && TransferManager.getInstance().jobsById.size() < 3; i++) {
			Thread.sleep(100);
		}
		// The stand-in ends its jobs after 300 ms; the poll after this one would come 150 s later.
		Thread.sleep(1500);
		// A single forced poll: all three notifications must be picked up in this one pass, or the
		// run would outlast the 30 s limit below.
		StatusPollerThread.getInstance().waitCounter.set(-1);
		assertTrue(run.get(30, TimeUnit.SECONDS).success);
		assertEquals(Arrays.asList("a.txt", "b.txt", "c.txt"), Arrays.asList(back.list()).stream().sorted().collect(Collectors.toList()));
	}

	@Test
	void failedJobIsReportedAsFailed() throws Exception {
		site("glacier", awsPort);
		File src = folder("lost");
		assertTrue(commander("copy", "--sourceSite", "MyComputer", "--sourceDir", src.getPath(), "--targetSite", "glacier", "--targetDir", "/lost").success);
		// The archives go behind the program's back, so the retrieval job ends Failed.
		try (Stream<Path> files = Files.list(new File(dir, "AwsStub/vaults/lost").toPath())) {
			// Every file except .vault.json is deleted. The listing is collected first, so the
			// directory stream is not read while files are removed from it.
			for (Path p : files.filter(p -> !p.getFileName().toString().equals(".vault.json")).collect(Collectors.toList())) {
				Files.delete(p);
			}
		}

		File back = new File(dir, "back-lost.txt");
		TransferRunner.RunResult result = commanderWaiting("copy", "--sourceSite", "glacier", "--sourceFile", "/lost/b.txt",
				"--targetSite", "MyComputer", "--targetFile", back.getPath());
		assertFalse(result.success);
		// Exactly one message, carrying the reason the job failed.
		assertEquals(1, result.messages.size());
		assertTrue(result.messages.get(0).contains("Glacier job failed: Archive not found"), result.messages.get(0));
		// A failed job writes no local file, and its entry is still removed from the job map.
		assertFalse(back.exists());
		assertTrue(TransferManager.getInstance().jobsById.isEmpty());
	}

	@Test
	void objectInGlacierClassIsRestoredThroughTheQueue() throws Exception {
		CacheMeta site = site("s3", s3Port);
		Jets3tProperties p = new Jets3tProperties();
		// Points Jets3t at the local S3 server over plain HTTP with path-style bucket names, so
		// the bucket needs no DNS entry.
		p.setProperty("s3service.s3-endpoint", host());
		p.setProperty("s3service.s3-endpoint-http-port", String.valueOf(s3Port));
		p.setProperty("s3service.https-only", "false");
		p.setProperty("s3service.disable-dns-buckets", "true");
		// The string "test" is the name the client reports as the calling application.
		RestS3Service service = new RestS3Service(new AWSCredentials("access", "secret"), "test", null, p);
		service.createBucket("cold");
		// What a lifecycle rule does: the object moves to the GLACIER storage class.
		S3Object object = new S3Object("old.txt", "kept for years");
		object.addMetadata("x-amz-storage-class", "GLACIER");
		service.putObject("cold", object);

		GlacierRestoreOptions restore = new GlacierRestoreOptions();
		// The first path segment is the bucket and the rest is the object key.
		restore.source = RemoteFile.create(site, "/cold/old.txt");
		restore.tier = 1;
		restore.setRetentionDays(3);
		restore.status = 5;
		// The restore option is itself a queue item, so it runs through the same runner as a
		// transfer.
		assertTrue(new TransferRunner().runTasks(Collections.<QueueItem>singletonList(restore), 1, false).success);
		assertEquals(3, restore.state);
		// Both dates are filled in by the restore run.
		assertTrue(restore.jobCreatedDate != null && restore.lastRetrievalDate != null);

		CloudFrontClient c = CloudFrontClient.connect(site);
		// Opening the object after the restore shows that its content can be read back.
		try (InputStream in = c.openInput(RemoteFile.create(site, "/cold/old.txt"))) {
			assertEquals("kept for years", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		c.close();
	}

	@Test
	void queueEndpointFollowsTheSettingOrTheAwsRegion() {
		// While the property is set, it wins over any host.
		assertEquals("http://" + host() + ":" + awsPort, ServiceSupport.endpointFor("example.org", "sqs."));
		System.clearProperty(ServiceSupport.ENDPOINT_PROPERTY);
		try {
			// Without the property, the region is taken from the host name, in both the
			// glacier.<region> and the s3-<region> forms, and s3.amazonaws.com defaults to
			// us-east-1; a host outside AWS yields null.
			assertEquals("https://sqs.eu-west-1.amazonaws.com", ServiceSupport.endpointFor("glacier.eu-west-1.amazonaws.com", "sqs."));
			assertEquals("https://sns.us-west-2.amazonaws.com", ServiceSupport.endpointFor("s3-us-west-2.amazonaws.com", "sns."));
			assertEquals("https://sqs.us-east-1.amazonaws.com", ServiceSupport.endpointFor("s3.amazonaws.com", "sqs."));
			assertNull(ServiceSupport.endpointFor("example.org", "sqs."));
		} finally {
			// Restored in finally, because the other tests in this class may run later and still
			// need the local server.
			System.setProperty(ServiceSupport.ENDPOINT_PROPERTY, "http://" + host() + ":" + awsPort);
		}
	}
}
