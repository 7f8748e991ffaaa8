/*
 * A panel that edits access-logging settings. A checkbox turns logging on, and a bucket combo and
 * a prefix field, with their labels, are shown only while it is checked. The constructor fills the
 * combo from the given bucket names and remembers a default bucket. Either setLogSettings overload
 * loads settings into the widgets. createLogSettings reads them back into a LoggingConfig, or
 * returns null when logging is off. setFieldsVisible keeps visibility in step; it is called from
 * the checkbox listener and from both loaders.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class LoggingOptionsPanel extends JPanel {
    /**
     * Prefix filled in when no settings are given, or when the given LogSettings has no prefix.
     */
    public static final String LOGGING_PREFIX = "logs/";

    /**
     * Used in the combo when settings name no bucket, and by createLogSettings when the combo has
     * no selection.
     */
    String defaultBucket = null;
    CacheMeta site = null;
    JCheckBox loggingCheckBox;
    JComboBox bucketCombo;
    private JLabel logToLabel, prefixLabel;
    JTextField prefixField;
    
    public LoggingOptionsPanel(CacheMeta site, String checkBoxLabel, String buckets[], String defaultBucket) {
        loggingCheckBox = new JCheckBox();
        logToLabel = new JLabel();
        bucketCombo = new JComboBox();
        prefixLabel = new JLabel();
        prefixField = new JTextField();

        setLayout(new GridBagLayout());

        // Replaced by checkBoxLabel near the end of the constructor.
        loggingCheckBox.setText("Access Loggging");
        loggingCheckBox.addActionListener(new ActionListener(){
            public void actionPerformed (ActionEvent evt){
                setFieldsVisible(loggingCheckBox.isSelected()); 
            }
        });

        GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
        gridBagConstraints8.gridwidth = 2;
        gridBagConstraints8.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints8.insets = new Insets(2, 3, 6, 3);
        add(loggingCheckBox, gridBagConstraints8);

        ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
        logToLabel.setText(bundle.getString("Log_to"));
        GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
        gridBagConstraints9.gridx = 0;
        gridBagConstraints9.gridy = 1;
        gridBagConstraints9.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints9.insets = new Insets(3, 3, 3, 3);
        add(logToLabel, gridBagConstraints9);

        bucketCombo.setPreferredSize(new Dimension(300, 22));
        GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
        gridBagConstraints10.gridx = 1;
        gridBagConstraints10.gridy = 1;
        gridBagConstraints10.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints10.insets = new Insets(3, 3, 3, 3);
        add(bucketCombo, gridBagConstraints10);

        prefixLabel.setText(bundle.getString("Prefix"));
        GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
        gridBagConstraints11.gridx = 0;
        gridBagConstraints11.gridy = 2;
        gridBagConstraints11.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints11.insets = new Insets(3, 3, 3, 3);
        add(prefixLabel, gridBagConstraints11);

        prefixField.setMaximumSize(new Dimension(200, 28));
        prefixField.setPreferredSize(new Dimension(11, 22));
        GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
        gridBagConstraints12.gridx = 1;
        gridBagConstraints12.gridy = 2;
        gridBagConstraints12.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints12.insets = new Insets(3, 3, 3, 3);
        add(prefixField, gridBagConstraints12);
        this.site = site;
        
        loggingCheckBox.setText(checkBoxLabel);
        this.defaultBucket = defaultBucket;
        // With a null array the combo stays empty, so getSelectedItem returns null and
        // createLogSettings falls back to defaultBucket.
        if(buckets != null) {
            for(int i = 0; i < buckets.length; i++)
                bucketCombo.addItem(buckets[i]);
        }
    }
    /** Creates the settings object */
    public final LoggingConfig createLogSettings() {
        // When the box is unchecked, returns null without reading the hidden fields, so any values
        // left in them are ignored.
        if(loggingCheckBox.isSelected()) {
            String loggingBucket = (String)bucketCombo.getSelectedItem();
            
            if(loggingBucket == null)
                loggingBucket = defaultBucket;
            // The short bucket name gets the S3 host suffix; for example "mylogs" becomes
            // "mylogs.s3.amazonaws.com". If both the selection and defaultBucket are null, null is
            // passed on unchanged.
            if(loggingBucket != null)
            		loggingBucket += ".s3.amazonaws.com";
            
            // A blank prefix colours the field with the warning colour and throws a
            // RuntimeException. Callers must handle that instead of expecting null.
            if(prefixField.getText().trim().equals("")) {
                prefixField.setBackground(AppContext.warningColor);
                throw new RuntimeException("Prefix is empty");
            }
            
            // The prefix is stored trimmed, so "  logs/ " becomes "logs/".
            LoggingConfig loggingConfig = new LoggingConfig(loggingBucket, prefixField.getText().trim());
            return loggingConfig;
        }else
            return null;
    }

    /** Sets the log settings on the panel */
    public final void setLogSettings(LoggingConfig settings) {
        if(settings != null) {
            loggingCheckBox.setSelected(settings.enabled);
            // If this name is not among the combo's items, the non-editable combo keeps its
            // current selection.
            bucketCombo.setSelectedItem(settings.getShortBucketName());
            prefixField.setText(settings.prefix);
        }else{
            loggingCheckBox.setSelected(false);
            bucketCombo.setSelectedItem(defaultBucket);
            prefixField.setText(LOGGING_PREFIX);
        }
        // Visibility is set from the checkbox after loading, so it is right in both branches.
        setFieldsVisible(loggingCheckBox.isSelected());
    }

    /**
     * Bucket and prefix fall back to their defaults one by one. Fields are hidden when disabled
     * and shown when enabled.
     */
    public final void setLogSettings(LogSettings settings) {
        if(settings != null) {
            if(settings.isEnabled()){
                loggingCheckBox.setSelected(true);
                setFieldsVisible(true);
            }else{
                loggingCheckBox.setSelected(false);
                setFieldsVisible(false);
            }
        
            // Unlike the LoggingConfig overload, this one selects the bucket as stored, and bucket
            // and prefix each fall back separately when null.
            if(settings.bucket != null)
                bucketCombo.setSelectedItem(settings.bucket);
            else
                bucketCombo.setSelectedItem(defaultBucket);
            
            if(settings.prefix != null)
                prefixField.setText(settings.prefix);
            else
                prefixField.setText(LOGGING_PREFIX);
        }else{
            loggingCheckBox.setSelected(false);
            bucketCombo.setSelectedItem(defaultBucket);
            prefixField.setText(LOGGING_PREFIX);
            setFieldsVisible(false);
        }
    }
    
    /**
     * Only hides or shows the widgets. The combo selection and prefix text are kept and reappear
     * when shown again.
     */
    public final void setFieldsVisible(boolean visible){
        bucketCombo.setVisible(visible);
        prefixField.setVisible(visible);
        logToLabel.setVisible(visible);
        prefixLabel.setVisible(visible);
    }
}
