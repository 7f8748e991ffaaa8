/*
 * Shows a modal editor for a bucket's lifecycle rules: the constructor builds the Swing form, then
 * loads the current rules on a background thread and merges them into the table model on the event
 * thread. Add, Edit and Delete change the model's rule set in place and call markModified, which
 * enables Save and makes Close ask before discarding changes. Save hands that same rule set to a
 * SaveTask on another thread, which writes it back and closes the dialog on success. The table
 * model's ruleSet is the one piece of state that every action reads and writes.
 */
package unnamed;

import java.awt.Frame;
import java.io.IOException;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import unnamed.LifecycleRuleSet.LifecycleRule;

@SuppressWarnings("serial")
public final class LifecycleRulesDialog extends JDialog {
  /**
   * URL for help.
   */
  public static String URL_HELP = "";

  /**
   * Table contents.
   */
  LifecycleTableModel model = new LifecycleTableModel();

  /**
   * Bucket.
   */
  RemoteFile bucket = null;

  /**
   * Associated connection, if any.
   */
  Callback connection = null;

  private Frame parentFrame = null;

  /**
   * Set by markModified and read by the Close button to decide whether to prompt; nothing in this
   * dialog clears it, so it stays true after a failed save.
   */
  boolean modified = false;

  public LifecycleRulesDialog(final Frame parentFrame, final FilePane connection,
      final RemoteFile bucket) {
    // The third argument makes the dialog modal, so whoever shows it blocks until it is disposed.
    super(parentFrame, Messages.translate("Lifecycle Rules"), true);

    this.parentFrame = parentFrame;
    this.bucket = bucket;
    this.connection = connection;

    // Must run first, because the table, header label and Save button used below are created
    // there.
    initComponents();
    final LifecycleRulesDialog dialog = this;

    final RuleCellRenderer renderer = new RuleCellRenderer();
    // Registers the renderer under each column's class rather than per column, so every column
    // whose class appears here gets it; a class that repeats just registers the same renderer
    // again.
    for (int i = 0; i < LifecycleTableModel.COL_NAMES.length; i++) {
      this.ruleTable.setDefaultRenderer(this.ruleTable.getModel().getColumnClass(i),
          renderer);
    }

    // Replaces the placeholder text set in initComponents.
    final String bucketName = NameFormat.toDisplayName(this.bucket.getName());
    this.headerLabel.setText(Messages.formatMessage("Lifecycle_rules_for_bucket",
        bucketName));

    // Loading runs off the calling thread so the constructor returns before the remote request
    // completes; a client is created for this load and closed in the finally block.
    new Thread(new Runnable() {
      public final void run() {
        final ProgressDialog progress = new ProgressDialog(dialog, Messages
          .translate("List"), Messages.translate("Get Properties"));

        progress.setDetailsVisible(false, true);

        DialogUtils.centerOnScreen(progress);
        progress.setVisible(true);

        final CloudFrontClient client = CloudFrontClient.forBucket(
          LifecycleRulesDialog.this.bucket, LifecycleRulesDialog.this.connection);
        if (client != null) {
          try {
            final LifecycleRuleSet ruleSet = client.getLifecycleRules(
              LifecycleRulesDialog.this.bucket);

            // A null result leaves the model's current rule set in place instead of replacing it.
            // The table reads the model on the event thread, so it is replaced there, keeping the
            // rules the user added while the load was under way.
            if (ruleSet != null) {
              SwingUtilities.invokeLater(new Runnable() {
                public final void run() {
                  // Appends the locally added rules after the fetched ones: if the server returns
                  // two rules and the user added one meanwhile, the table shows three with the
                  // added rule last.
                  ruleSet.rules.addAll(dialog.model.ruleSet.rules);
                  dialog.model.ruleSet = ruleSet;
                  dialog.model.fireTableDataChanged();
                }
              });
            }

            // On success the progress dialog is completed and closed; on either error type the
            // message is appended instead and the details area is opened so it stays visible.
            progress.finished(true);
            progress.finish();
          } catch (final IOException e) {
            progress.appendLine(Messages.translate("Error") + ": " + e.getMessage());
            progress.finished(true);
            progress.setDetailsVisible(true, true);
          } catch (final ServiceException e) {
            progress.appendLine(Messages.translate("Error") + ": " + e.getMessage());
            progress.finished(true);
            progress.setDetailsVisible(true, true);
          } finally {
            // Runs after success or after either caught failure, and is reached only when a client
            // was created.
            client.setCallback(null);
            client.close();
          }
        } else {
          // Without a client nothing is fetched and the model keeps whatever rules it already
          // holds.
          progress.appendLine(Messages.translate("Error") + ": " + Messages.translate("Failed to create connection session"));
          progress.finished(true);
          progress.setDetailsVisible(true, true);
        }
      }
    }).start();

    // Set after pack in initComponents, so this fixed size overrides the packed one.
    this.setSize(700, 600);
    DialogUtils.positionRelativeTo(parentFrame, this);
  }

  /**
   * Mark the dialog as modified and enable saving.
   * 
   * @param modified Not used; the dialog is always marked as modified.
   */
  public final void markModified(final boolean modified) {
    this.modified = true;
    // This is the only place in the dialog that enables Save.
    this.saveButton.setEnabled(true);
  }

  static void openHelp() {
    Browser.openUrl(LifecycleRulesDialog.URL_HELP);
  }

  /**
   * Add a new rule.
   */
  void addRule() {
    // The timestamp gives each new rule a default id; whatever id the editor returns is the one
    // stored.
    final String id = "rule-" + DateFormats.formatTimestamp(new Date());

    // The draft rule lives in a throwaway rule set, so cancelling the editor leaves the model
    // untouched.
    LifecycleRule rule = new LifecycleRuleSet().addRule(id, "", Boolean.TRUE);

    RuleEditorDialog dialog = new RuleEditorDialog(this, rule);
    DialogUtils.showModal(dialog, this);

    if (dialog.confirmed) {
      rule = dialog.rule;

      if (rule != null) {
        // Copies id, prefix and enabled flag into a new rule created in the model's set, then
        // copies the expiration and the transition, both through setAction.
        rule = this.model.ruleSet.addRule(rule.getId(), rule.getPrefix(), rule
            .getEnabled());

        rule.setAction(dialog.rule.getExpiration());
        rule.setAction(dialog.rule.getTransition());

        // Only a confirmed, non-null result refreshes the table and marks the dialog modified.
        this.model.fireTableDataChanged();
        markModified(true);
      }
    }
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  private void initComponents() {
    java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle(
      "resources/bundle/strings"); // NOI18N
    this.contentPanel = new javax.swing.JPanel();
    this.headerPanel = new javax.swing.JPanel();
    this.titlePanel = new javax.swing.JPanel();
    this.titleLabel = new javax.swing.JLabel();
    this.descriptionArea = new unnamed.DescriptionArea();
    this.separator = new javax.swing.JSeparator();
    this.tablePanel = new javax.swing.JPanel();
    this.headerLabel = new javax.swing.JLabel();
    this.tableScrollPane = new javax.swing.JScrollPane();
    this.ruleTable = new javax.swing.JTable();
    this.bottomPanel = new javax.swing.JPanel();
    this.leftButtonPanel = new javax.swing.JPanel();
    this.addButton = new javax.swing.JButton();
    this.editButton = new javax.swing.JButton();
    this.deleteButton = new javax.swing.JButton();
    this.rightButtonPanel = new javax.swing.JPanel();
    this.saveButton = new javax.swing.JButton();
    this.closeButton = new javax.swing.JButton();
    this.helpButton = new javax.swing.JButton();

    // The window's own close control disposes directly, without the unsaved-changes prompt that
    // the Close button shows.
    this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

    this.contentPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10,
      10));
    this.contentPanel.setLayout(new java.awt.BorderLayout());

    this.headerPanel.setLayout(new java.awt.BorderLayout());

    this.titlePanel.setLayout(new java.awt.BorderLayout());

    this.titleLabel.setFont(new java.awt.Font("Lucida Grande", java.awt.Font.BOLD, 13));
    this.titleLabel.setText(bundle
      .getString("Lifecycle_Rules")); // NOI18N
    this.titlePanel.add(this.titleLabel, java.awt.BorderLayout.NORTH);

    this.descriptionArea.setColumns(20);
    this.descriptionArea.setRows(4);
    this.descriptionArea.setText(bundle
      .getString("Bucket_Lifecycle_Rules_Description")); // NOI18N
    this.titlePanel.add(this.descriptionArea, java.awt.BorderLayout.PAGE_END);

    this.headerPanel.add(this.titlePanel, java.awt.BorderLayout.CENTER);
    this.headerPanel.add(this.separator, java.awt.BorderLayout.SOUTH);

    this.contentPanel.add(this.headerPanel, java.awt.BorderLayout.NORTH);

    this.tablePanel.setLayout(new java.awt.BorderLayout());

    // Placeholder; the constructor sets the real header once this method returns.
    this.headerLabel.setText("Head");
    this.headerLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 3, 5, 3));
    this.tablePanel.add(this.headerLabel, java.awt.BorderLayout.NORTH);

    this.ruleTable.setModel(this.model);
    this.tableScrollPane.setViewportView(this.ruleTable);

    this.tablePanel.add(this.tableScrollPane, java.awt.BorderLayout.CENTER);

    this.contentPanel.add(this.tablePanel, java.awt.BorderLayout.CENTER);

    this.getContentPane().add(this.contentPanel, java.awt.BorderLayout.CENTER);

    this.bottomPanel.setLayout(new java.awt.BorderLayout());

    this.addButton.setText(bundle
      .getString("Add")); // NOI18N
    this.addButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        LifecycleRulesDialog.this.addRule();
      }
    });
    this.leftButtonPanel.add(this.addButton);

    this.editButton.setText(bundle
      .getString("Edit")); // NOI18N
    this.editButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        LifecycleRulesDialog dialog = LifecycleRulesDialog.this;
        int selRow = dialog.ruleTable.getSelectedRow();

        // Return if no rule is selected.
        if (selRow < 0)
          return;

        // The selected view row is used directly as an index into the rules list, which relies on
        // the table showing rules in list order.
        LifecycleRule rule = dialog.model.ruleSet.rules.get(selRow);

        // The editor receives the live rule from the list and nothing is copied back, so on
        // confirmation the dialog only refreshes the table and marks itself modified.
        RuleEditorDialog ruleDialog = new RuleEditorDialog(dialog, rule);
        DialogUtils.showModal(ruleDialog, dialog);

        if (ruleDialog.confirmed) {
          dialog.model.fireTableDataChanged();
          dialog.markModified(true);
        }
      }
    });
    this.leftButtonPanel.add(this.editButton);

    this.deleteButton.setText(bundle
      .getString("Delete")); // NOI18N
    this.deleteButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        LifecycleRulesDialog dialog = LifecycleRulesDialog.this;
        int selRow = dialog.ruleTable.getSelectedRow();

        // Return if no rule is selected.
        if (selRow < 0)
          return;

        int answer = DialogUtils.chooseOption(dialog, Messages
          .translate("Are you sure to delete the rule?"),
          Messages.translate("Confirm Deletion"), JOptionPane.YES_NO_CANCEL_OPTION);

        // Only Yes deletes; No, Cancel or closing the prompt leave the rule in place.
        if (answer == JOptionPane.YES_OPTION) {
          dialog.model.removeRow(selRow);
          dialog.markModified(true);
        }
      }
    });
    this.leftButtonPanel.add(this.deleteButton);

    this.bottomPanel.add(this.leftButtonPanel, java.awt.BorderLayout.WEST);

    this.saveButton.setText(bundle
      .getString("Save")); // NOI18N
    // Stays disabled until markModified runs after an add, edit or delete.
    this.saveButton.setEnabled(false);
    this.saveButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        LifecycleRulesDialog dialog = LifecycleRulesDialog.this;

        // Saving runs on its own thread with the model's current rule set; SaveTask disposes this
        // dialog when the write succeeds.
        SaveTask saveTask = new SaveTask(dialog, dialog.bucket, dialog.model.ruleSet);
        new Thread(saveTask).start();
      }
    });
    this.rightButtonPanel.add(this.saveButton);

    this.closeButton.setText(bundle
      .getString("Close")); // NOI18N
    this.closeButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        LifecycleRulesDialog dialog = LifecycleRulesDialog.this;

        // With unsaved changes only Yes closes; any other answer keeps the dialog open so the
        // rules can still be saved.
        if (modified) {
          int answer = DialogUtils.chooseOption(dialog, Messages
            .translate("Lifecycle rule(s) have been modified. Do you want to close the dialog without saving them?"),
            Messages.translate("Confirm"), JOptionPane.YES_NO_CANCEL_OPTION);
          if (answer == JOptionPane.YES_OPTION) {
            dialog.dispose();
          }
        } else {
          dialog.dispose();
        }
      }
    });
    this.rightButtonPanel.add(this.closeButton);

    this.helpButton.setText(bundle
      .getString("help")); // NOI18N
    this.helpButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        LifecycleRulesDialog.openHelp();
      }
    });
    this.rightButtonPanel.add(this.helpButton);

    this.bottomPanel.add(this.rightButtonPanel, java.awt.BorderLayout.EAST);

    this.getContentPane().add(this.bottomPanel, java.awt.BorderLayout.SOUTH);

    // Sizes the dialog to its components; the constructor later replaces this with a fixed size.
    this.pack();
  }

  private javax.swing.JButton addButton;
  private javax.swing.JPanel bottomPanel;
  private javax.swing.JButton closeButton;
  private javax.swing.JPanel contentPanel;
  private unnamed.DescriptionArea descriptionArea;
  private javax.swing.JButton deleteButton;
  private javax.swing.JButton editButton;
  private javax.swing.JLabel headerLabel;
  private javax.swing.JPanel headerPanel;
  private javax.swing.JButton helpButton;
  private javax.swing.JPanel leftButtonPanel;
  private javax.swing.JPanel rightButtonPanel;
  javax.swing.JTable ruleTable;
  private javax.swing.JButton saveButton;
  private javax.swing.JSeparator separator;
  private javax.swing.JPanel tablePanel;
  private javax.swing.JScrollPane tableScrollPane;
  private javax.swing.JLabel titleLabel;
  private javax.swing.JPanel titlePanel;
}
