package unnamed;

import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A bookmarked site: the connection plus the site's own settings (name, local encryption,
 * overwrite rules, S3 options). It is written into a bookmark node by applyTo and read back by
 * load.
 */
public class CacheMeta extends ConnectionInfo implements ConnectionSettings {

  public String name = "";
  /** Extra settings of the site that have no field of their own. */
  public Properties properties = new Properties();
  public boolean localEncryption = false;
  protected String localEncryptionPassword = "";
  public boolean autoDetect = true;
  /** Permissions of new entries: 2 inherit from the parent, 4 the site's own permissions. */
  public int authType = 0;
  protected FileProperties permissions;
  /** Remote path prefix the site is confined to. */
  public String prefix = "";
  public boolean linkFile = false;
  public boolean useGlobalSetting = true;
  public int defaultFileExist = 0;
  /** File-exists rules: rows smaller/same/larger, columns download/upload/local/FXP. */
  public int[][] siteRules = new int[3][4];
  public boolean logging = false;
  public boolean cloudFront = false;
  public boolean devPay = false;
  public String virtualPath = "";
  public Map<String, Object> originAccessIdentities = new HashMap<String, Object>();

  public CacheMeta() {
  }

  public static CacheMeta create() {
    return new CacheMeta();
  }

  /** info itself when it is a site, else a site with its connection values. */
  public static CacheMeta of(ConnectionInfo info) {
    if (info == null || info instanceof CacheMeta) {
      return (CacheMeta) info;
    }
    CacheMeta site = new CacheMeta();
    site.protocol = info.protocol;
    site.host = info.host;
    site.port = info.port;
    site.username = info.username;
    site.password = info.password;
    site.anonymous = info.anonymous;
    site.path = info.path;
    site.siteId = info.siteId;
    site.secure = info.secure;
    site.reusable = info.reusable;
    site.flags = info.flags;
    return site;
  }

  /** The text of a plain value (String, Number, Boolean), or def for null or anything else. */
  public static String getString(Object value, String def) {
    if (value instanceof String || value instanceof Number || value instanceof Boolean) {
      return value.toString();
    }
    return def;
  }

  /** The number in a plain value, or def when there is none. */
  public static int getInt(Object value, int def) {
    if (value instanceof Number) {
      return ((Number) value).intValue();
    }
    String s = getString(value, null);
    if (s != null) {
      try {
        return Integer.parseInt(s.trim());
      } catch (NumberFormatException e) {
        return def;
      }
    }
    return def;
  }

  /** Sets the protocol from its name (ftp, ftps, sftp, webdav, s3, gs, glacier, ...). */
  public void setProtocol(String name) {
    int code = Protocols.toCode(name);
    if (code == 0) {
      throw new IllegalArgumentException("Unknown protocol: " + name);
    }
    this.protocol = code;
  }

  public String getSiteId() {
    return siteId;
  }

  /** The key of the site among the loaded sites: its id. */
  public String getKey() {
    return getId();
  }

  public String host() {
    return getHost();
  }

  public String getHostName() {
    return getHost();
  }

  public String getServerName() {
    return getHost();
  }

  public String getName() {
    return name == null || name.length() == 0 ? siteId : name;
  }

  @Override
  public String getDisplayName() {
    return getName();
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getRemotePath() {
    return path;
  }

  public void setRemotePath(String path) {
    this.path = path;
  }

  /** The start path, "/" when none is set. */
  public String getDefaultPath() {
    return path == null || path.length() == 0 ? getSeparator() : path;
  }

  public String getSeparator() {
    return "/";
  }

  /** The access key of S3-like sites, the user elsewhere. */
  public String getIdentity() {
    return getUsername();
  }

  public int getMaxRetries() {
    return maxRetries;
  }

  public int getRetryDelay() {
    return retryDelay;
  }

  public FileProperties getPermissions() {
    return permissions;
  }

  public boolean isRoot() {
    return path == null || path.length() == 0 || path.equals(getSeparator());
  }

  public boolean isLinked() {
    return linkFile;
  }

  public boolean requiresEncryption() {
    return localEncryption;
  }

  public String getLocalEncryptionPassword() {
    return localEncryptionPassword;
  }

  public void setLocalEncryptionPassword(String password) {
    this.localEncryptionPassword = password;
  }

  /** Reads a URL into this site, see parseUrl. */
  public void parse(String url) throws MalformedURLException {
    parseUrl(url);
  }

  /**
   * Whether other names the same server account: protocol, host, port and, when checkUser, the
   * user.
   */
  public boolean matches(CacheMeta other, boolean checkUser) {
    if (other == null || other.protocol != protocol || other.getPort() != getPort()) {
      return false;
    }
    if (!String.valueOf(other.getHost()).equalsIgnoreCase(String.valueOf(getHost()))) {
      return false;
    }
    return !checkUser || String.valueOf(other.getUsername()).equals(String.valueOf(getUsername()));
  }

  /**
   * protocol://user@host:port/path. The user is left out when anonymous; the password is shown
   * only with withPassword; escape URL-encodes user, password and path characters.
   */
  public String toUrl(boolean withPassword, boolean escape) {
    StringBuilder sb = new StringBuilder();
    sb.append(Protocols.toName(protocol)).append("://");
    String user = getUsername();
    if (user != null && user.length() > 0 && !anonymous) {
      sb.append(escape ? encode(user) : user);
      if (withPassword && getPassword() != null && getPassword().length() > 0) {
        sb.append(':').append(escape ? encode(getPassword()) : getPassword());
      }
      sb.append('@');
    }
    sb.append(getHost() == null ? "" : getHost());
    sb.append(':').append(getPort());
    String p = getDefaultPath();
    if (!p.startsWith("/")) {
      sb.append('/');
    }
    sb.append(escape ? encode(p).replace("%2F", "/") : p);
    return sb.toString();
  }

  static String encode(String s) {
    try {
      return URLEncoder.encode(s, StandardCharsets.UTF_8.name()).replace("+", "%20");
    } catch (Exception e) {
      return s;
    }
  }

  /**
   * The overwrite rule for an existing target: context is the size row (0 smaller, 1 same, 2
   * larger) and verifyCode the direction column (0 download, 1 upload, 2 local, 3 FXP). A rule of
   * 0 falls back to the default action; 0 from both means unresolved.
   */
  @Override
  public int resolve(Object context, int verifyCode) {
    if (useGlobalSetting || siteRules == null) {
      return globalRule(context, verifyCode);
    }
    int rule = siteRules[row(context)][column(verifyCode)];
    return rule != 0 ? rule : defaultFileExist;
  }

  @Override
  int rule(int row, int column) {
    return useGlobalSetting || siteRules == null ? super.rule(row, column) : siteRules[row][column];
  }

  /** Writes this site into a bookmark node; the password is written only with savePassword. */
  public void applyTo(SiteNode node, boolean savePassword) {
    node.set("id", siteId);
    node.set("name", name);
    node.set("protocol", Protocols.toName(protocol));
    node.set("host", host);
    node.set("port", String.valueOf(port));
    node.set("user", username);
    node.set("password", savePassword ? password : "");
    node.set("anonymous", String.valueOf(anonymous));
    node.set("path", path);
    node.set("localEncryption", String.valueOf(localEncryption));
    node.set("localEncryptionPassword", savePassword ? localEncryptionPassword : "");
    node.set("autoDetect", String.valueOf(autoDetect));
    node.set("secure", String.valueOf(secure));
    node.set("maxRetries", String.valueOf(maxRetries));
    node.set("retryDelay", String.valueOf(retryDelay));
    node.set("authType", String.valueOf(authType));
    node.set("prefix", prefix);
    node.set("linkFile", String.valueOf(linkFile));
    node.set("useGlobalSetting", String.valueOf(useGlobalSetting));
    node.set("defaultFileExist", String.valueOf(defaultFileExist));
    node.set("siteRules", rulesToString(siteRules));
    node.set("logging", String.valueOf(logging));
    node.set("cloudFront", String.valueOf(cloudFront));
    node.set("devPay", String.valueOf(devPay));
    node.set("virtualPath", virtualPath);
    for (String key : properties.stringPropertyNames()) {
      node.set("property." + key, properties.getProperty(key));
    }
  }

  /** Reads this site from a bookmark node written by applyTo. */
  public void load(SiteNode node) {
    siteId = text(node.get("id"), siteId);
    name = text(node.get("name"), name);
    int code = Protocols.toCode(node.get("protocol"));
    protocol = code != 0 ? code : protocol;
    host = text(node.get("host"), host);
    port = getInt(node.get("port"), Protocols.defaultPort(protocol));
    username = text(node.get("user"), username);
    password = text(node.get("password"), password);
    anonymous = bool(node.get("anonymous"), anonymous);
    path = text(node.get("path"), path);
    localEncryption = bool(node.get("localEncryption"), localEncryption);
    localEncryptionPassword = text(node.get("localEncryptionPassword"), localEncryptionPassword);
    autoDetect = bool(node.get("autoDetect"), autoDetect);
    secure = bool(node.get("secure"), secure);
    maxRetries = getInt(node.get("maxRetries"), maxRetries);
    retryDelay = getInt(node.get("retryDelay"), retryDelay);
    authType = getInt(node.get("authType"), authType);
    prefix = text(node.get("prefix"), prefix);
    linkFile = bool(node.get("linkFile"), linkFile);
    useGlobalSetting = bool(node.get("useGlobalSetting"), useGlobalSetting);
    defaultFileExist = getInt(node.get("defaultFileExist"), defaultFileExist);
    siteRules = rulesFromString(node.get("siteRules"), siteRules);
    logging = bool(node.get("logging"), logging);
    cloudFront = bool(node.get("cloudFront"), cloudFront);
    devPay = bool(node.get("devPay"), devPay);
    virtualPath = text(node.get("virtualPath"), virtualPath);
    for (String key : node.keys()) {
      if (key.startsWith("property.")) {
        properties.setProperty(key.substring("property.".length()), node.get(key));
      }
    }
  }

  public void loadFrom(SiteNode node) {
    load(node);
  }

  private static String text(String value, String def) {
    return value != null ? value : def;
  }

  private static boolean bool(String value, boolean def) {
    return value != null ? Boolean.parseBoolean(value.trim()) : def;
  }

  private static String rulesToString(int[][] rules) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < rules.length; i++) {
      for (int j = 0; j < rules[i].length; j++) {
        if (sb.length() > 0) {
          sb.append(',');
        }
        sb.append(rules[i][j]);
      }
    }
    return sb.toString();
  }

  private static int[][] rulesFromString(String value, int[][] def) {
    if (value == null || value.trim().length() == 0) {
      return def;
    }
    String[] parts = value.split(",");
    if (parts.length != 12) {
      return def;
    }
    int[][] rules = new int[3][4];
    for (int k = 0; k < 12; k++) {
      rules[k / 4][k % 4] = getInt(parts[k], 0);
    }
    return rules;
  }

  @Override
  public String toString() {
    return getName();
  }
}
