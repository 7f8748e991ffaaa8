/*
 * Modal Swing dialog that creates a new CloudFront distribution or edits an existing one. It has
 * tabs for general settings with logging, origins, cache behaviors and private content. The
 * constructor builds the widgets through initComponents. In update mode it then fills them from
 * the distribution it was given and starts GetConfigThread, which fetches the live config and
 * identities and ends in loadDistribution; in create mode it fills defaults derived from the
 * bucket name. Edits collect in cnameModel, originsModel, behaviorsModel and the signer list, and
 * saveTrustedSigners copies the signer and identity choices onto the S3 origin and the last,
 * catch-all behavior. OK starts CreateThread or UpdateThread, which turn the form into a
 * Distribution through createDistribution, send it through a CloudFrontClient, report to the
 * owning DistributionListDialog and close the form on success.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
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
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class DistributionDialog extends JDialog {
  /**
   * Opened in the system browser by openHelpPage when the Help button is pressed.
   */
  public static final String URL_HELP = "http://help.example/2013/06/how-to-manage-cloudfront-distribution.html";
  /**
   * Values for mode. The OK handler acts only on these two, so any other mode makes OK do nothing,
   * and the constructor fills neither branch.
   */
  public static final int COMMAND_CREAT = 1, COMMAND_UPDATE = 2;
  public static final String HTTPS_PROTOCOL = "https";

  /**
   * Chooses how the constructor fills the form and which background thread the OK button starts.
   */
  int mode = COMMAND_CREAT;

  /**
   * Backing store shown by cnameList. getCnames reads it in display order, and both the
   * constructor and loadDistribution clear and refill it from a config.
   */
  DefaultListModel cnameModel = new DefaultListModel();
  /**
   * Distribution being edited in update mode, null on create. GetConfigThread replaces its config
   * with the fetched one, and createDistribution reuses that config's callerReference.
   */
  Distribution distribution = null;
  /**
   * Account whose CacheMeta caches origin access identities keyed by their full path. It is also
   * passed to CloudFrontClient.open and to every OriginDialog.
   */
  RemoteFile account = null;
  FilePane pane = null;
  /**
   * Owning dialog, told of the result through addDistribution or updateDistribution once a send
   * succeeds.
   */
  DistributionListDialog listDialog = null;
  private LoggingOptionsPanel loggingPanel = null;
  /**
   * Passed on to the logging panel and to OriginDialog. On create, bucketName also seeds the
   * default S3 origin, and it is named in the comment of an identity created automatically.
   */
  String[] hostNames = null;
  String bucketName = null;
  /**
   * Origin access identities known for the account. It stays null until GetConfigThread lists them
   * or ListIdentitiesThread creates one, and it is handed to each OriginDialog.
   */
  List<AccessIdentity> accessIdentities;

  /**
   * getS3Origin on this model returns the origin that the private-content settings write their
   * identity to.
   */
  OriginsTableModel originsModel = new OriginsTableModel();
  /**
   * The last row of this model is the default, catch-all behavior. New behaviors are inserted at
   * row 0, so the default stays last.
   */
  BehaviorsTableModel behaviorsModel = new BehaviorsTableModel();

  /**
   * account must be non-null, since its cache meta is read here. In update mode distribution
   * must be non-null too.
   */
  public DistributionDialog(
          DistributionListDialog owner,
          int mode,
          Distribution distribution,
          RemoteFile account,
          FilePane pane,
          String[] hostNames,
          String bucketName) {
    // Modal, so input to the owning list dialog is blocked while this form is open.
    super(owner, Messages.translate("Distribution"), true);

    listDialog = owner;
    this.mode = mode;
    this.distribution = distribution;
    this.account = account;
    this.pane = pane;
    this.hostNames = hostNames;
    this.bucketName = bucketName;

    // Must run first: every widget field stays null until initComponents builds it, and logsPanel
    // must exist before the logging panel is added to it.
    initComponents();
    // Reading account.getCacheMeta here is why account may not be null. The panel is placed into
    // logsPanel at the end of the constructor.
    loggingPanel = new LoggingOptionsPanel(account.getCacheMeta(),
            Messages.translate("Enable CloudFront Access Logging"),
            hostNames,
            bucketName);
    CellRenderer cellRenderer = new CellRenderer();
    // One shared renderer is registered for each column class that either table reports. Columns
    // of the same class therefore render alike.
    for (int i = 0; i < OriginsTableModel.COL_NAMES.length; i++) {
      originTable.setDefaultRenderer(originTable.getModel().getColumnClass(i), cellRenderer);
    }
    for (int i = 0; i < BehaviorsTableModel.COL_NAMES.length; i++) {
      behaviorTable.setDefaultRenderer(behaviorTable.getModel().getColumnClass(i), cellRenderer);
    }

    // Keeps the default, last row fixed: it can't be deleted or moved, and the row just above it
    // can't move down into it. E.g. with three rows, row 0 allows delete and move down, row 1
    // allows delete and move up, and row 2 allows neither.
    behaviorTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        deleteBehaviorButton.setEnabled(behaviorTable.getSelectedRow() != behaviorTable.getRowCount() - 1);
        moveUpButton.setEnabled(
                behaviorTable.getSelectedRow() != 0 && behaviorTable.getSelectedRow() != behaviorTable.getRowCount() - 1);
        moveDownButton.setEnabled(behaviorTable.getSelectedRow() < behaviorTable.getRowCount() - 2);
      }

    });

    if (mode == COMMAND_UPDATE) {
      // Logging starts empty. loadDistribution later applies config.logging once GetConfigThread
      // has fetched it.
      loggingPanel.setLogSettings((LoggingConfig) null);

      // The delivery type follows the distribution's class and is then locked, because both radios
      // are disabled just below.
      if (this.distribution instanceof StreamingDistribution) {
        streamingRadio.setSelected(true);
      } else {
        streamingRadio.setSelected(false);
      }

      // The radio is set before this start, because the thread reads it to choose the config type.
      // The lines after it fill the form at once from any config the distribution already carries;
      // loadDistribution overwrites them when the fetch succeeds.
      GetConfigThread configThread = new GetConfigThread();
      configThread.start();
      streamingRadio.setEnabled(false);
      downloadRadio.setEnabled(false);

      // A distribution without a config yet keeps an empty CNAME list, the enabled box ticked and
      // an empty comment.
      if (this.distribution.config != null) {
        String[] cnames = this.distribution.config.cnames;
        cnameModel.clear();
        for (int i = 0; i < cnames.length; i++) {
          cnameModel.addElement(cnames[i]);
        }
        enableDistributionCheck.setSelected(this.distribution.config.enabled);
        if (this.distribution.config.comment != null) {
          commentField.setText(this.distribution.config.comment);
        }
      }
      domainField.setText(this.distribution.domainName);
      statusField.setText(this.distribution.status);
    } else if (mode == COMMAND_CREAT) {
      // A new distribution has no domain or status yet, so both rows are hidden.
      domainNameLabel.setVisible(false);
      domainField.setVisible(false);
      statusLabel.setVisible(false);
      statusField.setVisible(false);

      // E.g. bucketName photos gives an S3 origin at photos.s3.amazonaws.com. Its id, from
      // OriginDialog.defaultOriginId, becomes the default behavior's target, so the catch-all
      // behavior points at the bucket from the start.
      if (bucketName != null) {
        String originId = OriginDialog.defaultOriginId(true, bucketName);
        originsModel.addOrigin(new S3Origin(
                originId,
                bucketName + ".s3.amazonaws.com", null));
        behaviorsModel.defaultBehavior.targetOriginId = originId;
      }
      loggingPanel.setLogSettings((LoggingConfig) null);
      // The default comment is the current time, in the app's configured date format, followed by
      // a fixed suffix.
      String comment = Settings.getInstance().getDateFormat().format(new Date(System.currentTimeMillis()));
      commentField.setText(comment + " created by SampleApp");
    }
    logsPanel.add(loggingPanel, BorderLayout.CENTER);
    // Overrides the packed size chosen in initComponents, fixing the window at 700 by 650.
    setSize(700, 650);
  }

  /**
   * Copies cnameModel into a new array in list order. An empty list yields a zero-length array.
   */
  private String[] getCnames() {
    String[] cnames = new String[cnameModel.size()];
    for (int i = 0; i < cnameModel.size(); i++) {
      cnames[i] = (String) cnameModel.get(i);
    }
    return cnames;
  }

  /**
   * Called by both delivery radios: logging options are hidden for streaming and shown for
   * download.
   */
  void updateLoggingVisibility() {
    if (streamingRadio.isSelected()) {
      loggingPanel.setVisible(false);
    } else {
      loggingPanel.setVisible(true);
    }
  }

  /**
   * Static, so it needs no dialog instance; Browser does the opening.
   */
  static void openHelpPage() {
    Browser.openUrl(URL_HELP);
  }

  /**
   * Writes the private-tab choices into the models: the selected identity goes onto the S3 origin,
   * and the signer list replaces the catch-all behavior's trustedSigners. It is called after each
   * signer add or remove, each toggle of the self box and each identity found in the cache, so the
   * models follow the tab.
   */
  void saveTrustedSigners() {
    String oaiId = (String) oaiComboBox.getSelectedItem();
    // With no selected identity, the origin's identity is left unchanged; with no S3 origin, there
    // is nowhere to put it.
    if (oaiId != null) {
      S3Origin s3Origin = originsModel.getS3Origin();
      if (s3Origin != null) {
        s3Origin.setOriginAccessIdentity(oaiId);
      }
    }

    // E.g. with the self box ticked and the list holding A and B, the result is self, A, B.
    // Unticked, it is A, B, and an empty list with the box unticked gives an empty array.
    List signers = new ArrayList();
    if (addSelfSignerCheck.isSelected()) {
      signers.add("self");
    }
    DefaultListModel listModel = (DefaultListModel) trustedSignersList.getModel();
    for (int i = 0; i < listModel.getSize(); i++) {
      signers.add(listModel.get(i).toString());
    }
    // Only the last row, the default behavior, receives the signers; the behaviors above it keep
    // their own.
    CacheBehavior catchAll = behaviorsModel.getBehavior(behaviorsModel.getRowCount() - 1);
    String[] signerArray = new String[signers.size()];
    if (catchAll != null) {
      catchAll.trustedSigners = (String[]) signers.toArray(signerArray);
    }
  }

  /**
   * Fills every tab from a fetched config. GetConfigThread stores config into distribution.config
   * before calling this, and the CNAME, enabled and comment values are read from
   * distribution.config, so the two must be the same object.
   */
  public final void loadDistribution(DistributionConfig config) {
    loggingPanel.setLogSettings(config.logging);
    defaultRootField.setText(config.defaultRootObject);
    // A null origins array or null default behavior leaves the matching table as it was.
    if (config.origins != null) {
      originsModel.setOrigins(config.origins);
    }
    if (config.defaultBehavior != null) {
      behaviorsModel.setBehaviors(config.defaultBehavior, config.behaviors);
    }
    String[] cnames = distribution.config.cnames;
    cnameModel.clear();
    for (int i = 0; i < cnames.length; i++) {
      cnameModel.addElement(cnames[i]);
    }
    enableDistributionCheck.setSelected(distribution.config.enabled);
    if (distribution.config.comment != null) {
      commentField.setText(distribution.config.comment);
    }

    // An S3 origin with an identity marks the distribution as private. The id is added to an empty
    // combo so setSelectedItem can select it. The cache filled by GetConfigThread supplies the
    // canonical user id and the comment.
    S3Origin s3Origin = this.originsModel.getS3Origin();
    if (s3Origin != null && s3Origin.originAccessIdentity != null) {
      privateCheck.setSelected(true);
      String id = s3Origin.originAccessIdentity;
      if (oaiComboBox.getItemCount() == 0) {
        oaiComboBox.addItem(id);
      }
      oaiComboBox.setSelectedItem(id);
      CacheMeta cacheMeta = this.account.getCacheMeta();
      AccessIdentity oai =
              (AccessIdentity) cacheMeta.originAccessIdentities.get(
              id);
      if (oai != null) {
        s3CanonicalIdField.setText(oai.canonicalUserId);
        if (oai.canonicalUser != null && oai.canonicalUser.id != null) {
          oaiCommentField.setText(oai.comment);
        }
      }
    } else {
      // With no S3 origin, or an origin without an identity, the private box is cleared.
      privateCheck.setSelected(false);
    }
    // The default behavior's signers fill the private tab: self drives the checkbox, and the other
    // entries are appended to the list model.
    CacheBehavior catchAll = this.behaviorsModel.getBehavior(this.behaviorsModel.getRowCount() - 1);
    if (catchAll != null) {
      addSelfSignerCheck.setSelected(catchAll.includesSelf());
      if (catchAll.trustedSigners != null) {
        DefaultListModel listModel = (DefaultListModel) trustedSignersList.getModel();
        for (int i = 0; i < catchAll.trustedSigners.length; i++) {
          if (!"self".equals(catchAll.trustedSigners[i])) {
            listModel.addElement(catchAll.trustedSigners[i]);
          }
        }
      }
    }
  }

  /**
   * Builds a Distribution from the current form without sending it. id is null on create and the
   * existing id on update. The status inProgress and the current time are placeholders until the
   * service answers.
   */
  public final Distribution createDistribution(String id) {
    // The comment is trimmed. A blank default root object becomes null rather than an empty
    // string, so a field holding only spaces yields null.
    String comments = commentField.getText().trim();
    String defaultRootObject = null;
    if (!defaultRootField.getText().trim().equals("")) {
      defaultRootObject = defaultRootField.getText().trim();
    }

    LoggingConfig logConfig = loggingPanel.createLogSettings();
    String callerReference = null;
    // Reads the field before the local variable of the same name, declared below, shadows it. On
    // create there is no config, so callerReference stays null; on update the existing reference
    // is reused.
    if (distribution != null && distribution.config != null) {
      callerReference = distribution.config.callerReference;
    }
    // Origins are copied into an array in table order.
    Origin[] origins = new Origin[originsModel.getOrigins().size()];
    origins = originsModel.getOrigins().toArray(origins);
    Distribution distribution;
    // Streaming configs take only the default behavior. The default root object and the extra
    // behaviors are used only for download distributions.
    if (streamingRadio.isSelected()) {
      StreamingConfig streamConfig = new StreamingConfig(
              origins,
              callerReference,
              this.getCnames(),
              comments,
              enableDistributionCheck.isSelected(),
              logConfig,
              behaviorsModel.getDefaultBehavior());
      distribution = new StreamingDistribution(
              id,
              "inProgress",
              new Date(System.currentTimeMillis()),
              domainField.getText(),
              null,
              streamConfig);
    } else {
      CacheBehavior[] behaviors = new CacheBehavior[behaviorsModel.getBehaviors().size()];
      behaviorsModel.getBehaviors().toArray(behaviors);
      DistributionConfig distConfig = new DistributionConfig(
              origins,
              callerReference,
              this.getCnames(),
              comments,
              enableDistributionCheck.isSelected(),
              logConfig,
              defaultRootObject,
              behaviorsModel.getDefaultBehavior(),
              behaviors);
      distribution = new Distribution(
              id,
              "inProgress",
              new Date(System.currentTimeMillis()),
              Long.valueOf(0L),
              domainField.getText(),
              distConfig);
    }

    return distribution;
  }

  /**
   * Builds four tabs (General with logging, Origin, Cache Behavior, Private Content) and the OK,
   * Cancel and Help row, and wires each control to the models. Labels come from the strings
   * resource bundle; ResourceBundle throws MissingResourceException if the bundle or a key is
   * absent.
   */
  private void initComponents() {

    deliveryGroup = new ButtonGroup();
    buttonPanel = new JPanel();
    okButton = new JButton();
    cancelButton = new JButton();
    helpButton = new JButton();
    tabbedPane = new JTabbedPane();
    generalPanel = new JPanel();
    generalCenterPanel = new JPanel();
    generalHeaderPanel = new JPanel();
    distributionTitle = new JLabel();
    distributionTextArea = new DescriptionArea();
    generalSeparator = new JSeparator();
    mainSettingsPanel = new JPanel();
    domainNameLabel = new JLabel();
    domainField = new JTextField();
    statusLabel = new JLabel();
    statusField = new JTextField();
    commentsLabel = new JLabel();
    commentField = new JTextField();
    enableDistributionCheck = new JCheckBox();
    cnameLabel = new JLabel();
    cnameScroll = new JScrollPane();
    cnameList = new JList();
    deliveryMethodLabel = new JLabel();
    deliveryPanel = new JPanel();
    downloadRadio = new JRadioButton();
    streamingRadio = new JRadioButton();
    defaultRootLabel = new JLabel();
    defaultRootField = new JTextField();
    exampleLabel = new JLabel();
    cnamePanel = new JPanel();
    addCnameButton = new JButton();
    removeCnameButton = new JButton();
    logsPanel = new JPanel();
    originTabPanel = new JPanel();
    originCenterPanel = new JPanel();
    originScroll = new JScrollPane();
    originTable = new JTable();
    originButtonsPanel = new JPanel();
    addOriginButton = new JButton();
    editOriginButton = new JButton();
    deleteOriginButton = new JButton();
    originHeaderPanel = new JPanel();
    originSeparator = new JSeparator();
    originBodyPanel = new JPanel();
    originTitle = new JLabel();
    originTextArea = new DescriptionArea();
    cacheBehaviorPanel = new JPanel();
    behaviorPanel = new JPanel();
    behaviorScroll = new JScrollPane();
    behaviorTable = new JTable();
    behaviorButtonsContainer = new JPanel();
    behaviorButtonsPanel = new JPanel();
    addBehaviorButton = new JButton();
    editBehaviorButton = new JButton();
    deleteBehaviorButton = new JButton();
    moveButtonsPanel = new JPanel();
    moveUpButton = new JButton();
    moveDownButton = new JButton();
    behaviorSeparator = new JSeparator();
    cacheBehaviorHeader = new JPanel();
    cacheBehaviorTitle = new JLabel();
    cacheBehaviorTextArea = new DescriptionArea();
    privateTabPanel = new JPanel();
    privateCenterPanel = new JPanel();
    privateCheck = new JCheckBox();
    trustedSignersPanel = new JPanel();
    addSignerButton = new JButton();
    removeSignerButton = new JButton();
    trustedSignersScroll = new JScrollPane();
    trustedSignersList = new JList();
    addSelfSignerCheck = new JCheckBox();
    oaiPanel = new JPanel();
    idLabel = new JLabel();
    oaiComboBox = new JComboBox();
    s3UserIdLabel = new JLabel();
    s3CanonicalIdField = new JTextField();
    commentLabel = new JLabel();
    oaiCommentField = new JTextField();
    privateHeaderPanel = new JPanel();
    privateDistTitle = new JLabel();
    privateDistTextArea = new DescriptionArea();
    privateSeparator = new JSeparator();

    // Closing the window disposes it without sending anything, like Cancel.
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    ResourceBundle res = ResourceBundle.getBundle("resources/bundle/strings");
    okButton.setText(res.getString("ok"));
    okButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        // OK only starts the background send. The thread disposes the dialog, and only after a
        // success.
        if (mode == COMMAND_UPDATE) {
          UpdateThread updateThread = DistributionDialog.this.new UpdateThread();
          updateThread.start();
        } else if (mode == COMMAND_CREAT) {
          CreateThread createThread = DistributionDialog.this.new CreateThread();
          createThread.start();
        }
      }
    });

    buttonPanel.add(okButton);

    cancelButton.setText(res.getString("cancel"));
    cancelButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        dispose();
      }
    });

    buttonPanel.add(cancelButton);

    helpButton.setText(res.getString("help"));
    helpButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        openHelpPage();
      }
    });

    buttonPanel.add(helpButton);

    getContentPane().add(buttonPanel, BorderLayout.SOUTH);

    generalPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    generalPanel.setLayout(new BorderLayout());

    generalCenterPanel.setLayout(new BorderLayout());

    generalHeaderPanel.setLayout(new BorderLayout());

    distributionTitle.setFont(new java.awt.Font("Lucida Grande", java.awt.Font.BOLD, 13));
    distributionTitle.setText(res.getString("CloudFront_Distribution"));
    generalHeaderPanel.add(distributionTitle, BorderLayout.NORTH);

    distributionTextArea.setColumns(20);
    distributionTextArea.setRows(5);
    distributionTextArea.setText(res.getString("CloudFront_is_a_web_service_for_content_delivery"));
    generalHeaderPanel.add(distributionTextArea, BorderLayout.CENTER);

    generalHeaderPanel.add(generalSeparator, BorderLayout.SOUTH);

    generalCenterPanel.add(generalHeaderPanel, BorderLayout.NORTH);

    mainSettingsPanel.setBorder(BorderFactory.createTitledBorder(res.getString("Main")));
    mainSettingsPanel.setLayout(new GridBagLayout());

    domainNameLabel.setText(res.getString("Domain_Name"));
    // Grid rows of mainSettingsPanel: 1 delivery method, 2 domain and status, 3 comments, 4 to 6
    // the CNAME list, 7 its buttons, 9 the default root object.
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    mainSettingsPanel.add(domainNameLabel, gridBagConstraints);

    domainField.setEditable(false);
    domainField.setMaximumSize(new java.awt.Dimension(300, 28));
    domainField.setPreferredSize(new Dimension(300, 22));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    mainSettingsPanel.add(domainField, gridBagConstraints);

    statusLabel.setText(res.getString("Status"));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    mainSettingsPanel.add(statusLabel, gridBagConstraints);

    statusField.setEditable(false);
    statusField.setPreferredSize(new java.awt.Dimension(80, 22));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    mainSettingsPanel.add(statusField, gridBagConstraints);

    commentsLabel.setText(res.getString("Comments"));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    mainSettingsPanel.add(commentsLabel, gridBagConstraints);

    commentField.setPreferredSize(new Dimension(300, 22));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    mainSettingsPanel.add(commentField, gridBagConstraints);

    // New distributions start enabled; update mode overwrites this from the config.
    enableDistributionCheck.setSelected(true);
    enableDistributionCheck.setText(res.getString("Enable_Amazon_CloudFront_Distribution"));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = 4;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(9, 3, 9, 3);
    mainSettingsPanel.add(enableDistributionCheck, gridBagConstraints);

    cnameLabel.setText("CNAME");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 4;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    mainSettingsPanel.add(cnameLabel, gridBagConstraints);

    cnameScroll.setPreferredSize(new Dimension(300, 68));
    // The list shows cnameModel directly, so model edits appear at once. Single selection lets
    // remove act on one index.
    cnameList.setModel(cnameModel);
    cnameList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
    cnameList.setVisibleRowCount(4);
    cnameScroll.setViewportView(cnameList);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 4;
    gridBagConstraints.gridheight = 3;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    mainSettingsPanel.add(cnameScroll, gridBagConstraints);

    deliveryMethodLabel.setText(res.getString("Delivery_Method"));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    mainSettingsPanel.add(deliveryMethodLabel, gridBagConstraints);

    deliveryPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

    deliveryGroup.add(downloadRadio);
    // Download is selected by default. Both radios share deliveryGroup, so selecting one clears
    // the other, and each re-runs updateLoggingVisibility.
    downloadRadio.setSelected(true);
    downloadRadio.setText(res.getString("Download"));
    downloadRadio.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        updateLoggingVisibility();
      }
    });

    deliveryPanel.add(downloadRadio);

    deliveryGroup.add(streamingRadio);
    streamingRadio.setText(res.getString("Streaming"));
    streamingRadio.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        updateLoggingVisibility();
      }
    });

    deliveryPanel.add(streamingRadio);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    mainSettingsPanel.add(deliveryPanel, gridBagConstraints);

    defaultRootLabel.setText(res.getString("Default_root_object"));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 9;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    mainSettingsPanel.add(defaultRootLabel, gridBagConstraints);

    defaultRootField.setPreferredSize(new java.awt.Dimension(11, 22));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 9;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    mainSettingsPanel.add(defaultRootField, gridBagConstraints);

    exampleLabel.setText(Messages.translate("e.g.") + ", index.htm");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 9;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    mainSettingsPanel.add(exampleLabel, gridBagConstraints);

    cnamePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

    addCnameButton.setText("+");
    addCnameButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        // A cancelled (null) or blank answer is ignored. Other answers are stored as typed,
        // untrimmed, and duplicates are not checked.
        String alternateName = DialogUtils.promptTextTyped(DistributionDialog.this,
                Messages.translate("Please_input_your_alternative_domain_name_(CNAME)"),
                "CNAME",
                JOptionPane.INFORMATION_MESSAGE);
        if (alternateName != null && !alternateName.trim().equals("")) {
          cnameModel.addElement(alternateName);
        }
      }
    });

    cnamePanel.add(addCnameButton);

    removeCnameButton.setText("-");
    removeCnameButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        // Removal needs a selected row and an explicit Yes; No or Cancel keep the entry.
        int selected = cnameList.getSelectedIndex();
        if (selected >= 0) {
          int confirmation = DialogUtils.chooseOption(DistributionDialog.this,
                  Messages.translate("Do you want to remove the CNAME?"),
                  Messages.translate("Confirm"),
                  JOptionPane.YES_NO_CANCEL_OPTION);

          if (confirmation == JOptionPane.YES_OPTION) {
            cnameModel.remove(selected);
          }
        }
      }
    });

    cnamePanel.add(removeCnameButton);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 7;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    mainSettingsPanel.add(cnamePanel, gridBagConstraints);

    generalCenterPanel.add(mainSettingsPanel, BorderLayout.CENTER);

    generalPanel.add(generalCenterPanel, BorderLayout.CENTER);

    logsPanel.setBorder(BorderFactory.createTitledBorder(res.getString("Logs")));
    logsPanel.setLayout(new BorderLayout());

    generalPanel.add(logsPanel, BorderLayout.SOUTH);

    tabbedPane.addTab(res.getString("General"), generalPanel);

    originTabPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    originTabPanel.setLayout(new BorderLayout());

    originCenterPanel.setLayout(new BorderLayout());

    // Single selection, so the edit and delete buttons act on one row.
    originTable.setModel(originsModel);
    originTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
    originScroll.setViewportView(originTable);

    originCenterPanel.add(originScroll, BorderLayout.CENTER);

    originButtonsPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

    addOriginButton.setText(res.getString("Add"));
    addOriginButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        // A null origin makes OriginDialog start a new origin. The result is added only when the
        // dialog is confirmed and returns a non-null origin.
        OriginDialog originDialog = new OriginDialog(DistributionDialog.this,
                null,
                hostNames,
                bucketName,
                account,
                pane,
                accessIdentities);
        DialogUtils.showModal(originDialog, DistributionDialog.this);
        if (originDialog.confirmed && originDialog.origin != null) {
          originsModel.addOrigin(originDialog.origin);
          // As with the bucket's own origin, a default behavior that targets none targets this one.
          if (behaviorsModel.defaultBehavior.targetOriginId == null) {
            behaviorsModel.defaultBehavior.targetOriginId = originDialog.origin.id;
          }
        }
      }
    });

    originButtonsPanel.add(addOriginButton);

    editOriginButton.setText(res.getString("Edit"));
    editOriginButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        int row = originTable.getSelectedRow();
        List origins = originsModel.getOrigins();
        // Guards against no selection, where the row is -1, and against rows past the list. The
        // edited origin replaces the one at the same row.
        if (origins != null && row >= 0 && row < origins.size()) {
          OriginDialog originDialog = new OriginDialog(listDialog,
                  (Origin) origins.get(row),
                  hostNames,
                  bucketName,
                  account,
                  pane,
                  accessIdentities);
          DialogUtils.showModal(originDialog, DistributionDialog.this);
          if (originDialog.confirmed && originDialog.origin != null) {
            originsModel.setOriginAt(originDialog.origin, row);
          }
        }
      }
    });

    originButtonsPanel.add(editOriginButton);

    deleteOriginButton.setText(res.getString("Delete"));
    deleteOriginButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        // getSelectedRow returns -1 when nothing is selected, and that value is passed on as is.
        int row = originTable.getSelectedRow();
        originsModel.removeSelected(row);
      }
    });

    originButtonsPanel.add(deleteOriginButton);

    originCenterPanel.add(originButtonsPanel, BorderLayout.SOUTH);

    originTabPanel.add(originCenterPanel, BorderLayout.CENTER);

    originHeaderPanel.setLayout(new BorderLayout());

    originHeaderPanel.add(originSeparator, BorderLayout.SOUTH);

    originBodyPanel.setLayout(new BorderLayout());
    originHeaderPanel.add(originBodyPanel, BorderLayout.CENTER);

    originTitle.setFont(new java.awt.Font("Lucida Grande", java.awt.Font.BOLD, 13));
    originTitle.setText(res.getString("Origin"));
    originHeaderPanel.add(originTitle, BorderLayout.NORTH);

    originTextArea.setColumns(20);
    originTextArea.setRows(5);
    originTextArea.setText(res.getString("Origin_can_be_either_an_Amazon_S3_bucket_or_a_web_server"));
    originHeaderPanel.add(originTextArea, BorderLayout.CENTER);

    originTabPanel.add(originHeaderPanel, BorderLayout.NORTH);

    tabbedPane.addTab(res.getString("Origin"), originTabPanel);

    cacheBehaviorPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    cacheBehaviorPanel.setLayout(new BorderLayout());

    behaviorPanel.setLayout(new BorderLayout());

    behaviorTable.setModel(behaviorsModel);
    behaviorTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
    behaviorScroll.setViewportView(behaviorTable);

    behaviorPanel.add(behaviorScroll, BorderLayout.CENTER);

    behaviorButtonsContainer.setLayout(new BorderLayout());

    addBehaviorButton.setText(res.getString("Add"));
    addBehaviorButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        // A fresh CacheBehavior is edited with the default flag false. If accepted, it goes to row
        // 0, above the existing behaviors, so the default stays last.
        CacheBehavior behavior = new CacheBehavior();
        CacheBehaviorDialog cacheDialog = new CacheBehaviorDialog(DistributionDialog.this,
                behavior,
                false,
                originsModel.getOrigins());
        DialogUtils.showModal(cacheDialog, DistributionDialog.this);
        if (cacheDialog.accepted) {
          behaviorsModel.insertAt(cacheDialog.behavior, 0);
        }
      }
    });

    behaviorButtonsPanel.add(addBehaviorButton);

    editBehaviorButton.setText(res.getString("Edit"));
    editBehaviorButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        int row = behaviorTable.getSelectedRow();
        // The third argument tells CacheBehaviorDialog whether this is the last, default row. E.g.
        // with three rows, editing row 2 passes true.
        CacheBehavior behavior = behaviorsModel.getBehavior(row);
        if (behavior != null) {
          CacheBehaviorDialog cacheDialog = new CacheBehaviorDialog(
                  DistributionDialog.this,
                  behavior,
                  row == behaviorsModel.getRowCount() - 1,
                  originsModel.getOrigins());
          DialogUtils.showModal(cacheDialog, DistributionDialog.this);
          if (cacheDialog.accepted) {
            behaviorsModel.setAt(cacheDialog.behavior, row);
          }
        }
      }
    });

    behaviorButtonsPanel.add(editBehaviorButton);

    deleteBehaviorButton.setText(res.getString("Delete"));
    deleteBehaviorButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // The selection listener disables this button while the last, default row is selected.
        int row = behaviorTable.getSelectedRow();
        behaviorsModel.removeAt(row);
      }
    });

    behaviorButtonsPanel.add(deleteBehaviorButton);

    behaviorButtonsContainer.add(behaviorButtonsPanel, BorderLayout.WEST);

    moveUpButton.setText(res.getString("Move_Up"));
    moveUpButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // Only rows 1 to getBehaviors().size() - 1 move. E.g. with size 2, row 1 swaps with row 0
        // and the selection follows it to row 0, while row 0, or any higher row, does nothing.
        boolean moved = false;
        int row = behaviorTable.getSelectedRow();
        if (row > 0 && row < behaviorsModel.getBehaviors().size()) {
          behaviorsModel.moveUp(row);
          moved = true;
        }
        if (moved) {
          behaviorTable.setRowSelectionInterval(row - 1, row - 1);
        }
      }
    });

    moveButtonsPanel.add(moveUpButton);

    moveDownButton.setText(res.getString("Move_Down"));
    moveDownButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // Only rows 0 to getBehaviors().size() - 2 move. E.g. with size 2, row 0 moves to row 1
        // and the selection follows it, while row 1 stays put.
        boolean moved = false;
        int row = behaviorTable.getSelectedRow();
        if (row >= 0 && row < behaviorsModel.getBehaviors().size() - 1) {
          behaviorsModel.moveDown(row);
          moved = true;
        }
        if (moved) {
          behaviorTable.setRowSelectionInterval(row + 1, row + 1);
        }
      }
    });

    moveButtonsPanel.add(moveDownButton);

    behaviorButtonsContainer.add(moveButtonsPanel, BorderLayout.EAST);

    behaviorPanel.add(behaviorButtonsContainer, BorderLayout.PAGE_END);

    behaviorPanel.add(behaviorSeparator, BorderLayout.PAGE_START);

    cacheBehaviorPanel.add(behaviorPanel, BorderLayout.CENTER);

    cacheBehaviorHeader.setLayout(new BorderLayout());

    cacheBehaviorTitle.setFont(new java.awt.Font("Lucida Grande", java.awt.Font.BOLD, 13));
    cacheBehaviorTitle.setText(res.getString("Cache_Behavior"));
    cacheBehaviorHeader.add(cacheBehaviorTitle, BorderLayout.CENTER);

    cacheBehaviorTextArea.setColumns(20);
    cacheBehaviorTextArea.setRows(5);
    cacheBehaviorTextArea.setText(res.getString("A_cache_behavior_lets_you_configure_a_variety_of_CloudFront_functionality"));
    cacheBehaviorHeader.add(cacheBehaviorTextArea, BorderLayout.PAGE_END);

    cacheBehaviorPanel.add(cacheBehaviorHeader, BorderLayout.NORTH);

    tabbedPane.addTab(res.getString("Cache_Behavior"), cacheBehaviorPanel);

    privateTabPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    privateTabPanel.setLayout(new BorderLayout());

    privateCenterPanel.setLayout(new BorderLayout());

    privateCheck.setText(res.getString("Enable_Private_Distribution"));
    privateCheck.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // Ticking needs an S3 origin. Without one, a warning is shown and the box is cleared
        // again, and the return skips the button updates below, so the buttons keep their state.
        if (privateCheck.isSelected()) {
          S3Origin s3Origin = originsModel.getS3Origin();
          if (s3Origin == null) {
            DialogUtils.showMessage(
                    DistributionDialog.this,
                    Messages.translate("Private distribution needs to have at least one S3 origin."),
                    Messages.translate("Warning"),
                    JOptionPane.ERROR_MESSAGE);
            privateCheck.setSelected(false);
            return;
          }
          // Listing or creating the identity runs in the background, while the signer list below
          // is filled from the model.
          ListIdentitiesThread identitiesThread = DistributionDialog.this.new ListIdentitiesThread();
          identitiesThread.start();

          // the last row of the behavior table is the default (catch-all) behavior
          CacheBehavior catchAll = behaviorsModel.getBehavior(behaviorsModel.getRowCount() - 1);
          // Signers are copied only when the default behavior is already private, in place of
          // those listed. "self" is left out of the list because addSelfSignerCheck stands for it.
          if (catchAll != null && catchAll.isPrivate()) {
            addSelfSignerCheck.setSelected(catchAll.includesSelf());
            if (catchAll.trustedSigners != null && catchAll.trustedSigners.length > 0) {
              DefaultListModel listModel = (DefaultListModel) trustedSignersList.getModel();
              listModel.clear();
              for (int i = 0; i < catchAll.trustedSigners.length; i++) {
                if (!"self".equals(catchAll.trustedSigners[i])) {
                  listModel.addElement(catchAll.trustedSigners[i]);
                }
              }
            }
          }
        }
        // Unticking only disables the signer buttons; the origin's identity and the behavior's
        // signers are left as they are.
        addSignerButton.setEnabled(privateCheck.isSelected());
        removeSignerButton.setEnabled(privateCheck.isSelected());
      }
    });

    privateCenterPanel.add(privateCheck, BorderLayout.NORTH);

    trustedSignersPanel.setBorder(BorderFactory.createTitledBorder(res.getString("Trusted_Signers")));
    trustedSignersPanel.setPreferredSize(new java.awt.Dimension(390, 200));
    trustedSignersPanel.setLayout(new GridBagLayout());

    addSignerButton.setText("+");
    addSignerButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        DefaultListModel listModel = (DefaultListModel) trustedSignersList.getModel();
        // Five entries is the limit for the list. Self isn't counted, because the checkbox stands
        // for it. E.g. with five names listed, a sixth attempt only shows the message.
        if (listModel.getSize() >= 5) {
          DialogUtils.showMessage(
                  DistributionDialog.this,
                  Messages.translate("You can add up to 5 trust signers other than you"),
                  Messages.translate("Message"),
                  JOptionPane.INFORMATION_MESSAGE);
        } else {
          String signerId = DialogUtils.promptTextTyped(
                  DistributionDialog.this,
                  Messages.translate("Trust Signer's Account Number (e.g., XXXX-XXXX-XXXX)"),
                  Messages.translate("Add Trust Signer"),
                  JOptionPane.QUESTION_MESSAGE);
          // A cancelled prompt returns null and adds nothing. An accepted entry is saved to the
          // catch-all behavior at once.
          if (signerId != null) {
            listModel.addElement(signerId);
            saveTrustedSigners();
          }
        }
      }
    });

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(3, 6, 3, 6);
    trustedSignersPanel.add(addSignerButton, gridBagConstraints);

    removeSignerButton.setText("-");
    removeSignerButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // Removes the selected signer and re-saves; with no selection, nothing happens.
        int index = trustedSignersList.getSelectedIndex();
        if (index >= 0) {
          DefaultListModel listModel = (DefaultListModel) trustedSignersList.getModel();
          listModel.remove(trustedSignersList.getSelectedIndex());
          saveTrustedSigners();
        }
      }
    });

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(3, 3, 3, 3);
    trustedSignersPanel.add(removeSignerButton, gridBagConstraints);

    trustedSignersScroll.setPreferredSize(new Dimension(400, 82));

    // The signer list gets its own DefaultListModel. The handlers and loadDistribution cast the
    // list's model back to this type.
    trustedSignersList.setModel(new DefaultListModel());
    trustedSignersList.setVisibleRowCount(5);
    trustedSignersScroll.setViewportView(trustedSignersList);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(3, 6, 6, 6);
    trustedSignersPanel.add(trustedSignersScroll, gridBagConstraints);

    // Self starts included as a signer.
    addSelfSignerCheck.setSelected(true);
    addSelfSignerCheck.setText(res.getString("Add_Myself_as_a_Trusted_Signer"));
    addSelfSignerCheck.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // Signers are re-saved whether the box is ticked or unticked.
        saveTrustedSigners();
      }
    });

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(6, 6, 3, 6);
    trustedSignersPanel.add(addSelfSignerCheck, gridBagConstraints);

    privateCenterPanel.add(trustedSignersPanel, BorderLayout.SOUTH);

    oaiPanel.setBorder(BorderFactory.createTitledBorder(res.getString("Origin_Access_Identity")));
    oaiPanel.setPreferredSize(new java.awt.Dimension(390, 180));
    oaiPanel.setLayout(new GridBagLayout());

    idLabel.setText(res.getString("ID"));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    oaiPanel.add(idLabel, gridBagConstraints);

    oaiComboBox.setPreferredSize(new Dimension(400, 22));
    // Looks the chosen identity up in the account cache by its full id. A hit fills the read-only
    // canonical id and comment fields and saves the signers, which also writes the id to the S3
    // origin; a miss only clears the two fields.
    oaiComboBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        String oaiId = (String) oaiComboBox.getSelectedItem();
        if (oaiId != null) {
          CacheMeta cacheMeta = account.getCacheMeta();
          AccessIdentity oai = (AccessIdentity) cacheMeta.originAccessIdentities.get(oaiId);
          if (oai != null) {
            oaiCommentField.setText(oai.comment);
            s3CanonicalIdField.setText(oai.canonicalUserId);
            saveTrustedSigners();
          } else {
            oaiCommentField.setText("");
            s3CanonicalIdField.setText("");
          }
        }
      }
    });

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    oaiPanel.add(oaiComboBox, gridBagConstraints);

    s3UserIdLabel.setText(res.getString("S3_Canonical_User_ID"));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    oaiPanel.add(s3UserIdLabel, gridBagConstraints);

    s3CanonicalIdField.setEditable(false);
    s3CanonicalIdField.setPreferredSize(new Dimension(400, 22));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    oaiPanel.add(s3CanonicalIdField, gridBagConstraints);

    commentLabel.setText(res.getString("Comment"));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    oaiPanel.add(commentLabel, gridBagConstraints);

    oaiCommentField.setEditable(false);
    oaiCommentField.setPreferredSize(new java.awt.Dimension(400, 28));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    oaiPanel.add(oaiCommentField, gridBagConstraints);

    privateCenterPanel.add(oaiPanel, BorderLayout.CENTER);

    privateTabPanel.add(privateCenterPanel, BorderLayout.CENTER);

    privateHeaderPanel.setLayout(new BorderLayout());

    privateDistTitle.setFont(new java.awt.Font("Lucida Grande", java.awt.Font.BOLD, 13));
    privateDistTitle.setText(res.getString("Private_Distribution"));
    privateHeaderPanel.add(privateDistTitle, BorderLayout.NORTH);

    privateDistTextArea.setColumns(20);
    privateDistTextArea.setRows(5);
    privateDistTextArea.setText(res.getString("This_private_distribution_wizard_helps_to_create_a_default_private_distribution"));
    privateHeaderPanel.add(privateDistTextArea, BorderLayout.CENTER);

    privateHeaderPanel.add(privateSeparator, BorderLayout.SOUTH);

    privateTabPanel.add(privateHeaderPanel, BorderLayout.PAGE_START);

    tabbedPane.addTab(res.getString("Private_Content"), privateTabPanel);

    getContentPane().add(tabbedPane, BorderLayout.CENTER);

    // Sizes the dialog to its contents; the constructor later replaces this with a fixed size.
    pack();
  }
  /**
   * Widget fields, all assigned in initComponents. Nothing may read them before the constructor
   * has made that call.
   */
  private ButtonGroup deliveryGroup;
  private JButton addBehaviorButton;
  private JButton addOriginButton;
  JButton addSignerButton;
  private JButton addCnameButton;
  private JButton removeCnameButton;
  private JButton cancelButton;
  JButton deleteBehaviorButton;
  private JButton deleteOriginButton;
  private JButton editBehaviorButton;
  private JButton editOriginButton;
  private JButton helpButton;
  JButton moveDownButton;
  JButton moveUpButton;
  private JButton okButton;
  JButton removeSignerButton;
  JCheckBox enableDistributionCheck;
  JCheckBox privateCheck;
  JCheckBox addSelfSignerCheck;
  JComboBox oaiComboBox;
  private JLabel idLabel;
  private JLabel cnameLabel;
  private JLabel cacheBehaviorTitle;
  private JLabel commentsLabel;
  private JLabel defaultRootLabel;
  private JLabel exampleLabel;
  private JLabel deliveryMethodLabel;
  private JLabel domainNameLabel;
  private JLabel distributionTitle;
  private JLabel commentLabel;
  private JLabel originTitle;
  private JLabel privateDistTitle;
  private JLabel s3UserIdLabel;
  private JLabel statusLabel;
  JList cnameList;
  JList trustedSignersList;
  private DescriptionArea cacheBehaviorTextArea;
  private DescriptionArea distributionTextArea;
  private DescriptionArea originTextArea;
  private DescriptionArea privateDistTextArea;
  private JPanel buttonPanel;
  private JPanel cnamePanel;
  private JPanel cacheBehaviorPanel;
  private JPanel behaviorPanel;
  private JPanel behaviorButtonsContainer;
  private JPanel behaviorButtonsPanel;
  private JPanel moveButtonsPanel;
  private JPanel cacheBehaviorHeader;
  private JPanel generalPanel;
  private JPanel deliveryPanel;
  private JPanel generalCenterPanel;
  private JPanel logsPanel;
  private JPanel mainSettingsPanel;
  private JPanel originTabPanel;
  private JPanel originCenterPanel;
  private JPanel originButtonsPanel;
  private JPanel originHeaderPanel;
  private JPanel originBodyPanel;
  private JPanel privateTabPanel;
  private JPanel privateHeaderPanel;
  private JPanel oaiPanel;
  private JPanel privateCenterPanel;
  private JPanel trustedSignersPanel;
  private JPanel generalHeaderPanel;
  private JRadioButton downloadRadio;
  JRadioButton streamingRadio;
  private JScrollPane cnameScroll;
  private JScrollPane trustedSignersScroll;
  private JScrollPane behaviorScroll;
  private JScrollPane originScroll;
  private JSeparator behaviorSeparator;
  private JSeparator generalSeparator;
  private JSeparator originSeparator;
  private JSeparator privateSeparator;
  private JTabbedPane tabbedPane;
  JTable behaviorTable;
  JTable originTable;
  JTextField commentField;
  private JTextField defaultRootField;
  private JTextField domainField;
  JTextField oaiCommentField;
  JTextField s3CanonicalIdField;
  private JTextField statusField;

  /**
   * Sends a new distribution from a background thread, so the modal dialog stays responsive, and
   * reports progress in a ProgressDialog.
   */
  final class CreateThread extends Thread {

    private DistributionDialog owner;

    CreateThread() {
      super();
      owner = DistributionDialog.this;
    }

    @Override
    public final void run() {
      ProgressDialog progressDlg = new ProgressDialog(owner,
              Messages.translate("New Distribution"),
              Messages.translate("New"));
      // Details are hidden until an error occurs; they are then shown so the message can be read.
      progressDlg.setDetailsVisible(false, true);
      DialogUtils.centerOnScreen(progressDlg);
      progressDlg.setVisible(true);

      // A null client means no session could be opened. The error is shown and the form stays
      // open.
      CloudFrontClient cloudclient = CloudFrontClient.open(
              account,
              pane);
      if (cloudclient != null) {
        try {
          // Only the config of the form's Distribution is sent. The distribution returned by the
          // service is what the list dialog receives.
          Distribution d = owner.createDistribution(null);
          d = cloudclient.createDistribution(d.config);
          owner.listDialog.addDistribution(d);
          progressDlg.finished(true);

          progressDlg.finish();
          // The form closes only after a successful send.
          owner.dispose();
        } catch (IOException e) {
          // Each failure type is reported the same way: the message is appended, progress is
          // marked finished and details are shown, leaving the form open for another try.
          progressDlg.appendLine(Messages.translate("Error") + ": " + e.getMessage());
          progressDlg.finished(true);
          progressDlg.setDetailsVisible(true, true);
        } catch (ServiceException e) {
          progressDlg.appendLine(Messages.translate("Error") + ": " + e.getMessage());
          progressDlg.finished(true);
          progressDlg.setDetailsVisible(true, true);
        } catch (RuntimeException e) {
          progressDlg.appendLine(Messages.translate("Error") + ": " + e.getMessage());
          progressDlg.finished(true);
          progressDlg.setDetailsVisible(true, true);
        } finally {
          // Runs on success and on failure: the callback is cleared and the client closed.
          cloudclient.setCallback(null);
          cloudclient.close();
        }
      } else {
        progressDlg.appendLine(Messages.translate("Error") + " " + Messages.translate("Failed to create connection session"));
        progressDlg.finished(true);
        progressDlg.setDetailsVisible(true, true);
      }
    }
  }

  /**
   * Fetches the live config of the distribution being edited and the account's origin access
   * identities, then loads both into the form. The constructor starts it in update mode.
   */
  final class GetConfigThread extends Thread {

    private DistributionDialog owner;

    GetConfigThread() {
      super();
      owner = DistributionDialog.this;
    }

    @Override
    public final void run() {
      ProgressDialog progressDlg = new ProgressDialog(
              owner,
              Messages.translate("Get distribution config"),
              Messages.translate("Get distribution config"));
      progressDlg.setDetailsVisible(false, true);
      DialogUtils.centerOnScreen(progressDlg);
      progressDlg.setVisible(true);

      CloudFrontClient cloudclient = CloudFrontClient.open(
              account,
              pane);
      // A distribution is needed as well; without one, the same connection error is shown.
      if (cloudclient != null && owner.distribution != null) {
        try {
          DistributionConfig config = cloudclient.getDistributionConfig(
                  owner.streamingRadio.isSelected(),
                  owner.distribution.id);
          // A null config skips both the identity listing and loadDistribution, but the progress
          // still ends normally.
          if (config != null) {
            progressDlg.setTitle(Messages.translate("Retrieve Origin Access Identity List"));
            CloudFrontService service = cloudclient.getCloudFrontService();
            if (service != null) {
              // The fetched list replaces accessIdentities. Each identity with an id is offered in
              // the combo and cached.
              owner.accessIdentities = service.listAccessIdentities();
              if (owner.accessIdentities != null && owner.accessIdentities.size() > 0) {
                for (int i = 0; i < owner.accessIdentities.size(); i++) {
                  AccessIdentity oa = owner.accessIdentities.get(i);
                  String id = oa.id;
                  if (id != null) {
                    // identities are kept under their full CloudFront path
                    if (!id.startsWith("origin-access-identity/cloudfront/")) {
                      id = "origin-access-identity/cloudfront/" + id;
                    }
                    owner.oaiComboBox.addItem(id);
                    CacheMeta cacheMeta = owner.account.getCacheMeta();
                    cacheMeta.originAccessIdentities.put(id, oa);
                  }
                }
              }
            }
            // Must come before loadDistribution, which reads CNAMEs, enabled and comment from
            // distribution.config.
            owner.distribution.config = config;
            owner.loadDistribution(config);
          }
          progressDlg.finished(true);
          progressDlg.finish();
          // On success, the progress dialog is also disposed.
          progressDlg.dispose();
        } catch (Exception e) {
          progressDlg.appendLine(Messages.translate("Error") + " " + e.getMessage());
          progressDlg.finished(true);
          progressDlg.setDetailsVisible(true, true);
        } finally {
          cloudclient.setCallback(null);
          cloudclient.close();
        }
      } else {
        progressDlg.appendLine(Messages.translate("Error") + " " + Messages.translate("Failed to create connection session"));
        progressDlg.finished(true);
        progressDlg.setDetailsVisible(true, true);
      }
    }
  }

  /**
   * Sends the edited config under the existing distribution id. On success, it replaces the old
   * entry in the list dialog with the new one and closes the form.
   */
  final class UpdateThread extends Thread {

    private DistributionDialog owner;

    UpdateThread() {
      super();
      owner = DistributionDialog.this;
    }

    @Override
    public final void run() {
      ProgressDialog progressDlg = new ProgressDialog(owner,
              Messages.translate("Update Distribution"),
              Messages.translate("Update"));
      progressDlg.setDetailsVisible(false, true);
      DialogUtils.centerOnScreen(progressDlg);
      progressDlg.setVisible(true);

      CloudFrontClient cloudclient = CloudFrontClient.open(
              account,
              pane);
      if (cloudclient != null) {
        try {
          // createDistribution keeps the original id and callerReference, so the update targets
          // the same distribution.
          Distribution d = owner.createDistribution(owner.distribution.id);
          cloudclient.updateDistribution(d.id, d.config);
          // The list dialog receives the locally built Distribution, with inProgress status and
          // the current time.
          owner.listDialog.updateDistribution(owner.distribution, d);
          progressDlg.finished(true);
          progressDlg.finish();
          owner.dispose();
        } catch (IOException e) {
          progressDlg.appendLine(Messages.translate("Error") + ": " + e.getMessage());
          progressDlg.finished(true);
          progressDlg.setDetailsVisible(true, true);
        } catch (ServiceException e) {
          progressDlg.appendLine(Messages.translate("Error") + ": " + e.getMessage());
          progressDlg.finished(true);
          progressDlg.setDetailsVisible(true, true);
        } catch (RuntimeException e) {
          progressDlg.appendLine(Messages.translate("Error") + ": " + e.getMessage());
          progressDlg.finished(true);
          progressDlg.setDetailsVisible(true, true);
        } finally {
          cloudclient.setCallback(null);
          cloudclient.close();
        }
      } else {
        progressDlg.appendLine(Messages.translate("Error") + " " + Messages.translate("Failed to create connection session"));
        progressDlg.finished(true);
        progressDlg.setDetailsVisible(true, true);
      }
    }
  }

  /**
   * Gives the private tab an identity when the private box is ticked: it creates one if none is
   * known, otherwise it selects the S3 origin's current identity.
   */
  final class ListIdentitiesThread extends Thread {

    private DistributionDialog owner;

    ListIdentitiesThread() {
      super();
      owner = DistributionDialog.this;
    }

    @Override
    public final void run() {
      ProgressDialog progressDlg = new ProgressDialog(
              owner,
              Messages.translate("List"),
              Messages.translate("List Origin Access Identity"));
      progressDlg.setDetailsVisible(false, true);
      DialogUtils.centerOnScreen(progressDlg);
      progressDlg.setVisible(true);

      CloudFrontClient cloudclient = CloudFrontClient.open(
              account,
              pane);
      // The cache is read before the client check, so account must be non-null even when no
      // session opens.
      CacheMeta cacheMeta = account.getCacheMeta();
      if (cloudclient != null) {
        try {
          CloudFrontService service = cloudclient.getCloudFrontService();
          if (service != null) {
            if (owner.accessIdentities == null || owner.accessIdentities.size() <= 0) {
              // no identity known yet: create one for the bucket
              String comment = "Automatically generated by SampleApp for bucket " + owner.bucketName;
              AccessIdentity oa = service.createOriginAccessIdentity(null, comment);
              // The new identity is cached under its full path, offered in the combo, shown in the
              // fields, set on the S3 origin and appended to accessIdentities. Ticking the box
              // again then takes the other branch instead of creating a second identity.
              if (oa != null) {
                String id = oa.id;
                if (id != null && !id.startsWith("origin-access-identity/cloudfront/")) {
                  id = "origin-access-identity/cloudfront/" + id;
                }
                cacheMeta.originAccessIdentities.put(id, oa);
                owner.oaiComboBox.addItem(id);
                owner.s3CanonicalIdField.setText(oa.canonicalUserId);
                owner.oaiCommentField.setText(comment);
                S3Origin s3Origin = owner.originsModel.getS3Origin();
                if (s3Origin != null) {
                  s3Origin.setOriginAccessIdentity(id);
                }
                // accessIdentities is created here on demand when the first identity is made.
                if (owner.accessIdentities == null) {
                  owner.accessIdentities = new ArrayList<AccessIdentity>();
                }
                owner.accessIdentities.add(oa);
              }
            } else {
              // With identities known, the S3 origin's current identity is selected and its cached
              // details are shown. An origin without one leaves the tab unchanged.
              S3Origin s3Origin = owner.originsModel.getS3Origin();
              if (s3Origin != null && s3Origin.originAccessIdentity != null) {
                if (owner.oaiComboBox.getItemCount() == 0) {
                  owner.oaiComboBox.addItem(s3Origin.originAccessIdentity);
                }
                owner.oaiComboBox.setSelectedItem(s3Origin.originAccessIdentity);
                AccessIdentity oa = (AccessIdentity) cacheMeta.originAccessIdentities.get(s3Origin.originAccessIdentity);
                if (oa != null) {
                  owner.s3CanonicalIdField.setText(oa.canonicalUserId);
                  owner.oaiCommentField.setText(oa.comment);
                }
              }
            }
            progressDlg.finished(true);
            progressDlg.finish();
          } else {
            progressDlg.appendLine(Messages.translate("Error") + ": " + "Failed to create the Cloud Front Service");
            progressDlg.finished(true);
            progressDlg.setDetailsVisible(true, true);
          }
        } catch (IOException e) {
          progressDlg.appendLine(Messages.translate("Error") + ": " + e.getMessage());
          progressDlg.finished(true);
          progressDlg.setDetailsVisible(true, true);
        } catch (ServiceException e) {
          progressDlg.appendLine(Messages.translate("Error") + ": " + e.getMessage());
          progressDlg.finished(true);
          progressDlg.setDetailsVisible(true, true);
        } catch (ConfigException e) {
          progressDlg.appendLine(Messages.translate("Error") + ": " + e.getMessage());
          progressDlg.finished(true);
          progressDlg.setDetailsVisible(true, true);
        } finally {
          cloudclient.setCallback(null);
          cloudclient.close();
        }
      } else {
        progressDlg.appendLine(Messages.translate("Error") + " " + Messages.translate("Failed to create connection session"));
        progressDlg.finished(true);
        progressDlg.setDetailsVisible(true, true);
      }
    }
  }
}
