/*
 * Shows the bookmark tree in a modal dialog so the user can pick a site or, in category mode, a
 * folder. OK sets result to 0 only when the right kind of selection exists. Cancel, closing the
 * window and the cancel key action all dispose the dialog and leave result at 1. After
 * positionDialog returns, callers read result and then the tree's selected node or folder.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public final class SiteSelectionDialog extends JDialog
{
    /**
     * Built during field initialization, before the constructor body, over the store from
     * BookmarkStore.open(). It is added to mainPanel only after initComponents has created that
     * panel.
     */
    public BookmarkTree tree = new BookmarkTree(this, BookmarkStore.open(), null, true);
    /**
     * Stays 1 until OK succeeds, then becomes 0.
     */
    public int result = 1;
    private SelectionCancelAction cancelAction = new SelectionCancelAction();
    private CacheMeta site;
    boolean categoryMode;
    private JButton cancelButton;
    private JButton extraButton;
    private JButton okButton;
    private JPanel buttonPanel;
    private JPanel mainPanel;

    public SiteSelectionDialog(Dialog dialog, CacheMeta site, boolean categoryMode) {
        super(dialog, categoryMode ? Messages.translate("Category Selection") : Messages.translate("Site Selection"), true);
        this.site = site;
        this.categoryMode = categoryMode;
        this.setLocation(dialog.getLocation());
        this.initComponents();
        // The cancel action is bound on the tree and fires while focus is inside it.
        NamedAction.install(this.tree, this.cancelAction, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        if (this.categoryMode) {
            // In category mode the extra button runs the tree's own select action; in site mode it
            // is hidden.
            this.extraButton.setAction(this.tree.getSelectAction());
        } else {
            this.extraButton.setVisible(false);
        }

        this.tree.setSite(this.site);
        this.mainPanel.add(this.tree, BorderLayout.CENTER);
        // Set after the pack in initComponents, so this fixed size replaces the packed one before
        // centering.
        this.setSize(250, 350);
        DialogUtils.centerOnScreen(this);
    }

    private void initComponents() {
        this.mainPanel = new JPanel();
        this.buttonPanel = new JPanel();
        this.extraButton = new JButton();
        this.okButton = new JButton();
        this.cancelButton = new JButton();
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.mainPanel.setLayout(new BorderLayout());
        this.getContentPane().add(this.mainPanel, BorderLayout.CENTER);
        this.buttonPanel.add(this.extraButton);
        this.okButton.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("ok"));
        this.okButton.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent event) {
                // Site mode needs a selected node and category mode a selected folder. Without one
                // a warning is shown, and the dialog stays open with result unchanged.
                if (!SiteSelectionDialog.this.categoryMode) {
                    if (SiteSelectionDialog.this.tree.getSelectedNode() != null) {
                        SiteSelectionDialog.this.result = 0;
                        SiteSelectionDialog.this.dispose();
                    } else {
                        DialogUtils.showMessage(SiteSelectionDialog.this, "No site was selected, please select one site first.", "Selection error", JOptionPane.WARNING_MESSAGE);
                    }
                } else if (SiteSelectionDialog.this.tree.getSelectedFolder() != null) {
                    SiteSelectionDialog.this.result = 0;
                    SiteSelectionDialog.this.dispose();
                } else {
                    DialogUtils.showMessage(SiteSelectionDialog.this, "No category was selected, please select one category first.", "Selection error", JOptionPane.WARNING_MESSAGE);
                }

            }
        });
        this.buttonPanel.add(this.okButton);
        this.cancelButton.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("cancel"));
        this.cancelButton.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent event) {
                // Disposing without touching result leaves it at 1, which callers read as no
                // choice.
                SiteSelectionDialog.this.dispose();
            }
        });
        this.buttonPanel.add(this.cancelButton);
        this.getContentPane().add(this.buttonPanel, BorderLayout.SOUTH);
        this.pack();
    }

    /**
     * Shows the dialog modally relative to its parent, or to itself when it has none.
     */
    public final void positionDialog() {
        Container parent = this.getParent();
        DialogUtils.showModal(this, parent != null ? parent : this);
    }

    protected final class SelectionCancelAction extends NamedAction {
        private SiteSelectionDialog owner;

        protected SelectionCancelAction() {
            super(Messages.translate("cancel"), null, null, null, "cancel");
            // Holds the enclosing dialog so the key-bound action can close it.
            this.owner = SiteSelectionDialog.this;
        }

        @Override
        public final void actionPerformed(ActionEvent event) {
            this.owner.dispose();
        }
    }
}
