/*
 * Lets the user pick a remote site and directory, then either pushes the local bookmarks to a
 * SiteSync.xml file there or queues that file to be pulled back into the local copy. confirm
 * checks the choice, queues one transfer on AppContext's queue model and saves the site, path and
 * auto-run flag in SearchHistory. runAutoSync reads the same history to queue the pull without the
 * dialog. The fields are prefilled from that history or else from the account open in the current
 * browser, and they can be changed through the site picker or a typed URL. The category row is
 * built but removed before the dialog is shown.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SiteSyncDialog extends JDialog
{
    private static Log log = LogFactory.getLog(SiteSyncDialog.class);
    private JFrame parentFrame = null;
    /**
     * File name used both for the local copy in the app directory and for the remote file under
     * the chosen path.
     */
    public static String SYNC_FILE = "SiteSync.xml";
    /**
     * True uploads the local bookmarks; false downloads the remote file for merging.
     */
    private boolean pushMode;
    /**
     * Set only by the category picker, whose row the constructor removes.
     */
    SiteFolder selectedFolder;
    /**
     * Site the transfer targets; confirm refuses to go on while it is null.
     */
    CacheMeta selectedSite;
    /**
     * Local sync file, created once by getSyncFile and shared by every dialog and by runAutoSync.
     */
    private static FileEntry syncFile = null;
    private SyncCancelAction cancelAction = new SyncCancelAction();
    private JButton cancelButton;
    private JButton browseCategoryButton;
    private JButton inputUrlButton;
    private JButton okButton;
    private JButton browseSiteButton;
    JCheckBox autoRunCheckBox;
    private JLabel remotePathLabel;
    private JLabel categoryLabel;
    private JLabel remoteSiteLabel;
    private JLabel instructionLabel;
    private JPanel buttonPanel;
    private JPanel fieldsPanel;
    JTextField categoryField;
    private JTextField remotePathField;
    JTextField remoteSiteField;

    public SiteSyncDialog(JFrame parentFrame, boolean pushMode) {
        super(parentFrame, pushMode ? Messages.translate("Push_Site_Bookmarks") : Messages.translate("Pull_and_Merge_Site_Bookmarks"), true);
        this.pushMode = pushMode;
        this.parentFrame = parentFrame;
        this.initComponents();
        // The category label, field and button are taken out of the panel after it is built, so
        // none of the category controls are shown.
        this.fieldsPanel.remove(this.categoryLabel);
        this.fieldsPanel.remove(this.categoryField);
        this.fieldsPanel.remove(this.browseCategoryButton);
        if (this.pushMode) {
            this.instructionLabel.setText(Messages.translate("Please_choose_the_site_and_directory_to_push_bookmarks"));
            // Auto-run is hidden in push mode; in pull mode it shows the saved setting.
            this.autoRunCheckBox.setVisible(false);
        } else {
            this.instructionLabel.setText(Messages.translate("Please_choose_the_site_and_directory_to_pull_and_merge_bookmarks"));
            this.autoRunCheckBox.setSelected(SearchHistory.getInstance().isAutoRun());
        }

        String siteId;
        // A saved site ID that is no longer in the site map leaves selectedSite null and the site
        // field empty.
        if ((siteId = SearchHistory.getInstance().siteId) != null) {
            this.selectedSite = AppContext.getInstance().sites.get(siteId);
            if (this.selectedSite != null) {
                this.remoteSiteField.setText(this.selectedSite.getHost());
            }
        }

        String remotePath;
        if ((remotePath = SearchHistory.getInstance().remotePath) != null) {
            this.remotePathField.setText(remotePath);
        }

        // The current account is consulted only when history gives neither a site nor a non-empty
        // path.
        if (this.selectedSite == null && (remotePath == null || remotePath.equals(""))) {
            Callback callback = AppContext.getInstance().callback;
            // When the current callback is the file browser panel, the bucket source is checked in
            // its place.
            if (callback instanceof FileBrowserPanel) {
                callback = AppContext.getInstance().bucketSource;
            }

            RemoteFile file;
            // The account's site is selected only if it is also in the site map; its remote path
            // is taken either way.
            if (callback instanceof BucketSource && (file = (RemoteFile) ((BucketSource) callback).currentAccount) != null) {
                this.selectedSite = AppContext.getInstance().sites.get(file.getSite().getId());
                if (this.selectedSite != null) {
                    this.remoteSiteField.setText(this.selectedSite.getHost());
                }

                try {
                    remotePath = file.getRemotePath();
                } catch (IOException e) {
                    log.error(e);
                }

                if (remotePath != null) {
                    this.remotePathField.setText(remotePath);
                }
            }
        }

        this.remotePathField.addMouseListener(new ComboPopupListener(this.remotePathField));
        // Applied after the pack in initComponents, so this fixed size replaces the packed one.
        this.setSize(550, 200);
        DialogUtils.positionRelativeTo(parentFrame, this);
    }

    /**
     * Created lazily in the app directory under SYNC_FILE; because the field is static, all
     * callers share one FileEntry.
     */
    public static FileEntry getSyncFile() {
        if (syncFile == null) {
            syncFile = FileEntry.create(new File(AppPaths.getAppDir(), SYNC_FILE));
        }

        return syncFile;
    }

    /**
     * Queues the same pull that confirm queues in pull mode, using the site and path saved in
     * SearchHistory. Nothing is queued when no site ID is saved or the ID is missing from the site
     * map. A null saved path falls back to the site's default path, while an empty one is used as
     * it is.
     */
    public static void runAutoSync() {
        CacheMeta site = null;
        String siteId;
        if ((siteId = SearchHistory.getInstance().siteId) != null) {
            site = AppContext.getInstance().sites.get(siteId);
        }

        if (site == null) {
            return;
        }

        String remotePath;
        if ((remotePath = SearchHistory.getInstance().remotePath) == null) {
            remotePath = site.getDefaultPath();
        }

        RemoteFile remoteFile = RemoteFile.forSite(site, remotePath);
        (remoteFile = RemoteFile.child(remoteFile, SYNC_FILE)).setType((short)1);
        CategoryOptions options;
        (options = new CategoryOptions()).target = getSyncFile();
        options.source = remoteFile;
        options.category = "*";
        options.priority = 5;
        AppContext.getInstance().queueModel.addItems(new QueueItem[]{options});
        // The queue view is refreshed so the new item shows at once.
        AppContext.getInstance().queueView.model.refresh();
    }

    void confirm() {
        if (this.selectedSite == null) {
            DialogUtils.showMessage(this, Messages.translate("Site has not been selected"), Messages.translate("Site Not Selected"), JOptionPane.WARNING_MESSAGE);
        } else if (!this.remotePathField.getText().trim().startsWith(this.selectedSite.getDefaultPath())) {
            DialogUtils.showMessage(this, Messages.translate("Path should start with") + " " + this.selectedSite.getDefaultPath(), Messages.translate("Path Not Correct"), JOptionPane.WARNING_MESSAGE);
        } else {
            if (this.pushMode) {
                // The bookmarks are exported to the local sync file, user passwords included,
                // before the upload item that reads that file is queued.
                BookmarkExporter.export(BookmarkExporter.BOOKMARKS_TYPE_DALRINEX[0], getSyncFile().getPath(), null, "UTF-8", BookmarkExporter.ExportOption.INCLUDE_USER_PASSWORD);
                RemoteFile remoteFile = RemoteFile.forSite(this.selectedSite, this.remotePathField.getText().trim());
                remoteFile = RemoteFile.child(remoteFile, SYNC_FILE);
                QueueItem item;
                (item = new QueueItem()).source = getSyncFile();
                // Upload direction: the local sync file is the source and the remote file the
                // target.
                item.target = remoteFile;
                item.priority = 5;
                AppContext.getInstance().queueModel.addItems(new QueueItem[]{item});
                AppContext.getInstance().queueView.model.refresh();
            } else {
                RemoteFile remoteFile = RemoteFile.forSite(this.selectedSite, this.remotePathField.getText().trim());
                remoteFile = RemoteFile.child(remoteFile, SYNC_FILE);
                // Download direction, the reverse of the push branch, with the same fields that
                // runAutoSync sets.
                remoteFile.setType((short)1);
                CategoryOptions options;
                (options = new CategoryOptions()).target = getSyncFile();
                options.source = remoteFile;
                options.category = "*";
                options.priority = 5;
                AppContext.getInstance().queueModel.addItems(new QueueItem[]{options});
                AppContext.getInstance().queueView.model.refresh();
            }

            // History is saved and the dialog closed only on this path; after either warning the
            // dialog stays open for correction.
            SearchHistory.getInstance().siteId = this.selectedSite.getId();
            SearchHistory.getInstance().remotePath = this.remotePathField.getText().trim();
            SearchHistory.getInstance().category = "*";
            SearchHistory.getInstance().autoRun = this.autoRunCheckBox.isSelected();
            SearchHistory.getInstance().save();
            this.dispose();
        }
    }

    /**
     * Takes an FTP URL from the user and makes it the selected site and path, reusing a matching
     * saved site or adding a new one to the store. The prompt is prefilled with the current
     * session's account URL, or with a template when there is none. A cancelled or empty answer
     * changes nothing.
     */
    void inputUrl() {
        AppContext.getInstance();
        BucketSource source = AppContext.getSession();
        String defaultUrl = "ftp://user@hostname:port/";
        String path = "/";
        if (source != null) {
            FileEntry file;
            if ((file = source.currentAccount) != null) {
                defaultUrl = file.toUrl(false, true);
                path = file.getPath();
            }
        }

        String url;
        if ((url = DialogUtils.promptText(this, Messages.translate("Please input the bookmarks' share point (FTP URL) to import"), defaultUrl)) != null && !url.equals("")) {
            CacheMeta site = CacheMeta.create();

            try {
                // A malformed URL shows its error and returns before any field changes; otherwise
                // the parsed path replaces the account path.
                site.parseUrl(url);
                path = site.path;
            } catch (MalformedURLException e) {
                DialogUtils.showMessage(this, e.getMessage(), Messages.translate("Error"), JOptionPane.ERROR_MESSAGE);
                return;
            }

            Collection collection = AppContext.getInstance().sites.values();
            CacheMeta existing = null;
            // existing is reset after each miss, so after the loop it is non-null only when some
            // saved site matched, and the first match wins.
            for (CacheMeta candidate : (Collection<CacheMeta>) collection) {
                if ((existing = candidate).matches(site, true)) {
                    site = existing;
                    break;
                }
                existing = null;
            }

            if (existing == null) {
                // A new site gets an id and a name, as the site manager's new sites do.
                site.siteId = "site" + System.currentTimeMillis();
                site.setName(site.getHost());
                SiteNodeFactory node = SiteNodeFactory.create();
                site.applyTo(node, true);
                // The new site goes into the in-memory map and the store's root folder, and the
                // store is saved with save(true). This path does not go through
                // BookmarksManager.addSite and its duplicate-ID check.
                AppContext.getInstance().sites.put(site.getId(), site);
                BookmarkStore.open().getRoot().add(node);
                BookmarkStore.open().save(true);
            } else {
                site = existing;
            }

            this.selectedSite = site;
            this.remoteSiteField.setText(this.selectedSite.getHost());
            // An empty parsed path falls back to the site's default path, which confirm's prefix
            // test accepts.
            if (path == null || path.equals("")) {
                path = this.selectedSite.getDefaultPath();
            }

            this.remotePathField.setText(path);
        }
    }

    private void initComponents() {
        this.instructionLabel = new JLabel();
        this.fieldsPanel = new JPanel();
        this.remoteSiteLabel = new JLabel();
        this.remoteSiteField = new JTextField();
        this.browseSiteButton = new JButton();
        this.remotePathLabel = new JLabel();
        this.remotePathField = new JTextField();
        this.categoryLabel = new JLabel();
        this.categoryField = new JTextField();
        this.browseCategoryButton = new JButton();
        this.buttonPanel = new JPanel();
        this.autoRunCheckBox = new JCheckBox();
        this.inputUrlButton = new JButton();
        this.okButton = new JButton();
        this.cancelButton = new JButton();
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Content pane grid: the instruction sits at the top, the fields panel below it, and the
        // buttons in the bottom row anchored to the right.
        this.getContentPane().setLayout(new GridBagLayout());
        this.instructionLabel.setText("Label");
        GridBagConstraints constraints;
        (constraints = new GridBagConstraints()).anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(3, 3, 3, 3);
        this.getContentPane().add(this.instructionLabel, constraints);
        this.fieldsPanel.setLayout(new GridBagLayout());
        ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
        this.remoteSiteLabel.setText(bundle.getString("Remote_Site"));
        (constraints = new GridBagConstraints()).fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(2, 2, 2, 2);
        this.fieldsPanel.add(this.remoteSiteLabel, constraints);
        // Not editable, so the site changes only through the picker, a typed URL or the prefill.
        this.remoteSiteField.setEditable(false);
        this.remoteSiteField.setMinimumSize(new Dimension(200, 24));
        this.remoteSiteField.setPreferredSize(new Dimension(200, 24));
        (constraints = new GridBagConstraints()).fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(2, 2, 2, 2);
        this.fieldsPanel.add(this.remoteSiteField, constraints);
        this.browseSiteButton.setText("...");
        this.browseSiteButton.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent event) {
                SiteSelectionDialog dialog;
                (dialog = new SiteSelectionDialog(SiteSyncDialog.this, null, false)).positionDialog();
                if (dialog.result == 0) {
                    SiteNode node;
                    if ((node = dialog.tree.getSelectedNode()) != null) {
                        SiteSyncDialog.this.selectedSite = AppContext.getInstance().sites.get(node.getId());
                        if (SiteSyncDialog.this.selectedSite != null) {
                            // The field shows the node name here, while the other paths show the
                            // site's host.
                            SiteSyncDialog.this.remoteSiteField.setText(node.getName());
                        }

                    }
                }
            }
        });
        (constraints = new GridBagConstraints()).fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(2, 2, 2, 2);
        this.fieldsPanel.add(this.browseSiteButton, constraints);
        this.remotePathLabel.setText(bundle.getString("Remote_Path"));
        (constraints = new GridBagConstraints()).gridx = 0;
        constraints.gridy = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(2, 2, 2, 2);
        this.fieldsPanel.add(this.remotePathLabel, constraints);
        (constraints = new GridBagConstraints()).gridx = 1;
        constraints.gridy = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(2, 2, 2, 2);
        this.fieldsPanel.add(this.remotePathField, constraints);
        this.categoryLabel.setText(bundle.getString("Category"));
        (constraints = new GridBagConstraints()).gridx = 0;
        constraints.gridy = 2;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(2, 2, 2, 2);
        this.fieldsPanel.add(this.categoryLabel, constraints);
        this.categoryField.setEditable(false);
        // The run of spaces gives the field a wide preferred width when the dialog is packed.
        this.categoryField.setText("                                                                                     ");
        (constraints = new GridBagConstraints()).gridx = 1;
        constraints.gridy = 2;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(2, 2, 2, 2);
        this.fieldsPanel.add(this.categoryField, constraints);
        this.browseCategoryButton.setText("...");
        this.browseCategoryButton.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent event) {
                SiteSelectionDialog dialog;
                (dialog = new SiteSelectionDialog(SiteSyncDialog.this, null, true)).positionDialog();
                if (dialog.result == 0) {
                    SiteFolder folder;
                    if ((folder = dialog.tree.getSelectedFolder()) != null) {
                        SiteSyncDialog.this.selectedFolder = folder;
                        SiteSyncDialog.this.categoryField.setText(BookmarkStore.formatPath(folder));
                    }

                }
            }
        });
        (constraints = new GridBagConstraints()).gridx = 2;
        constraints.gridy = 2;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(2, 2, 2, 2);
        this.fieldsPanel.add(this.browseCategoryButton, constraints);
        (constraints = new GridBagConstraints()).gridx = 0;
        constraints.gridy = 1;
        constraints.insets = new Insets(3, 3, 3, 3);
        this.getContentPane().add(this.fieldsPanel, constraints);
        this.autoRunCheckBox.setText(bundle.getString("Auto-run_on_start"));
        this.autoRunCheckBox.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent event) {
                // Toggling auto-run saves history at once, even if the dialog is then cancelled.
                SearchHistory.getInstance().autoRun = SiteSyncDialog.this.autoRunCheckBox.isSelected();
                SearchHistory.getInstance().save();
            }
        });
        this.buttonPanel.add(this.autoRunCheckBox);
        this.inputUrlButton.setText(bundle.getString("Input_URL"));
        this.inputUrlButton.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent event) {
                SiteSyncDialog.this.inputUrl();
            }
        });
        this.buttonPanel.add(this.inputUrlButton);
        this.okButton.setText(bundle.getString("ok"));
        this.okButton.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent event) {
                SiteSyncDialog.this.confirm();
            }
        });
        this.buttonPanel.add(this.okButton);
        this.cancelButton.setText(bundle.getString("cancel"));
        this.cancelButton.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent event) {
                SiteSyncDialog.this.dispose();
            }
        });
        this.buttonPanel.add(this.cancelButton);
        (constraints = new GridBagConstraints()).gridx = 0;
        constraints.gridy = 2;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.insets = new Insets(3, 3, 3, 3);
        this.getContentPane().add(this.buttonPanel, constraints);
        this.pack();

        // The value 1 equals JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, the constant
        // SiteSelectionDialog passes to the same call. Bound on the root pane, the action fires
        // while focus is anywhere in the dialog.
        NamedAction.install(this.getRootPane(), this.cancelAction, 1);
    }

    protected final class SyncCancelAction extends NamedAction {
        private SiteSyncDialog owner;

        protected SyncCancelAction() {
            super(Messages.translate("cancel"), null, null, null, "cancel");
            // Closes the enclosing dialog without saving history or queueing anything.
            this.owner = SiteSyncDialog.this;
        }

        @Override
        public final void actionPerformed(ActionEvent event) {
            this.owner.dispose();
        }
    }
}
