/*
 * A panel that shows the bookmark site tree with New Site and Site Manager buttons beneath it,
 * tied to one BucketSource. Double-clicking a tree node loads that node into a fresh CacheMeta and
 * opens the site's stored path in the bucket source. The New Site action either starts the main
 * container's new-site flow or opens the site editor with an untitled site. The Site Manager
 * action opens the editor preselected on the chosen node. Each of these handlers does nothing when
 * the panel has no bucket source.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.tree.TreePath;

public final class SiteManagerPanel extends JPanel {
    BucketSource bucketSource = null;
    /**
     * Field initializers run before the constructor body, so AppContext.get() must already be
     * usable whenever this panel is created.
     */
    BookmarkTree siteTree = new BookmarkTree(AppContext.get().mainWindow, BookmarkStore.getInstance(), null, true);
    private JButton   newSiteButton, siteManagerButton;
    private JPanel  buttonPanel;
    
    /** SiteManagerPanel constructor */
    public SiteManagerPanel(BucketSource bucketSource) {
        this.bucketSource = bucketSource;
        initComponents();
        // The tree takes the centre of the BorderLayout that initComponents sets; the button panel
        // is already in the south.
        add(siteTree,  BorderLayout.CENTER);
        // setAction also replaces the button's text and icon with the action's values. The helper
        // call right after restores the translated label and clears the icon.
        newSiteButton.setAction(newSiteAction);
        setButtonLabel(newSiteButton, Messages.translate("New Site"));
        siteManagerButton.setAction(siteManagerAction);
        setButtonLabel(siteManagerButton, Messages.translate("Site_Manager"));
        siteTree.tree.addMouseListener(new MouseListener(){
            public void mouseClicked (MouseEvent e){
                // Only double clicks act, and one with no selected node does nothing.
                if(e.getClickCount() == 2) {
                    if(bucketSource != null) {
                        SiteNode node = siteTree.getSelectedNode();
                        if(node == null)
                            return;
                        // Each double click builds a new site from the node and opens that site's
                        // own stored path.
                        CacheMeta site = CacheMeta.create();
                        site.loadFrom(node);
                        RemoteFile url = RemoteFile.create(site, site.path);
                        bucketSource.openRemote(url, false);
                    }
                }
            }

            public void mouseEntered (MouseEvent e){}
            public void mouseExited (MouseEvent e){}
            public void mousePressed (MouseEvent e){}
            public void mouseReleased (MouseEvent e){}
        });
    }

    private static void setButtonLabel(JButton button, String label) {
        button.setIcon(null);
        button.setText(label);
    }

    /**
     * With no selection, or only the root selected (path count of 1 or less), this registers the
     * bucket source in AppContext and runs the main container's new-site flow. Otherwise it opens
     * an editor with the same tree path selected, adds an "Untitled" site there and selects it
     * after show returns.
     */
    void addNewSite() {
        if(bucketSource != null) {
            TreePath path = siteTree.tree.getSelectionPath();
            if(path == null || path.getPathCount() <= 1)
            {
                AppContext.get().setBucketSource(bucketSource);
                AppContext.get().mainContainer.newSite();
                return;
            } else {
                SiteEditDialog dialog = new SiteEditDialog(AppContext.get().mainWindow);
                BookmarkTree dialogTree = dialog.getTree();
                dialogTree.tree.setSelectionPath(path);
                dialog.getEditPanel().setNewSite(true);
                CacheMeta newsite = CacheMeta.create();
                newsite.setName(Messages.translate("Untitled"));
                dialog.getTree().addSite(newsite);
                dialog.show();
                dialog.getTree().selectSite(newsite);
                return;
            }
        }
    }

    private void initComponents() {
        buttonPanel = new JPanel();
        newSiteButton = new JButton();
        siteManagerButton = new JButton();

        setLayout(new BorderLayout());


        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

        ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
        newSiteButton.setText(bundle.getString("New_Site"));
        buttonPanel.add(newSiteButton);

        siteManagerButton.setText(bundle.getString("Site_Manager"));
        buttonPanel.add(siteManagerButton);

        add(buttonPanel, BorderLayout.SOUTH);

    }

    /**
     * Like every field initializer, this runs before the constructor body, so the action exists
     * when the constructor calls setAction even though it is declared below.
     */
    private NewSiteAction newSiteAction = new NewSiteAction();
    protected final class NewSiteAction extends NamedAction {
        private SiteManagerPanel owner;

        protected NewSiteAction() {
            super(Messages.translate("New Site"), null, null, null, "site_add");
            // Holds the enclosing panel; actionPerformed delegates to its addNewSite.
            owner = SiteManagerPanel.this;
        }

        public void actionPerformed(ActionEvent actionevent) {
            owner.addNewSite();
        }
    }
    private SiteManagerAction siteManagerAction = new SiteManagerAction();
    
    protected final class SiteManagerAction extends NamedAction {
        
        
        private SiteManagerPanel owner;

        protected SiteManagerAction() {
            super(Messages.translate("Site Manager"), null, Messages.translate("Open the site manager"), null, "site_manager");
            owner = SiteManagerPanel.this;
        }

        public void actionPerformed(ActionEvent actionevent) {
            // With a node selected, the editor opens on a copy of that site in edit mode; with
            // none, it opens with nothing preselected. Any exception while building or showing the
            // editor is shown in an error dialog instead of propagating.
            if(bucketSource != null) {
                try {
                    SiteEditDialog dialog = new SiteEditDialog(AppContext.get().mainWindow);
                    SiteNode node = siteTree.getSelectedNode();
                    if(node != null){
                        CacheMeta currentSite = CacheMeta.create();
                        currentSite.loadFrom(node);
                        dialog.getTree().selectSite(currentSite);
                        dialog.getEditPanel().setNewSite(false);
                    }
                    dialog.show();
                } catch(Exception exception) {
                    DialogUtils.showMessage(AppContext.get().mainWindow, exception.getMessage(), Messages.translate("Error"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
        }
    }
}
