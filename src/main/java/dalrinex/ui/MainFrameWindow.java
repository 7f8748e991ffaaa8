package dalrinex.ui;

import java.lang.reflect.Constructor;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

import resources.images.ImageLoader;

import unnamed.Account;
import unnamed.AppContext;
import unnamed.AppDirs;
import unnamed.ArgParseException;
import unnamed.ArgParser;
import unnamed.ArgParserBuilder;
import unnamed.ArgParserFactory;
import unnamed.BookmarkExporter;
import unnamed.BrowserUtils;
import unnamed.CliDefaults;
import unnamed.CommandLineArgs;
import unnamed.DateFormats;
import unnamed.DialogUtils;
import unnamed.ErrorDialog;
import unnamed.FileNode;
import unnamed.JavawsHelper;
import unnamed.LaunchParams;
import unnamed.Launcher;
import unnamed.LicenseManager;
import unnamed.Messages;
import unnamed.OptionDefs;
import unnamed.PathResolver;
import unnamed.SplashScreen;

/**
 * Desktop entry point. It defines the command line options, parses them and prepares the splash
 * screen, XML reader and settings. It then shows the window and applies the queue and connection
 * arguments.
 */
public class MainFrameWindow extends JFrame {

    private static Log log = LogFactory.getLog(MainFrameWindow.class);
    public static final String ARG_JNLP_CLIENT = "jnlp_client";
    public static final String ARG_JNLP_SERVER = "jnlp_server";
    public static final String ARG_LOAD = "load";
    public static final String ARG_NO_RESTORE = "no_restore";
    public static final String ARG_SHOW_SITE_MANAGER = "show_site_manager";
    public static final String ARG_HELP = "help";
    public static boolean splashSuccess = false;
    private MainContainer mainContainer = null;
    /**
     * Command line options.
     */
    public static ArgParserBuilder options = null;

    public static void main(String[] args) throws ArgParseException {
        try {
            AppDirs.setMode(1);
            AppDirs.createDirs();
            AppContext.init();

            options = new ArgParserBuilder();
            options.setDefaults(CliDefaults.defaults());
            // OptionDefs keeps the settings of the next option statically until build() is called.
            OptionDefs.setArgName("jnlp_client_url");
            OptionDefs.setKey(ARG_JNLP_CLIENT);
            OptionDefs.setDescription("Client's jnlp");
            OptionDefs.requireValue();
            options.addOption(OptionDefs.build(ARG_JNLP_CLIENT));
            OptionDefs.setArgName("jnlp_server_url");
            OptionDefs.setKey(ARG_JNLP_SERVER);
            OptionDefs.setDescription("Server's jnlp");
            OptionDefs.requireValue();
            options.addOption(OptionDefs.build(ARG_JNLP_SERVER));
            // Flags are added straight to the builder and don't go through OptionDefs.
            options.addFlag(
                    "n", ARG_NO_RESTORE, false, "Do not show queue restore dialog");
            options.addFlag(
                    "h", ARG_HELP, false, "Show command line options");
            OptionDefs.setArgName("queue_file");
            OptionDefs.setKey(ARG_LOAD);
            OptionDefs.setDescription("[Pro only] Load the queue file and start transfer");
            OptionDefs.requireValue();
            options.addOption(OptionDefs.build(ARG_LOAD));
            OptionDefs.setArgName("key");
            OptionDefs.setKey("key");
            OptionDefs.setDescription("License Key");
            OptionDefs.requireValue();
            options.addOption(OptionDefs.build("key"));
            OptionDefs.setArgName("host");
            OptionDefs.setKey("host");
            OptionDefs.setDescription("FTP host name");
            // The four options above require a value. This one and every option after it take an
            // optional value.
            OptionDefs.optionalValue();
            options.addOption(OptionDefs.build("host"));
            OptionDefs.setArgName("port");
            OptionDefs.setKey("port");
            OptionDefs.setDescription("FTP port");
            OptionDefs.optionalValue();
            options.addOption(OptionDefs.build("port"));
            OptionDefs.setArgName("user");
            OptionDefs.setKey("user");
            OptionDefs.setDescription("FTP user name");
            OptionDefs.optionalValue();
            options.addOption(OptionDefs.build("user"));
            OptionDefs.setArgName("pass");
            OptionDefs.setKey("pass");
            OptionDefs.setDescription("FTP password");
            OptionDefs.optionalValue();
            options.addOption(OptionDefs.build("pass"));
            OptionDefs.setArgName("remotePath");
            OptionDefs.setKey("remotePath");
            OptionDefs.setDescription("Remote path");
            OptionDefs.optionalValue();
            options.addOption(OptionDefs.build("remotePath"));
            OptionDefs.setArgName("account");
            OptionDefs.setKey("account");
            OptionDefs.setDescription("FTP account name in FTP protocol, or the Windows Domain name in WebDav protocol");
            OptionDefs.optionalValue();
            options.addOption(OptionDefs.build("account"));

            OptionDefs.setArgName("checkUpdate");
            OptionDefs.setKey("checkUpdate");
            OptionDefs.setDescription("Check Update when program starts (true or false)");
            OptionDefs.optionalValue();
            options.addOption(OptionDefs.build("checkUpdate"));

            OptionDefs.setArgName("passive");
            OptionDefs.setKey("passive");
            OptionDefs.setDescription("FTP Passive mode (true or false)");
            OptionDefs.optionalValue();
            options.addOption(OptionDefs.build("passive"));
            OptionDefs.setArgName("protocol");
            OptionDefs.setKey("protocol");
            OptionDefs.setDescription("Protocol type (FTP, FTPS/Implicit, FTPS/SSL, FTPS/TLS, SFTP/SSH, WebDav, WebDav/HTTPS, S3, or S3/HTTPS)");
            OptionDefs.optionalValue();
            options.addOption(OptionDefs.build("protocol"));
            OptionDefs.setArgName("proxyHost");
            OptionDefs.setKey("proxyHost");
            OptionDefs.setDescription("Proxy host");
            OptionDefs.optionalValue();
            options.addOption(OptionDefs.build("proxyHost"));
            OptionDefs.setArgName("proxyPort");
            OptionDefs.setKey("proxyPort");
            OptionDefs.setDescription("Proxy port");
            OptionDefs.optionalValue();
            options.addOption(OptionDefs.build("proxyPort"));
            OptionDefs.setArgName("proxyType");
            OptionDefs.setKey("proxyType");
            OptionDefs.setDescription("Proxy type (HTTP, SOCK4, SOCK5, FTP_OPEN, FTP_SITE)");
            OptionDefs.optionalValue();
            options.addOption(OptionDefs.build("proxyType"));
            OptionDefs.setArgName("proxyUser");
            OptionDefs.setKey("proxyUser");
            OptionDefs.setDescription("Proxy user");
            OptionDefs.optionalValue();
            options.addOption(OptionDefs.build("proxyUser"));
            OptionDefs.setArgName("proxyPass");
            OptionDefs.setKey("proxyPass");
            OptionDefs.setDescription("Proxy password");
            OptionDefs.optionalValue();
            options.addOption(OptionDefs.build("proxyPass"));
            OptionDefs.setArgName("proxyDomain");
            OptionDefs.setKey("proxyDomain");
            OptionDefs.setDescription("HTTP proxy's Windows domain");
            OptionDefs.optionalValue();
            options.addOption(OptionDefs.build("proxyDomain"));
            OptionDefs.setArgName("layoutMode");
            OptionDefs.setKey("layoutMode");
            OptionDefs.setDescription("Layout mode of the application (full or mini)");
            OptionDefs.optionalValue();
            options.addOption(OptionDefs.build("layoutMode"));
            OptionDefs.setArgName("showMenu");
            OptionDefs.setKey("showMenu");
            OptionDefs.setDescription("Display menu or not(true or false)");
            OptionDefs.optionalValue();
            options.addOption(OptionDefs.build("showMenu"));
            OptionDefs.setArgName("showToolbar");
            OptionDefs.setKey("showToolbar");
            OptionDefs.setDescription("Display toolbar or not(true or false)");
            OptionDefs.optionalValue();
            options.addOption(OptionDefs.build("showToolbar"));

            LaunchParams params = new LaunchParams();

            ArgParser parser = new ArgParserFactory();

            CommandLineArgs cmd;
            try {
                cmd = parser.parse(options, args);
            } catch (ArgParseException e) {
                // On a parse error the message is printed and parsing is redone with no arguments.
                // Startup then continues with no options set, and argsExists stays false, so
                // launchJavaws runs below.
                System.out.println("Failed to parse command line option: " + e.getMessage());
                cmd = parser.parse(options, new String[]{});
            }

            // configDir is applied before the splash, DateFormats.setup and the rest of startup
            // below.
            if (cmd.has("configDir")) {
                AppDirs.setConfigDir(CliDefaults.getOption(cmd, "configDir"));
            }

            // splashSuccess records whether the image loaded. Every later splash call checks it.
            ImageIcon splashImage = (ImageIcon) ImageLoader.installIcon("splash.png");
            if (splashImage != null) {
                splashSuccess = true;
                SplashScreen.getInstance().setImage(splashImage.getImage());
            } else {
                splashSuccess = false;
            }

            // External general and parameter entities are turned off on the shared reader. A
            // failure is only logged, and AppContext.xmlReader is then not set here.
            try {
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

            // argsExists becomes true only for a resolved jnlp_client or jnlp_server, for
            // no_restore, or for load. Connection, proxy and layout options don't count, so a
            // start with only those still reaches launchJavaws.
            boolean argsExists = false;
            String[] jnlpClientParams;
            String[] jnlpServerParams;
            String jnlpClient = null;
            String jnlpServer = null;
            String inputQueueFile = null;
            boolean restoreQueue = true;
            boolean showHelp = false;

            if (cmd.has(ARG_JNLP_CLIENT)) {
                jnlpClientParams = cmd.getValues(ARG_JNLP_CLIENT);
                // If PathResolver returns null, the URL is left unset and the option doesn't count
                // as an argument.
                if ((jnlpClient = PathResolver.resolve(jnlpClientParams)) != null) {
                    AppContext.getInstance().jnlpClientUrl = jnlpClient;
                    argsExists = true;
                }
            }

            if (cmd.has(ARG_JNLP_SERVER)) {
                jnlpServerParams = cmd.getValues(ARG_JNLP_SERVER);
                if ((jnlpServer = PathResolver.resolve(jnlpServerParams)) != null) {
                    AppContext.getInstance().jnlpServerUrl = jnlpServer;
                    argsExists = true;
                }
            }

            if (cmd.has(ARG_NO_RESTORE)) {
                restoreQueue = false;
                argsExists = true;
            }

            if (cmd.has(ARG_LOAD)) {
                String[] loadedFilePath;
                loadedFilePath = cmd.getValues(ARG_LOAD);
                // load counts as an argument even when the path resolves to null. inputQueueFile
                // then stays null and the queue handling below takes the no-file branch.
                inputQueueFile = PathResolver.resolve(loadedFilePath);
                System.out.println("Inputed queue file: " + inputQueueFile);
                argsExists = true;
            }

            // Checked by the short name "h".
            if (cmd.has("h")) {
                showHelp = true;
            }

            if (cmd.has("key")) {
                params.licenseKey = cmd.getValue("key");
                AppContext.getInstance().licenseKey = cmd.getValue("key");
            }
            if (cmd.has("host")) {
                params.host = cmd.getValue("host");
            }
            if (cmd.has("port")) {
                params.port = cmd.getValue("port");
            }
            if (cmd.has("user")) {
                params.user = cmd.getValue("user");
            }
            if (cmd.has("pass")) {
                params.password = cmd.getValue("pass");
            }
            if (cmd.has("remotePath")) {
                params.remotePath = cmd.getValue("remotePath");
            }
            if (cmd.has("protocol")) {
                params.protocol = cmd.getValue("protocol");
            }
            if (cmd.has("account")) {
                params.account = cmd.getValue("account");
            }
            if (cmd.has("checkUpdate")) {
                params.checkUpdate = cmd.getValue("checkUpdate");
            }
            if (cmd.has("proxyHost")) {
                params.proxyHost = cmd.getValue("proxyHost");
            }
            if (cmd.has("proxyPort")) {
                params.proxyPort = cmd.getValue("proxyPort");
            }
            if (cmd.has("proxyUser")) {
                params.proxyUser = cmd.getValue("proxyUser");
            }
            if (cmd.has("proxyPass")) {
                params.proxyPassword = cmd.getValue("proxyPass");
            }
            if (cmd.has("proxyType")) {
                params.proxyType = cmd.getValue("proxyType");
            }
            if (cmd.has("proxyDomain")) {
                params.proxyDomain = cmd.getValue("proxyDomain");
            }
            if (cmd.has("layoutMode")) {
                params.layoutMode = cmd.getValue("layoutMode");
            }
            if (cmd.has("showMenu")) {
                params.showMenu = cmd.getValue("showMenu");
            }
            if (cmd.has("showToolbar")) {
                params.showToolbar = cmd.getValue("showToolbar");
            }

            // Startup does not stop after launchJavaws. It goes on to build and show the window.
            if (!argsExists || showHelp) {
                launchJavaws();
            }

            // Settings are reloaded just before the frame is constructed.
            DateFormats.reload();
            MainFrameWindow frame = new MainFrameWindow(params);
            if (splashSuccess) {
                SplashScreen.getInstance().close();
            }
            DialogUtils.centerOnScreen(frame);
            frame.setVisible(true);

            AppContext.getInstance().mainContainer.start();

            BookmarkExporter.exportBookmarks();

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

            // Auto-connect happens only when params carry connectionInfo.
            if (params.connectionInfo != null) {
                Account account = Account.create(params.connectionInfo, params.connectionInfo.siteName);
                AppContext.getInstance().mainContainer.connect(true, false, account, null, true);
            }

            Launcher.setStage(1);

        } catch (ArgParseException e) {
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
        // Construction failures are logged and swallowed. The frame is still returned, and
        // mainContainer may stay null.
        try {
            this.mainContainer = new MainContainer(this, this.getContentPane(), params);
            // The handler is used only on a Mac with an Apple JVM. Because it is looked up by name
            // at runtime, the class is needed only there. If it is missing or fails, only a
            // warning is logged.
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
        // Uses jnlpClientUrl from AppContext. This main sets it only when jnlp_client resolved to
        // a non-null path.
        new JavawsHelper().launch("javaws " + AppContext.getInstance().jnlpClientUrl, MainFrameWindow.options, true);
    }
}
