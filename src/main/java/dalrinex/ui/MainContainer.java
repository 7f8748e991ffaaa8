/*
 * Builds and runs the program's main window inside either a frame or an applet content pane. The
 * constructor works in a fixed order: it registers this panel in the shared AppContext, sets the
 * JVM proxy properties, turns the host options into a start site and unlocks the bookmarks. It
 * then builds the queue view, the panes, the tool bar, the split layout, and finally the menu bar
 * and close handling. start() is meant to run once the window is on screen, because JSplitPane
 * divider proportions have no effect before the split is laid out. The tabs menu is built from the
 * panes and from the History list. doExitCommand stops transfers, saves the queue into the config
 * directory and, for a frame, ends the JVM.
 */
package dalrinex.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import dalrinex.common.Commander;
import unnamed.Account;
import unnamed.AppContext;
import unnamed.AppPaths;
import unnamed.BookmarkStore;
import unnamed.BookmarksManager;
import unnamed.BucketSource;
import unnamed.CacheMeta;
import unnamed.Callback;
import unnamed.DialogUtils;
import unnamed.FileBrowserPanel;
import unnamed.FileChooser;
import unnamed.FileEntry;
import unnamed.FileNode;
import unnamed.FilePane;
import unnamed.LaunchParams;
import unnamed.Messages;
import unnamed.Protocols;
import unnamed.QueueView;
import unnamed.QuickConnectBar;
import unnamed.RemoteFile;
import unnamed.SiteEditDialog;
import unnamed.SiteManagerPanel;
import unnamed.SortSettings;
import unnamed.SortableTableModel;

/**
 * The main window's contents and controller, for the desktop frame and the applet alike: the
 * menu bar, the tool bar with quick connect, the site manager, the local and the remote pane side
 * by side, and the transfer queue under them. It reads the start options (proxy, layout, the site
 * to connect to) and ends the program through doExitCommand.
 */
public class MainContainer extends JPanel {
	private static final Log log = LogFactory.getLog(MainContainer.class);
	/** The queue kept at exit and restored at the next start. */
	public static final String QUEUE_FILE = "queue.dat";

	/**
	 * The frame or applet holding this panel. Only a JFrame owner gets a title, a size, the close
	 * handler and the System.exit call at exit.
	 */
	private final Component owner;
	/** The start options the window was made with. */
	public final LaunchParams params;
	/**
	 * Set once in the constructor, before any pane exists. The queue actions and doExitCommand
	 * reach the queue model only through this field.
	 */
	public final ReportPanels reportPanels;
	/** The panes and the folders visited, for the history menu of quick connect. */
	public final JMenu tabMenu = new JMenu(Messages.translate("Tabs"));
	/**
	 * Its entries fill the part of tabMenu below the separator.
	 */
	public final History history = new History();
	/**
	 * Stays null in the "mini" layout, and the code below checks for null before using it.
	 */
	public FileBrowserPanel localPane;
	/**
	 * Made lazily by openPath. The constructor calls openPath, so this is non-null once
	 * construction ends.
	 */
	public BucketSource remotePane;
	public SiteManagerPanel siteManager;
	public QuickConnectBar quickConnectBar;
	private final JToolBar toolBar = new JToolBar();
	private final JPanel panes = new JPanel(new BorderLayout());
	/**
	 * paneSplit and mainSplit exist only when there is a local pane; queueSplit is always made.
	 */
	private JSplitPane paneSplit;
	private JSplitPane mainSplit;
	private JSplitPane queueSplit;

	/** The queue pane and its model. */
	public static final class ReportPanels {
		public final QueueView queueView;
		public final SortableTableModel queueModel;

		ReportPanels(QueueView queueView) {
			this.queueView = queueView;
			this.queueModel = queueView.model;
		}
	}

	/** The folders shown in the panes, newest first, each entered again from the history menu. */
	public final class History {
		/**
		 * Each element pairs a pane (index 0) with the entry it showed (index 1). Index 0 is the
		 * newest visit.
		 */
		private final List<Object[]> visited = new ArrayList<Object[]>();

		/**
		 * Moves an already-known folder to the front instead of adding it twice, then caps the
		 * list at 15. For example, with 15 entries a new folder is inserted at 0, giving 16, and
		 * the oldest is dropped; revisiting a listed folder only reorders the list.
		 */
		public void register(Object pane) {
			FileEntry entry = FilePaneEntry(pane);
			// A pane with no folder, an unconnected pane, or an unknown pane type leaves the
			// history unchanged.
			if (entry == null) {
				return;
			}
			// Entries are compared by equals on the FileEntry, not by pane. Because register keeps
			// the list free of duplicates, at most one match exists.
			for (int i = 0; i < visited.size(); i++) {
				if (visited.get(i)[1].equals(entry)) {
					visited.remove(i);
					break;
				}
			}
			visited.add(0, new Object[] { pane, entry });
			while (visited.size() > 15) {
				visited.remove(visited.size() - 1);
			}
			rebuildTabMenu();
		}
	}

	/**
	 * The FilePane test comes first, so an object of both types is read through getCurrentEntry.
	 */
	private static FileEntry FilePaneEntry(Object pane) {
		if (pane instanceof FilePane) {
			return ((FilePane) pane).getCurrentEntry();
		}
		if (pane instanceof BucketSource) {
			return ((BucketSource) pane).currentAccount;
		}
		return null;
	}

	public MainContainer(Component owner, Container contentPane, LaunchParams params) {
		super(new BorderLayout());
		this.owner = owner;
		this.params = params;
		AppContext context = AppContext.getInstance();
		// The shared context learns of this window before the panes below are made. frame and
		// mainFrame are assigned only for a JFrame owner; for an applet they keep their previous
		// values.
		context.mainContainer = this;
		context.mainWindow = this;
		context.parent = owner;
		if (owner instanceof JFrame) {
			context.frame = (JFrame) owner;
			context.mainFrame = (JFrame) owner;
		}

		// The proxy properties are set before anything below can open a connection. The start site
		// stays null when no host was given.
		applyProxy();
		params.connectionInfo = startSite();
		// The sites, as the command line has them: the queue, site sync and the site tree need them.
		Commander.setBookmarkPassword();
		// The bookmarks manager is initialized only if the store unlocks; otherwise it stays
		// uninitialized.
		if (BookmarkStore.getInstance().tryUnlock(false)) {
			BookmarksManager.initialize(BookmarkStore.getInstance());
		}

		// The same model is published to the context and held in reportPanels, so both routes see
		// one queue.
		QueueView queueView = new QueueView();
		context.queueView = queueView;
		context.queueModel = queueView.model;
		reportPanels = new ReportPanels(queueView);

		// The comparison ignores case, so "Mini" also hides the local pane and the site manager.
		boolean mini = "mini".equalsIgnoreCase(params.layoutMode);
		if (!mini) {
			localPane = new FileBrowserPanel(this, null, new SortSettings(0, true), false);
			context.leftPane = localPane;
		}
		// With activate false this only creates the remote pane and registers it in the context;
		// it does not take focus.
		openPath(false, null, null, null, false);
		if (localPane != null) {
			activatePanel(localPane);
			// The site manager exists only beside a local pane and is tied to the remote pane it
			// opens sites in.
			siteManager = new SiteManagerPanel(remotePane);
		}

		quickConnectBar = new QuickConnectBar();
		// The Action fields appear further down in the file, but as instance initializers they are
		// assigned before this constructor body runs, so they are ready here.
		buildToolBar();
		JPanel top = new JPanel(new BorderLayout());
		// Only the exact text "false", in any case, hides the bars; null or any other value shows
		// both the tool bar and quick connect.
		if (!"false".equalsIgnoreCase(params.showToolbar)) {
			top.add(toolBar, BorderLayout.NORTH);
			top.add(quickConnectBar, BorderLayout.SOUTH);
		}
		add(top, BorderLayout.NORTH);

		if (localPane != null) {
			paneSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, localPane, remotePane);
			// A resize weight of 0.5 gives each pane half of any extra width. The site manager
			// column starts at 240 pixels.
			paneSplit.setResizeWeight(0.5);
			mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, siteManager, paneSplit);
			mainSplit.setDividerLocation(240);
			panes.add(mainSplit, BorderLayout.CENTER);
		} else {
			panes.add(remotePane, BorderLayout.CENTER);
		}
		queueSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, panes, queueView);
		// The panes take 70% of any extra height and the queue takes 30%.
		queueSplit.setResizeWeight(0.7);
		add(queueSplit, BorderLayout.CENTER);

		contentPane.setLayout(new BorderLayout());
		contentPane.add(this, BorderLayout.CENTER);
		// A menu bar is attached only to a JFrame or JApplet owner; any other owner shows no menu,
		// even when showMenu allows one.
		if (!"false".equalsIgnoreCase(params.showMenu)) {
			JMenuBar menuBar = buildMenuBar();
			if (owner instanceof JFrame) {
				((JFrame) owner).setJMenuBar(menuBar);
			} else if (owner instanceof JApplet) {
				((JApplet) owner).setJMenuBar(menuBar);
			}
		}
		if (owner instanceof JFrame) {
			JFrame frame = (JFrame) owner;
			frame.setTitle(AppContext.getInstance().getName());
			// Closing is routed through doExitCommand so the queue is saved and transfers stop
			// before the JVM exits.
			frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			frame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					doExitCommand(false);
				}
			});
			frame.setSize(new Dimension(1200, 800));
		}
		// At this point History is empty, so the menu lists only the panes.
		rebuildTabMenu();
	}

	/** Applies the proxy options to the program's connections (HTTP or SOCKS proxy of Java). */
	private void applyProxy() {
		// A blank or missing host leaves every proxy property untouched.
		if (params.proxyHost == null || params.proxyHost.trim().length() == 0) {
			return;
		}
		// A missing type means HTTP, and the type is upper-cased, so "http" also matches.
		String type = params.proxyType == null ? "HTTP" : params.proxyType.trim().toUpperCase();
		// A blank port becomes null, which selects the per-type default below: 80 for HTTP and
		// 1080 for SOCKS.
		String port = params.proxyPort == null || params.proxyPort.trim().length() == 0 ? null : params.proxyPort.trim();
		if (type.equals("HTTP")) {
			// HTTP and HTTPS both use the same host and port.
			System.setProperty("http.proxyHost", params.proxyHost.trim());
			System.setProperty("https.proxyHost", params.proxyHost.trim());
			System.setProperty("http.proxyPort", port != null ? port : "80");
			System.setProperty("https.proxyPort", port != null ? port : "80");
			if (params.proxyDomain != null) {
				System.setProperty("http.auth.ntlm.domain", params.proxyDomain);
			}
		} else if (type.equals("SOCK4") || type.equals("SOCK5")) {
			System.setProperty("socksProxyHost", params.proxyHost.trim());
			System.setProperty("socksProxyPort", port != null ? port : "1080");
			System.setProperty("socksProxyVersion", type.equals("SOCK4") ? "4" : "5");
			if (params.proxyUser != null) {
				System.setProperty("java.net.socks.username", params.proxyUser);
				System.setProperty("java.net.socks.password", params.proxyPassword != null ? params.proxyPassword : "");
			}
		} else {
			// This return skips the Authenticator, so credentials for an unsupported proxy type
			// are never installed.
			log.warn("Proxy type " + type + " is not supported; connecting without the proxy.");
			return;
		}
		if (params.proxyUser != null) {
			final String user = params.proxyUser;
			final char[] password = (params.proxyPassword != null ? params.proxyPassword : "").toCharArray();
			// This replaces the process-wide default authenticator. It answers only proxy
			// challenges; server challenges get null. The password is copied into a char array
			// once, when this runs.
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(user, password) : null;
				}
			});
		}
	}

	/** The site of the host option and the others with it, or null without a host. */
	private LaunchParams.StartSite startSite() {
		if (params.host == null || params.host.trim().length() == 0) {
			return null;
		}
		LaunchParams.StartSite site = new LaunchParams.StartSite();
		// FTP is the protocol used when none is given or the name resolves to code 0.
		int protocol = Protocols.FTP;
		if (params.protocol != null) {
			int code = Protocols.toCode(params.protocol.trim());
			// A case-insensitive match in PROTOCOL_CHOICES overrides toCode with its index plus
			// one, and the last match wins. For example, a name equal to PROTOCOL_CHOICES[2] gives
			// code 3.
			for (int i = 0; i < Protocols.PROTOCOL_CHOICES.length; i++) {
				if (Protocols.PROTOCOL_CHOICES[i].equalsIgnoreCase(params.protocol.trim())) {
					code = i + 1;
				}
			}
			protocol = code != 0 ? code : protocol;
		}
		site.protocol = protocol;
		site.setHost(params.host.trim());
		site.setName(params.host.trim());
		int port = Protocols.defaultPort(protocol);
		// A null port throws NullPointerException and text such as "abc" throws
		// NumberFormatException; both are caught, keeping the protocol's default port.
		try {
			port = Integer.parseInt(params.port.trim());
		} catch (RuntimeException e) {
			log.debug("Default port " + port);
		}
		site.setPort(port);
		// Credentials are set only for a non-blank user, which also clears anonymous. A missing
		// password becomes "".
		if (params.user != null && params.user.trim().length() > 0) {
			site.setUser(params.user.trim());
			site.setPassword(params.password != null ? params.password : "");
			site.anonymous = false;
		}
		// The account and passive values are stored untrimmed, exactly as given.
		if (params.account != null) {
			site.properties.setProperty("account", params.account);
		}
		if (params.passive != null) {
			site.properties.setProperty("passive", params.passive);
		}
		if (params.remotePath != null && params.remotePath.trim().length() > 0) {
			// The remote path also becomes the site name shown for the site.
			site.path = params.remotePath.trim();
			site.siteName = site.path;
		}
		return site;
	}

	private void buildToolBar() {
		toolBar.setFloatable(false);
		// The tool bar and the menu share these Action objects, so enabling or renaming one
		// changes both places.
		toolBar.add(siteManagerAction);
		toolBar.add(newSiteAction);
		toolBar.addSeparator();
		toolBar.add(saveQueueAction);
		toolBar.add(loadQueueAction);
		toolBar.addSeparator();
		toolBar.add(preferencesAction);
	}

	private JMenuBar buildMenuBar() {
		JMenuBar bar = new JMenuBar();
		JMenu file = new JMenu(Messages.translate("File"));
		file.add(siteManagerAction);
		file.add(newSiteAction);
		file.addSeparator();
		file.add(loadQueueAction);
		file.add(saveQueueAction);
		file.addSeparator();
		file.add(preferencesAction);
		file.addSeparator();
		file.add(exitAction);
		bar.add(file);
		// The Local menu exists only when there is a local pane.
		if (localPane != null) {
			JMenu local = new JMenu(Messages.translate("Local"));
			local.add(localPane.getBackAction());
			local.add(localPane.getNewFolderAction());
			local.add(localPane.getBookmarkAction());
			bar.add(local);
		}
		JMenu tools = new JMenu(Messages.translate("Tools"));
		// With ask false, Split and Combine receive the selected local file, or null when no plain
		// file is selected; no chooser is shown.
		tools.add(item(Messages.translate("Split"), e -> new unnamed.SplitDialog(AppContext.getInstance().frame, selectedFile(false)).setVisible(true)));
		tools.add(item(Messages.translate("Combine"), e -> new unnamed.CombineDialog(AppContext.getInstance().frame, selectedFile(false)).setVisible(true)));
		tools.add(item(Messages.translate("Open With"), e -> {
			// Open With and Edit fall back to a file chooser and do nothing if it is cancelled.
			FileEntry chosen = selectedFile(true);
			if (chosen != null) {
				unnamed.ProgramChooser.openWith(AppContext.getInstance().frame, chosen.getFile());
			}
		}));
		tools.add(item(Messages.translate("Edit Text File"), e -> {
			FileEntry chosen = selectedFile(true);
			if (chosen != null) {
				unnamed.TextEditDialog.editFile(AppContext.getInstance().frame, chosen.getFile());
			}
		}));
		tools.add(item(Messages.translate("CloudFront Distributions"), e -> {
			// The dialog opens only when the remote pane's current entry is a RemoteFile;
			// otherwise a notice is shown.
			if (remotePane != null && remotePane.currentAccount instanceof RemoteFile) {
				unnamed.DistributionListDialog dialog = new unnamed.DistributionListDialog(AppContext.getInstance().frame,
						(RemoteFile) remotePane.currentAccount, remotePane);
				DialogUtils.centerOnScreen(dialog);
				DialogUtils.showModal(dialog, this);
			} else {
				DialogUtils.showMessage(this, Messages.translate("Please connect to an S3 site first"),
						Messages.translate("CloudFront Distributions"), JOptionPane.INFORMATION_MESSAGE);
			}
		}));
		tools.addSeparator();
		tools.add(item(Messages.translate("Change Master Password"), e -> unnamed.ChangePasswordDialog.changeMasterPassword(AppContext.getInstance().frame)));
		tools.add(item(Messages.translate("Change Key Store Password"), e -> unnamed.ChangePasswordDialog.changeKeyStorePassword(AppContext.getInstance().frame)));
		tools.addSeparator();
		tools.add(item(Messages.translate("Synchronize Directories"), e -> new unnamed.SyncDialog(AppContext.getInstance().frame, null, true).setVisible(true)));
		tools.add(item(Messages.translate("Search Files"), e -> {
			// Search requires a pane in front that currently shows a folder.
			FilePane pane = AppContext.getInstance().callback;
			if (pane != null && pane.getCurrentEntry() != null) {
				new unnamed.FileSearchDialog(pane).setVisible(true);
			}
		}));
		tools.add(item(Messages.translate("Push_Site_Bookmarks"), e -> new unnamed.SiteSyncDialog(AppContext.getInstance().frame, true).setVisible(true)));
		tools.add(item(Messages.translate("Pull_and_Merge_Site_Bookmarks"), e -> new unnamed.SiteSyncDialog(AppContext.getInstance().frame, false).setVisible(true)));
		tools.add(item(Messages.translate("Filters"), e -> new unnamed.FiltersDialog(AppContext.getInstance().frame, unnamed.FiltersDialog.TYPE_FILTER).setVisible(true)));
		tools.add(item(Messages.translate("Extra Allowed Hostnames"), e -> new unnamed.FiltersDialog(AppContext.getInstance().frame, unnamed.FiltersDialog.TYPE_EXTRA_ALLOWED_HOSTNAMES).setVisible(true)));
		bar.add(tools);
		JMenu help = new JMenu(Messages.translate("Help"));
		help.add(item(Messages.translate("Get Evaluation License"), e -> unnamed.EvaluationLicenseDialog.requestLicense(AppContext.getInstance().frame)));
		help.add(item(Messages.translate("Upgrade"), e -> new unnamed.UpgradeDialog(AppContext.getInstance().frame).setVisible(true)));
		// About is an Action rather than built with item(), so its label gets no "..." suffix.
		help.add(new AbstractAction(Messages.translate("About")) {
			public void actionPerformed(ActionEvent e) {
				DialogUtils.showMessage(MainContainer.this, AppContext.getInstance().getName(),
						Messages.translate("About"), JOptionPane.INFORMATION_MESSAGE);
			}
		});
		bar.add(help);
		return bar;
	}

	private static JMenuItem item(String name, java.awt.event.ActionListener listener) {
		// Every item built here gets "..." appended to its label, marking that it opens a dialog.
		JMenuItem item = new JMenuItem(name + "...");
		item.addActionListener(listener);
		return item;
	}

	/** The file selected in the local pane; with ask and none selected, one the user picks. */
	private FileEntry selectedFile(boolean ask) {
		// Without a local pane the list is empty and the chooser path is taken. Only the first
		// selected entry counts, and only if it is not a directory.
		List<FileEntry> selected = localPane != null ? localPane.getSelectedEntries() : new ArrayList<FileEntry>();
		if (!selected.isEmpty() && !selected.get(0).isDirectory()) {
			return selected.get(0);
		}
		FileChooser chooser = new FileChooser();
		// The chooser is created even when ask is false but shown only when ask is true. A return
		// value of 0 from showOpen counts as approval.
		return ask && chooser.showOpen(this) == 0 ? FileNode.of(chooser.getSelectedFile()) : null;
	}

	private final Action siteManagerAction = new AbstractAction(Messages.translate("Site Manager")) {
		public void actionPerformed(ActionEvent e) {
			new SiteEditDialog(MainContainer.this).setVisible(true);
		}
	};
	private final Action newSiteAction = new AbstractAction(Messages.translate("New Site")) {
		public void actionPerformed(ActionEvent e) {
			newSite();
		}
	};
	private final Action saveQueueAction = new AbstractAction(Messages.translate("Save Queue")) {
		public void actionPerformed(ActionEvent e) {
			FileChooser chooser = new FileChooser();
			if (chooser.showSave(MainContainer.this) == 0) {
				try {
					reportPanels.queueModel.save(FileNode.of(chooser.getSelectedFile()));
					// The unsaved count is reset only after a successful save; an exception skips
					// the reset.
					reportPanels.queueModel.resetUnsavedCount();
				} catch (Exception ex) {
					// 0 is JOptionPane.ERROR_MESSAGE.
					DialogUtils.showMessage(MainContainer.this, ex.getMessage(), Messages.translate("Error"), 0);
				}
			}
		}
	};
	private final Action loadQueueAction = new AbstractAction(Messages.translate("Load Queue")) {
		public void actionPerformed(ActionEvent e) {
			FileChooser chooser = new FileChooser();
			if (chooser.showOpen(MainContainer.this) == 0) {
				try {
					reportPanels.queueModel.load(FileNode.of(chooser.getSelectedFile()));
				} catch (Exception ex) {
					DialogUtils.showMessage(MainContainer.this, ex.getMessage(), Messages.translate("Error"), 0);
				}
			}
		}
	};
	private final Action preferencesAction = new AbstractAction(Messages.translate("Preferences")) {
		public void actionPerformed(ActionEvent e) {
			new unnamed.ShellConfigDialog(AppContext.getInstance().frame).setPage(0).display();
		}
	};
	private final Action exitAction = new AbstractAction(Messages.translate("Exit")) {
		public void actionPerformed(ActionEvent e) {
			doExitCommand(false);
		}
	};

	/** Shows the window's parts once it is visible; the local pane takes the keyboard. */
	public void start() {
		// There is no paneSplit in the mini layout.
		if (paneSplit != null) {
			paneSplit.setDividerLocation(0.5);
		}
		queueSplit.setDividerLocation(0.7);
		if (localPane != null) {
			localPane.refreshPath();
			localPane.fileTable.requestFocusInWindow();
		}
		// Posted to the event queue so the upgrade check runs after the current startup work.
		SwingUtilities.invokeLater(() -> unnamed.UpgradeDialog.showIfNeeded(AppContext.getInstance().frame));
		// The bookmarks are pulled from their share at start when the user asked for it.
		if (unnamed.SearchHistory.getInstance().isAutoRun()) {
			unnamed.SiteSyncDialog.runAutoSync();
			// The transfer engine is started here only when auto run is on.
			reportPanels.queueView.transferEngine.start(unnamed.Settings.getInstance().getThreadCount(), unnamed.TransferQueue.DONE);
		}
	}

	/** The pane the user works in: it reports errors and its folder goes to the history. */
	public void activatePanel(FilePane pane) {
		// The pane stored here becomes the one AppContext.findCallback returns.
		AppContext.getInstance().callback = pane;
		if (localPane != null) {
			// An inactive local pane gets a border in the background colour rather than none, so
			// its insets stay the same and the layout does not shift when focus changes.
			localPane.setBorder(BorderFactory.createLineBorder(pane == localPane ? new Color(80, 120, 200) : getBackground()));
		}
	}

	/** The pane opposite pane: the remote pane for the local one and the other way round. */
	public Callback getOtherPane(Object pane) {
		// Any argument other than the local pane gives the local pane. In the mini layout
		// localPane is null, so passing null, for example AppContext's callback before any
		// activation, returns the remote pane.
		return pane == localPane ? remotePane : localPane;
	}

	/**
	 * Connects the remote pane to account (its site and folder). With activate the remote pane
	 * takes the keyboard; resolveHome shows the user's home folder when the path is "/".
	 */
	public void connect(boolean activate, boolean newTab, Account account, Object listener, boolean resolveHome) {
		// newTab is passed on as openPath's activate flag when the remote pane has to be created
		// here.
		if (remotePane == null) {
			openPath(newTab, null, null, null, false);
		}
		remotePane.openRemote((RemoteFile) account, resolveHome);
		if (activate) {
			remotePane.fileTable.requestFocusInWindow();
		}
	}

	/**
	 * Makes the remote pane when the window has none yet and makes it the one quick connect and
	 * the site manager open sites in; path is the folder of the pane that asked, for the history.
	 */
	public void openPath(boolean activate, String path, Object site, Object listener, boolean resolveHome) {
		// The remote pane is created once; later calls reuse it.
		if (remotePane == null) {
			remotePane = new BucketSource(this);
			AppContext.getInstance().rightPane = remotePane;
		}
		// Reasserted on every call so the context always points at the current remote pane.
		AppContext.getInstance().setBucketSource(remotePane);
		if (activate) {
			remotePane.fileTable.requestFocusInWindow();
		}
	}

	/** Opens the site manager with a new site "Untitled" in the top category. */
	public void newSite() {
		SiteEditDialog dialog = new SiteEditDialog(this);
		// The first tree row is selected before the new site is added.
		dialog.getTree().tree.setSelectionRow(0);
		CacheMeta site = CacheMeta.create();
		site.setName(Messages.translate("Untitled"));
		dialog.getTree().addSite(site);
		dialog.getEditPanel().setNewSite(true);
		dialog.setVisible(true);
	}

	/** Rebuilds the tabs menu: the panes to switch to, then the folders visited. */
	private void rebuildTabMenu() {
		// The menu is cleared and rebuilt in full, both from the constructor and from
		// History.register.
		tabMenu.removeAll();
		final Object[] panesShown = { localPane, remotePane };
		for (final Object pane : panesShown) {
			// The local pane is listed first. In the mini layout it is null and skipped.
			if (pane == null) {
				continue;
			}
			FileEntry entry = FilePaneEntry(pane);
			String name = Messages.translate(pane == localPane ? "Local" : "Remote") + ": "
					+ (entry == null ? Messages.translate("not connected") : entry.getPath());
			tabMenu.add(new JMenuItem(new AbstractAction(name) {
				public void actionPerformed(ActionEvent e) {
					((Component) pane).requestFocusInWindow();
					if (pane instanceof FilePane) {
						activatePanel((FilePane) pane);
					}
				}
			}));
		}
		// The separator appears only when there is at least one visit.
		if (!history.visited.isEmpty()) {
			tabMenu.addSeparator();
		}
		for (final Object[] visit : history.visited) {
			final FileEntry entry = (FileEntry) visit[1];
			// Remote entries are labelled with their host in front of the path, so the same path
			// on different sites stays distinguishable.
			tabMenu.add(new JMenuItem(new AbstractAction(entry.isRemote() ? entry.getMeta().getHost() + entry.getPath()
					: entry.getPath()) {
				public void actionPerformed(ActionEvent e) {
					// The stored pane type decides how the entry is reopened; a pane of any other
					// type does nothing.
					if (visit[0] instanceof FileBrowserPanel) {
						((FileBrowserPanel) visit[0]).setCurrentDirectory(entry);
					} else if (visit[0] instanceof BucketSource) {
						((BucketSource) visit[0]).openRemote((RemoteFile) entry);
					}
				}
			}));
		}
	}

	/** The file the queue is kept in between runs. */
	public static File getQueueFile() {
		return new File(AppPaths.getConfigDir(), QUEUE_FILE);
	}

	/**
	 * Ends the program: the transfers stop, the queue is kept for the next start and the frame
	 * closes (the applet's page, force, closes the applet itself).
	 */
	public void doExitCommand(boolean force) {
		QueueView view = reportPanels.queueView;
		// Both flags are cleared before the engine stops, so connect loops that check them end as
		// well.
		AppContext.getInstance().running = false;
		AppContext.getInstance().connectEnabled = false;
		try {
			// An exception from stop skips the queue save; either failure is logged and exit
			// continues.
			if (view.transferEngine != null) {
				view.transferEngine.stop();
			}
			reportPanels.queueModel.save(FileNode.of(getQueueFile()));
		} catch (Exception e) {
			log.error("Cannot keep the queue: " + e.getMessage(), e);
		}
		// A failed disconnect is logged and does not block the exit.
		if (remotePane != null && remotePane.isConnected()) {
			try {
				remotePane.disconnect();
			} catch (RuntimeException e) {
				log.warn("Disconnect at exit failed: " + e.getMessage());
			}
		}
		// Only a frame is disposed and the JVM ended. For an applet the method returns after
		// saving, with the panel still shown.
		if (owner instanceof JFrame) {
			((JFrame) owner).dispose();
			System.exit(0);
		}
	}
}
