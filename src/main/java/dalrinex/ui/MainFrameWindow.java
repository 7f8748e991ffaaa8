/*
 * Starts the desktop client as a JFrame. main prepares directories and AppContext, builds the
 * commons-cli option set and parses the arguments, falling back to an empty argument list on
 * error. It copies recognised values into AppContext, the shared settings and a LaunchParams. It
 * also configures the shared SAX reader and shows a splash before constructing the frame, whose
 * constructor builds the MainContainer. After starting that container it either loads and runs a
 * queue file given with --load or restores the last queue, then connects if the params carry
 * connection info. The static options field is shared with launchJavaws, which runs when no launch
 * argument is given or help is asked for.
 */
package dalrinex.ui;

import java.lang.reflect.Constructor;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

import resources.images.ImageLoader;

import unnamed.Account;
import unnamed.AppContext;
import unnamed.AppDirs;
import unnamed.BookmarkExporter;
import unnamed.BrowserUtils;
import unnamed.CliDefaults;
import unnamed.DateFormats;
import unnamed.DialogUtils;
import unnamed.ErrorDialog;
import unnamed.FileNode;
import unnamed.JavawsHelper;
import unnamed.LaunchParams;
import unnamed.Launcher;
import unnamed.LicenseManager;
import unnamed.Messages;
import unnamed.PathResolver;
import unnamed.SplashScreen;

public class MainFrameWindow extends JFrame {

    private static Log log = LogFactory.getLog(MainFrameWindow.class);
    public static final String ARG_JNLP_CLIENT = "jnlp_client";
    public static final String ARG_JNLP_SERVER = "jnlp_server";
    public static final String ARG_LOAD = "load";
    public static final String ARG_NO_RESTORE = "no_restore";
    public static final String ARG_SHOW_SITE_MANAGER = "show_site_manager";
    public static final String ARG_HELP = "help";
    /**
     * Becomes true only when the splash image loads; every later splash status and close call in
     * main checks it.
     */
    public static boolean splashSuccess = false;
    /**
     * Set by the constructor; stays null if building the MainContainer throws.
     */
    private MainContainer mainContainer = null;
    /**
     * Command line options.
     */
    public static Options options = null;

    /**
     * Steps run in a fixed order: directories and AppContext, then options and parsing, the config
     * directory, splash, XML reader and settings, argument handling, and only then the frame. The
     * queue and connection steps come after the frame is built and its container started.
     */
    public static void main(String[] args) throws ParseException {
        try {
            AppDirs.setMode(1);
            AppDirs.createDirs();
            AppContext.init();

            options = new Options();
            // The CliDefaults options are added first; configDir, read further down, is not among
            // the options built in this method.
            options.addOption(CliDefaults.defaults());
            // OptionBuilder keeps the settings of the next option statically until create() is called.
            OptionBuilder.withArgName("jnlp_client_url");
            OptionBuilder.withLongOpt(ARG_JNLP_CLIENT);
            OptionBuilder.withDescription("Client's jnlp");
            OptionBuilder.hasArg();
            options.addOption(OptionBuilder.create(ARG_JNLP_CLIENT));
            OptionBuilder.withArgName("jnlp_server_url");
            OptionBuilder.withLongOpt(ARG_JNLP_SERVER);
            OptionBuilder.withDescription("Server's jnlp");
            OptionBuilder.hasArg();
            options.addOption(OptionBuilder.create(ARG_JNLP_SERVER));
            // Flags are added straight to the options and don't go through OptionBuilder.
            options.addOption(
                    "n", ARG_NO_RESTORE, false, "Do not show queue restore dialog");
            // Help is registered as short "h" and long "help"; the check further down uses the
            // short name.
            options.addOption(
                    "h", ARG_HELP, false, "Show command line options");
            OptionBuilder.withArgName("queue_file");
            OptionBuilder.withLongOpt(ARG_LOAD);
            OptionBuilder.withDescription("[Pro only] Load the queue file and start transfer");
            OptionBuilder.hasArg();
            // --load takes a required argument, unlike the connection options that follow.
            options.addOption(OptionBuilder.create(ARG_LOAD));
            OptionBuilder.withArgName("key");
            OptionBuilder.withLongOpt("key");
            OptionBuilder.withDescription("License Key");
            OptionBuilder.hasArg();
            options.addOption(OptionBuilder.create("key"));
            // The options from here on take an optional value. Given without one, getOptionValue
            // returns null, and that null is what gets copied into params.
            OptionBuilder.withArgName("host");
            OptionBuilder.withLongOpt("host");
            OptionBuilder.withDescription("FTP host name");
            OptionBuilder.hasOptionalArg();
            options.addOption(OptionBuilder.create("host"));
            OptionBuilder.withArgName("port");
            OptionBuilder.withLongOpt("port");
            OptionBuilder.withDescription("FTP port");
            OptionBuilder.hasOptionalArg();
            options.addOption(OptionBuilder.create("port"));
            OptionBuilder.withArgName("user");
            OptionBuilder.withLongOpt("user");
            OptionBuilder.withDescription("FTP user name");
            OptionBuilder.hasOptionalArg();
            options.addOption(OptionBuilder.create("user"));
            OptionBuilder.withArgName("pass");
            OptionBuilder.withLongOpt("pass");
            OptionBuilder.withDescription("FTP password");
            OptionBuilder.hasOptionalArg();
            options.addOption(OptionBuilder.create("pass"));
            OptionBuilder.withArgName("remotePath");
            OptionBuilder.withLongOpt("remotePath");
            OptionBuilder.withDescription("Remote path");
            OptionBuilder.hasOptionalArg();
            options.addOption(OptionBuilder.create("remotePath"));
            OptionBuilder.withArgName("account");
            OptionBuilder.withLongOpt("account");
            OptionBuilder.withDescription("FTP account name in FTP protocol, or the Windows Domain name in WebDav protocol");
            OptionBuilder.hasOptionalArg();
            options.addOption(OptionBuilder.create("account"));

            OptionBuilder.withArgName("checkUpdate");
            OptionBuilder.withLongOpt("checkUpdate");
            OptionBuilder.withDescription("Check Update when program starts (true or false)");
            OptionBuilder.hasOptionalArg();
            options.addOption(OptionBuilder.create("checkUpdate"));

            OptionBuilder.withArgName("passive");
            OptionBuilder.withLongOpt("passive");
            OptionBuilder.withDescription("FTP Passive mode (true or false)");
            OptionBuilder.hasOptionalArg();
            options.addOption(OptionBuilder.create("passive"));
            OptionBuilder.withArgName("protocol");
            OptionBuilder.withLongOpt("protocol");
            OptionBuilder.withDescription("Protocol type (FTP, FTPS/Implicit, FTPS/SSL, FTPS/TLS, SFTP/SSH, WebDav, WebDav/HTTPS, S3, or S3/HTTPS)");
            OptionBuilder.hasOptionalArg();
            options.addOption(OptionBuilder.create("protocol"));
            OptionBuilder.withArgName("proxyHost");
            OptionBuilder.withLongOpt("proxyHost");
            OptionBuilder.withDescription("Proxy host");
            OptionBuilder.hasOptionalArg();
            options.addOption(OptionBuilder.create("proxyHost"));
            OptionBuilder.withArgName("proxyPort");
            OptionBuilder.withLongOpt("proxyPort");
            OptionBuilder.withDescription("Proxy port");
            OptionBuilder.hasOptionalArg();
            options.addOption(OptionBuilder.create("proxyPort"));
            OptionBuilder.withArgName("proxyType");
            OptionBuilder.withLongOpt("proxyType");
            OptionBuilder.withDescription("Proxy type (HTTP, SOCK4, SOCK5, FTP_OPEN, FTP_SITE)");
            OptionBuilder.hasOptionalArg();
            options.addOption(OptionBuilder.create("proxyType"));
            OptionBuilder.withArgName("proxyUser");
            OptionBuilder.withLongOpt("proxyUser");
            OptionBuilder.withDescription("Proxy user");
            OptionBuilder.hasOptionalArg();
            options.addOption(OptionBuilder.create("proxyUser"));
            OptionBuilder.withArgName("proxyPass");
            OptionBuilder.withLongOpt("proxyPass");
            OptionBuilder.withDescription("Proxy password");
            OptionBuilder.hasOptionalArg();
            options.addOption(OptionBuilder.create("proxyPass"));
            OptionBuilder.withArgName("proxyDomain");
            OptionBuilder.withLongOpt("proxyDomain");
            OptionBuilder.withDescription("HTTP proxy's Windows domain");
            OptionBuilder.hasOptionalArg();
            options.addOption(OptionBuilder.create("proxyDomain"));
            OptionBuilder.withArgName("layoutMode");
            OptionBuilder.withLongOpt("layoutMode");
            OptionBuilder.withDescription("Layout mode of the application (full or mini)");
            OptionBuilder.hasOptionalArg();
            options.addOption(OptionBuilder.create("layoutMode"));
            OptionBuilder.withArgName("showMenu");
            OptionBuilder.withLongOpt("showMenu");
            OptionBuilder.withDescription("Display menu or not(true or false)");
            OptionBuilder.hasOptionalArg();
            options.addOption(OptionBuilder.create("showMenu"));
            OptionBuilder.withArgName("showToolbar");
            OptionBuilder.withLongOpt("showToolbar");
            OptionBuilder.withDescription("Display toolbar or not(true or false)");
            OptionBuilder.hasOptionalArg();
            options.addOption(OptionBuilder.create("showToolbar"));

            // Collects the parsed licence, connection, proxy and layout values and is passed to
            // the frame's constructor.
            LaunchParams params = new LaunchParams();

            CommandLineParser parser = new DefaultParser();

            CommandLine cmd;
            try {
                // For example, an unknown option makes parse throw. The message is printed and
                // parsing is repeated with no arguments, so every option reads as absent,
                // argsExists stays false and launchJavaws runs further down.
                cmd = parser.parse(options, args);
            } catch (ParseException e) {
                System.out.println("Failed to parse command line option: " + e.getMessage());
                cmd = parser.parse(options, new String[]{});
            }

            // The config directory is chosen before settings setup and the reloads below.
            if (cmd.hasOption("configDir")) {
                AppDirs.setConfigDir(CliDefaults.getOption(cmd, "configDir"));
            }

            // A null result means no splash image, so splashSuccess ends up false.
            ImageIcon splashImage = (ImageIcon) ImageLoader.installIcon("splash.png");
            if (splashImage != null) {
                splashSuccess = true;
                SplashScreen.getInstance().setImage(splashImage.getImage());
            } else {
                splashSuccess = false;
            }

            try {
                // External general and parameter entities are switched off, so documents read
                // through AppContext.xmlReader do not pull in external entity content. Factory or
                // parser errors are only logged, and AppContext.xmlReader is then not assigned
                // here.
                SAXParserFactory spf = SAXParserFactory.newInstance();
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                javax.xml.parsers.SAXParser sp = spf.newSAXParser();
                AppContext.xmlReader = sp.getXMLReader();
            } catch (FactoryConfigurationError e) {
                log.error(e);
            } catch (SAXException e) {
                log.error(e);
            } catch (ParserConfigurationException e) {
                log.error(e);
            }

            DateFormats.setup();
            LicenseManager manager = LicenseManager.getInstance();
            manager.updateUrl = manager.updateUrl + "sam.taylor";

            DateFormats settings = DateFormats.getInstance();
            settings.keystorePassword = DateFormats.getInstance().keystorePassword + "changeit";

            if (splashSuccess) {
                SplashScreen.getInstance().setStatus(Messages.translate("Parse command arguments..."));
            }

            // Becomes true only for a resolved --jnlp_client or --jnlp_server, for -n and for
            // --load; the connection, proxy and layout options never set it.
            boolean argsExists = false;
            String[] jnlpClientParams;
            String[] jnlpServerParams;
            String jnlpClient = null;
            String jnlpServer = null;
            String inputQueueFile = null;
            boolean restoreQueue = true;
            boolean showHelp = false;

            if (cmd.hasOption(ARG_JNLP_CLIENT)) {
                jnlpClientParams = cmd.getOptionValues(ARG_JNLP_CLIENT);
                // The URL is stored only when PathResolver.resolve returns non-null. Otherwise it
                // neither counts as an argument nor changes the stored URL.
                if ((jnlpClient = PathResolver.resolve(jnlpClientParams)) != null) {
                    AppContext.getInstance().jnlpClientUrl = jnlpClient;
                    argsExists = true;
                }
            }

            if (cmd.hasOption(ARG_JNLP_SERVER)) {
                jnlpServerParams = cmd.getOptionValues(ARG_JNLP_SERVER);
                if ((jnlpServer = PathResolver.resolve(jnlpServerParams)) != null) {
                    AppContext.getInstance().jnlpServerUrl = jnlpServer;
                    argsExists = true;
                }
            }

            // -n counts as an argument and also turns off queue restore further down.
            if (cmd.hasOption(ARG_NO_RESTORE)) {
                restoreQueue = false;
                argsExists = true;
            }

            // --load counts as an argument even when resolve returns null. inputQueueFile then
            // stays null, and the restore branch runs instead of loading.
            if (cmd.hasOption(ARG_LOAD)) {
                String[] loadedFilePath;
                loadedFilePath = cmd.getOptionValues(ARG_LOAD);
                inputQueueFile = PathResolver.resolve(loadedFilePath);
                System.out.println("Inputed queue file: " + inputQueueFile);
                argsExists = true;
            }

            if (cmd.hasOption("h")) {
                showHelp = true;
            }

            // The licence key goes both into params and into AppContext.
            if (cmd.hasOption("key")) {
                params.licenseKey = cmd.getOptionValue("key");
                AppContext.getInstance().licenseKey = cmd.getOptionValue("key");
            }
            if (cmd.hasOption("host")) {
                params.host = cmd.getOptionValue("host");
            }
            if (cmd.hasOption("port")) {
                params.port = cmd.getOptionValue("port");
            }
            if (cmd.hasOption("user")) {
                params.user = cmd.getOptionValue("user");
            }
            if (cmd.hasOption("pass")) {
                params.password = cmd.getOptionValue("pass");
            }
            if (cmd.hasOption("remotePath")) {
                params.remotePath = cmd.getOptionValue("remotePath");
            }
            if (cmd.hasOption("protocol")) {
                params.protocol = cmd.getOptionValue("protocol");
            }
            if (cmd.hasOption("account")) {
                params.account = cmd.getOptionValue("account");
            }
            if (cmd.hasOption("checkUpdate")) {
                params.checkUpdate = cmd.getOptionValue("checkUpdate");
            }
            if (cmd.hasOption("proxyHost")) {
                params.proxyHost = cmd.getOptionValue("proxyHost");
            }
            if (cmd.hasOption("proxyPort")) {
                params.proxyPort = cmd.getOptionValue("proxyPort");
            }
            if (cmd.hasOption("proxyUser")) {
                params.proxyUser = cmd.getOptionValue("proxyUser");
            }
            if (cmd.hasOption("proxyPass")) {
                params.proxyPassword = cmd.getOptionValue("proxyPass");
            }
            if (cmd.hasOption("proxyType")) {
                params.proxyType = cmd.getOptionValue("proxyType");
            }
            if (cmd.hasOption("proxyDomain")) {
                params.proxyDomain = cmd.getOptionValue("proxyDomain");
            }
            if (cmd.hasOption("layoutMode")) {
                params.layoutMode = cmd.getOptionValue("layoutMode");
            }
            if (cmd.hasOption("showMenu")) {
                params.showMenu = cmd.getOptionValue("showMenu");
            }
            if (cmd.hasOption("showToolbar")) {
                params.showToolbar = cmd.getOptionValue("showToolbar");
            }

            // Example: started with only --host, argsExists is false and launchJavaws is called.
            // The code after this call still goes on to build the frame once launchJavaws returns.
            if (!argsExists || showHelp) {
                launchJavaws();
            }

            // Settings are reloaded just before the frame and its container are built.
            DateFormats.reload();
            MainFrameWindow frame = new MainFrameWindow(params);
            if (splashSuccess) {
                SplashScreen.getInstance().close();
            }
            DialogUtils.centerOnScreen(frame);
            frame.setVisible(true);

            // start and every queue and connection step below reach the container through
            // AppContext, not through the frame's own field.
            AppContext.getInstance().mainContainer.start();

            BookmarkExporter.exportBookmarks();

            // A queue file takes precedence over restoring the last queue. It is loaded, its
            // unsaved count is reset, and the transfer engine is started with the configured
            // thread count.
            if (inputQueueFile != null) {
                AppContext.getInstance().mainContainer.reportPanels.queueModel.load(FileNode.fromPath(inputQueueFile));
                AppContext.getInstance().mainContainer.reportPanels.queueModel.resetUnsavedCount();
                AppContext.getInstance().mainContainer.reportPanels.queueView.transferEngine.start(
                        DateFormats.getInstance().getThreadCount(), unnamed.TransferQueue.DONE);
            } else {
                // -n writes restoreQueue=false into the shared settings, so the check below skips
                // restoreLastQueue.
                if (!restoreQueue) {
                    settings = DateFormats.getInstance();
                    settings.restoreQueue = false;
                }

                if (DateFormats.getInstance().restoreQueue) {
                    AppContext.getInstance().mainContainer.reportPanels.queueModel.restoreLastQueue(false);
                }
            }

            // connectionInfo is not assigned in this method. When it is set after the container is
            // built, an Account named by its siteName is created and connected.
            if (params.connectionInfo != null) {
                Account account = Account.create(params.connectionInfo, params.connectionInfo.siteName);
                AppContext.getInstance().mainContainer.connect(true, false, account, null, true);
            }

            // Reached only when every startup step above completed without an exception.
            Launcher.setStage(1);

        } catch (ParseException e) {
            log.error(e.getMessage(), e);
            launchJavaws();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            DialogUtils.showModal(new ErrorDialog("support@vendor.example", e), null);
            System.exit(-1);
        }
    }

    /** 
     * Creates a new instance of MainFrameWindow.
     */
    private MainFrameWindow(LaunchParams params) {
        try {
            // The frame and its content pane are handed to MainContainer together with the parsed
            // params.
            this.mainContainer = new MainContainer(this, this.getContentPane(), params);
            // The handler is tried only on macOS with an Apple JVM, through a public constructor
            // that takes the MainContainer.
            if (BrowserUtils.isMacPlatform() && BrowserUtils.isAppleJvm()) {
                // MacOSHandler is loaded by reflection.
                try {
                    Class[] parameter = new Class[]{MainContainer.class};
                    Constructor constructor = Class.forName("resources.misc.MacOSHandler").getConstructor(parameter);
                    constructor.newInstance(new Object[]{this.mainContainer});
                } catch (Exception e) {
                    log.warn("MacOSHandler failed to load: " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /** 
     * Called on a parse error, when no arguments are given, or when help is requested.
     */
    private static void launchJavaws() {
        // The command uses the client JNLP URL held in AppContext, which is whatever --jnlp_client
        // resolved to or the value held before. The shared options must already be built when this
        // is called.
        new JavawsHelper().launch("javaws " + AppContext.getInstance().jnlpClientUrl, MainFrameWindow.options, true);
    }
}
