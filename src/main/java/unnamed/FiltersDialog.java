/*
 * Shows a modal dialog whose tabs edit filter lists held by the FilterRules singleton and writes
 * them back on OK. The constructor's filterType picks one of two layouts: five filter panels
 * (ASCII, priority, extension skip, file skip, directory skip) or a single extra-allowed-hostnames
 * panel. Each panel is filled from FilterRules after FilterRules.load(). The OK listener passes
 * each panel's getFilters() result to the matching FilterRules setter, calls save() and disposes.
 * Cancel, the close button and the installed cancel action only dispose, so edits are discarded.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FiltersDialog extends JDialog {

    private static final Log log = LogFactory.getLog(FiltersDialog.class);

    /**
     * Only the panels for the chosen filterType are created and the others stay null. The OK
     * handler reads only the panels of that same type.
     */
    FilterPanel asciiFilter = null;
    FilterPanel priorityFilter = null;
    FilterPanel extensionSkipFilter = null;
    FilterPanel directorySkipFilter = null;
    FilterPanel fileSkipFilter = null;
    FilterPanel hostnameFilter = null;


    /**
     * These are the values accepted for the inputtype constructor argument. Any other value leaves
     * the tabbed pane empty, and OK and Help then do nothing.
     */
    public static final int TYPE_FILTER=0;
    public static final int TYPE_EXTRA_ALLOWED_HOSTNAMES=1;
    int filterType=TYPE_FILTER;

    /**
     * Builds the buttons first and the tabs last. pack() runs before the panels are added, but the
     * tabbed pane's preferred size is fixed at 450 x 300, so the packed size does not depend on
     * the panels.
     */
    public FiltersDialog(final JFrame mainWindow , int inputtype) {
        super(mainWindow , Messages.translate("Filters") , true);

        this.filterType = inputtype;

        tabbedPane = new JTabbedPane();
        buttonPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();
        helpButton = new JButton();

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        tabbedPane.setPreferredSize(new Dimension(450, 300));
        getContentPane().add(tabbedPane, BorderLayout.CENTER);

        okButton.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("ok"));
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // This branch must match the one in the constructor, since it dereferences exactly
                // the panels that branch created. All setters run before save(), so one save
                // stores every list.
                if (filterType==TYPE_FILTER) {
                    FilterRules.getInstance().asciiFilter(asciiFilter.getFilters());
                    FilterRules.getInstance().priorityFilter(priorityFilter.getFilters());
                    FilterRules.getInstance().extensionSkipFilter(extensionSkipFilter.getFilters());
                    FilterRules.getInstance().fileSkipFilter(fileSkipFilter.getFilters());
                    FilterRules.getInstance().directorySkipFilter(directorySkipFilter.getFilters());
                    FilterRules.getInstance().save();
                    dispose();
                } else if (filterType==TYPE_EXTRA_ALLOWED_HOSTNAMES) {
                    FilterRules.getInstance().hostnameFilter(hostnameFilter.getFilters());
                    FilterRules.getInstance().save();
                    dispose();
                }
            }
        });
        buttonPanel.add(okButton);

        cancelButton.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("cancel"));
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dispose();
            }
        });
        buttonPanel.add(cancelButton);

        helpButton.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("help"));
        helpButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openHelp();
            }
        });
        buttonPanel.add(helpButton);

        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        pack();

        if (filterType==TYPE_FILTER) {
            // Loads the stored rules before any getter is read, so the panels start from
            // FilterRules' loaded state.
            FilterRules.load();
            asciiFilter = new FilterPanel(FilterRules.getInstance().asciiFilter(),null,Messages.translate("In auto mode all files"));
            priorityFilter = new FilterPanel(FilterRules.getInstance().priorityFilter(),null,Messages.translate("Transfer the files with higher priority"));
            extensionSkipFilter = new FilterPanel(FilterRules.getInstance().extensionSkipFilter(),null,Messages.translate("Skip the files in transfer when"));
            // The two pattern-based skip panels get a second label naming RegEx, while the other
            // three panels pass null for it.
            fileSkipFilter = new FilterPanel(FilterRules.getInstance().fileSkipFilter(),Messages.translate("Pattern in RegEx"),Messages.translate("Skip the files with pattern"));
            directorySkipFilter = new FilterPanel(FilterRules.getInstance().directorySkipFilter(),Messages.translate("Pattern in RegEx"),Messages.translate("Skip the directories with pattern"));
            tabbedPane.add("ASCII", asciiFilter);
            tabbedPane.add(Messages.translate("Priority by Extension"), priorityFilter);
            tabbedPane.add(Messages.translate("Skip by Extension"), extensionSkipFilter);
            tabbedPane.add(Messages.translate("Skip by Files"), fileSkipFilter);
            tabbedPane.add(Messages.translate("Skip by Directories"), directorySkipFilter);
        } else if (filterType==TYPE_EXTRA_ALLOWED_HOSTNAMES) {
            FilterRules.load();
            List hostlist = FilterRules.getInstance().hostnameFilter();
            hostnameFilter = new FilterPanel(hostlist,Messages.translate("Extra Allowed Hostnames"),Messages.translate("You can specify which hostnames are allowed to access when they do not match their server certification's CN"));
            tabbedPane.add(Messages.translate("Extra Allowed Hostnames"), hostnameFilter);
        }

        // cancelAction is a field initialized before this constructor body runs, so it is already
        // set when installed here.
        final JRootPane rootPane = getRootPane();
        NamedAction.install(rootPane, cancelAction, 1);


        DialogUtils.positionRelativeTo(mainWindow, this);
    }

    /**
     * The help anchor depends on the view: filter sections are numbered from 1, so the third tab
     * (index 2) opens HELP_URL + "#2_7_3". The hostname view always opens "#2_13".
     */
    void openHelp() {
        if (filterType==TYPE_FILTER) {
            String helpurl = AppContext.HELP_URL + "#2_7_";
            Browser.openUrl(helpurl + (tabbedPane.getSelectedIndex()+1));
        } else if (filterType==TYPE_EXTRA_ALLOWED_HOSTNAMES) {
            String helpurl = AppContext.HELP_URL + "#2_13";
            Browser.openUrl(helpurl);
        }
    }

    private JPanel buttonPanel;
    private JButton cancelButton;
    private JButton helpButton;
    private JButton okButton;
    private JTabbedPane tabbedPane;

    /**
     * Action installed on the root pane. It disposes the enclosing dialog, discarding any edits,
     * the same as the Cancel button.
     */
    protected final class FiltersCancelAction extends NamedAction {
        private FiltersDialog owner;

        protected FiltersCancelAction() {
            super(Messages.translate("cancel"), null, null, null, "cancel");
            this.owner = FiltersDialog.this;
        }

        public final void actionPerformed(final ActionEvent event) {
            owner.dispose();
        }
    }
    private FiltersCancelAction cancelAction = new FiltersCancelAction();
}
