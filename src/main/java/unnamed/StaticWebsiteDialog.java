/*
 * Lets the user turn static website hosting on or off for one bucket and set its index and error
 * documents. The constructor builds the form with hosting shown as off and a provisional endpoint.
 * It then starts a worker thread that opens a CloudFrontClient, reads the bucket's metadata and
 * website configuration, and passes the results to the event thread through invokeLater, where
 * applyConfig selects the matching radio button. OK hands the chosen state to WebsiteConfigSetTask
 * or WebsiteConfigClearTask on a new thread. Those tasks dispose the dialog only when the remote
 * call succeeds, and they read the package-visible callback field.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jclouds.blobstore.domain.StorageMetadata;

public final class StaticWebsiteDialog extends JDialog {

    /**
     * Groups both radio buttons so that selecting one clears the other; disableRadio joins and is
     * selected before enableRadio is added.
     */
    private ButtonGroup websiteModeGroup;

    private JButton cancelButton;

    private JButton okButton;

    private JButton openButton;

    private JLabel endpointLabel;

    private JLabel errorDocLabel;

    private JLabel indexDocLabel;

    private JLabel titleLabel;

    private DescriptionArea descriptionArea;

    private JPanel buttonPanel;

    private JPanel descriptionPanel;

    private JPanel mainPanel;

    private JPanel settingsPanel;

    private JPanel northPanel;

    private JRadioButton disableRadio;

    /**
     * Package-visible; its selection alone decides whether OK sets or clears the configuration,
     * and which text fields are enabled.
     */
    JRadioButton enableRadio;

    private JSeparator separator;

    JTextField endpointField;

    JTextField errorDocField;

    JTextField indexDocField;

	/**
	 * The bucket's name after NameFormat.formatBucket, used in the description and the provisional
	 * endpoint.
	 */
	private String bucketName = "";

	private Frame owner = null;

	RemoteFile bucket = null;
	
	/**
	 * Set from the FilePane argument, and passed to CloudFrontClient.open here and in both config
	 * tasks.
	 */
	Callback callback = null;

	/**
	 * bucket must be non-null, since its name is read during construction. The dialog is not shown
	 * here, and the configuration load starts on its own thread whether or not the caller has made
	 * the dialog visible yet.
	 */
	public StaticWebsiteDialog(Frame parent, FilePane filePane, RemoteFile bucket) {
        super(parent, Messages.translate("Static Website Hosting"), true);
        this.owner = parent;
        this.bucket = bucket;
        this.callback = filePane;
        this.websiteModeGroup = new ButtonGroup();
        this.buttonPanel = new JPanel();
        this.okButton = new JButton();
        this.cancelButton = new JButton();
        this.mainPanel = new JPanel();
        this.settingsPanel = new JPanel();
        this.disableRadio = new JRadioButton();
        this.enableRadio = new JRadioButton();
        this.indexDocLabel = new JLabel();
        this.indexDocField = new JTextField();
        this.errorDocLabel = new JLabel();
        this.errorDocField = new JTextField();
        this.endpointLabel = new JLabel();
        this.endpointField = new JTextField();
        this.openButton = new JButton();
        this.northPanel = new JPanel();
        this.descriptionPanel = new JPanel();
        this.titleLabel = new JLabel();
        this.descriptionArea = new DescriptionArea();
        this.separator = new JSeparator();
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
        this.okButton.setText(bundle.getString("ok"));
        this.okButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
            	StaticWebsiteDialog dlg = StaticWebsiteDialog.this;
            	
            	// Stays null when Disable is selected, and a null config selects the clear task
            	// below. Both document names are taken untrimmed, so an empty field is passed on
            	// as an empty string.
            	WebsiteConfig config = null;
            	if (dlg.enableRadio.isSelected()) {
            		config = new WebsiteConfig(dlg.indexDocField.getText(), dlg.errorDocField.getText());
            	}

        		// The remote call runs off the event thread. The dialog stays open until the task
        		// disposes it on success, so a failed call leaves the form in place for another
        		// try.
        		if (config != null) {
        			new Thread(new WebsiteConfigSetTask(dlg, dlg.bucket, config)).start();
        		} else {
        			new Thread(new WebsiteConfigClearTask(dlg, dlg.bucket)).start();
        		}
            }
        });
        this.buttonPanel.add(this.okButton);
        this.cancelButton.setText(bundle.getString("cancel"));
        this.cancelButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                StaticWebsiteDialog.this.dispose();
            }
        });
        this.buttonPanel.add(this.cancelButton);
        getContentPane().add(this.buttonPanel, BorderLayout.SOUTH);
        this.mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        this.mainPanel.setLayout(new BorderLayout());
        this.settingsPanel.setLayout(new GridBagLayout());
        this.websiteModeGroup.add(this.disableRadio);
        // enableRadio is still unselected at this point, so updateEnabledState disables the three
        // text fields and the form shows hosting as off until a loaded configuration says
        // otherwise.
        this.disableRadio.setSelected(true);
        updateEnabledState();
        this.disableRadio.setText(bundle.getString("Do_not_enable_website_hosting"));
        // Each radio button calls updateEnabledState on a click so the fields follow the chosen
        // mode.
        this.disableRadio.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
            	updateEnabledState();
            }
        });
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        this.settingsPanel.add(this.disableRadio, gridBagConstraints);
        this.websiteModeGroup.add(this.enableRadio);
        this.enableRadio.setText(bundle.getString("Enable_website_hosting"));
        this.enableRadio.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
            	updateEnabledState();
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        this.settingsPanel.add(this.enableRadio, gridBagConstraints);
        this.indexDocLabel.setText(bundle.getString("Index_document"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        this.settingsPanel.add(this.indexDocLabel, gridBagConstraints);
        // Default index document offered before any configuration is loaded; applyConfig
        // overwrites it when hosting is found enabled.
        this.indexDocField.setText("index.html");
        this.indexDocField.setPreferredSize(new Dimension(80, 28));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        this.settingsPanel.add(this.indexDocField, gridBagConstraints);
        this.errorDocLabel.setText(bundle.getString("Error_document"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        this.settingsPanel.add(this.errorDocLabel, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        this.settingsPanel.add(this.errorDocField, gridBagConstraints);
        this.endpointLabel.setText(bundle.getString("Endpoint"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        this.settingsPanel.add(this.endpointLabel, gridBagConstraints);
        // Read-only, so the endpoint is filled only by code: first the provisional value below,
        // then the value from the bucket's metadata.
        this.endpointField.setEditable(false);
        this.endpointField.setForeground(Color.blue);
        this.endpointField.setText("www.example-bucket.com.s3-website-us-east-1.amazonaws.com");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        this.settingsPanel.add(this.endpointField, gridBagConstraints);
        this.openButton.setText(bundle.getString("Open"));
        this.openButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                StaticWebsiteDialog.this.openWebsite();
            }
        });
        gridBagConstraints = new GridBagConstraints();
        // The Open button sits in its own column to the right of the endpoint field and is not
        // touched by updateEnabledState, so it stays clickable while hosting is off.
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        this.settingsPanel.add(this.openButton, gridBagConstraints);
        this.mainPanel.add(this.settingsPanel, BorderLayout.CENTER);
        this.northPanel.setLayout(new BorderLayout());
        this.descriptionPanel.setLayout(new BorderLayout());
        this.titleLabel.setFont(new Font("Lucida Grande", Font.BOLD, 13));
        this.titleLabel.setText(bundle.getString("Static_Website_Hosting"));
        this.descriptionPanel.add(this.titleLabel, BorderLayout.NORTH);
        this.descriptionArea.setColumns(20);
        this.descriptionArea.setRows(2);
        this.descriptionArea.setText(bundle.getString("Manage_static_website_hosting_settings_for_your_bucket"));
        this.descriptionPanel.add(this.descriptionArea, BorderLayout.CENTER);
        this.descriptionPanel.add(this.separator, BorderLayout.SOUTH);
        this.northPanel.add(this.descriptionPanel, BorderLayout.CENTER);
        this.mainPanel.add(this.northPanel, BorderLayout.NORTH);
        getContentPane().add(this.mainPanel, BorderLayout.CENTER);
        // Sizes the dialog from the texts set so far; the bucket-specific description and endpoint
        // below are set after this pack.
        pack();
        this.bucketName = NameFormat.formatBucket(this.bucket.getName());
        // Replaces the plain bundle text with the same key formatted with the bucket name.
        this.descriptionArea.setText(Messages.formatMessage("Manage_static_website_hosting_settings_for_your_bucket", this.bucketName));
        // Provisional endpoint built from the formatted name. It stays in place until the worker
        // thread replaces it, and it remains if the metadata lookup fails.
        this.endpointField.setText(this.bucketName + ".s3-website.us-east-1.amazonaws.com");
        // Captured for the anonymous Runnables below, where this would refer to the Runnable.
        final StaticWebsiteDialog self = this;
        new Thread(new Runnable() {
        	public void run () {
                // Owned by this dialog and shown directly from the worker thread. Each outcome
                // below either calls finish, or appends an error line and reveals the details.
                ProgressDialog progressDialog = new ProgressDialog(self, Messages.translate("Get website configuration"), Messages.translate("Get website configuration"));
                progressDialog.setDetailsVisible(false, true);
                DialogUtils.centerOnScreen(progressDialog);
                progressDialog.setVisible(true);
                // A null client means no session could be opened; the else branch reports this,
                // and the form keeps its defaults.
                CloudFrontClient cf = CloudFrontClient.open(bucket, callback);
        		if (cf != null) {
        			try {
        				StorageMetadata metadata = cf.getBucketMetadata(bucket.getName());
        				// Replaces the provisional endpoint with one built from the bucket's
        				// actual name and location id. The controls change on the event thread.
        				final String endpoint = WebsiteEndpoint.format(metadata.getName(), metadata.getLocation().getId());
        				SwingUtilities.invokeLater(new Runnable() {
        					public void run() {
        						self.endpointField.setText(endpoint);
        					}
        				});
        				final WebsiteConfig config = cf.getWebsiteConfig(bucket);
        				SwingUtilities.invokeLater(new Runnable() {
        					public void run() {
        						self.applyConfig(config);
        					}
        				});
        				progressDialog.finished(true);
        				progressDialog.finish();
        			} catch (IOException ioe) {
        				progressDialog.appendLine(Messages.translate("Error") + ": " + ioe.getMessage());
        				progressDialog.finished(true);
        				progressDialog.setDetailsVisible(true, true);
        			} catch (ServiceException e) {
        				// A 404 HttpFailure means no website configuration exists and is shown as
        				// hosting disabled, not as an error; any other failure is shown as an error.
        				if (e.getCause() instanceof HttpFailure && ((HttpFailure)e.getCause()).statusCode == 404) {
            				SwingUtilities.invokeLater(new Runnable() {
            					public void run() {
            						self.applyConfig(null);
            					}
            				});
            				progressDialog.finished(true);
            				progressDialog.finish();
        				} else {
        					progressDialog.appendLine(Messages.translate("Error") + ": " + e.getMessage());
            				progressDialog.finished(true);
            				progressDialog.setDetailsVisible(true, true);
        				}
        			} finally {
        				// Runs after both success and failure, detaching the callback before the
        				// client is closed.
        				cf.setCallback(null);
        				cf.close();
        			}
        		} else {
        			progressDialog.appendLine(Messages.translate("Error") + ": " + Messages.translate("Failed to create connection session"));
        			progressDialog.finished(true);
        			progressDialog.setDetailsVisible(true, true);
        		}
        	}
        }).start();
        DialogUtils.positionRelativeTo(owner, this);

    }

    /**
     * A null config only selects Disable and leaves the text of both document fields unchanged.
     * The fields are then enabled to match the selection.
     */
    void applyConfig(WebsiteConfig config) {
    	// Runs on the event thread when reached from the loader; the constructor's 404 branch is
    	// one caller that passes null.
    	if (config == null) {
    		this.disableRadio.setSelected(true);
    	} else {
    		this.enableRadio.setSelected(true);
    		this.indexDocField.setText(config.indexDocument);
    		this.errorDocField.setText(config.errorDocument);
    	}
    	updateEnabledState();
    }

    /**
     * Reached from the radio buttons' action listeners, from the constructor and from applyConfig,
     * since setSelected fires no ActionEvent.
     */
    void updateEnabledState() {
    	// The endpoint field is disabled along with the document fields while hosting is off,
    	// although it is already read-only.
    	boolean enable = this.enableRadio.isSelected();
        this.errorDocField.setEnabled(enable);
        this.indexDocField.setEnabled(enable);
        this.endpointField.setEnabled(enable);
    }

    void openWebsite() {
        // Opens whatever the endpoint field holds at that moment, provisional or loaded, prefixed
        // with http.
        Browser.open("http://" + endpointField.getText());
		
	}

}
