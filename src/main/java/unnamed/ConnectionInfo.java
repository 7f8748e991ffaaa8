package unnamed;

import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Where and how to connect: protocol code, host, port, user, password and start path. A bookmarked
 * site is a CacheMeta, which extends this. The id "-1" stands for an unknown connection.
 */
public class ConnectionInfo extends ConflictAnswers implements ConnectionSettings {

  /** Protocol code, see Protocols. */
  public int protocol = Protocols.FTP;
  /** The kind of site, set apart from the protocol; deletes wait on a site of type 5. */
  public int siteType = 0;
  public String host = "";
  protected int port = Protocols.defaultPort(Protocols.FTP);
  protected String username = "anonymous";
  protected String password = "";
  public boolean anonymous = true;
  /** The remote start path. */
  public String path = "";
  public String siteId = "";
  public boolean secure = false;
  public boolean reusable = false;
  public int flags = 1;
  protected int maxRetries = 3;
  /** Seconds between reconnect attempts. */
  protected int retryDelay = 30;
  protected long lastAttemptTime = 0L;
  protected boolean busy = false;
  protected boolean restricted = false;

  public ConnectionInfo() {
  }

  /** The folder last shown on this connection. */
  public FileEntry current;

  public void setCurrent(FileEntry folder) {
    current = folder;
  }

  /** The folders open on this connection: the one last shown, when there is one. */
  public java.util.List<FileEntry> getOpenEntries() {
    java.util.List<FileEntry> entries = new java.util.ArrayList<FileEntry>();
    if (current != null) {
      entries.add(current);
    }
    return entries;
  }

  /** A new site record; it is a CacheMeta so that it can be opened and bookmarked. */
  public static ConnectionInfo create() {
    return new CacheMeta();
  }

  /**
   * Reads protocol://user:password@host:port/path into this record. A missing scheme means FTP,
   * a missing port the protocol's default, a missing user anonymous.
   */
  public void parseUrl(String url) throws MalformedURLException {
    if (url == null || url.trim().length() == 0) {
      throw new MalformedURLException("Empty URL");
    }
    String rest = url.trim();
    int code = Protocols.FTP;
    int schemeEnd = rest.indexOf("://");
    if (schemeEnd >= 0) {
      code = Protocols.toCode(rest.substring(0, schemeEnd));
      if (code == 0) {
        throw new MalformedURLException("Unknown protocol: " + rest.substring(0, schemeEnd));
      }
      rest = rest.substring(schemeEnd + 3);
    }
    String newPath = "";
    int slash = rest.indexOf('/');
    if (slash >= 0) {
      newPath = rest.substring(slash);
      rest = rest.substring(0, slash);
    }
    String user = null;
    String pass = null;
    int at = rest.lastIndexOf('@');
    if (at >= 0) {
      String userInfo = rest.substring(0, at);
      rest = rest.substring(at + 1);
      int colon = userInfo.indexOf(':');
      if (colon >= 0) {
        pass = decode(userInfo.substring(colon + 1));
        userInfo = userInfo.substring(0, colon);
      }
      user = decode(userInfo);
    }
    int newPort = -1;
    int colon = rest.lastIndexOf(':');
    if (colon >= 0 && rest.indexOf(']') < colon) {
      try {
        newPort = Integer.parseInt(rest.substring(colon + 1));
      } catch (NumberFormatException e) {
        throw new MalformedURLException("Bad port: " + rest.substring(colon + 1));
      }
      rest = rest.substring(0, colon);
    }
    if (rest.length() == 0) {
      throw new MalformedURLException("No host in " + url);
    }
    this.protocol = code;
    this.host = rest;
    this.port = newPort > 0 ? newPort : Protocols.defaultPort(code);
    if (user == null || user.length() == 0 || user.equals("anonymous")) {
      this.username = user == null ? "anonymous" : user;
      this.password = pass == null ? "" : pass;
      this.anonymous = true;
    } else {
      this.username = user;
      this.password = pass == null ? "" : pass;
      this.anonymous = false;
    }
    this.path = decode(newPath);
  }

  private static String decode(String s) {
    try {
      return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8.name());
    } catch (Exception e) {
      return s;
    }
  }

  /**
   * The port to show after switching to protocol: the protocol's default when the current port
   * is a default port of some protocol, otherwise -1 (keep the typed port).
   */
  public static int convertPort(int protocol, int port) {
    if (port <= 0 || Protocols.isDefaultPort(port)) {
      return Protocols.defaultPort(protocol);
    }
    return -1;
  }

  /**
   * The host to show after switching to protocol, or null to keep the typed host: a protocol
   * with a fixed service host gets it when the field is blank or holds another service host;
   * other protocols clear a service host.
   */
  public static String convertHost(int protocol, String host) {
    String fixed = Protocols.defaultHost(protocol);
    boolean blank = host == null || host.length() == 0;
    if (fixed != null) {
      if (blank || Protocols.isDefaultHost(host)) {
        return fixed;
      }
      return null;
    }
    if (!blank && Protocols.isDefaultHost(host)) {
      return "";
    }
    return null;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
    this.anonymous = username == null || username.length() == 0 || username.equals("anonymous");
  }

  public String getUser() {
    return getUsername();
  }

  public void setUser(String user) {
    setUsername(user);
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  /** The site id; "-1" for an unknown connection. */
  public String getId() {
    return siteId;
  }

  public String getCode() {
    return getId();
  }

  public String getIdentifier() {
    return getId();
  }

  public long getLastAttemptTime() {
    return lastAttemptTime;
  }

  public void setLastAttemptTime(long time) {
    this.lastAttemptTime = time;
  }

  public int getRetryDelaySeconds() {
    return retryDelay;
  }

  public int getMaxAttempts() {
    return maxRetries;
  }

  public boolean isBusy() {
    return busy;
  }

  public void setBusy(boolean busy) {
    this.busy = busy;
  }

  public boolean isRestricted() {
    return restricted;
  }

  public boolean isGlacier() {
    return protocol == Protocols.GLACIER;
  }

  /** The name shown for this connection: its host. */
  public String getDisplayName() {
    return getHost();
  }

  /** A connection without site rules follows the global overwrite rules. */
  public int resolve(Object context, int verifyCode) {
    return globalRule(context, verifyCode);
  }

  static int globalRule(Object context, int verifyCode) {
    Settings s = Settings.getInstance();
    int rule = s.getRule(row(context), column(verifyCode));
    return rule != 0 ? rule : s.defaultFileExist;
  }

  static int row(Object context) {
    int row = context instanceof Number ? ((Number) context).intValue() : 1;
    return Math.max(0, Math.min(2, row));
  }

  static int column(int verifyCode) {
    return Math.max(0, Math.min(3, verifyCode));
  }
}
