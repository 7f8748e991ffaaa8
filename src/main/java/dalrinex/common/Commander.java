/*
 * Parses the command line in two passes and runs one action: managing site bookmarks, encrypting
 * or decrypting a file, running a copy, move, sync or delete transfer, registering or releasing a
 * license, or storing email notification settings. main first sets up paths and runtime state and
 * calls initialize. It then parses the arguments against a small option set to learn --action and
 * an optional config directory. Each action branch builds its own Options from the action, help
 * and common options plus its own ones, and parses the full arguments again against that set.
 * State is shared through singletons such as AppContext, Settings, LicenseInfo and RuntimeState
 * rather than passed between methods. A shutdown hook that may halt the JVM is registered only
 * after a branch returns normally.
 */
package dalrinex.common;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

import unnamed.AppContext;
import unnamed.AppPaths;
import unnamed.BookmarksManager;
import unnamed.BootstrapFailure;
import unnamed.CacheMeta;
import unnamed.CliTaskFactory;
import unnamed.EmailSettings;
import unnamed.FailureHandler;
import unnamed.FileCrypto;
import unnamed.LicenseInfo;
import unnamed.LoggerSetup;
import unnamed.NumberParser;
import unnamed.OptionHelper;
import unnamed.QueueItem;
import unnamed.SortableTableModel;
import unnamed.RuntimeState;
import unnamed.Settings;
import unnamed.TransferRequest;
import unnamed.TransferRunner;

/*
   Command line entry point: parses the action and its options and runs it.
*/
public class Commander {
    /**
     * Receives the version, Java, operating system and path lines that main also prints to
     * standard output, plus the messages of every exception caught in main.
     */
    private static Log log = LogFactory.getLog(Commander.class);

    /* Options for common */
    public static final String OPT_ACTION = "action";

    /**
     * Read from the first-pass parse in main, before any action-specific option set exists, so it
     * must be known to that first builder to take effect.
     */
    public static final String OPT_CONFIG_DIRECTORY = "configDir";

    public static final String OPT_FILE = "file";

    public static final String OPT_HELP = "help";

    /* Options defined in the Site */
    public static final String OPT_HOST = "host";

    public static final String OPT_PASSWORD = "password";

    public static final String OPT_PORT = "port";

    public static final String OPT_PATH = "path";

    public static final String OPT_PROTOCOL = "protocol";

    public static final String OPT_SITE_ID = "siteId";

    public static final String OPT_USERNAME = "username";

    public static final String OPT_ENABLE_LOCAL_ENCRYPTION = "enableLocalEncryption";

    public static final String OPT_LOCAL_ENCRYPTION_PASSWORD = "localEncryptionPassword";

    /* Options for the transfer */
    public static final String OPT_SOURCE_SITE = "sourceSite";

    public static final String OPT_SOURCE_FILE = "sourceFile";

    public static final String OPT_SOURCE_DIRECTORY = "sourceDir";

    public static final String OPT_TARGET_SITE = "targetSite";

    public static final String OPT_TARGET_FILE = "targetFile";

    public static final String OPT_TARGET_DIRECTORY = "targetDir";

    public static final String OPT_SITE_LOCAL_SITE = "siteLocalSite";

    public static final String OPT_MIRROR_DIRECTION = "mirrorDir";

    public static final String OPT_INCLUDE_SUB_DIR = "includeSubDir";

    public static final String OPT_FOLLOW_SYM_LINK = "followSymLink";

    public static final String OPT_CASE_SENSITIVE = "caseSensitive";

    /**
     * The long option name is used exactly as spelled here, so users must type it this way on the
     * command line for the sync branch to accept it.
     */
    public static final String OPT_DELETE_UNNECESSARY = "deleteUnnessary";

    public static final String OPT_IGNORE_DATE = "ignoreDate";

    public static final String OPT_COMPARE_CONTENT = "compareContent";

    public static final String OPT_OVERWRITE_WHEN_MIRROR = "overwriteWhenMirror";

    public static final String OPT_INCLUDE_PATTERN = "includePattern";

    public static final String OPT_EXCLUDE_PATTERN = "excludePattern";

    public static final String OPT_LAST_MODIFIED_WITHIN = "lastModifiedWithin";

    public static final String OPT_DRY_RUN = "dryRun";

    /* Other options */
    public static final String OPT_THREAD_NUMBER = "threadNumber";

    public static final String OPT_LICENSE_CODE = "licenseCode";

    /* Email settings */
    public static final String OPT_ENABLE_EMAIL_NOTIFICATION = "enableEmailNotification";

    public static final String OPT_EMAIL_FROM = "emailFrom";

    public static final String OPT_EMAIL_TO = "emailTo";

    public static final String OPT_EMAIL_SUBJECT = "emailSubject";

    /* SMTP server settings */
    public static final String OPT_SMTP_HOST = "smtpHost";

    public static final String OPT_SMTP_PORT = "smtpPort";

    public static final String OPT_SMTP_USE_TLS = "smtpUseTls";

    /**
     * The long option name is spelled exactly as the user must type it; the config branch reads it
     * back through this same constant, so both ends always agree.
     */
    public static final String OPT_SMTP_ENABLE_START_TLS = "smptEnableStartTls";

    public static final String OPT_SMTP_ENABLE_USER_AUTHENTICATION = "smtpEnableUserAuth";

    public static final String OPT_SMTP_USERNAME = "smtpUsername";

    public static final String OPT_SMTP_PASSWORD = "smtpPassword";

    /* Mirror direction options */
    public static final String MIRROR_DIR_L2R = "L2R";

    public static final String MIRROR_DIR_R2L = "R2L";

    public static final String MIRROR_DIR_BOTH = "Both";

    /* Actions */
    public static final String ACTION_ENCRYPT = "encrypt";

    /**
     * Shares a branch with ACTION_ENCRYPT in main; both take the same --password and --file
     * options and differ only in which FileCrypto call they reach.
     */
    public static final String ACTION_DECRYPT = "decrypt";

    public static final String ACTION_ADD_SITE = "addSite";

    public static final String ACTION_LIST_SITES = "listSites";

    public static final String ACTION_EDIT_SITE = "editSite";

    public static final String ACTION_DELETE_SITE = "deleteSite";

    /**
     * Copy, move, sync and delete share one branch in main and differ only in which source, target
     * and sync options get added to their option set.
     */
    public static final String ACTION_COPY = "copy";

    public static final String ACTION_MOVE = "move";

    public static final String ACTION_SYNC = "sync";

    public static final String ACTION_DELETE = "delete";

    public static final String ACTION_REGISTER_LICENSE = "registerLicense";

    public static final String ACTION_RELEASE_LICENSE = "releaseLicense";

    /**
     * Selects the branch that writes the email and SMTP fields given on the command line into the
     * stored settings and saves them.
     */
    public static final String ACTION_CONFIG = "config";

    public static final String BOOLEAN_TRUE = "true";

    public static final String BOOLEAN_FALSE = "false";

    /**
     * addSite rejects this ID after configureSite has run, and the source and target site help
     * texts offer it as the name of the local machine.
     */
    public static final String LOCAL_COMPUTER_SITE_ID = "MyComputer";

    /**
     * Only feeds the argument name of the top-level --action option, so its order is the order
     * shown in the usage line; dispatch in main compares the action string against each constant
     * with equals and never consults this array.
     */
    public static final String[] ACTIONS = { ACTION_ADD_SITE, ACTION_LIST_SITES,
            ACTION_EDIT_SITE, ACTION_DELETE_SITE, ACTION_COPY, ACTION_MOVE, ACTION_SYNC,
            ACTION_DELETE, ACTION_REGISTER_LICENSE, ACTION_RELEASE_LICENSE, ACTION_CONFIG,
            ACTION_ENCRYPT, ACTION_DECRYPT };

    /**
     * One parser instance is reused for the first pass and for the second, action-specific pass in
     * main; the calls happen one after another, never at once.
     */
    private DefaultParser cmdParser = new DefaultParser();

    /**
     * OptionBuilder keeps its settings in static state until create() is called, so the with...
     * calls and create() must stay together with no other OptionBuilder use between them. A null
     * action gives the top-level option whose argument name lists every action joined with "/",
     * for the general usage text; a named action gives the same option with that single action as
     * the argument name, so each branch's usage shows only its own action.
     */
    private static Option actionOption(String action) {
        String actionValue;

        if (action == null) {
            // For ACTIONS as declared, the argument name shown in usage starts
            // "addSite/listSites/editSite/..." and ends with "encrypt/decrypt".
            actionValue = NumberParser.join(Arrays.asList(ACTIONS), "/");
            OptionBuilder.withLongOpt(OPT_ACTION);
            OptionBuilder.withArgName(actionValue);
            OptionBuilder.withDescription("Input the action type");
            OptionBuilder.hasArg();
            return OptionBuilder.create();
        } else {
            OptionBuilder.withLongOpt(OPT_ACTION);
            OptionBuilder.withArgName(action);
            OptionBuilder.withDescription("Input the action type");
            OptionBuilder.hasArg();
            return OptionBuilder.create();
        }
    }

    /**
     * A flag with no argument; each branch tests it on its second-pass result and prints that
     * branch's usage instead of running the action.
     */
    private static Option helpOption() {
        OptionBuilder.withLongOpt(OPT_HELP);
        OptionBuilder.withDescription("Show the command line usage for an action");
        return OptionBuilder.create();
    }

    /**
     * Returns one Option that is added to the first builder and to every action builder, so the
     * second parse of the full arguments accepts it in each branch as well.
     */
    public static Option commonOptions() {
        return OptionHelper.commonOptions();
    }

    /**
     * HelpFormatter prints an automatically built usage line under the name "commander" followed
     * by one entry per option in the given set, so the output lists only the options of whichever
     * builder is passed in.
     */
    private static void printUsage(Options cmdBuilder) {
        new HelpFormatter().printHelp("commander", cmdBuilder, true);
    }

    /**
     * Runs on JVM shutdown: stops the running state, finishes the pending
     * transfers and exits with an error code if tasks were left in the queue.
     */
    static void cleanup() {
        // The running flag on the shared context is cleared first, before the queue is inspected
        // and the transfers are finished.
        AppContext context = AppContext.getInstance();
        boolean hasTask = false;
        context.running = false;

        // With no queue model, hasTask stays false and finishTransfers is not called, so the
        // method only clears the running flag and returns.
        if (AppContext.getInstance().queueModel != null) {
            // The queue size is read before finishTransfers runs, so hasTask reflects what was
            // still queued when shutdown began, whatever finishTransfers does to the queue
            // afterwards.
            List queuedTasks = context.queueModel.getItemTexts();
            if (queuedTasks.size() > 0)
                hasTask = true;

            TransferRunner.finishTransfers();
        }

        // With RuntimeState.skipExit set, cleanup still finishes the transfers but never halts
        // the process, whatever the queue held.
        if (RuntimeState.skipExit) {
            return;
        }

        // Example: one item left in the queue and skipExit false gives hasTask true and an
        // immediate halt with status -1; an empty queue lets the JVM end with its normal status.
        if (hasTask) {
            Runtime.getRuntime().halt(-1); // error; System.exit would block inside a shutdown hook
        }
    }

    /*
     * Sets the site settings from the command line inputs
     */
    private static void configureSite(CommandLine commandLine, boolean createNew,
            CacheMeta siteMeta) 
    {
        // Requires --siteId in every call and --protocol only when createNew is true; every other
        // field is written only when its option is present, except host and port, which get values
        // even when absent if createNew is true.
        String siteId, protocol;

        // site ID
        if (!commandLine.hasOption(OPT_SITE_ID)) {
            // The IllegalArgumentException reaches the generic catch in main, which logs it and
            // prints its stack trace, and the shutdown hook is then never registered.
            throw new IllegalArgumentException("Missing option " + OPT_SITE_ID);
        }
        siteId = commandLine.getOptionValue(OPT_SITE_ID);
        siteMeta.siteId = siteId;

        // protocol type
        if (createNew && !commandLine.hasOption(OPT_PROTOCOL)) {
            // When editing, a missing --protocol keeps the site's current protocol; when adding,
            // the protocol is required because there is nothing to keep.
            throw new IllegalArgumentException("Missing option " + OPT_PROTOCOL);
        }
        if (commandLine.hasOption(OPT_PROTOCOL)) {
            protocol = commandLine.getOptionValue(OPT_PROTOCOL);
            siteMeta.setProtocol(protocol);
        }

        // host of the site
        String value;
        if (commandLine.hasOption(OPT_HOST)) {
            value = commandLine.getOptionValue(OPT_HOST);
            siteMeta.host = value;
        } else {
            if (createNew) {
                // On a new site with no --host, the host comes from CacheMeta.getString over the
                // site's own properties with "" as the second argument.
                value = CacheMeta.getString(siteMeta.properties, "");
                siteMeta.host = value;
            }
        }

        // port number
        int portNumber;
        if (commandLine.hasOption(OPT_PORT)) {
            // Integer.parseInt throws NumberFormatException for a value such as "abc" or "" and
            // for numbers beyond the int range; the site is then left partly filled and the
            // exception reaches the generic catch in main.
            portNumber = Integer.parseInt(commandLine.getOptionValue(OPT_PORT));
            siteMeta.setPort(portNumber);
        } else {
            if (createNew) {
                // On a new site with no --port, the port comes from CacheMeta.getInt over the
                // site's properties with 21 as the second argument. Example: editSite with only
                // --siteId s1 --port 2222 sets the port to 2222 and leaves host, username and
                // every other field as stored.
                portNumber = CacheMeta.getInt(siteMeta.properties, 21);
                siteMeta.setPort(portNumber);
            }
        }

        if (commandLine.hasOption(OPT_USERNAME)) {
            value = commandLine.getOptionValue(OPT_USERNAME);
            siteMeta.setUsername(value);
        }

        if (commandLine.hasOption(OPT_PASSWORD)) {
            value = commandLine.getOptionValue(OPT_PASSWORD);
            siteMeta.setPassword(value);
        }

        if (commandLine.hasOption(OPT_PATH)) {
            value = commandLine.getOptionValue(OPT_PATH);
            siteMeta.setRemotePath(value);
        }

        if (commandLine.hasOption(OPT_ENABLE_LOCAL_ENCRYPTION)) {
            String enabled = commandLine
                    .getOptionValue(OPT_ENABLE_LOCAL_ENCRYPTION);
            // equalsIgnoreCase means "TRUE" or "True" enable local encryption, while any other
            // text, such as "yes" or "1", disables it rather than being rejected.
            if (enabled.equalsIgnoreCase(BOOLEAN_TRUE)) {
                siteMeta.localEncryption = true;
            } else {
                siteMeta.localEncryption = false;
            }
        }
        if (commandLine.hasOption(OPT_LOCAL_ENCRYPTION_PASSWORD)) {
            value = commandLine.getOptionValue(OPT_LOCAL_ENCRYPTION_PASSWORD);
            siteMeta.setLocalEncryptionPassword(value);
        }

    }

    /* Validate the site setting, making a few corrections if necessary */
    private static void validateSite(CacheMeta site) {
        // A non-empty host turns autoDetect off; an absent or empty host leaves autoDetect at
        // whatever value the site already had.
        if (site.getHost() != null && !site.getHost().equals(""))
            site.autoDetect = false;

        // assign the remote path if it is missing
        if (site.getRemotePath() == null || site.getRemotePath().equals("")) {
            // Example: siteId "backup" with no --path gives the remote path "backup". This runs
            // after configureSite, so an explicit --path always wins over this default.
            site.setRemotePath(site.getSiteId());
        }

    }
    
    /**
     * Used for --configDir, --file, --emailTo and --emailSubject, while other options are read
     * straight from CommandLine.getOptionValue.
     */
    public static String getOption(CommandLine cmdline, String name)
    {
        return OptionHelper.getOption(cmdline, name);
    }

    /*
     * Initialize the application settings
     */
    public static void initialize() throws IOException {
        // A failure to create the SAX reader is only logged, so initialize continues and
        // AppContext.xmlReader keeps its previous value.
        try {
            AppContext.xmlReader = SAXParserFactory.newInstance().newSAXParser()
                    .getXMLReader();
        } catch (FactoryConfigurationError e) {
            log.error(e);
        } catch (SAXException e) {
            log.error(e);
        } catch (ParserConfigurationException e) {
            log.error(e);
        }

        // loads the settings
        Settings.load();

        // The flag marks this as the command-line program when AppPaths.setup is called.
        boolean commandLine = true;
        AppPaths.setup(commandLine);

        // clear the sites
        // The site map is emptied here, so the edit and list actions must load the sites again.
        AppContext.getInstance().sites.clear();

        LicenseInfo.current().licensee = "CrossFTPjane.doe";

        setBookmarkPassword();
    }

    /** The default password of sites.xml, the one every program (window and applet too) opens it with. */
    public static void setBookmarkPassword() {
        // The value is assigned on each call, so it overrides whatever Settings.load read before
        // it.
        Settings.getInstance().encryptionPassword = "crossftpchangeit";

    }

    /**
     * The order matters: paths must be set up and loaded before the runtime starts, and initialize
     * must load the settings before any action reads them.
     */
    public static void main(String[] args) throws Exception {
        int configOrUserDirectory = 1;
        AppPaths.setup(configOrUserDirectory);
        AppPaths.load();

        // RuntimeState.start runs at most once per JVM; if another path already initialized the
        // runtime, its existing callback is kept.
        if (!RuntimeState.initialized) {
            RuntimeState.start(false, TransferRunner.CLI_CALLBACK);
        }

        initialize();

        Commander commander = new Commander();

        CommandLine commandLine = null;

        Options builder = new Options();

        // Built with a null action, so its argument name lists every action for the top-level
        // usage text.
        Option allActionsOption = actionOption(null);

        builder.addOption(allActionsOption);
        builder.addOption(helpOption());
        builder.addOption(Commander.commonOptions());

        try {
            // The first pass only needs --action and the config directory; NonOptionAction.SKIP is
            // passed for the arguments that are not options. Each branch later parses the same
            // args again against its own complete option set.
            commandLine = commander.cmdParser.parse(builder, null, DefaultParser.NonOptionAction.SKIP, args);

            // An empty or unknown action value reaches the final else and prints the top-level
            // usage; a missing --action prints "Missing action type." with the same usage.
            if (commandLine.hasOption(OPT_ACTION)) {
                String action = commandLine.getOptionValue(OPT_ACTION);

                // changes the configuration folder
                if (commandLine.hasOption(OPT_CONFIG_DIRECTORY)) {
                    String configPath = Commander.getOption(commandLine,
                            Commander.OPT_CONFIG_DIRECTORY);
                    // A leading "~" means the shell did not expand the home directory, so the path
                    // is refused and main returns without running any action.
                    if (configPath.startsWith("~")) {
                        System.out.println("Please use absolute path instead of "
                                + configPath);
                        return;
                    }
                    // The config directory is switched here, after initialize has already run
                    // Settings.load, so the settings are loaded again from the new directory.
                    // Settings.applyDefaults follows the switch.
                    AppPaths.setup(configPath);
                    Settings.load();
                }

                // Runs whether or not the config directory changed, so defaults are always applied
                // to the settings that are finally in use.
                Settings.applyDefaults();

                // printout the system informations
                String versionInfo = "Product Version: "
                        + AppContext.getInstance().version() + " 2.01.2";
                log.info(versionInfo);
                System.out.println(versionInfo);

                // License information
                if (LicenseInfo.current().registered) {
                    // Type 2 and type 4 both print the enterprise name and email; only type 4 adds
                    // the limit as a license count.
                    if (LicenseInfo.current().type == 2
                            || LicenseInfo.current().type == 4) {
                        System.out.println("Registered Enterprise License");
                        System.out.println("Name/Organization: "
                                + LicenseInfo.current().name);
                        System.out.println("Email: " + LicenseInfo.current().email);

                        if (LicenseInfo.current().type == 4) {
                            System.out.println("Number of License: "
                                    + LicenseInfo.current().limit);
                        }
                    } else if (LicenseInfo.current().type == 3) {
                        DateFormat df = Settings.getInstance().getDateFormat();
                        System.out.println("Evaluation Enterprise License");
                        System.out.println("Name: " + LicenseInfo.current().name);
                        System.out.println("Email: " + LicenseInfo.current().email);

                        if (LicenseInfo.current().limit < Long.MAX_VALUE) {
                            System.out.println("Valid until: "
                                    + df.format(new Date(LicenseInfo.current().limit)));
                        }
                    }
                } else {
                    System.out.println("Unregistered License");
                }

                String javaVersionInfo = System.getProperty("java.version");
                String info = System.getProperty("java.vm.name");
                // Only the Java version has a fallback here; the VM name and vendor are
                // concatenated as returned.
                if (javaVersionInfo == null) {
                    javaVersionInfo = "Unknown";
                }
                javaVersionInfo = "Java: " + javaVersionInfo + "; " + info;
                log.info(javaVersionInfo);
                System.out.println(javaVersionInfo);

                info = System.getProperty("java.vm.vendor");
                info = "Java Vendor: " + info;
                log.info(info);
                System.out.println(info);

                info = System.getProperty("os.name");
                // A null os.name is replaced, so the operating system line never starts with
                // "null"; the version and architecture properties are appended as returned.
                if (info == null) {
                    info = "Unknwon";
                }
                info = info + " version " + System.getProperty("os.version")
                        + " running on " + System.getProperty("os.arch");
                info = info + "; " + System.getProperty("file.encoding");
                info = info + "; " + Locale.getDefault().toString();
                info = "Operating System: " + info;
                log.info(info);
                System.out.println(info);

                // The absolute path is printed, so a relative --configDir shows here as resolved
                // against the working directory.
                String configHome = AppPaths.getConfigDir().getAbsolutePath();
                info = "DALRINEX_CONFIG_HOME: " + configHome;
                log.info(info);
                System.out.println(info);

                // The transfer report line is printed only when a log file exists; the detail log
                // line is always printed and is built from the config directory with a wildcard.
                File logFile = SortableTableModel.getLogFile();
                if (logFile != null) {
                    info = "Transfer Report: " + logFile.getAbsolutePath();
                    log.info(info);
                    System.out.println(info);
                }
                info = "Detail Logs: " + configHome + "/log*.txt.*";
                log.info(info);
                System.out.println(info);

                int loggerLevel = 2;
                // The level is set only after all the startup lines above have been logged.
                LoggerSetup.setLevel(loggerLevel);

                // The crypto actions are checked before the site actions, and each branch below
                // ends the dispatch; only one branch runs per invocation.
                if (ACTION_ENCRYPT.equals(action) || ACTION_DECRYPT.equals(action))
                {
                    // This set holds only the action, help, common, password and file options, so
                    // any other option among the args makes the second parse throw ParseException,
                    // caught at the end of main.
                    Options cryptoBuilder = new Options();

                    Option option = Commander.actionOption(action);
                    cryptoBuilder.addOption(option);
                    cryptoBuilder.addOption(Commander.helpOption());
                    cryptoBuilder.addOption(Commander.commonOptions());

                    // password
                    Option passwordOption = null;
                    {
                        OptionBuilder.withLongOpt(Commander.OPT_PASSWORD);
                        OptionBuilder.withArgName("PASSWORD");
                        OptionBuilder.withDescription("Input the encryption PASSWORD");
                        OptionBuilder.hasArg();
                        passwordOption = OptionBuilder.create();
                    }
                    cryptoBuilder.addOption(passwordOption);

                    // encrypted/decrypted file path
                    Option pathOption = null;
                    {
                        OptionBuilder.withLongOpt(Commander.OPT_FILE);
                        OptionBuilder.withArgName("FILE");
                        OptionBuilder.withDescription("Encrytped FILE path");
                        OptionBuilder.hasArg();
                        pathOption = OptionBuilder.create();
                    }
                    cryptoBuilder.addOption(pathOption);

                    CommandLine cmd;
                    // The two-argument parse does not skip unknown options, so a site or transfer
                    // option given with --action encrypt fails here and the top-level usage is
                    // printed by the ParseException handler.
                    cmd = commander.cmdParser.parse(cryptoBuilder, args);

                    // Both --password and --file must be present; with either missing, nothing is
                    // encrypted or decrypted and the usage for this action is printed.
                    if (cmd.hasOption(Commander.OPT_PASSWORD) && cmd.hasOption(Commander.OPT_FILE)) {
                        if (ACTION_ENCRYPT.equals(action)) {
                            String password = cmd.getOptionValue(Commander.OPT_PASSWORD);
                            String path = Commander
                                    .getOption(cmd, Commander.OPT_FILE);
                            System.out.println("Processing file: " + path);
                            FileCrypto.encryptFile(password, path);
                        } else if (ACTION_DECRYPT.equals(action)) {
                            String password = cmd.getOptionValue(Commander.OPT_PASSWORD);
                            String path = Commander
                                    .getOption(cmd, Commander.OPT_FILE);
                            System.out.println("Processing file: " + path);
                            FileCrypto.decryptFile(password, path);
                        } else {
                            System.out.println("Invalid action: " + action);
                        }
                    } else {
                        // Only the first missing input in the order action, password, file is
                        // reported, followed by the crypto usage.
                        if (!cmd.hasOption(Commander.OPT_ACTION)) {
                            System.out.println("error: action input is missing.");
                        } else if (!cmd.hasOption(Commander.OPT_PASSWORD)) {
                            System.out.println("error: password input is missing.");
                        } else if (!cmd.hasOption(Commander.OPT_FILE)) {
                            System.out.println("error: file input is missing.");
                        }

                        // --help is not checked in this branch, so it only shows this usage when
                        // password or file is also missing.
                        commander.printUsage(cryptoBuilder);
                    }
                } else if (ACTION_ADD_SITE.equals(action)
                        || ACTION_EDIT_SITE.equals(action)
                        || ACTION_DELETE_SITE.equals(action)
                        || ACTION_LIST_SITES.equals(action)) {
                    // The four site actions share one option set, so, for example, --protocol
                    // parses without error for listSites even though that action never reads it.
                    Options cmdBuilder = new Options();

                    // action type
                    Option actionOption = actionOption(action);
                    cmdBuilder.addOption(actionOption);
                    // help
                    cmdBuilder.addOption(helpOption());

                    cmdBuilder.addOption(commonOptions());

                    {
                        OptionBuilder.withLongOpt(Commander.OPT_SITE_ID);
                        OptionBuilder.withArgName("SiteID");
                        OptionBuilder.withDescription("ID name of the site");
                        OptionBuilder.hasArg();
                        cmdBuilder.addOption(OptionBuilder.create());
                    }

                    {
                        OptionBuilder.withLongOpt(Commander.OPT_PROTOCOL);
                        OptionBuilder.withArgName("Protocol");
                        OptionBuilder
                                .withDescription("Protocol of the site (ftp/ftps/sftp/webdav/s3/gs/glacier)");
                        OptionBuilder.hasArg();
                        cmdBuilder.addOption(OptionBuilder.create());
                    }

                    {
                        OptionBuilder.withLongOpt(Commander.OPT_USERNAME);
                        OptionBuilder.withArgName("UserName/AccessKey");
                        OptionBuilder
                                .withDescription("User name (FTP/WebDav) or access key (S3/Amazon Glacier/Google Storage)");
                        OptionBuilder.hasArg();
                        cmdBuilder.addOption(OptionBuilder.create());
                    }

                    {
                        OptionBuilder.withLongOpt(Commander.OPT_PASSWORD);
                        OptionBuilder.withArgName("Password/SecretKey");
                        OptionBuilder
                                .withDescription("Password (FTP/WebDav) or secret key (S3/Amazon Glacier/Google Storage)");
                        OptionBuilder.hasArg();
                        cmdBuilder.addOption(OptionBuilder.create());
                    }

                    {
                        OptionBuilder.withLongOpt(Commander.OPT_HOST);
                        OptionBuilder.withArgName("Hostname");
                        OptionBuilder.withDescription("Hostname of the site");
                        OptionBuilder.hasArg();
                        cmdBuilder.addOption(OptionBuilder.create());
                    }

                    {
                        OptionBuilder.withLongOpt(Commander.OPT_PORT);
                        OptionBuilder.withArgName("PortNumber");
                        OptionBuilder.withDescription("Port number");
                        OptionBuilder.hasArg();
                        cmdBuilder.addOption(OptionBuilder.create());
                    }

                    {
                        OptionBuilder.withLongOpt(Commander.OPT_PATH);
                        OptionBuilder.withArgName("RemotePath");
                        // The help text names WebDav, but configureSite applies --path to any
                        // protocol, and validateSite fills it from the site ID when it is empty.
                        OptionBuilder.withDescription("Remote path of the site (the folder a WebDav server serves, e.g. /)");
                        OptionBuilder.hasArg();
                        cmdBuilder.addOption(OptionBuilder.create());
                    }

                    {
                        OptionBuilder.withLongOpt(Commander.OPT_ENABLE_LOCAL_ENCRYPTION);
                        OptionBuilder.withArgName("true/false");
                        OptionBuilder
                                .withDescription("Whether to enable local encryption");
                        OptionBuilder.hasArg();
                        cmdBuilder.addOption(OptionBuilder.create());
                    }

                    {
                        OptionBuilder.withLongOpt(Commander.OPT_LOCAL_ENCRYPTION_PASSWORD);
                        OptionBuilder.withArgName("Password");
                        OptionBuilder.withDescription("Local encryption password");
                        OptionBuilder.hasArg();
                        cmdBuilder.addOption(OptionBuilder.create());
                    }

                    CommandLine cmd;
                    // Site options are parsed from the full args here; unknown ones such as
                    // --sourceSite throw ParseException and print the top-level usage.
                    cmd = commander.cmdParser.parse(cmdBuilder, args);

                    // --help wins over the action, so no site is added, edited, removed or listed
                    // when it is present.
                    if (cmd.hasOption(Commander.OPT_HELP)) {
                        commander.printUsage(cmdBuilder);
                    } else {
                        TransferRunner runner = new TransferRunner();
                        // enter headless mode
                        TransferRunner.enableHeadlessMode();

                        BookmarksManager bookmarksMgr = BookmarksManager.getInstance();
                        if (ACTION_ADD_SITE.equals(action)) {
                            // configureSite is called with createNew true, so both --siteId and
                            // --protocol are required and host and port get values even when
                            // absent.
                            CacheMeta site = CacheMeta.create();
                            configureSite(cmd, true, site);

                            // The check uses the ID after configureSite has set it, so an add with
                            // --siteId MyComputer fails before validateSite or addSite runs and
                            // nothing is stored.
                            if (Commander.LOCAL_COMPUTER_SITE_ID.equals(site.getSiteId())) {
                                throw new IllegalArgumentException(
                                        "Site ID cannot be " + LOCAL_COMPUTER_SITE_ID);
                            }

                            validateSite(site);

                            bookmarksMgr.addSite(site);
                        } else if (ACTION_EDIT_SITE.equals(action)) {
                            // Without --siteId nothing is loaded or changed; a message and the
                            // site usage are printed instead.
                            if (cmd.hasOption(Commander.OPT_SITE_ID)) {
                                String siteId = cmd
                                        .getOptionValue(Commander.OPT_SITE_ID);

                                boolean force = false;
                                // The sites are loaded again into AppContext.sites before the lookup,
                                // clearing the map first so that none shows as a duplicate.
                                bookmarksMgr.loadSites(true, force);

                                CacheMeta site = AppContext.getInstance().sites
                                        .get(siteId);
                                // An unknown ID throws before configureSite, so the in-memory
                                // sites stay unchanged in that case.
                                if (site == null) {
                                    throw new IllegalArgumentException(
                                            "Failed to find site with ID " + siteId);
                                }
                                // The site from AppContext.sites is modified in place. If
                                // configureSite or validateSite throws, the in-memory copy stays
                                // partly changed, but updateSite is not reached.
                                configureSite(cmd, false, site);
                                validateSite(site);
                                bookmarksMgr.updateSite(site);
                            } else {
                                System.out.println("Please provide the option "
                                        + Commander.OPT_SITE_ID);
                                commander.printUsage(cmdBuilder);
                            }
                        } else if (ACTION_DELETE_SITE.equals(action)) {
                            if (cmd.hasOption(Commander.OPT_SITE_ID)) {
                                String siteId = cmd
                                        .getOptionValue(Commander.OPT_SITE_ID);
                                // The ID is passed straight to removeSite; this branch does not
                                // load the sites first or check that the ID exists.
                                bookmarksMgr.removeSite(siteId);
                            } else {
                                System.out.println("Please provide the option "
                                        + Commander.OPT_SITE_ID);
                                commander.printUsage(cmdBuilder);
                            }
                        } else if (ACTION_LIST_SITES.equals(action)) {
                            // The header line is printed before the sites are loaded with force
                            // true.
                            System.out.println("Site ID\tHost");
                            boolean force = true;
                            bookmarksMgr.loadSites(true, force);
                        } else {
                            // Reachable only if the outer condition and the inner checks disagree;
                            // with the four actions above, one of the inner branches always
                            // matches.
                            System.out.println("Unknown action type: " + action);
                            commander.printUsage(cmdBuilder);
                        }
                    }
                } else if (ACTION_COPY.equals(action)
                        || ACTION_DELETE.equals(action) || ACTION_MOVE.equals(action)
                        || ACTION_SYNC.equals(action)) {
                    // copy and move get source site, file and directory plus target site, file and
                    // directory; delete gets only the source options; sync gets source and target
                    // site and directory without file paths, plus all its comparison options.
                    Options cmdBuilder = new Options();

                    // action type
                    Option actionOption = actionOption(action);
                    cmdBuilder.addOption(actionOption);
                    // help
                    cmdBuilder.addOption(helpOption());
                    // common transfer options
                    cmdBuilder.addOption(commonOptions());

                    // copy,delete,move, sync
                    {
                        // A flag with no argument; its presence is passed to runTasks as the
                        // dry-run argument.
                        OptionBuilder.withLongOpt(Commander.OPT_DRY_RUN);
                        OptionBuilder.withDescription("Test the input arguments only but do not run the queue");
                        cmdBuilder.addOption(OptionBuilder.create());
                    }

                    // copy, delete, move, sync
                    {
                        // A flag with no argument that is added to every transfer action; this
                        // file does not read it and leaves it to CliTaskFactory.buildRequest
                        // through cmd.
                        OptionBuilder.withLongOpt(Commander.OPT_SITE_LOCAL_SITE);
                        OptionBuilder.withDescription("Use the site-local-site type transfer to transfer between incompatible protocols");
                        cmdBuilder.addOption(OptionBuilder.create());
                    }

                    // sync
                    if (ACTION_SYNC.equals(action)) {
                        {
                            OptionBuilder.withLongOpt(Commander.OPT_MIRROR_DIRECTION);
                            OptionBuilder.withArgName("[L2R]/R2L/Both");
                            OptionBuilder
                                    .withDescription("L2R (left to right)/R2L (right to left)/Both direction (<->). Default value is L2R.");
                            OptionBuilder.hasArg();
                            cmdBuilder.addOption(OptionBuilder.create());
                        }
                        {
                            OptionBuilder.withLongOpt(Commander.OPT_INCLUDE_SUB_DIR);
                            OptionBuilder.withArgName("([true]/false)");
                            OptionBuilder
                                    .withDescription("Include the sub directory (true/false), and default value is true");
                            OptionBuilder.hasArg();
                            cmdBuilder.addOption(OptionBuilder.create());
                        }
                        {
                            OptionBuilder.withLongOpt(Commander.OPT_FOLLOW_SYM_LINK);
                            OptionBuilder.withArgName("(true/[false])");
                            OptionBuilder
                                    .withDescription("Whether to follow symbolic link (true/false), and default value is false");
                            OptionBuilder.hasArg();
                            cmdBuilder.addOption(OptionBuilder.create());
                        }
                        {
                            OptionBuilder.withLongOpt(Commander.OPT_CASE_SENSITIVE);
                            OptionBuilder.withArgName("([true]/false)");
                            OptionBuilder
                                    .withDescription("Whether the path comparison is case sensitive (true/false), and default value is true");
                            OptionBuilder.hasArg();
                            cmdBuilder.addOption(OptionBuilder.create());
                        }
                        {
                            OptionBuilder.withLongOpt(Commander.OPT_DELETE_UNNECESSARY);
                            OptionBuilder.withArgName("(true/[false])");
                            OptionBuilder
                                    .withDescription("Whether to delete the target file if source file is missing, and default value is false");
                            OptionBuilder.hasArg();
                            cmdBuilder.addOption(OptionBuilder.create());
                        }
                        {
                            OptionBuilder.withLongOpt(Commander.OPT_IGNORE_DATE);
                            OptionBuilder.withArgName("([true]/false)");
                            OptionBuilder
                                    .withDescription("Do not use the date as criteria when comparing two files, and default value is true");
                            OptionBuilder.hasArg();
                            cmdBuilder.addOption(OptionBuilder.create());
                        }
                        {
                            OptionBuilder.withLongOpt(Commander.OPT_COMPARE_CONTENT);
                            OptionBuilder.withArgName("(true/[false])");
                            OptionBuilder
                                    .withDescription("Use content checksum as criteria when comparing two files, and default value is false");
                            OptionBuilder.hasArg();
                            cmdBuilder.addOption(OptionBuilder.create());
                        }
                        {
                            OptionBuilder.withLongOpt(Commander.OPT_OVERWRITE_WHEN_MIRROR);
                            OptionBuilder.withArgName("([true]/false)");
                            OptionBuilder
                                    .withDescription("Whether to overwrite the target file if two files are not same, and default value is true");
                            OptionBuilder.hasArg();
                            cmdBuilder.addOption(OptionBuilder.create());
                        }
                        {
                            OptionBuilder.withLongOpt(Commander.OPT_INCLUDE_PATTERN);
                            OptionBuilder.withArgName("include pattern(s)");
                            OptionBuilder
                                    .withDescription("Patterns to include in the synchronization. It is a comma-separated list of patterns of files that must be included. When both inclusion and exclusion are used, only files/directories that match at least one of the include patterns and don't match any of the exclude patterns are used. If no include pattern is given, all files are assumed to match the include pattern");
                            OptionBuilder.hasArg();
                            cmdBuilder.addOption(OptionBuilder.create());
                        }
                        {
                            OptionBuilder.withLongOpt(Commander.OPT_EXCLUDE_PATTERN);
                            OptionBuilder.withArgName("exclude pattern(s)");
                            OptionBuilder
                                    .withDescription("Patterns to exclude in the synchronization. It is a comma-separated list of patterns of files that must be excluded. "
                                            + "When both inclusion and exclusion are used, only files/directories that match at least one of "
                                            + "the include patterns and don't match any of the exclude patterns are used.");
                            OptionBuilder.hasArg();
                            cmdBuilder.addOption(OptionBuilder.create());
                        }
                        {
                            OptionBuilder.withLongOpt(Commander.OPT_LAST_MODIFIED_WITHIN);
                            // The help text names days as the unit; this file does not read the
                            // value and leaves it to CliTaskFactory.buildRequest.
                            OptionBuilder.withArgName("number of day(s)");
                            OptionBuilder
                                    .withDescription("Compare files within the specified time period");
                            OptionBuilder.hasArg();
                            cmdBuilder.addOption(OptionBuilder.create());
                        }

                    }

                    {
                        OptionBuilder.withLongOpt(Commander.OPT_THREAD_NUMBER);
                        OptionBuilder.withArgName("ThreadNumber");
                        OptionBuilder.withDescription("Number of threads");
                        OptionBuilder.hasArg();
                        cmdBuilder.addOption(OptionBuilder.create());
                    }

                    {
                        OptionBuilder.withLongOpt(Commander.OPT_SOURCE_SITE);
                        OptionBuilder.withArgName("SiteID");
                        OptionBuilder
                                .withDescription("ID name of the source site, or MyComputer for the local computer");
                        OptionBuilder.hasArg();
                        cmdBuilder.addOption(OptionBuilder.create());
                    }

                    // sync works on directories only, so --sourceFile is left out of its set and
                    // parsing it with sync throws ParseException.
                    if (!ACTION_SYNC.equals(action)) {
                        OptionBuilder.withLongOpt(Commander.OPT_SOURCE_FILE);
                        OptionBuilder.withArgName("FilePath");
                        OptionBuilder.withDescription("Full path of the source file");
                        OptionBuilder.hasArg();
                        cmdBuilder.addOption(OptionBuilder.create());
                    }

                    {
                        OptionBuilder.withLongOpt(Commander.OPT_SOURCE_DIRECTORY);
                        OptionBuilder.withArgName("DirectoryPath");
                        OptionBuilder.withDescription("Full path of the source directory");
                        OptionBuilder.hasArg();
                        cmdBuilder.addOption(OptionBuilder.create());
                    }

                    // delete has no target, so none of the target options are added for it.
                    if (!ACTION_DELETE.equals(action)) {
                        {
                            OptionBuilder.withLongOpt(Commander.OPT_TARGET_SITE);
                            OptionBuilder.withArgName("SiteID");
                            OptionBuilder
                                    .withDescription("ID name of the target site, or MyComputer for the local computer");
                            OptionBuilder.hasArg();
                            cmdBuilder.addOption(OptionBuilder.create());
                        }

                        if (!ACTION_SYNC.equals(action)) {
                            OptionBuilder.withLongOpt(Commander.OPT_TARGET_FILE);
                            OptionBuilder.withArgName("FilePath");
                            OptionBuilder.withDescription("Full path of the target file");
                            OptionBuilder.hasArg();
                            cmdBuilder.addOption(OptionBuilder.create());
                        }

                        {
                            OptionBuilder.withLongOpt(Commander.OPT_TARGET_DIRECTORY);
                            OptionBuilder.withArgName("DirectoryPath");
                            OptionBuilder.withDescription("Full path of the target directory");
                            OptionBuilder.hasArg();
                            cmdBuilder.addOption(OptionBuilder.create());
                        }
                    }

                    CommandLine cmd;
                    // Transfer options are parsed from the full args against the set built above,
                    // which depends on the action.
                    cmd = commander.cmdParser.parse(cmdBuilder, args);

                    if (cmd.hasOption(Commander.OPT_HELP)) {
                        commander.printUsage(cmdBuilder);
                    } else {
                        // The license is checked before headless mode is entered and before any
                        // request is built, so the transfer does not start if checkLicense throws.
                        TransferRunner runner = new TransferRunner();
                        TransferRunner.checkLicense();
                        TransferRunner.enableHeadlessMode();
                        // CliTaskFactory.buildRequest reads the parsed options and the action; its
                        // request supplies the thread count used below.
                        TransferRequest request = CliTaskFactory.buildRequest(cmd, action);
                        QueueItem task = CliTaskFactory.toTask(request);
                        // The transfers run as a single queue item wrapped in a fixed-size list;
                        // the dry-run flag is passed straight from the command line.
                        List<QueueItem> taskList = Arrays.asList(task);
                        runner.runTasks(taskList, request.threadNumber, cmd
                                .hasOption(OPT_DRY_RUN));
                    }
                } else if (ACTION_REGISTER_LICENSE.equals(action)
                        || ACTION_RELEASE_LICENSE.equals(action)) {
                    String c = action;

                    // Both license actions share this option set, so --licenseCode parses without
                    // error for releaseLicense even though that action does not read it.
                    Options cmdBuilder = new Options();

                    // action type
                    Option actionOption = actionOption(action);
                    cmdBuilder.addOption(actionOption);
                    // help
                    cmdBuilder.addOption(helpOption());
                    cmdBuilder.addOption(commonOptions());

                    OptionBuilder.withLongOpt(Commander.OPT_LICENSE_CODE);
                    OptionBuilder.withArgName("LICENSE_CODE");
                    OptionBuilder.withDescription("Input the license code");
                    OptionBuilder.hasArg();
                    cmdBuilder.addOption(OptionBuilder.create());

                    CommandLine cmd;
                    cmd = commander.cmdParser.parse(cmdBuilder, args);

                    if (cmd.hasOption(Commander.OPT_HELP)) {
                        commander.printUsage(cmdBuilder);
                    } else if (ACTION_RELEASE_LICENSE.equals(action)) {
                        // The code is read and printed before releaseLicense runs, so the output
                        // shows the license that was held before release.
                        String licenseCode = Settings.getInstance().getLicenseCode();
                        System.out.println("Released license: " + licenseCode);

                        Settings.getInstance().releaseLicense();
                    } else if (ACTION_REGISTER_LICENSE.equals(action)) {
                        // A missing code throws IllegalArgumentException, which ends in the
                        // generic catch of main, so registerLicense is not called and no shutdown
                        // hook is registered.
                        if (!cmd.hasOption(Commander.OPT_LICENSE_CODE)) {
                            throw new IllegalArgumentException(
                                    "Miss the argument " + OPT_LICENSE_CODE);
                        }

                        String licenseCode = cmd
                                .getOptionValue(Commander.OPT_LICENSE_CODE);

                        Settings.getInstance().registerLicense(licenseCode);
                    }
                } else if (ACTION_CONFIG.equals(action)) {
                    // Every email and SMTP option is optional here; each one given overwrites the
                    // stored field and each one absent keeps its stored value.
                    Options cmdBuilder = new Options();

                    // action type
                    Option actionOption = actionOption(action);
                    cmdBuilder.addOption(actionOption);
                    // help
                    cmdBuilder.addOption(helpOption());

                    // some common options
                    cmdBuilder.addOption(Commander.commonOptions());

                    {
                        OptionBuilder.withLongOpt(Commander.OPT_ENABLE_EMAIL_NOTIFICATION);
                        OptionBuilder.withArgName("true/[false]");
                        OptionBuilder
                                .withDescription("Enable the Email notification or not");
                        OptionBuilder.hasArg();
                        cmdBuilder.addOption(OptionBuilder.create());
                    }

                    // email settings
                    {
                        OptionBuilder.withLongOpt(Commander.OPT_EMAIL_FROM);
                        OptionBuilder.withArgName("Email");
                        OptionBuilder.withDescription("From address for the Email message");
                        OptionBuilder.hasArg();
                        cmdBuilder.addOption(OptionBuilder.create());
                    }

                    {
                        OptionBuilder.withLongOpt(Commander.OPT_EMAIL_TO);
                        OptionBuilder.withArgName("Email(s)");
                        OptionBuilder.withDescription("To address(es) for the Email message");
                        OptionBuilder.hasArg();
                        cmdBuilder.addOption(OptionBuilder.create());
                    }

                    {
                        OptionBuilder.withLongOpt(Commander.OPT_EMAIL_SUBJECT);
                        OptionBuilder.withArgName("Subject of Email");
                        OptionBuilder.withDescription("Subject line for the Email message");
                        OptionBuilder.hasArg();
                        cmdBuilder.addOption(OptionBuilder.create());
                    }

                    // SMTP server setting
                    {
                        OptionBuilder.withLongOpt(Commander.OPT_SMTP_HOST);
                        OptionBuilder.withArgName("host");
                        OptionBuilder.withDescription("SMTP server's host");
                        OptionBuilder.hasArg();
                        cmdBuilder.addOption(OptionBuilder.create());
                    }
                    {
                        OptionBuilder.withLongOpt(Commander.OPT_SMTP_PORT);
                        OptionBuilder.withArgName("port number");
                        OptionBuilder.withDescription("SMTP server's port number");
                        OptionBuilder.hasArg();
                        cmdBuilder.addOption(OptionBuilder.create());
                    }
                    {
                        OptionBuilder.withLongOpt(Commander.OPT_SMTP_USE_TLS);
                        OptionBuilder.withArgName("true/[false]");
                        OptionBuilder
                                .withDescription("SMTP server use TLS/SSL over transfer protocol");
                        OptionBuilder.hasArg();
                        cmdBuilder.addOption(OptionBuilder.create());
                    }
                    {
                        OptionBuilder.withLongOpt(Commander.OPT_SMTP_ENABLE_START_TLS);
                        OptionBuilder.withArgName("true/[false]");
                        OptionBuilder.withDescription("Enable the STARTTLS for SMTP");
                        OptionBuilder.hasArg();
                        cmdBuilder.addOption(OptionBuilder.create());
                    }
                    {
                        OptionBuilder
                                .withLongOpt(Commander.OPT_SMTP_ENABLE_USER_AUTHENTICATION);
                        OptionBuilder.withArgName("true/[false]");
                        OptionBuilder
                                .withDescription("Enable the user authentication for SMTP");
                        OptionBuilder.hasArg();
                        cmdBuilder.addOption(OptionBuilder.create());
                    }
                    {
                        OptionBuilder.withLongOpt(Commander.OPT_SMTP_USERNAME);
                        OptionBuilder.withArgName("username");
                        OptionBuilder
                                .withDescription("SMTP server's authentication username");
                        OptionBuilder.hasArg();
                        cmdBuilder.addOption(OptionBuilder.create());
                    }
                    {
                        OptionBuilder.withLongOpt(Commander.OPT_SMTP_PASSWORD);
                        OptionBuilder.withArgName("password");
                        OptionBuilder
                                .withDescription("SMTP server's authentication password");
                        OptionBuilder.hasArg();
                        cmdBuilder.addOption(OptionBuilder.create());
                    }

                    CommandLine cmd;
                    // An unknown option or a missing argument value throws ParseException here,
                    // before any field is changed or saved.
                    cmd = commander.cmdParser.parse(cmdBuilder, args);

                    // --help prints this branch's usage and saves nothing, even if other config
                    // options are given.
                    if (cmd.hasOption(Commander.OPT_HELP)) {
                        commander.printUsage(cmdBuilder);
                    } else {

                        EmailSettings emailSettings = Settings.getInstance()
                                .getEmailSettings();
                        // Like the other email fields, emailEnabled keeps its stored value when
                        // the option is absent.
                        // Boolean.parseBoolean yields true only for "true" in any case, so "yes"
                        // or "1" turn it off.
                        if (cmd.hasOption(OPT_ENABLE_EMAIL_NOTIFICATION)) {
                            String enabled = cmd.getOptionValue(OPT_ENABLE_EMAIL_NOTIFICATION);
                            Settings.getInstance().emailEnabled = Boolean
                                    .parseBoolean(enabled);
                        }

                        if (cmd.hasOption(OPT_EMAIL_FROM)) {
                            // from, smtpHost and the SMTP username and password are read with
                            // getOptionValue, while to and subject go through getOption.
                            emailSettings.from = cmd.getOptionValue(OPT_EMAIL_FROM);
                        }

                        if (cmd.hasOption(OPT_EMAIL_TO)) {
                            emailSettings.to = Commander.getOption(cmd, OPT_EMAIL_TO);
                        }

                        if (cmd.hasOption(OPT_EMAIL_SUBJECT)) {
                            emailSettings.subject = Commander.getOption(cmd,
                                    OPT_EMAIL_SUBJECT);
                        }

                        if (cmd.hasOption(OPT_SMTP_HOST)) {
                            emailSettings.smtpHost = cmd.getOptionValue(OPT_SMTP_HOST);
                        }
                        if (cmd.hasOption(OPT_SMTP_PORT)) {
                            String portStr = cmd.getOptionValue(OPT_SMTP_PORT);
                            // Example: --smtpPort 587 stores 587, while --smtpPort abc throws
                            // NumberFormatException before the save below.
                            emailSettings.smtpPort = Integer.parseInt(portStr);
                        }
                        if (cmd.hasOption(OPT_SMTP_USE_TLS)) {
                            String s = cmd.getOptionValue(OPT_SMTP_USE_TLS);
                            // As with emailEnabled, Boolean.parseBoolean makes "TRUE" give true
                            // and any other text, including "yes", give false.
                            emailSettings.smtpUseTls = Boolean.parseBoolean(s);
                        }
                        if (cmd.hasOption(OPT_SMTP_ENABLE_START_TLS)) {
                            String s = cmd.getOptionValue(OPT_SMTP_ENABLE_START_TLS);
                            emailSettings.smtpStartTls = Boolean.parseBoolean(s);
                        }
                        if (cmd.hasOption(OPT_SMTP_ENABLE_USER_AUTHENTICATION)) {
                            String s = cmd
                                    .getOptionValue(OPT_SMTP_ENABLE_USER_AUTHENTICATION);
                            emailSettings.smtpUserAuth = Boolean.parseBoolean(s);
                        }
                        if (cmd.hasOption(OPT_SMTP_USERNAME)) {
                            String s = cmd.getOptionValue(OPT_SMTP_USERNAME);
                            emailSettings.smtpUsername = s;
                        }
                        if (cmd.hasOption(OPT_SMTP_PASSWORD)) {
                            String s = cmd.getOptionValue(OPT_SMTP_PASSWORD);
                            emailSettings.smtpPassword = s;
                        }

                        // Settings are saved only after every field has been assigned. A bad
                        // --smtpPort such as "abc" throws NumberFormatException above, which
                        // ends in the generic catch, so nothing is saved.
                        Settings.getInstance().saveSettings();
                    }
                } else {
                    // Reached for any action value not matched above; the usage printed is the
                    // top-level one whose action argument lists every action.
                    System.out.println("Invalid action type: " + action);
                    commander.printUsage(builder);
                }
            } else {
                System.out.println("Missing action type.");
                commander.printUsage(builder);
            }

            // The hook is registered only after the chosen action has returned normally. An early
            // return, such as the "~" config path above, or any exception caught below, skips it,
            // so cleanup and its exit status never apply to those runs.
            Runtime.getRuntime().addShutdownHook(commander.new ShutdownHook());
        } catch (ParseException e) {
            // Parse errors from either pass land here; the usage printed is always the top-level
            // one, not the action's own option list.
            log.error(e.getMessage(), e);
            e.printStackTrace();
            commander.printUsage(builder);
        } catch (BootstrapFailure failure) {
            // BootstrapFailure is caught ahead of the general Exception clause, so it goes to
            // FailureHandler instead of being logged here.
            FailureHandler.handle(failure);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * A non-static inner thread that calls the static cleanup when the JVM shuts down; main
     * creates it through the commander instance and registers it only after an action branch has
     * returned normally, and the owner field holds that instance.
     */
    final class ShutdownHook extends Thread {
        private Commander owner;

        ShutdownHook() {
            super();
            owner = Commander.this;
        }

        @Override
        public final void run() {
            // cleanup reads only static and singleton state, so the owner field is not needed for
            // this call.
            Commander.cleanup();
        }
    }

}
