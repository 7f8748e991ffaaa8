/*
 * Shows a modal dialog where the user picks a file and a part size, then splits that file into
 * numbered part files on a background thread. The constructor builds the form, fills the path
 * field from the optional source file and places the dialog next to the owner frame. The browse
 * button can overwrite that path, and split() reads it when the Split button is pressed. split()
 * checks the file, works out the part size in bytes and the part count, names the parts, and hands
 * all of them to FileSplitter while a ProgressDialog shows progress.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;

public final class SplitDialog extends JDialog {
   private JButton browseButton;
   private JButton closeButton;
   private JButton splitButton;
   private JComboBox unitComboBox;
   private JLabel inputFileLabel;
   private JLabel splitSizeLabel;
   private JLabel titleLabel;
   private DescriptionArea descriptionArea;
   private JPanel buttonPanel;
   private JPanel formPanel;
   private JPanel contentPanel;
   private JPanel descriptionPanel;
   private JSeparator separator;
   private JSpinner sizeSpinner;
   /**
    * Holds the input path. split() and the browse handler trim it before use.
    */
   JTextField inputFileField;

   public SplitDialog(JFrame frame, FileEntry sourceFile) {
      super(frame, Messages.translate("Split"), true);
      // Local alias used by the anonymous listeners below to dispose the dialog and open the file
      // chooser.
      SplitDialog dialog = this;
      buttonPanel = new JPanel();
      splitButton = new JButton();
      closeButton = new JButton();
      contentPanel = new JPanel();
      formPanel = new JPanel();
      inputFileLabel = new JLabel();
      inputFileField = new JTextField();
      browseButton = new JButton();
      sizeSpinner = new JSpinner();
      unitComboBox = new JComboBox();
      splitSizeLabel = new JLabel();
      descriptionPanel = new JPanel();
      titleLabel = new JLabel();
      descriptionArea = new DescriptionArea();
      separator = new JSeparator();
      this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
      ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
      this.splitButton.setText(bundle.getString("Split"));
      this.splitButton.addActionListener(new ActionListener() {
         @Override
         public final void actionPerformed(ActionEvent event) {
            SplitDialog.this.split();
         }
      });
      this.buttonPanel.add(this.splitButton);
      this.closeButton.setText(bundle.getString("Close"));
      this.closeButton.addActionListener(new ActionListener() {
         @Override
         public final void actionPerformed(ActionEvent event) {
            dialog.dispose();
         }
      });
      this.buttonPanel.add(this.closeButton);
      // The content pane uses BorderLayout, so "South" puts the Split and Close buttons along the
      // bottom edge.
      this.getContentPane().add(this.buttonPanel, "South");
      this.contentPanel.setLayout(new BorderLayout());
      this.formPanel.setLayout(new GridBagLayout());
      this.inputFileLabel.setText(bundle.getString("Input_File"));
      GridBagConstraints constraints;
      (constraints = new GridBagConstraints()).anchor = GridBagConstraints.EAST;
      this.formPanel.add(this.inputFileLabel, constraints);
      this.inputFileField.setPreferredSize(new Dimension(200, 28));
      GridBagConstraints constraints1;
      (constraints1 = new GridBagConstraints()).gridwidth = 2;
      this.formPanel.add(this.inputFileField, constraints1);
      this.browseButton.setText("...");
      this.browseButton.addActionListener(new ActionListener() {
         @Override
         public final void actionPerformed(ActionEvent event) {
            dialog.browseButtonActionPerformed();
         }
      });
      // Default constraints place the button in the next free cell after the two-column field on
      // row 0.
      this.formPanel.add(this.browseButton, new GridBagConstraints());
      // Starts at 100 with a minimum of 1 and no maximum. The minimum keeps partSize above zero
      // for the division in split().
      this.sizeSpinner.setModel(new SpinnerNumberModel(100,1,null,1));
      this.sizeSpinner.setPreferredSize(new Dimension(100, 28));
      GridBagConstraints constraints2;
      (constraints2 = new GridBagConstraints()).gridx = 1;
      constraints2.gridy = 1;
      constraints2.fill = GridBagConstraints.HORIZONTAL;
      constraints2.anchor = GridBagConstraints.WEST;
      this.formPanel.add(this.sizeSpinner, constraints2);
      // Order matters: split() treats index 0 as megabytes and any other index as kilobytes.
      this.unitComboBox.setModel(new DefaultComboBoxModel<>(new String[] {"MBytes", "KBytes"}));
      GridBagConstraints constraints3;
      (constraints3 = new GridBagConstraints()).gridx = 2;
      constraints3.gridy = 1;
      constraints3.anchor = GridBagConstraints.EAST;
      this.formPanel.add(this.unitComboBox, constraints3);
      this.splitSizeLabel.setText(bundle.getString("Split_File_Size"));
      GridBagConstraints constraints4;
      (constraints4 = new GridBagConstraints()).gridx = 0;
      constraints4.gridy = 1;
      constraints4.anchor = GridBagConstraints.EAST;
      this.formPanel.add(this.splitSizeLabel, constraints4);
      this.contentPanel.add(this.formPanel, "Center");
      this.descriptionPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      this.descriptionPanel.setLayout(new BorderLayout());
      this.titleLabel.setFont(new Font("Lucida Grande", Font.BOLD, 13));
      this.titleLabel.setText(bundle.getString("Split"));
      this.descriptionPanel.add(this.titleLabel, "North");
      this.descriptionArea.setColumns(20);
      this.descriptionArea.setRows(4);
      this.descriptionArea.setText(bundle.getString("To_split_a_file"));
      this.descriptionPanel.add(this.descriptionArea, "Center");
      this.descriptionPanel.add(this.separator, "South");
      this.contentPanel.add(this.descriptionPanel, "North");
      this.getContentPane().add(this.contentPanel, "Center");
      // Packing first fixes the dialog size, so the size used for positioning below is already
      // known.
      this.pack();
      // With a null source file the field stays empty and the user must type or browse a path.
      if (sourceFile != null) {
         inputFileField.setText(sourceFile.getPath());
      }
      DialogUtils.positionRelativeTo(frame, this);
   }

   private void browseButtonActionPerformed() {
      FileChooser chooser;
      (chooser = new FileChooser()).setMode(FileChooser.FILES_ONLY);
      // A blank field gives the chooser no starting selection.
      if (!inputFileField.getText().trim().equals("")) {
         chooser.setSelectedFile(new File(inputFileField.getText().trim()));
      }
      // Only an approved choice updates the field; any other result leaves it unchanged.
      if (chooser.showOpenDialog(this) == FileChooser.APPROVE_OPTION) {
         String absolutePath = chooser.getSelectedFile().getAbsolutePath();
         inputFileField.setText(absolutePath);
      }
   }

   void split() {
      FileEntry sourceFile;
      // The assignment inside the condition builds the entry that is used for the rest of the
      // method. A missing or unreadable file shows a warning and leaves the dialog open.
      if (!(sourceFile = FileEntry.fromFile(new File(inputFileField.getText().trim()))).isFile() || !sourceFile.canRead()) {
         DialogUtils.showMessage(this, Messages.translate("Input file is not found") + "!", Messages.translate("Error"), JOptionPane.WARNING_MESSAGE);
      } else if (sourceFile.length() == 0L) {
         dispose();
      } else {
         long sourceLength = sourceFile.length();
         // The value is widened to long before the multiplication below, so large sizes do not
         // overflow int. For example, 4096 MB is 4096 * 1048576 = 4,294,967,296 bytes, which is
         // more than an int can hold.
         long size = (Integer)sizeSpinner.getValue();
         long partSize;
         if (unitComboBox.getSelectedIndex() == 0) {
            partSize = size * 1048576L;
         } else {
            // Shifting left by 10 multiplies by 1024, so 100 KBytes becomes 102400 bytes.
            partSize = size << 10;
         }
         // Round up so a trailing remainder gets its own part
         long partCount = sourceLength / partSize + (sourceLength % partSize > 0L ? 1 : 0);
         List parts = new ArrayList();
         String basePath = sourceFile.getPath();
         // Each part path is the source path plus a dot and the part index padded to width 3.
         // Indexes run from 1 to partCount, so the list order matches the part order.
         for(int s = 1; s <= partCount; ++s) {
            String suffix = NumberParser.padNumber(s, 3);
            parts.add(FileEntry.fromFile(new File(basePath + '.' +suffix)));
         }
         (new Thread(new Runnable() {
            @Override
            public final void run() {
               FileSplitter splitter = new FileSplitter();
               ProgressDialog progressDialog;
               (progressDialog = new ProgressDialog(SplitDialog.this, Messages.translate("Split"), Messages.translate("Split"))).setDetailsVisible(false, true);
               progressDialog.setVisible(true);
               progressDialog.setCursor(AppContext.hourglassCursor);
               // The splitter reports to this progress dialog, so the field is set before split is
               // called.
               splitter.progress = progressDialog;
               try {
                  splitter.split(sourceFile, parts, partSize);
                  // The dialog closes only on success. After an IOException the error is reported
                  // and the dialog stays open. After a cancel, the progress dialog is marked as
                  // not finished successfully.
                  SplitDialog.this.dispose();
               } catch (IOException e) {
                  AppContext.getErrorReporter().setCallback(null).showError(e.getMessage());
                  return;
               } catch (CancelException cancel) {
                  progressDialog.finished(false);
                  return;
               } finally {
                  // Runs on every exit path, including the early returns, so the hourglass cursor
                  // is always cleared.
                  progressDialog.setCursor(AppContext.normalCursor);
               }

            }
         })).start();
      }
   }
}
