/*
 * Drives the Commander command line end to end: each test starts it in a child JVM, passes
 * arguments and an environment, and asserts on the stdout and stderr text it returns. The ordered
 * tests C1 to C5 share one config folder and build on each other, adding, listing, editing and
 * deleting sites in that order, so reordering them breaks later assertions. JUnit runs tests
 * without @Order after the ordered ones. The other tests use folders of their own under the temp
 * directory, except the encrypt and licence runs, which also pass the shared config folder.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command line's local jobs C1-C10, each run as a user runs it: Commander in its own JVM (some
 * of its paths end the process), on a temporary --configDir, reading what it prints.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommanderCliTest {
    /**
     * One static temp directory for the whole class. It holds the shared config folder, each
     * test's own config folders, the stderr capture files and the file encrypted in C6.
     */
    @TempDir
    static Path home;
    static String configDir;

    @BeforeAll
    static void setUp() {
        // Only the path is derived here, after JUnit has injected the temp directory; nothing here
        // creates the folder before Commander's first run.
        configDir = home.resolve("config").toString();
    }

    /**
     * Runs Commander in a child JVM and blocks until it exits. The java binary comes from this
     * JVM's java.home. The class path is Surefire's test class path when that property is set,
     * otherwise java.class.path. Entries in env are applied last, so they override both the
     * removals and the default config home below.
     */
    static String commander(Map<String, String> env, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "dalrinex.common.Commander"));
        command.addAll(Arrays.asList(args));
        // Stderr goes to a file rather than a pipe, so only stdout has to be drained while the
        // child runs, and heavy stderr output cannot block it.
        File err = Files.createTempFile(home, "stderr", ".txt").toFile();
        ProcessBuilder builder = new ProcessBuilder(command).redirectError(err);
        // The master password and licence server variables are removed, so a value set in the
        // surrounding shell cannot change what Commander prints; tests that need them pass them in
        // env.
        builder.environment().remove(BookmarkStore.MASTER_PASSWORD_ENV);
        builder.environment().remove(LicenseManager.URL_ENV);
        builder.environment().put("DALRINEX_CONFIG_HOME", home.resolve("default").toString());
        builder.environment().putAll(env);
        Process process = builder.start();
        // Stdout is read to end of stream before waiting, so the child never stalls on a full
        // pipe; the 60 second limit then only guards the exit itself.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return out + new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
    }

    static String commander(String... args) throws Exception {
        return commander(new HashMap<String, String>(), args);
    }

    /**
     * --configDir always comes after the caller's arguments, so every site action in C2 to C5
     * reads and writes the same sites.xml.
     */
    static String site(String action, String... args) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList("--action", action));
        all.addAll(Arrays.asList(args));
        all.addAll(Arrays.asList("--configDir", configDir));
        return commander(all.toArray(new String[0]));
    }

    @Test
    @Order(1)
    void c1UsageBannerAndActionHelp() throws Exception {
        String out = commander();
        assertTrue(out.contains("Missing action type."), out);
        assertTrue(out.contains("usage: commander"), out);
        assertTrue(out.contains("addSite/listSites/editSite/deleteSite/copy/move/sync"), out);

        // Help for a single action also prints the product header and the config home, shown as
        // the absolute form of the --configDir given.
        out = commander("--action", "copy", "--help", "--configDir", configDir);
        assertTrue(out.contains("Product Version: DalriNex 2.01.2"), out);
        assertTrue(out.contains("Unregistered License"), out);
        assertTrue(out.contains("DALRINEX_CONFIG_HOME: " + new File(configDir).getAbsolutePath()), out);
        assertTrue(out.contains("--sourceSite <SiteID>"), out);
        assertFalse(out.contains("--mirrorDir"), out);
    }

    @Test
    @Order(2)
    void c2AddSitesButNotMyComputer() throws Exception {
        String out = site("addSite", "--siteId", "box", "--protocol", "sftp", "--host", "127.0.0.1",
                "--port", "2222", "--username", "me", "--password", "s3cret!");
        out += site("addSite", "--siteId", "web", "--protocol", "ftp", "--host", "localhost",
                "--enableLocalEncryption", "true", "--localEncryptionPassword", "k3y");
        assertFalse(out.contains("duplicated") || out.contains("IllegalArgumentException"), out);
        out = site("addSite", "--siteId", "MyComputer", "--protocol", "ftp", "--host", "h");
        assertTrue(out.contains("Site ID cannot be MyComputer"), out);
        String xml = new String(Files.readAllBytes(new File(configDir, "sites.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(xml.contains("box") && xml.contains("web") && !xml.contains("MyComputer"), xml);
        // Neither password may appear as plain text in sites.xml; the window test below shows that
        // a saved password is still read back.
        assertFalse(xml.contains("s3cret!") || xml.contains("k3y"), xml);
    }

    @Test
    @Order(3)
    void c3ListSites() throws Exception {
        String out = site("listSites");
        assertTrue(out.contains("Site ID\tHost\nweb\tftp://localhost:21/web\nbox\tsftp://me@127.0.0.1:2222/box\n"), out);
        assertFalse(out.contains("duplicated"), out);
    }

    @Test
    @Order(4)
    void c4EditSite() throws Exception {
        // Only the given fields change: port 22, user you and path /srv, while protocol and host
        // stay as added in C2.
        site("editSite", "--siteId", "box", "--port", "22", "--username", "you", "--path", "/srv");
        assertTrue(site("listSites").contains("box\tsftp://you@127.0.0.1:22/srv\n"));
        String out = site("editSite", "--port", "22");
        assertTrue(out.contains("Please provide the option siteId"), out);
    }

    @Test
    @Order(5)
    void c5DeleteSite() throws Exception {
        site("deleteSite", "--siteId", "web");
        String out = site("listSites");
        assertTrue(out.contains("Site ID\tHost\nbox\tsftp://you@127.0.0.1:22/srv\n") && !out.contains("web\t"), out);
    }

    @Test
    void lockedStoreNeedsItsMasterPassword() throws Exception {
        String dir = home.resolve("locked").toString();
        Map<String, String> env = new HashMap<>();
        env.put(BookmarkStore.MASTER_PASSWORD_ENV, "master-1");
        commander(env, "--action", "addSite", "--siteId", "a", "--protocol", "ftp", "--host", "h", "--configDir", dir);
        // commander() strips the variable, so this run has no master password and must report that
        // one is needed instead of listing.
        assertTrue(commander("--action", "listSites", "--configDir", dir)
                .contains("sites.xml uses a custom bookmark master password; set DALRINEX_BOOKMARKS_MASTER_PASSWORD"));
        env.put(BookmarkStore.MASTER_PASSWORD_ENV, "master-2");
        assertTrue(commander(env, "--action", "listSites", "--configDir", dir)
                .contains("DALRINEX_BOOKMARKS_MASTER_PASSWORD does not match sites.xml shadow"));
        env.put(BookmarkStore.MASTER_PASSWORD_ENV, "master-1");
        assertTrue(commander(env, "--action", "listSites", "--configDir", dir).contains("a\tftp://h:21/a\n"));
    }

    @Test
    void windowAndCommandLineReadEachOthersSites() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        String dir = home.resolve("shared").toString();
        commander("--action", "addSite", "--siteId", "cli", "--protocol", "ftp", "--host", "h", "--username", "u",
                "--password", "pw", "--configDir", dir);
        // The in-process store is pointed at the CLI's folder and reset, so it reads that folder's
        // sites.xml rather than a store opened earlier in this JVM.
        AppDirs.setConfigDir(dir);
        BookmarkStore.reset();
        BookmarkTree tree = DesktopStartTest.container().siteManager.siteTree;
        assertEquals("pw", ((SiteNode) BookmarkStore.open().getRoot().getChildren().get(0)).get("password"));
        CacheMeta site = CacheMeta.create();
        site.siteId = "win";
        site.setHost("w");
        // addSite runs on the event dispatch thread, and invokeAndWait lets the add finish before
        // the CLI lists the sites.
        SwingUtilities.invokeAndWait(() -> tree.addSite(site));
        BookmarkStore.reset();
        String out = commander("--action", "listSites", "--configDir", dir);
        assertTrue(out.contains("win\tftp://w:21") && out.contains("cli\tftp://u@h:21"), out);
    }

    @Test
    void c6c7EncryptAndDecryptOnlyWithItsPassword() throws Exception {
        Path file = home.resolve("report.txt");
        byte[] original = "quarterly numbers\n".getBytes(StandardCharsets.UTF_8);
        Files.write(file, original);
        commander("--action", "encrypt", "--password", "pw", "--file", file.toString(), "--configDir", configDir);
        byte[] sealed = Files.readAllBytes(file);
        // ISO-8859-1 maps every byte to one character, so arbitrary encrypted bytes decode without
        // error and the plain text can be searched for.
        assertFalse(new String(sealed, StandardCharsets.ISO_8859_1).contains("quarterly"));

        // A wrong password is reported, and the file stays byte for byte as encrypted.
        String out = commander("--action", "decrypt", "--password", "wrong", "--file", file.toString());
        assertTrue(out.contains("Wrong password"), out);
        assertArrayEquals(sealed, Files.readAllBytes(file));

        commander("--action", "decrypt", "--password", "pw", "--file", file.toString());
        assertArrayEquals(original, Files.readAllBytes(file));
    }

    @Test
    void c8ConfigIsReadBackByTheNextRun() throws Exception {
        String dir = home.resolve("mail").toString();
        // Two config runs into one folder: the second sets only TLS, yet the saved file must still
        // hold the first run's email settings, so a config run adds to the stored settings.
        commander("--action", "config", "--enableEmailNotification", "true", "--emailTo", "ops@example.org",
                "--emailSubject", "Transfers done", "--smtpHost", "127.0.0.1", "--smtpPort", "2525", "--configDir", dir);
        commander("--action", "config", "--smtpUseTls", "true", "--configDir", dir);
        String saved = new String(Files.readAllBytes(new File(dir, Settings.FILE_NAME).toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(saved.contains("email.to=ops@example.org"), saved);
        assertTrue(saved.contains("email.subject=Transfers done"), saved);
        assertTrue(saved.contains("email.smtpPort=2525") && saved.contains("email.smtpUseTls=true"), saved);
        assertTrue(saved.contains("email.enabled=true"), saved);
    }

    @Test
    void c9c10LicenceRequestsAreRefusedByTheServer() throws Exception {
        String out = commander("--action", "registerLicense", "--licenseCode", "ABC-123", "--configDir", configDir);
        assertTrue(out.contains("No licence server is set"), out);

        // The stub is a single-file Java source run by the java launcher from a relative path, so
        // the test has to run from the project root.
        Process stub = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/LicenseStub.java", "0").start();
        try {
            // The stub's first stdout line announces its address; stripping the prefix leaves the
            // URL passed to Commander through the licence variable.
            String url = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8))
                    .readLine().replace("LicenseStub listening on ", "");
            Map<String, String> env = new HashMap<>();
            env.put(LicenseManager.URL_ENV, url);
            out = commander(env, "--action", "registerLicense", "--licenseCode", "ABC-123", "--configDir", configDir);
            assertTrue(out.contains("The licence server refused to register the licence: licence code ABC-123 is not valid"), out);
            // Releasing with nothing registered still runs: the status stays unregistered, the
            // released code prints as null, and the server refuses.
            out = commander(env, "--action", "releaseLicense", "--configDir", configDir);
            assertTrue(out.contains("Unregistered License"), out);
            assertTrue(out.contains("Released license: null"), out);
            assertTrue(out.contains("The licence server refused to release the licence"), out);
        } finally {
            stub.destroy();
        }
        // The refused code must not end up in the shared config folder's settings file.
        assertFalse(new String(Files.readAllBytes(new File(configDir, Settings.FILE_NAME).toPath()),
                StandardCharsets.ISO_8859_1).contains("licenseCode"));
    }
}
