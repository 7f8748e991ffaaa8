package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The user's preferences. One instance per process (DateFormats is the same object under the name
 * the desktop window and the MCP server use). They are kept in settings.properties in the
 * configuration folder in effect: load reads them, saveSettings writes them.
 */
public class Settings {

  public static final String FILE_NAME = "settings.properties";
  public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

  private static final Log log = LogFactory.getLog(Settings.class);
  private static Settings instance;

  /** Global file-exists rules: rows smaller/same/larger, columns download/upload/local/FXP. */
  public int[][] globalFileExistRules = new int[3][4];
  /** The action used where a rule is 0 (default). */
  public int defaultFileExist = 0;
  /** The password site passwords are encrypted with in sites.xml when it has no master password. */
  public String encryptionPassword;
  public boolean emailEnabled = false;
  public boolean rememberHistory = true;
  public boolean runExternalCommand = false;
  public boolean restoreQueue = true;
  /** Whether Glacier retrievals are held to a daily amount, and that amount in megabytes. */
  public boolean quotaEnabled = false;
  public int quotaMegabytes = 0;
  /** Transfer threads, and the download and upload limits in KB/s while throttled. */
  public int threadCount = 2;
  public boolean downloadThrottled = false;
  public boolean uploadThrottled = false;
  public int downloadLimit = 0;
  public int uploadLimit = 0;
  /** Rows: the remembered target, the external command and its folder; the text is in column 2. */
  public String[][] settingTable = { { "", "", "" }, { "", "", "" }, { "", "", "" } };
  /** The version whose upgrade offer the user chose not to see again. */
  public String hiddenVersion;
  /** The character set reports are written in. */
  public String encoding = "UTF-8";
  /** The desktop window: the local pane's start folder, the shell opened in a folder and its
   *  arguments, and what a double click on a local file does (0 ask and transfer, 1 transfer,
   *  3 open). */
  public String startPath = System.getProperty("user.home");
  public String shellCommand = "";
  public String shellArgs = "";
  public int clickAction = 1;
  private String licenseCode;
  private String dateFormat;
  private final EmailSettings emailSettings = new EmailSettings();

  protected Settings() {
  }

  public static synchronized Settings getInstance() {
    if (instance == null) {
      instance = new DateFormats();
    }
    return instance;
  }

  public static Settings get() {
    return getInstance();
  }

  public int getThreadCount() {
    return threadCount;
  }

  public boolean isDownloadThrottled() {
    return downloadThrottled;
  }

  public boolean isUploadThrottled() {
    return uploadThrottled;
  }

  /** The colour of a transfer thread's mark beside the queue. */
  public java.awt.Color getThreadColor(int thread) {
    java.awt.Color[] colors = { java.awt.Color.BLUE, java.awt.Color.GREEN.darker(), java.awt.Color.ORANGE,
        java.awt.Color.MAGENTA, java.awt.Color.CYAN.darker(), java.awt.Color.RED };
    return colors[Math.abs(thread) % colors.length];
  }

  /** The settings file of the configuration folder in effect. */
  public static File getFile() {
    return new File(AppPaths.getConfigDir(), FILE_NAME);
  }

  /** Reads the settings file; a value the file does not hold goes back to its default. */
  public static void load() {
    Properties p = new Properties();
    File file = getFile();
    if (file.isFile()) {
      try (InputStream in = new FileInputStream(file)) {
        p.load(in);
      } catch (IOException e) {
        log.error("Cannot read " + file + ": " + e.getMessage(), e);
      }
    }
    getInstance().read(p);
  }

  /** Fills the values left unset, and writes a settings file where the folder has none yet. */
  public static void applyDefaults() {
    Settings s = getInstance();
    try {
      new SimpleDateFormat(s.dateFormat);
    } catch (RuntimeException e) {
      s.dateFormat = DEFAULT_DATE_FORMAT;
    }
    if (s.emailSettings.smtpPort <= 0) {
      s.emailSettings.smtpPort = 25;
    }
    if (!getFile().exists()) {
      s.save();
    }
  }

  private synchronized void read(Properties p) {
    licenseCode = p.getProperty("licenseCode");
    hiddenVersion = p.getProperty("hiddenVersion");
    dateFormat = p.getProperty("dateFormat", DEFAULT_DATE_FORMAT);
    defaultFileExist = NumberParser.parseInt(p.getProperty("defaultFileExist"), 0);
    String[] rules = p.getProperty("globalFileExistRules", "").split(",");
    for (int k = 0; k < 12; k++) {
      globalFileExistRules[k / 4][k % 4] = NumberParser.parseInt(k < rules.length ? rules[k] : null, 0);
    }
    rememberHistory = NumberParser.parseBoolean(p.getProperty("rememberHistory"), true);
    runExternalCommand = NumberParser.parseBoolean(p.getProperty("runExternalCommand"), false);
    restoreQueue = NumberParser.parseBoolean(p.getProperty("restoreQueue"), true);
    startPath = p.getProperty("startPath", System.getProperty("user.home"));
    shellCommand = p.getProperty("shellCommand", "");
    shellArgs = p.getProperty("shellArgs", "");
    clickAction = NumberParser.parseInt(p.getProperty("clickAction"), 1);
    emailEnabled = NumberParser.parseBoolean(p.getProperty("email.enabled"), false);
    EmailSettings e = emailSettings;
    e.from = p.getProperty("email.from", "");
    e.to = p.getProperty("email.to", "");
    e.subject = p.getProperty("email.subject", "");
    e.smtpHost = p.getProperty("email.smtpHost", "");
    e.smtpPort = NumberParser.parseInt(p.getProperty("email.smtpPort"), 25);
    e.smtpUseTls = NumberParser.parseBoolean(p.getProperty("email.smtpUseTls"), false);
    e.smtpStartTls = NumberParser.parseBoolean(p.getProperty("email.smtpStartTls"), false);
    e.smtpUserAuth = NumberParser.parseBoolean(p.getProperty("email.smtpUserAuth"), false);
    e.smtpUsername = p.getProperty("email.smtpUsername", "");
    e.smtpPassword = p.getProperty("email.smtpPassword", "");
  }

  /** Writes the settings into the settings file of the configuration folder in effect. */
  public synchronized void saveSettings() throws IOException {
    Properties p = new Properties();
    if (licenseCode != null) {
      p.setProperty("licenseCode", licenseCode);
    }
    if (hiddenVersion != null) {
      p.setProperty("hiddenVersion", hiddenVersion);
    }
    p.setProperty("dateFormat", dateFormat != null ? dateFormat : DEFAULT_DATE_FORMAT);
    p.setProperty("defaultFileExist", String.valueOf(defaultFileExist));
    StringBuilder rules = new StringBuilder();
    for (int k = 0; k < 12; k++) {
      rules.append(k > 0 ? "," : "").append(globalFileExistRules[k / 4][k % 4]);
    }
    p.setProperty("globalFileExistRules", rules.toString());
    p.setProperty("rememberHistory", String.valueOf(rememberHistory));
    p.setProperty("runExternalCommand", String.valueOf(runExternalCommand));
    p.setProperty("restoreQueue", String.valueOf(restoreQueue));
    p.setProperty("startPath", startPath != null ? startPath : "");
    p.setProperty("shellCommand", shellCommand != null ? shellCommand : "");
    p.setProperty("shellArgs", shellArgs != null ? shellArgs : "");
    p.setProperty("clickAction", String.valueOf(clickAction));
    p.setProperty("email.enabled", String.valueOf(emailEnabled));
    EmailSettings e = emailSettings;
    p.setProperty("email.from", e.from != null ? e.from : "");
    p.setProperty("email.to", e.to != null ? e.to : "");
    p.setProperty("email.subject", e.subject != null ? e.subject : "");
    p.setProperty("email.smtpHost", e.smtpHost != null ? e.smtpHost : "");
    p.setProperty("email.smtpPort", String.valueOf(e.smtpPort));
    p.setProperty("email.smtpUseTls", String.valueOf(e.smtpUseTls));
    p.setProperty("email.smtpStartTls", String.valueOf(e.smtpStartTls));
    p.setProperty("email.smtpUserAuth", String.valueOf(e.smtpUserAuth));
    p.setProperty("email.smtpUsername", e.smtpUsername != null ? e.smtpUsername : "");
    p.setProperty("email.smtpPassword", e.smtpPassword != null ? e.smtpPassword : "");
    File file = getFile();
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      p.store(out, "DalriNex settings");
    }
  }

  /** saveSettings for callers that cannot handle the failure; it is logged. */
  public void save() {
    try {
      saveSettings();
    } catch (IOException e) {
      log.error("Cannot write " + getFile() + ": " + e.getMessage(), e);
    }
  }

  public String getLicenseCode() {
    return licenseCode;
  }

  /** Registers the code with the licence server; it is kept only when the server accepts it. */
  public void registerLicense(String code) throws IOException {
    LicenseManager.getInstance().registerLicense(code, LicenseInfo.current().licensee);
    licenseCode = code;
    saveSettings();
  }

  /** Releases the kept code at the licence server, then forgets it. */
  public void releaseLicense() throws IOException {
    LicenseManager.getInstance().releaseLicense(licenseCode, LicenseInfo.current().licensee);
    licenseCode = null;
    saveSettings();
  }

  public EmailSettings getEmailSettings() {
    return emailSettings;
  }

  /** The user's date format for dates shown and typed. */
  public DateFormat getDateFormat() {
    return new SimpleDateFormat(dateFormat != null ? dateFormat : DEFAULT_DATE_FORMAT);
  }

  public DateFormat dateFormat() {
    return getDateFormat();
  }

  /** Wraps the sockets of FTPS sessions in TLS. */
  private final FtpClient.SocketWrapper socketWrapper = new FtpClient.SocketWrapper();

  public FtpClient.SocketWrapper getSocketWrapper() {
    return socketWrapper;
  }

  /** The global rule for a size row and a direction column. */
  public java.awt.Font getFont() {
    return javax.swing.UIManager.getFont("Table.font");
  }

  public java.awt.Color getBackgroundColor() {
    return javax.swing.UIManager.getColor("Table.background");
  }

  public String getStartPath() {
    return startPath;
  }

  public String getShellCommand() {
    return shellCommand;
  }

  public String getShellArgs() {
    return shellArgs;
  }

  public java.awt.Font getTableFont() {
    return getFont();
  }

  public java.awt.Color getTableBackground() {
    return getBackgroundColor();
  }

  public int getRule(int row, int col) {
    return globalFileExistRules[row][col];
  }
}
