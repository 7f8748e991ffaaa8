package unnamed;

/**
 * The start options of the desktop window and the applet: licence key, the connection to open,
 * the proxy and the layout. Values are kept as given (text); MainContainer reads them.
 */
public class LaunchParams {
	public String licenseKey;
	public String host;
	public String port;
	public String user;
	public String password;
	public String remotePath;
	public String protocol;
	public String account;
	public String passive;
	/** Whether to look for an update at start (true or false). */
	public String checkUpdate;
	public String proxyHost;
	public String proxyPort;
	public String proxyUser;
	public String proxyPassword;
	public String proxyType;
	public String proxyDomain;
	/** full or mini. */
	public String layoutMode;
	public String showMenu;
	public String showToolbar;
	/** The host the applet was loaded from. */
	public String codeBaseHost;
	/** The site to connect to at start, made from host and the other connection options; null for none. */
	public StartSite connectionInfo;

	/** A site given on the command line; siteName is the folder opened on it. */
	public static class StartSite extends CacheMeta {
		public String siteName = "/";
	}
}
