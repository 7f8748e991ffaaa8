/*
 * Shows a modal form that loads one CacheBehavior into Swing controls, lets the user edit its path
 * pattern, target origin, viewer protocol policy, minimum TTL, query-string forwarding and trusted
 * signers, and writes the controls back to the behavior when OK is pressed. The constructor builds
 * the widgets through initComponents, fills them from the behavior and the origin list, and then
 * sizes and places the window. The anonymous button listeners share the dialog's fields: add and
 * remove edit the signers list model, and OK reads every control, rebuilds the behavior's fields
 * and sets accepted before disposing. The help button hands a fixed documentation address to
 * Browser.openUrl.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;

/**
 * Modal editor for one CacheBehavior. The behavior is changed in place, and only by the OK
 * handler. Cancel and closing the window leave it untouched, and accepted stays false.
 */
public final class CacheBehaviorDialog extends JDialog {
  /**
   * The object being edited; the OK handler assigns to this reference's fields directly, so
   * whoever passed it in sees the new values once the dialog closes.
   */
  CacheBehavior behavior;
  /**
   * When true the path field becomes a read-only label and OK leaves pathPattern as it was.
   */
  boolean defaultPath;
  /**
   * Read only by the constructor to fill the combo; it is assigned from a raw List, so an element
   * that is not an Origin fails with ClassCastException in the filling loop.
   */
  private List<Origin> origins;
  /**
   * Set to true only by the OK handler, just before dispose, so after the modal dialog returns it
   * tells OK apart from Cancel or a closed window.
   */
  boolean accepted = false;
  private ButtonGroup behaviorGroup;
  private JButton addSignerButton;
  private JButton cancelButton;
  private JButton helpButton;
  private JButton okButton;
  private JButton removeSignerButton;
  JCheckBox forwardQueryStringBox;
  JCheckBox addSelfBox;
  JComboBox originCombo;
  private JLabel minTtlLabel;
  private JLabel originLabel;
  private JLabel pathPatternLabel;
  private JLabel cacheBehaviorLabel;
  private JLabel viewerProtocolLabel;
  /**
   * Holds trusted signers other than "self"; the constructor and listeners cast its model to the
   * DefaultListModel installed in initComponents.
   */
  JList signersList;
  private DescriptionArea wildcardTextArea;
  private JPanel buttonPanel;
  private JPanel contentPanel;
  private JPanel pathPanel;
  private JPanel behaviorPanel;
  private JPanel signersPanel;
  private JRadioButton redirectRadio;
  JRadioButton allowAllRadio;
  JRadioButton httpsOnlyRadio;
  private JScrollPane signersScrollPane;
  private JSeparator separator;
  /**
   * Always holds an Integer, because its number model is built from int values; the OK handler
   * depends on that cast.
   */
  JSpinner ttlSpinner;
  JTextField pathField;

  public CacheBehaviorDialog(DistributionDialog owner, CacheBehavior behavior, boolean defaultPath, List origins) {
    super(owner, Messages.translate("Cache Behavior"), true);
    this.behavior = behavior;
    this.defaultPath = defaultPath;
    this.origins = origins;
    // Must run before anything below, since every control field is null until it is created here.
    initComponents();

    // The label text shown for the default path is never written back, because the OK handler
    // skips pathPattern when defaultPath is true.
    if (defaultPath) {
      pathField.setEditable(false);
      pathField.setText(Messages.translate("Default") + " (*)");
    } else {
      pathField.setText(behavior.pathPattern);
      // The example is only a hint, so OK never stores it as the pattern.
      if (pathField.getText().equals("")) {
        pathField.setToolTipText("For example, /images/*");
      }
    }

    // Items are added by id, in list order, and the current target is selected. OK stores the id.
    for (int i = 0; i < this.origins.size(); i++) {
      Origin origin = this.origins.get(i);
      // The combo shows origin ids rather than Origin objects, so the selected item is already the
      // string that targetOriginId expects.
      originCombo.addItem(origin.id);
    }
    // A JComboBox that is not editable ignores setSelectedItem for a value not in its list, so an
    // unknown id leaves the first added origin selected.
    if (this.behavior.targetOriginId != null) originCombo.setSelectedItem(this.behavior.targetOriginId);

    // A null or unmatched policy adds no selection here, so Allow All, checked by default in
    // initComponents, stays selected and is what OK saves.
    if (this.behavior.viewerPolicy == CacheBehavior.ViewerPolicy.ALLOW_ALL) {
      allowAllRadio.setSelected(true);
    } else if (this.behavior.viewerPolicy == CacheBehavior.ViewerPolicy.HTTPS_ONLY) {
      httpsOnlyRadio.setSelected(true);
    } else if (this.behavior.viewerPolicy == CacheBehavior.ViewerPolicy.REDIRECT_TO_HTTPS) {
      redirectRadio.setSelected(true);
    }

    // With a null minTtl the spinner keeps its initial 0, so pressing OK stores 0 rather than
    // null.
    if (this.behavior.minTtl != null) {
      ttlSpinner.setValue(new Integer(this.behavior.minTtl.intValue()));
    }
    forwardQueryStringBox.setSelected(this.behavior.forwardQueryString);

    // This overrides the checked default set in initComponents. The box is checked only when the
    // behavior trusts self.
    addSelfBox.setSelected(this.behavior.includesSelf());
    // "self" is represented by the checkbox, so only other signers go into the list
    String[] signers = this.behavior.trustedSigners;
    // Example: signers {"self", "A", "B"} leave the list holding A and B, while the checkbox above
    // shows self.
    if (signers != null && signers.length > 0) {
      DefaultListModel model = (DefaultListModel) this.signersList.getModel();
      for (int i = 0; i < signers.length; i++) {
        if (!"self".equals(signers[i])) {
          model.addElement(signers[i]);
        }
      }
    }

    // Called after the pack in initComponents, so this fixed 600 by 600 size replaces the packed
    // size before the window is placed next to its owner.
    setSize(600, 600);
    DialogUtils.positionRelativeTo(owner, this);
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  private void initComponents() {
    // Creates every control, lays out three panels inside contentPanel plus the button row, and
    // wires the listeners; callers fill in the values afterwards.
    behaviorGroup = new ButtonGroup();
    contentPanel = new JPanel();
    pathPanel = new JPanel();
    pathPatternLabel = new JLabel();
    pathField = new JTextField();
    originLabel = new JLabel();
    originCombo = new JComboBox<>();
    viewerProtocolLabel = new JLabel();
    allowAllRadio = new JRadioButton();
    httpsOnlyRadio = new JRadioButton();
    forwardQueryStringBox = new JCheckBox();
    minTtlLabel = new JLabel();
    ttlSpinner = new JSpinner();
    redirectRadio = new JRadioButton();
    behaviorPanel = new JPanel();
    cacheBehaviorLabel = new JLabel();
    wildcardTextArea = new DescriptionArea();
    separator = new JSeparator();
    signersPanel = new JPanel();
    addSignerButton = new JButton();
    removeSignerButton = new JButton();
    signersScrollPane = new JScrollPane();
    signersList = new JList<>();
    addSelfBox = new JCheckBox();
    buttonPanel = new JPanel();
    okButton = new JButton();
    cancelButton = new JButton();
    helpButton = new JButton();

    //======== this ========
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    Container contentPane = getContentPane();

    //======== contentPanel ========
    {
      contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      contentPanel.setLayout(new BorderLayout());

      //======== pathPanel ========
      {
        // Grid rows run from 0 for the path to 4 for query forwarding; column 0 holds
        // right-aligned labels and columns 1 to 3 the inputs.
        pathPanel.setLayout(new GridBagLayout());

        //---- pathPatternLabel ----
        pathPatternLabel.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("Path_Pattern"));
        pathPanel.add(pathPatternLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

        //---- pathField ----
        pathPanel.add(pathField, new GridBagConstraints(1, 0, 3, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

        //---- originLabel ----
        originLabel.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("Origin"));
        pathPanel.add(originLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

        //---- originCombo ----
        originCombo.setMaximumSize(new Dimension(400, 27));
        originCombo.setMinimumSize(new Dimension(400, 27));
        originCombo.setPreferredSize(new Dimension(400, 27));
        pathPanel.add(originCombo, new GridBagConstraints(1, 1, 3, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

        //---- viewerProtocolLabel ----
        viewerProtocolLabel.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("Viewer_Protocol_Policy"));
        pathPanel.add(viewerProtocolLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

        //---- allowAllRadio ----
        behaviorGroup.add(allowAllRadio);
        // Default selection, kept whenever the behavior's policy matches none of the three values.
        allowAllRadio.setSelected(true);
        allowAllRadio.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("Allow_All"));
        pathPanel.add(allowAllRadio, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

        //---- httpsOnlyRadio ----
        behaviorGroup.add(httpsOnlyRadio);
        httpsOnlyRadio.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("HTTPS_Only"));
        pathPanel.add(httpsOnlyRadio, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

        //---- forwardQueryStringBox ----
        forwardQueryStringBox.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("Forward_Query_String"));
        // Placed by its grid row 4, under the TTL row, regardless of being added before the TTL
        // label.
        pathPanel.add(forwardQueryStringBox, new GridBagConstraints(1, 4, 2, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

        //---- minTtlLabel ----
        minTtlLabel.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("Min_TTL"));
        pathPanel.add(minTtlLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

        //---- ttlSpinner ----
        ttlSpinner.setModel(new SpinnerNumberModel(0, 0, null, 1));
        ttlSpinner.setPreferredSize(new Dimension(80, 28));
        pathPanel.add(ttlSpinner, new GridBagConstraints(1, 3, 2, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

        //---- redirectRadio ----
        behaviorGroup.add(redirectRadio);
        redirectRadio.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("Redirect_to_HTTPS"));
        pathPanel.add(redirectRadio, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
      }
      contentPanel.add(pathPanel, BorderLayout.CENTER);

      //======== behaviorPanel ========
      {
        // Label on top, wildcard help text in the middle and a separator below, shown above the
        // path grid.
        behaviorPanel.setLayout(new BorderLayout());

        //---- cacheBehaviorLabel ----
        cacheBehaviorLabel.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("Cache_Behavior"));
        behaviorPanel.add(cacheBehaviorLabel, BorderLayout.NORTH);

        //---- wildcardTextArea ----
        wildcardTextArea.setColumns(20);
        wildcardTextArea.setRows(5);
        wildcardTextArea.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("You_can_use_the_following_wildcard_characters_in_your_path_pattern"));
        behaviorPanel.add(wildcardTextArea, BorderLayout.CENTER);
        behaviorPanel.add(separator, BorderLayout.SOUTH);
      }
      contentPanel.add(behaviorPanel, BorderLayout.NORTH);

      //======== signersPanel ========
      {
        signersPanel.setBorder(BorderFactory.createTitledBorder(Messages.translate("Private Distribution")+" - "
            +Messages.translate("Trusted Signers")));
        signersPanel.setPreferredSize(new Dimension(390, 200));
        signersPanel.setLayout(new GridBagLayout());

        //---- addSignerButton ----
        addSignerButton.setText("+");
        // Only list entries count toward the limit, so with self checked the saved array can hold
        // up to six signers.
        addSignerButton.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            CacheBehaviorDialog dialog = CacheBehaviorDialog.this;
            DefaultListModel model = (DefaultListModel) dialog.signersList.getModel();
            // At five entries the prompt is skipped and only an information message appears.
            if (model.getSize() >= 5) {
              DialogUtils.showMessage(dialog, Messages.translate("You can add up to 5 trust signers other than you"),
                  Messages.translate("Message"), JOptionPane.INFORMATION_MESSAGE);
            } else {
              String signer = DialogUtils.promptTextTyped(dialog, Messages.translate("Trust Signer's Account Number (e.g., XXXX-XXXX-XXXX)"),
                  Messages.translate("Add Trust Signer"), JOptionPane.QUESTION_MESSAGE);
              // A null answer from the prompt adds nothing; other entries are not checked, so a
              // repeated number is stored twice.
              if (signer != null) {
                model.addElement(signer);
              }
            }
          }
        });
        signersPanel.add(addSignerButton, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(3, 6, 3, 6), 0, 0));

        //---- removeSignerButton ----
        removeSignerButton.setText("-");
        removeSignerButton.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            CacheBehaviorDialog dialog = CacheBehaviorDialog.this;
            // getSelectedIndex returns -1 with no selection, so pressing remove then does nothing.
            if (dialog.signersList.getSelectedIndex() >= 0) {
              DefaultListModel model = (DefaultListModel) dialog.signersList.getModel();
              model.remove(dialog.signersList.getSelectedIndex());
            }
          }
        });
        signersPanel.add(removeSignerButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(3, 3, 3, 3), 0, 0));

        //======== signersScrollPane ========
        {
          signersScrollPane.setPreferredSize(new Dimension(350, 82));

          //---- signersList ----
          signersList.setModel(new DefaultListModel<String>());
          // Five visible rows match the add limit, so a full list still fits the view.
          signersList.setVisibleRowCount(5);
          signersScrollPane.setViewportView(signersList);
        }
        signersPanel.add(signersScrollPane, new GridBagConstraints(0, 1, 3, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(3, 6, 6, 6), 0, 0));

        //---- addSelfBox ----
        addSelfBox.setSelected(true);
        addSelfBox.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("Add_Myself_as_a_Trusted_Signer"));
        signersPanel.add(addSelfBox, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(6, 6, 3, 6), 0, 0));
      }
      contentPanel.add(signersPanel, BorderLayout.PAGE_END);
    }
    contentPane.add(contentPanel, BorderLayout.CENTER);

    //======== buttonPanel ========
    {

      //---- okButton ----
      okButton.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("ok"));
      okButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          CacheBehaviorDialog dialog = CacheBehaviorDialog.this;
          // For the default path the field holds a display label, so pathPattern is left alone.
          if (!dialog.defaultPath) {
            dialog.behavior.pathPattern = dialog.pathField.getText();
          }
          // With an empty origin list nothing is selected, and targetOriginId becomes null.
          dialog.behavior.targetOriginId = (String) dialog.originCombo.getSelectedItem();
          // The last branch catches Redirect to HTTPS, the only other radio in the group.
          if (dialog.allowAllRadio.isSelected()) {
            dialog.behavior.viewerPolicy = CacheBehavior.ViewerPolicy.ALLOW_ALL;
          } else if (dialog.httpsOnlyRadio.isSelected()) {
            dialog.behavior.viewerPolicy = CacheBehavior.ViewerPolicy.HTTPS_ONLY;
          } else {
            dialog.behavior.viewerPolicy = CacheBehavior.ViewerPolicy.REDIRECT_TO_HTTPS;
          }
          // The Integer from the spinner is widened to long and boxed into the Long field; for
          // example 3600 becomes 3600L.
          Long ttl = new Long(((Integer) dialog.ttlSpinner.getValue()).intValue()).longValue();
          dialog.behavior.minTtl = ttl;
          dialog.behavior.forwardQueryString = dialog.forwardQueryStringBox.isSelected();

          // Order is "self" first, then list entries in display order; checked box plus list [A,
          // B] gives {"self", "A", "B"}.
          List trustedSigners = new ArrayList();
          if (dialog.addSelfBox.isSelected()) {
            trustedSigners.add("self");
          }
          DefaultListModel model = (DefaultListModel) dialog.signersList.getModel();
          for (int i = 0; i < model.getSize(); i++) {
            trustedSigners.add(model.get(i).toString());
          }
          String[] trustedSignersArray = new String[trustedSigners.size()];
          // With the box unchecked and an empty list the result is an empty array, not null.
          dialog.behavior.trustedSigners = (String[]) trustedSigners.toArray(trustedSignersArray);

          // Set before dispose so the flag is already true when the modal wait ends.
          dialog.accepted = true;
          dialog.dispose();
        }
      });
      buttonPanel.add(okButton);

      //---- cancelButton ----
      cancelButton.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("cancel"));
      cancelButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          CacheBehaviorDialog dialog = CacheBehaviorDialog.this;
          // Disposes without touching the behavior, so accepted keeps its initial false.
          dialog.dispose();
        }
      });
      buttonPanel.add(cancelButton);

      //---- helpButton ----
      helpButton.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("help"));
      helpButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          openHelpPage();
        }
      });
      buttonPanel.add(helpButton);
    }
    contentPane.add(buttonPanel, BorderLayout.SOUTH);
    pack();
  }

  /**
   * Static because it uses no dialog state; it passes a fixed documentation address to
   * Browser.openUrl.
   */
  static void openHelpPage() {
    Browser.openUrl("http://docs.example/2013/06/how-to-manage-cloudfront-distribution.html");
  }
}
