package unnamed;

import java.awt.Component;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFrame;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.XMLReader;

import resources.images.ImageLoader;

/**
 * The application's shared state: the loaded sites, the transfer queue, the running flag and the
 * windows that dialogs are shown over. One instance per process, reached as getInstance(), current()
 * or get().
 */
public class AppContext {
	private static final Log log = LogFactory.getLog(AppContext.class);
	private static AppContext instance;

	public static XMLReader xmlReader;
	public static javax.swing.Icon archiveIcon = ImageLoader.installIcon("archive.png");
	public static javax.swing.Icon arrowUpIcon = ImageLoader.installIcon("arrow_up.png");
	public static javax.swing.Icon connectIcon = ImageLoader.installIcon("connect.png");
	public static javax.swing.Icon dirDeleteIcon = ImageLoader.installIcon("dir_delete.png");
	public static javax.swing.Icon dirEqualIcon = ImageLoader.installIcon("dir_equal.png");
	public static javax.swing.Icon dirLeftIcon = ImageLoader.installIcon("dir_left.png");
	public static javax.swing.Icon dirRightIcon = ImageLoader.installIcon("dir_right.png");
	public static javax.swing.Icon dirUnequalIcon = ImageLoader.installIcon("dir_unequal.png");
	public static javax.swing.Icon directoryIcon = ImageLoader.installIcon("directory.png");
	public static javax.swing.Icon expandLessIcon = ImageLoader.installIcon("expand_less.png");
	public static javax.swing.Icon expandMoreIcon = ImageLoader.installIcon("expand_more.png");
	public static javax.swing.Icon historyIcon = ImageLoader.installIcon("history.png");
	public static javax.swing.Icon logoBigIcon = ImageLoader.installIcon("logo_big.png");
	public static javax.swing.Icon newTabIcon = ImageLoader.installIcon("new_tab.png");
	public static javax.swing.Icon proIcon = ImageLoader.installIcon("pro.png");
	public static javax.swing.Icon searchIcon = ImageLoader.installIcon("search.png");

	public static final String HOME_PAGE = "http://www.vendor.example/";
	public static final String BUY_URL = HOME_PAGE + "purchase.htm";
	public static final String FEATURE_PAGE = HOME_PAGE + "features.htm";
	public static final String HELP_URL = HOME_PAGE + "help.htm";
	/** The headers of the name, size and date columns of file tables. */
	public static String fileNameHeaderText = Messages.translate("Name");
	public static String fileSizeHeaderText = Messages.translate("Size");
	public static String fileDateHeaderText = Messages.translate("Modified");
	public static java.awt.Cursor hourglassCursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR);
	public static java.awt.Cursor normalCursor = java.awt.Cursor.getDefaultCursor();
	public static java.awt.Color warningColor = new java.awt.Color(255, 255, 160);

	/** The bookmarked sites by site id. */
	public final Map<String, CacheMeta> sites = new LinkedHashMap<String, CacheMeta>();
	public volatile boolean running = true;
	public SortableTableModel queueModel;
	public Component parent;
	public JFrame mainFrame;
	public final Stats stats = new Stats();
	private final FileIcons fileIcons = new FileIcons();
	public QueueView queueView;
	public ThreadLinePanel queueItems;
	public static String[] queueColumnNames = { "Status", "Direction", "Name", "Size", "Progress", "Speed",
			"Elapsed", "Remaining", "Source", "Target", "Label" };
	public static java.awt.Cursor handCursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR);

	/** Transfer totals shown in the status line. */
	public static class Stats {
		public long total;
		public long count;
		public long speed;
		public long averageSpeed;
		public long bytes;

		public void flush() {
			log.debug("Transferred " + bytes + " bytes, " + count + " of " + total + " items, " + speed + " B/s");
		}
	}

	/** Set false to stop every connect loop. */
	public volatile boolean connectEnabled = true;
	/** The console of the remote pane in front. */
	public ConsoleView console;

	/** The main window: its controller, under the names the panes and dialogs use, and its frame. */
	public dalrinex.ui.MainContainer mainContainer;
	public dalrinex.ui.MainContainer mainWindow;
	public JFrame frame;
	/** The pane in front, and the remote pane quick connect and the site manager open sites in. */
	public FilePane callback;
	public BucketSource bucketSource;
	/** The left (local) and right (remote) panes of the window. */
	public Callback leftPane;
	public Callback rightPane;
	public String jnlpClientUrl;
	public String jnlpServerUrl;
	public String licenseKey;
	public static boolean useShellFolder = false;
	public static String newFolderErrorText = "Failed to create the new folder";
	public static String newFolderErrorSeparator = ": ";
	private javax.swing.JFileChooser fileChooser;

	public static AppContext getContext() {
		return getInstance();
	}

	/** The remote pane in front, or null when the window has none. */
	public static BucketSource getSession() {
		return getInstance().bucketSource;
	}

	public void setBucketSource(BucketSource pane) {
		bucketSource = pane;
	}

	public ConsoleView consoleFor(Callback pane) {
		return getConsole(pane);
	}

	/** The pane that reports errors, the one in front. */
	public FilePane findCallback(Object source) {
		return callback;
	}

	/** The pane opposite the one in front: the remote pane for the local one and the other way round. */
	public FilePane getCurrentPanel() {
		return mainContainer == null ? null : (FilePane) mainContainer.getOtherPane(callback);
	}

	/** The chooser whose file system view the local pane browses with. */
	public synchronized javax.swing.JFileChooser getFileChooser() {
		if (fileChooser == null) {
			fileChooser = new javax.swing.JFileChooser();
		}
		return fileChooser;
	}

	/** The console of the given remote pane, else of the remote pane in front; null when none. */
	public ConsoleView getConsole(Callback pane) {
		return pane instanceof BucketSource ? ((BucketSource) pane).console : console;
	}

	public static synchronized AppContext getInstance() {
		if (instance == null) {
			instance = new AppContext();
		}
		return instance;
	}

	public static AppContext current() {
		return getInstance();
	}

	public static AppContext get() {
		return getInstance();
	}

	public static AppContext getInfo() {
		return getInstance();
	}

	public static void init() {
		getInstance();
	}

	public String getName() {
		return "DalriNex";
	}

	public String version() {
		return getName();
	}

	/** Now; the day names the transfer report. */
	public java.util.Date getCurrentDate() {
		return new java.util.Date();
	}

	/** A line of the transfer report, also written to the detail log. */
	public void appendLog(String line) {
		log.info(line);
	}

	public Notifier getNotifier(Object owner) {
		return new Notifier(owner instanceof Component ? (Component) owner : parent);
	}

	/** Shows the preferences at the page of the index. */
	public void showTab(int index) {
		new ShellConfigDialog(frame).setPage(index).display();
	}

	/** The message box that errors are shown in. */
	public static Notifier getErrorReporter() {
		return getInstance().getNotifier(null);
	}

	public Notifier withListener(MessageListener listener) {
		return getNotifier(listener);
	}

	public Log getLogger(Callback callback) {
		return log;
	}

	/** The size comparison a site's overwrite rules are looked up by: 0 smaller, 1 same, 2 larger. */
	public static Integer createContext(long remoteSize, long localSize) {
		return Integer.valueOf(compareSizes(remoteSize, localSize));
	}

	public static int compareSizes(long size, long otherSize) {
		return size < otherSize ? 0 : (size == otherSize ? 1 : 2);
	}

	/**
	 * Whether the answer (1 overwrite, 2 skip, 3 resume, 4 rename) may be offered: resume only
	 * continues an existing file smaller than the new one, on a site whose flags allow it (bit 1).
	 */
	public static boolean isActionAllowed(int flags, short direction, int comparison, int action) {
		return action != 3 || ((flags & 1) != 0 && comparison == 0);
	}

	/** The answers to "the target already exists", by their codes: 0 default, 1 overwrite, 2 skip, 3 resume, 4 rename. */
	public static final String[] FILE_EXIST_STRINGS = { "Ask", "Overwrite", "Skip", "Resume", "Rename" };

	/** Whether a rule cell (size row, direction column; column 8 is the default rule) may hold the answer. */
	public static boolean isOptionAllowed(int siteType, int col, int row, int option) {
		return option != 3 || row == 0 || col == 8;
	}

	public Component getMainWindow() {
		return mainFrame;
	}

	public FileIcons getIcons() {
		return fileIcons;
	}

	public FileIcons getFileIcons() {
		return fileIcons;
	}

	/** The site stored under the given id, or an unknown connection whose id is "-1". */
	public ConnectionInfo getConnection(String siteId) {
		CacheMeta site = sites.get(siteId);
		if (site != null) {
			return site;
		}
		ConnectionInfo unknown = ConnectionInfo.create();
		unknown.siteId = "-1";
		return unknown;
	}
}
