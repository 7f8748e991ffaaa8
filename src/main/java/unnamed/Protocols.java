package unnamed;

import java.util.Locale;

/**
 * Protocol codes of a site, their names and default ports. Codes are 1-based: the quick connect
 * combo shows PROTOCOL_CHOICES and its index + 1 is the code.
 */
public final class Protocols {

  public static final int FTP = 1;
  public static final int FTPS_IMPLICIT = 2;
  public static final int FTPS_SSL = 3;
  public static final int FTPS_TLS = 4;
  public static final int SFTP = 5;
  public static final int WEBDAV = 6;
  public static final int WEBDAV_HTTPS = 7;
  public static final int S3 = 8;
  public static final int S3_HTTPS = 9;
  public static final int GS = 10;
  public static final int GLACIER = 11;

  /** Labels for the combo, in code order (index 0 is code 1). */
  public static final String[] PROTOCOL_CHOICES = {
    "FTP", "FTPS/Implicit", "FTPS/SSL", "FTPS/TLS", "SFTP/SSH", "WebDav", "WebDav/HTTPS", "S3",
    "S3/HTTPS", "Google Storage", "Amazon Glacier"
  };

  /** URL scheme of each code, in code order. */
  private static final String[] SCHEMES = {
    "ftp", "ftps", "ftpes-ssl", "ftpes", "sftp", "webdav", "webdavs", "s3", "s3s", "gs", "glacier"
  };

  private static final int[] PORTS = { 21, 990, 21, 21, 22, 80, 443, 80, 443, 443, 443 };

  private static final String[] HOSTS = {
    null, null, null, null, null, null, null, "s3.amazonaws.com", "s3.amazonaws.com",
    "storage.googleapis.com", "glacier.us-east-1.amazonaws.com"
  };

  private Protocols() {
  }

  /**
   * The code of a protocol name or URL scheme (ftp, ftps, sftp, webdav, s3, gs, glacier, ...),
   * or 0 when the name is unknown. http and https name WebDAV.
   */
  public static int toCode(String name) {
    if (name == null) {
      return 0;
    }
    String n = name.trim().toLowerCase(Locale.ENGLISH);
    if (n.equals("http") || n.equals("dav")) {
      return WEBDAV;
    }
    if (n.equals("https") || n.equals("davs")) {
      return WEBDAV_HTTPS;
    }
    for (int i = 0; i < SCHEMES.length; i++) {
      if (SCHEMES[i].equals(n)) {
        return i + 1;
      }
    }
    return 0;
  }

  /** The URL scheme of a code; unknown codes give "ftp". */
  public static String toName(int code) {
    return isKnown(code) ? SCHEMES[code - 1] : SCHEMES[0];
  }

  /** The default port of a code; unknown codes give 21. */
  public static int defaultPort(int code) {
    return isKnown(code) ? PORTS[code - 1] : PORTS[0];
  }

  /** The fixed service host of a code, or null when the user names the host. */
  public static String defaultHost(int code) {
    return isKnown(code) ? HOSTS[code - 1] : null;
  }

  public static boolean isKnown(int code) {
    return code >= 1 && code <= SCHEMES.length;
  }

  static boolean isDefaultPort(int port) {
    for (int p : PORTS) {
      if (p == port) {
        return true;
      }
    }
    return false;
  }

  static boolean isDefaultHost(String host) {
    for (String h : HOSTS) {
      if (h != null && h.equalsIgnoreCase(host)) {
        return true;
      }
    }
    return false;
  }
}
