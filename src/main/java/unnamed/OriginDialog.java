/*
 * Builds a modal form that creates or edits one CloudFront origin: either an S3 origin, which has
 * a bucket and an optional origin access identity, or a custom origin, which has a domain name, a
 * protocol policy and two ports. The constructor builds the controls, fills the bucket and
 * identity combos, and copies any passed origin into the controls. It then calls updateVisibility,
 * which shows only the chosen type's controls and regenerates the origin id. Choosing an identity
 * either reads it from identitiesById or starts a worker thread that creates or fetches it and
 * passes the result back to the event thread. save() checks the form, stores the outcome in origin
 * and confirmed, and disposes the dialog.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

public final class OriginDialog extends JDialog
{
  /**
   * Set to true only by save(), in the same step that stores a valid origin before dispose. Cancel
   * and the window's close box leave it false.
   */
  boolean confirmed = false;
  /**
   * Holds the origin being edited, or null for a new one, until save() replaces it with the origin
   * built from the form.
   */
  Origin origin = null;
  private String[] bucketNames;
  String bucketName;
  /**
   * Profile the worker threads use to open a CloudFrontClient, and whose getMeta() cache receives
   * every identity they create or fetch.
   */
  RemoteFile profile;
  Callback callback;
  /**
   * May be null. The create-identity path allocates a list before appending to it.
   */
  List<AccessIdentity> accessIdentities;
  /**
   * Keyed by the full "origin-access-identity/cloudfront/"-prefixed id, which is the same string
   * shown in identityCombo. An entry whose comment is non-null lets a selection be shown without
   * any network call.
   */
  HashMap<String, AccessIdentity> identitiesById = new HashMap<String, AccessIdentity>();

  public OriginDialog(final JDialog owner, Origin origin, String[] bucketNames, String bucketName, RemoteFile profile, FilePane callback, List<AccessIdentity> accessIdentities)
  {
    // The true argument makes the dialog modal, so when a caller calls setVisible(true), that call
    // blocks until save() or Cancel disposes the dialog.
    super(owner, Messages.translate("Origin"), true);
    this.origin = origin;
    this.bucketNames = bucketNames;
    this.bucketName = bucketName;
    this.profile = profile;
    this.callback = callback;
    this.accessIdentities = accessIdentities;
    // The anonymous listeners and runnables reach the dialog through self, because inside them
    // this refers to the anonymous object.
    OriginDialog self = this;

    originTypeGroup = new ButtonGroup();
    protocolGroup = new ButtonGroup();
    mainPanel = new JPanel();
    headerPanel = new JPanel();
    originTitleLabel = new JLabel();
    descriptionArea = new DescriptionArea();
    separator = new JSeparator();
    originPanel = new JPanel();
    s3OriginRadio = new JRadioButton();
    customOriginRadio = new JRadioButton();
    originTypeLabel = new JLabel();
    domainNameLabel = new JLabel();
    domainNameField = new JTextField();
    bucketCombo = new JComboBox();
    originIdLabel = new JLabel();
    originIdField = new JTextField();
    protocolPolicyLabel = new JLabel();
    httpOnlyRadio = new JRadioButton();
    matchViewerRadio = new JRadioButton();
    httpPortLabel = new JLabel();
    httpsPortLabel = new JLabel();
    httpPortSpinner = new JSpinner();
    httpsPortSpinner = new JSpinner();
    identityPanel = new JPanel();
    originAccessIdentityLabel = new JLabel();
    identityCombo = new JComboBox();
    commentField = new JTextField();
    canonicalUserIdLabel = new JLabel();
    canonicalUserIdField = new JTextField();
    commentLabel = new JLabel();
    buttonPanel = new JPanel();
    okButton = new JButton();
    cancelButton = new JButton();
    helpButton = new JButton();

    // Closing the window disposes the dialog without calling save(), so confirmed stays false.
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

    mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    mainPanel.setLayout(new BorderLayout());

    headerPanel.setLayout(new BorderLayout());

    originTitleLabel.setFont(new Font("Lucida Grande", Font.BOLD, 13));
    // Most captions come from this bundle. getString throws MissingResourceException if a key is
    // absent, which would abort the constructor.
    ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
    originTitleLabel.setText(bundle.getString("Origin"));
    headerPanel.add(originTitleLabel, BorderLayout.NORTH);

    descriptionArea.setColumns(20);
    descriptionArea.setRows(5);
    descriptionArea.setText(bundle.getString("Origin_ID_is_a_string_that_uniquely_distinguishes_this_origin"));
    headerPanel.add(descriptionArea, BorderLayout.CENTER);
    headerPanel.add(separator, BorderLayout.SOUTH);

    mainPanel.add(headerPanel, BorderLayout.NORTH);

    originPanel.setLayout(new GridBagLayout());

    originTypeGroup.add(s3OriginRadio);
    // The S3 type is the default, so a new origin starts with the bucket controls shown and an id
    // beginning with "S3-".
    s3OriginRadio.setSelected(true);
    s3OriginRadio.setText(bundle.getString("S3_Origin"));
    s3OriginRadio.addActionListener(new ActionListener()
    {
      public final void actionPerformed(ActionEvent evt)
      {
        self.updateVisibility();
      }
    });
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    originPanel.add(s3OriginRadio, gridBagConstraints);

    originTypeGroup.add(customOriginRadio);
    customOriginRadio.setText(bundle.getString("Custom_Origin"));
    customOriginRadio.addActionListener(new java.awt.event.ActionListener()
    {
      public final void actionPerformed(java.awt.event.ActionEvent evt)
      {
        self.updateVisibility();
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    originPanel.add(customOriginRadio, gridBagConstraints);

    originTypeLabel.setText(bundle.getString("Origin_Type"));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    originPanel.add(originTypeLabel, gridBagConstraints);

    domainNameLabel.setText(bundle.getString("Domain_Name"));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    originPanel.add(domainNameLabel, gridBagConstraints);

    domainNameField.setText("www.example.com");
    domainNameField.setMaximumSize(new Dimension(400, 28));
    domainNameField.setPreferredSize(new Dimension(400, 28));
    // On focus loss the id is rebuilt once more from the final domain text, in case the key
    // listener missed a change such as a paste by mouse.
    domainNameField.addFocusListener(new FocusAdapter()
    {
      public final void focusLost(FocusEvent evt)
      {
        self.refreshCustomOriginId();
      }
    });
    // Each released key rewrites originIdField from the domain text, so any hand edit to the id is
    // lost on the next keystroke here.
    domainNameField.addKeyListener(new KeyAdapter()
    {
      public final void keyReleased(KeyEvent evt)
      {
        self.updateCustomOriginId();
      }
    });
    // The domain field and bucketCombo share grid cell (1,1) with the same span; updateVisibility
    // makes only one of them visible at a time.
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    originPanel.add(domainNameField, gridBagConstraints);

    bucketCombo.setMaximumSize(new Dimension(400, 27));
    bucketCombo.setPreferredSize(new Dimension(400, 27));
    // Any change of bucket selection regenerates the S3 origin id. This includes the selections
    // made while the constructor adds and selects bucket entries.
    bucketCombo.addActionListener(new java.awt.event.ActionListener()
    {
      public final void actionPerformed(java.awt.event.ActionEvent evt)
      {
        self.updateOriginIdFromBucket();
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    originPanel.add(bucketCombo, gridBagConstraints);

    originIdLabel.setText(bundle.getString("Origin_ID"));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    originPanel.add(originIdLabel, gridBagConstraints);

    // The maximum width is smaller than the preferred width; the HORIZONTAL fill below still
    // stretches the field to the column width.
    originIdField.setMaximumSize(new Dimension(300, 28));
    originIdField.setPreferredSize(new Dimension(400, 28));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    originPanel.add(originIdField, gridBagConstraints);

    protocolPolicyLabel.setText(bundle.getString("Origin_Protocol_Policy"));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    // Rows 3 to 5 are unused apart from the identity panel at row 3; GridBagLayout gives an empty
    // row no height, so the protocol rows follow directly.
    gridBagConstraints.gridy = 6;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    originPanel.add(protocolPolicyLabel, gridBagConstraints);

    protocolGroup.add(httpOnlyRadio);
    httpOnlyRadio.setText(bundle.getString("HTTP_only"));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 6;
    originPanel.add(httpOnlyRadio, gridBagConstraints);

    protocolGroup.add(matchViewerRadio);
    // Match viewer is the default policy. An edited custom origin whose policy matches neither
    // constant keeps this selection.
    matchViewerRadio.setSelected(true);
    matchViewerRadio.setText(bundle.getString("Match_viewer"));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 6;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    originPanel.add(matchViewerRadio, gridBagConstraints);

    httpPortLabel.setText(bundle.getString("HTTP_port"));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 7;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    originPanel.add(httpPortLabel, gridBagConstraints);

    httpsPortLabel.setText(bundle.getString("HTTPS_port"));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 8;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    originPanel.add(httpsPortLabel, gridBagConstraints);

    // Integer model with an initial value of 80, a minimum of 1, no maximum (null), and a step of
    // 1. Its values are Integers, which save() relies on when it casts them.
    httpPortSpinner.setModel(new SpinnerNumberModel(80, 1, null, 1));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 7;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    originPanel.add(httpPortSpinner, gridBagConstraints);

    // Same kind of model for HTTPS, with an initial value of 443 and a minimum of 1.
    httpsPortSpinner.setModel(new SpinnerNumberModel(443, 1, null, 1));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 8;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    originPanel.add(httpsPortSpinner, gridBagConstraints);

    identityPanel.setBorder(BorderFactory.createTitledBorder(Messages.translate("Private Distribution") + " - " + Messages.translate("Origin Access Identity")));
    identityPanel.setLayout(new GridBagLayout());

    originAccessIdentityLabel.setText(bundle.getString("Origin_Access_Identity"));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    identityPanel.add(originAccessIdentityLabel, gridBagConstraints);

    identityCombo.setMaximumSize(new Dimension(400, 27));
    identityCombo.setPreferredSize(new Dimension(400, 27));
    // Fires on every selection change, including the ones the constructor makes. An empty entry
    // does nothing, the "<...>" entry creates a new identity, and any other entry loads the
    // identity's details.
    identityCombo.addActionListener(new ActionListener()
    {
      public final void actionPerformed(ActionEvent evt)
      {
        // The blank first entry means "no identity". It must not trigger a lookup, and save()
        // treats it as no identity too.
        if (self.identityCombo.getSelectedItem() == null || self.identityCombo.getSelectedItem().toString().trim().equals(""))
        {
          return;
        }

        String id = self.identityCombo.getSelectedItem().toString().trim();
        // Only the create entry added in the constructor is wrapped in angle brackets. Real
        // entries always start with the "origin-access-identity/cloudfront/" prefix.
        if (id.startsWith("<"))
        {
          // Create new identity
          new Thread(new Runnable()
          {
            public final void run()
            {
              // The progress dialog is owned by the dialog passed through init(self), and it
              // reports either the error or completion for this request.
              ProgressDialog dlg = new ProgressDialog(owner, Messages.translate("Create Origin Access Identity for Private Distribution"), Messages.translate("Create Origin Access Identity for Private Distribution"));
              dlg.setDetailsVisible(false, true);
              DialogUtils.centerOnScreen(dlg);
              dlg.setVisible(true);
              // open may return null, and the code checks for that before the try block, whose
              // finally would otherwise call methods on a null client.
              CloudFrontClient client = CloudFrontClient.open(self.profile, self.callback);
              CacheMeta cache = self.profile.getMeta();

              if (client == null)
              {
                dlg.appendLine(Messages.translate("Error") + ": " + Messages.translate("Failed to create connection session"));
                dlg.finished(true);
                dlg.setDetailsVisible(true, true);
                return;
              }
              try
              {
                CloudFrontService srv = client.getCloudFrontService();
                if (srv == null)
                {
                  dlg.appendLine(Messages.translate("Error") + ": Failed to initialize the Cloud Front Service");
                  dlg.finished(true);
                  dlg.setDetailsVisible(true, true);
                  return;
                }

                // The comment is stored on the new identity, and below it is copied into
                // ai.comment so that later selections of this identity find a non-null comment in
                // identitiesById.
                String comment = "Automatically generated by SampleApp for bucket " + self.bucketCombo.getSelectedItem();
                AccessIdentity ai = srv.createOriginAccessIdentity(null, comment);
                if (ai != null)
                {
                  String id = ai.id;
                  if (id == null)
                  {
                    return;
                  }
                  // Normalizes the returned id to the combo's key form. For example, "ABC123"
                  // becomes "origin-access-identity/cloudfront/ABC123", while an id that already
                  // has the prefix stays unchanged.
                  if (!id.startsWith("origin-access-identity/cloudfront/"))
                  {
                    id = "origin-access-identity/cloudfront/" + id;
                  }
                  ai.comment = comment;
                  final String key = id;
                  // The map, the list and the fields are the event thread's, which reads them.
                  SwingUtilities.invokeLater(new Runnable()
                  {
                    public void run()
                    {
                      cache.originAccessIdentities.put(key, ai);
                      self.identitiesById.put(key, ai);
                      // accessIdentities can arrive as null from the caller, so the first created
                      // identity allocates the list.
                      if (self.accessIdentities == null)
                      {
                        self.accessIdentities = new ArrayList<AccessIdentity>();
                      }
                      self.accessIdentities.add(ai);
                      // Adding the key and then selecting it fires the combo listener again. That
                      // second pass finds ai in identitiesById with a comment and only refreshes
                      // the two text fields.
                      self.identityCombo.addItem(key);
                      self.identityCombo.setSelectedItem(key);
                      self.commentField.setText(ai.comment);
                      self.canonicalUserIdField.setText(ai.canonicalUserId);
                    }
                  });
                }
                dlg.finished(true);
                dlg.finish();
              }
              catch (IOException e)
              {
                // Each failure path reports its message and opens the details section. The combo
                // keeps the "<...>" entry selected, so choosing it again retries the request.
                dlg.appendLine(Messages.translate("Error") + ": " + e.getMessage());
                dlg.finished(true);
                dlg.setDetailsVisible(true, true);
              }
              catch (ServiceException e)
              {
                dlg.appendLine(Messages.translate("Error") + ": " + e.getMessage());
                dlg.finished(true);
                dlg.setDetailsVisible(true, true);
              }
              catch (ConfigException e)
              {
                dlg.appendLine(Messages.translate("Error") + ": " + e.getMessage());
                dlg.finished(true);
                dlg.setDetailsVisible(true, true);
              }
              finally
              {
                // Runs on every exit once client is non-null, including the early returns in the try
                // block. The callback is detached before shutdown.
                client.setCallback(null);
                client.shutdown();
              }
            }
            private javax.swing.JDialog owner;
            // An anonymous class cannot take constructor arguments, so init copies the owner into
            // the runnable and returns it, ready to pass to new Thread.
            public final Runnable init(javax.swing.JDialog owner)
            {
              this.owner = owner; return this;
            }
          }.init(self)).start();
        }
        else
        {
          // A cached identity that has a comment is shown straight away. A missing entry, or one
          // whose comment is null, such as an identity from the caller's list, is fetched from the
          // service.
          AccessIdentity ai = self.identitiesById.get(id);
          if (ai != null && ai.comment != null)
          {
            self.commentField.setText(ai.comment);
            self.canonicalUserIdField.setText(ai.canonicalUserId);
            return;
          }

          // Copies into final locals so the anonymous runnable can pass them to its init method.
          final JDialog owner = self;
          final String bucketName = self.bucketName;
          new Thread(new Runnable()
          {
            public final void run()
            {
              ProgressDialog dlg = new ProgressDialog(owner, Messages.translate("Create Origin Access Identity for Private Distribution"), Messages.translate("Create Origin Access Identity for Private Distribution"));
              dlg.setDetailsVisible(false, true);
              DialogUtils.centerOnScreen(dlg);
              dlg.setVisible(true);
              CloudFrontClient client = CloudFrontClient.open(self.profile, self.callback);
              CacheMeta cache = self.profile.getMeta();

              if (client == null)
              {
                dlg.appendLine(Messages.translate("Error") + ": " + Messages.translate("Failed to create connection session"));
                dlg.finished(true);
                dlg.setDetailsVisible(true, true);
                return;
              }
              try
              {
                CloudFrontService srv = client.getCloudFrontService();
                if (srv == null)
                {
                  dlg.appendLine(Messages.translate("Error") + ": Failed to create the Cloud Front Service");
                  dlg.finished(true);
                  dlg.setDetailsVisible(true, true);
                  return;
                }

                // The lookup uses the combo text, which is the full prefixed id, and not the bare
                // id.
                AccessIdentity ai = srv.getOriginAccessIdentity(id);

                if (ai != null)
                {
                  String id = ai.id;
                  if (id == null)
                  {
                    return;
                  }
                  // Normalizes the id with the same prefix rule used for the combo entries, so the
                  // cached key matches the selected item.
                  if (!id.startsWith("origin-access-identity/cloudfront/"))
                  {
                    id = "origin-access-identity/cloudfront/" + id;
                  }
                  final String key = id;
                  SwingUtilities.invokeLater(new Runnable()
                  {
                    public void run()
                    {
                      // Stores the fetched identity in the profile cache and in identitiesById.
                      // Because it now has its comment, selecting it again returns early at the
                      // cached branch.
                      cache.originAccessIdentities.put(key, ai);
                      self.identitiesById.put(key, ai);
                      self.commentField.setText(ai.comment);
                      self.canonicalUserIdField.setText(ai.canonicalUserId);
                    }
                  });
                }
                dlg.finished(true);
                dlg.finish();
              }
              catch (IOException e)
              {
                dlg.appendLine(Messages.translate("Error") + ": " + e.getMessage());
                dlg.finished(true);
                dlg.setDetailsVisible(true, true);
              }
              catch (ServiceException e)
              {
                dlg.appendLine(Messages.translate("Error") + ": " + e.getMessage());
                dlg.finished(true);
                dlg.setDetailsVisible(true, true);
              }
              catch (ConfigException e)
              {
                dlg.appendLine(Messages.translate("Error") + ": " + e.getMessage());
                dlg.finished(true);
                dlg.setDetailsVisible(true, true);
              }
              finally
              {
                // As in the create path, this finally block runs for the early returns in the try
                // as well as for the caught exceptions, detaching the callback before the client
                // shuts down.
                client.setCallback(null);
                client.shutdown();
              }
            }
            private String bucketName;
            private javax.swing.JDialog owner;
            public final Runnable init(javax.swing.JDialog owner, String bucketName)
            {
              this.owner = owner; this.bucketName = bucketName; return this;
            }
          }.init(owner, bucketName)).start();
        }
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    identityPanel.add(identityCombo, gridBagConstraints);

    // Read-only: only the identity lookups above write the comment and canonical user id.
    commentField.setEditable(false);
    commentField.setPreferredSize(new java.awt.Dimension(400, 28));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    identityPanel.add(commentField, gridBagConstraints);

    canonicalUserIdLabel.setText(bundle.getString("S3_Canonical_User_ID"));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    identityPanel.add(canonicalUserIdLabel, gridBagConstraints);

    canonicalUserIdField.setEditable(false);
    canonicalUserIdField.setPreferredSize(new java.awt.Dimension(400, 28));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    identityPanel.add(canonicalUserIdField, gridBagConstraints);

    commentLabel.setText(bundle.getString("Comment"));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    identityPanel.add(commentLabel, gridBagConstraints);

    // The identity panel sits at row 3 and spans all three columns of originPanel.
    // updateVisibility hides it for custom origins.
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.gridwidth = 3;
    originPanel.add(identityPanel, gridBagConstraints);

    mainPanel.add(originPanel, BorderLayout.CENTER);

    getContentPane().add(mainPanel, BorderLayout.CENTER);

    okButton.setText(bundle.getString("ok"));
    // save() closes the dialog only when the form passes its checks; otherwise the dialog stays
    // open with the bad field highlighted.
    okButton.addActionListener(new java.awt.event.ActionListener()
    {
      public final void actionPerformed(java.awt.event.ActionEvent evt)
      {
        self.save();
      }
    });
    buttonPanel.add(okButton);

    cancelButton.setText(bundle.getString("cancel"));
    cancelButton.addActionListener(new java.awt.event.ActionListener()
    {
      public final void actionPerformed(java.awt.event.ActionEvent evt)
      {
        self.dispose();
      }
    });
    buttonPanel.add(cancelButton);

    helpButton.setText(bundle.getString("help"));
    helpButton.addActionListener(new java.awt.event.ActionListener()
    {
      public final void actionPerformed(java.awt.event.ActionEvent evt)
      {
        self.openHelp();
      }
    });
    buttonPanel.add(helpButton);

    getContentPane().add(buttonPanel, BorderLayout.SOUTH);

    pack();

    // Each formatted bucket name is added to the combo. The first addItem selects its entry and
    // fires the bucket listener, which rewrites the origin id.
    String[] names = NameFormat.format(bucketNames);
    for (int i = 0; i < names.length; i++)
    {
      bucketCombo.addItem(names[i]);
    }
    if (bucketName != null)
    {
      // setSelectedItem on a non-editable combo changes nothing unless an entry equals this
      // suffixed name, so an unmatched name leaves the first bucket selected.
      bucketCombo.setSelectedItem(bucketName + ".s3.amazonaws.com");
    }
    // The blank entry goes in first, so the combo's automatic selection of its first item is blank
    // and the listener returns without starting a lookup.
    identityCombo.addItem("");
    identityCombo.addItem("<" + Messages.translate("Create_Origin_Access_Identity_for_Private_Distribution") + ">");
    // Known access identities are added to identityCombo, for a new origin as for an edited one.
    {
      // A null or empty list adds nothing. Identities with a null id are skipped, and the others
      // are indexed by their prefixed id in both the map and the combo.
      if (accessIdentities != null && this.accessIdentities.size() > 0)
      {
        for (int i = 0; i < accessIdentities.size(); i ++)
        {
          AccessIdentity ai = accessIdentities.get(i);
          String id = ai.id;
          if (id != null)
          {
            if (!id.startsWith("origin-access-identity/cloudfront/"))
            {
              id = "origin-access-identity/cloudfront/" + id;
            }
            identitiesById.put(id, ai);
            identityCombo.addItem(id);
          }
        }
      }

      if (origin == null)
      {
        // New origin
        originIdField.setText(OriginDialog.defaultOriginId(s3OriginRadio.isSelected(), this.bucketName));
      }
      else if (origin instanceof S3Origin)
      {
        // Edit S3 origin
        S3Origin s3Origin = (S3Origin)origin;
        // Selecting the stored domain name also fires the bucket listener, which overwrites
        // originIdField; the next line then restores the stored id.
        bucketCombo.setSelectedItem(s3Origin.domainName);
        originIdField.setText(s3Origin.id);
        String identityId = s3Origin.originAccessIdentity;
        if (identityId != null)
        {
          // Stored identities may lack the prefix. Adding it lets them match the combo entries
          // built above, and the selection then fires the identity lookup.
          if (!identityId.startsWith("origin-access-identity/cloudfront/"))
          {
            identityId = "origin-access-identity/cloudfront/" + identityId;
          }
          identityCombo.setSelectedItem(identityId);
        }
        s3OriginRadio.setSelected(true);
      }
      else if (origin instanceof CustomOrigin)
      {
        // Edit custom origin
        CustomOrigin co = (CustomOrigin)origin;
        domainNameField.setText(co.domainName);
        originIdField.setText(co.id);
        // Uses equals on protocolPolicy, so a custom origin with a null policy throws a
        // NullPointerException here.
        if (co.protocolPolicy.equals(CustomOrigin.OriginProtocolPolicy.HTTP_ONLY))
        {
          httpOnlyRadio.setSelected(true);
        }
        else if (co.protocolPolicy.equals(CustomOrigin.OriginProtocolPolicy.MATCH_VIEWER))
        {
          matchViewerRadio.setSelected(true);
        }
        httpPortSpinner.setValue(new Integer(co.httpPort));
        httpsPortSpinner.setValue(new Integer(co.httpsPort));
        customOriginRadio.setSelected(true);
      }
    }
    // Shows the controls for the selected origin type and rewrites originIdField from the current
    // bucket or domain; an edited origin keeps its id.
    this.updateVisibility();
    // Restores the stored id after updateVisibility has replaced it with a generated one.
    if (origin != null) originIdField.setText(origin.id);
    DialogUtils.positionRelativeTo(owner, this);
  }

  /**
   * Builds an S3Origin or a CustomOrigin from the controls, depending on the type radio. If the
   * required field is missing, it colours that field with AppContext.warningColor and leaves the
   * dialog open; otherwise it records the origin and disposes the dialog.
   */
  void save()
  {
    Origin origin = null;
    if (this.s3OriginRadio.isSelected())
    {
      // An S3 origin needs a selected bucket. That is null only when bucketCombo has no entries,
      // since the combo selects its first entry on the first add.
      if (this.bucketCombo.getSelectedItem() == null)
      {
        origin = null;
        this.bucketCombo.setBackground(AppContext.warningColor);
      }
      else
      {
        // Resets the combo to a normal field background, which clears the warning colour left by
        // an earlier failed attempt.
        this.bucketCombo.setBackground(this.domainNameField.getBackground());
        S3Origin s3Origin = null;
        if (this.identityCombo.getSelectedItem() != null && !this.identityCombo.getSelectedItem().toString().trim().equals(""))
        {
          // Adds the same prefix as the constructor, so a typed or cached bare id such as "ABC123"
          // is saved as "origin-access-identity/cloudfront/ABC123".
          String identityId = this.identityCombo.getSelectedItem().toString().trim();
          if (!identityId.startsWith("origin-access-identity/cloudfront/"))
          {
            identityId = "origin-access-identity/cloudfront/" + identityId;
          }
          s3Origin = new S3Origin(this.originIdField.getText().trim(), this.bucketCombo.getSelectedItem().toString(), identityId);
        }
        else
        {
          s3Origin = new S3Origin(this.originIdField.getText().trim(), this.bucketCombo.getSelectedItem().toString(), null);
        }
        origin = s3Origin;
      }
    }
    else
    {
      // A domain made only of spaces counts as empty. A non-blank domain is stored untrimmed,
      // while the origin id is trimmed.
      if (this.domainNameField.getText().trim().equals(""))
      {
        origin = null;
        this.domainNameField.setBackground(AppContext.warningColor);
      }
      else
      {
        // Resets the field to the spinner's background, clearing any earlier warning colour.
        this.domainNameField.setBackground(this.httpPortSpinner.getBackground());
        origin = new CustomOrigin(
          this.originIdField.getText().trim(),
          this.domainNameField.getText(),
          this.httpOnlyRadio.isSelected() ? CustomOrigin.OriginProtocolPolicy.HTTP_ONLY: CustomOrigin.OriginProtocolPolicy.MATCH_VIEWER,
          (Integer)this.httpPortSpinner.getValue(),
          (Integer)this.httpsPortSpinner.getValue());
      }
    }

    // When a check fails, origin stays null, so this.origin and confirmed keep their old values
    // and the dialog stays open.
    if (origin != null)
    {
      this.origin = origin;
      this.confirmed = true;
      this.dispose();
    }
  }

  /**
   * Toggles each control by the S3 radio: the bucket combo and identity controls show for S3, and
   * the domain field, protocol radios and port spinners show for a custom origin. It finishes by
   * regenerating the origin id for the visible type, which discards any manual edit.
   */
  void updateVisibility()
  {
    this.bucketCombo.setVisible(this.s3OriginRadio.isSelected());
    this.domainNameField.setVisible(!this.s3OriginRadio.isSelected());

    this.identityPanel.setVisible(this.s3OriginRadio.isSelected());
    originAccessIdentityLabel.setVisible(this.s3OriginRadio.isSelected());
    identityCombo.setVisible(this.s3OriginRadio.isSelected());
    commentLabel.setVisible(this.s3OriginRadio.isSelected());
    commentField.setVisible(this.s3OriginRadio.isSelected());
    canonicalUserIdLabel.setVisible(this.s3OriginRadio.isSelected());
    canonicalUserIdField.setVisible(this.s3OriginRadio.isSelected());

    protocolPolicyLabel.setVisible(!this.s3OriginRadio.isSelected());
    httpOnlyRadio.setVisible(!this.s3OriginRadio.isSelected());
    matchViewerRadio.setVisible(!this.s3OriginRadio.isSelected());
    httpPortLabel.setVisible(!this.s3OriginRadio.isSelected());
    httpPortSpinner.setVisible(!this.s3OriginRadio.isSelected());
    httpsPortLabel.setVisible(!this.s3OriginRadio.isSelected());
    httpsPortSpinner.setVisible(!this.s3OriginRadio.isSelected());

    if (this.s3OriginRadio.isSelected())
    {
      this.updateOriginIdFromBucket();
    }
    else
    {
      this.updateCustomOriginId();
    }
  }

  /**
   * Opens a fixed help page in the system browser through Browser.openUrl; it does not use any
   * dialog state.
   */
  static void openHelp()
  {
    Browser.openUrl("http://blog.example/2013/06/how-to-manage-cloudfront-distribution.html");
  }

  /**
   * Produces "S3-" plus the selected combo text, e.g. "S3-photos", or "S3-Origin" when no bucket
   * is selected.
   */
  void updateOriginIdFromBucket()
  {
    Object bucket = bucketCombo.getSelectedItem();
    originIdField.setText(defaultOriginId(true, bucket == null ? null : bucket.toString()));
  }

  /**
   * The id is "Custom-" plus the raw domain text, which is not trimmed. For example,
   * "cdn.example.org" gives "Custom-cdn.example.org", and an empty field gives just "Custom-".
   */
  void updateCustomOriginId()
  {
    originIdField.setText("Custom-" + domainNameField.getText());
  }

  /**
   * Gives the same result as updateCustomOriginId; the focus-lost listener calls it.
   */
  void refreshCustomOriginId()
  {
    originIdField.setText("Custom-" + domainNameField.getText());
  }

  /**
   * Returns "S3-" or "Custom-" followed by the bucket, or followed by "Origin" when bucket is
   * null. For example, (false, "site") gives "Custom-site", and (true, null) gives "S3-Origin".
   */
  public static String defaultOriginId(boolean s3DistType, String bucket)
  {
    String prefix = s3DistType ? "S3-" : "Custom-";
    return prefix + (bucket == null ? "Origin": bucket);
  }

  private ButtonGroup protocolGroup;
  private ButtonGroup originTypeGroup;
  private JButton cancelButton;
  private JButton helpButton;
  private JButton okButton;
  /**
   * These four fields are read and written directly by the anonymous listeners and worker
   * runnables through self.
   */
  JComboBox bucketCombo;
  JComboBox identityCombo;
  private JLabel domainNameLabel;
  private JLabel httpPortLabel;
  private JLabel httpsPortLabel;
  private JLabel originAccessIdentityLabel;
  private JLabel commentLabel;
  private JLabel canonicalUserIdLabel;
  private JLabel originIdLabel;
  private JLabel protocolPolicyLabel;
  private JLabel originTypeLabel;
  private JLabel originTitleLabel;
  private DescriptionArea descriptionArea;
  private JPanel buttonPanel;
  private JPanel mainPanel;
  private JPanel originPanel;
  private JPanel headerPanel;
  private JPanel identityPanel;
  private JRadioButton customOriginRadio;
  private JRadioButton httpOnlyRadio;
  private JRadioButton matchViewerRadio;
  private JRadioButton s3OriginRadio;
  private JSeparator separator;
  private JSpinner httpPortSpinner;
  private JSpinner httpsPortSpinner;
  JTextField commentField;
  JTextField canonicalUserIdField;
  private JTextField domainNameField;
  private JTextField originIdField;

}
