/*
 * Shows a modal dialog that asks how to settle a clash and records the answer in result and
 * action. The clash is either between a queued transfer's file and a file already at the target,
 * or between metadata keys present on both sides. The static show methods build the dialog on the
 * event thread under a shared lock and show it over the main frame. Each constructor fills
 * initComponents' placeholder layout and enables only the allowed choices. It then starts a thread
 * that, while the dialog is visible, has the event thread call applyResolution about once a
 * second, so a stored rule from getResolver's resolver can close the dialog without a button
 * press.
 */
package unnamed;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * A file conflict occurs when the transfer engine attempts to save a file
 * with a name that already exists on the target (local or remote) system.
 * Users may prefer to manually resolve the conflict by specifying how to
 * handle this event. This is what this class does.
 *
 * For one public convenience method use to display these dialogs please see
 * {@link #showForItem(unnamed.QueueItem, boolean) showForItem}.
 *
 */
public class ConflictResolutionDialog extends JDialog {

   /**
    * Besides logging, the class-wide log object is the monitor both show methods synchronize on,
    * so only one thread at a time can be inside either factory.
    */
   private static final Log log = LogFactory.getLog(ConflictResolutionDialog.class);

   /**
    * Set only by the queue-item constructor; a null value means the dialog was built for metadata
    * keys, and onButtonClicked, applyResolution and the Configure button all branch on that.
    */
   QueueItem inputItem = null;
   /**
    * In queue-item mode this holds the item's localFile, in metadata mode the file whose keys
    * clash; getResolver casts it to Account for direction 0 and reads its account for direction 8.
    */
   private FileNode existingFile = null;
   /**
    * Holds the item's remoteFile; stays null in metadata mode.
    */
   private FileNode newFile = null;
   /**
    * Stays CANCEL_OPTION when the dialog is closed by Cancel or by the window's close box; becomes
    * OK_OPTION when a choice is made by a button or by a stored rule.
    */
   public int result = JOptionPane.CANCEL_OPTION;
   /**
    * Starts at -1 and changes only for a single choice or a stored rule: 1 from Overwrite, 2 from
    * Skip, 3 from Resume, 4 from Rename, or the non-zero value applyResolution receives; the All
    * buttons leave it unchanged.
    */
   public int action = -1;
   /**
    * When true, the condition text gets the ASCII suffix and both Resume buttons stay disabled.
    */
   private boolean asciiMode = false;

   /**
    * Keys found in both metadata maps, in the iteration order of targetMetadata; conflictIndex
    * picks the one shown and wraps around modulo the list size.
    */
   List conflictKeys = new ArrayList();
   int conflictIndex = 0;

   /**
    * Both maps are only read here: the dialog shows key = value pairs from them and never changes
    * them.
    */
   Map sourceMetadata = null;
   Map targetMetadata = null;

   /**
    * Creates and shows the dialog for a conflicting queue item.
    * @param item
    * @param asciiMode
    * @return the dialog
    */
   public static ConflictResolutionDialog showForItem(final QueueItem item,
                                                      final boolean asciiMode) {


       // The callable's create method builds the dialog, shows it modally over the main frame, and
       // returns that same instance so the caller can read result and action from it.
       synchronized (log) {
          return DialogUtils.callOnEdt(new Callable<ConflictResolutionDialog>() {
             private ConflictResolutionDialog create() {
                ConflictResolutionDialog dialog = new ConflictResolutionDialog(item, asciiMode);
                DialogUtils.showModal(dialog, AppContext.getInstance().mainFrame);
                return dialog;
             }
             @Override
             public final ConflictResolutionDialog call() throws Exception {
                return create();
             }
          });
       }

   }

   /**
    * Creates and shows the dialog for conflicting metadata keys.
    * @param existingFile
    * @param sourceMetadata
    * @param targetMetadata
    * @return the dialog
    */
   public static ConflictResolutionDialog showForMetadata(final FileNode existingFile, final Map sourceMetadata, final Map targetMetadata) {

      // This follows the same pattern as showForItem, except that a dialog with no shared keys is
      // returned unshown, with result still CANCEL_OPTION and action -1.
      synchronized (log) {
         return DialogUtils.callOnEdt(new Callable<ConflictResolutionDialog>() {
            private ConflictResolutionDialog create() {
               ConflictResolutionDialog dialog = new ConflictResolutionDialog(existingFile, sourceMetadata, targetMetadata);
               // Without a shared key the constructor has disposed the dialog: there is nothing to ask.
               if (dialog.conflictKeys.size() > 0)
                  DialogUtils.showModal(dialog, AppContext.getInstance().mainFrame);
               return dialog;
            }


            @Override
            public final ConflictResolutionDialog call() throws Exception {
               return create();
            }
         });
      }

   }

   /** Creates the dialog for a conflicting queue item.
    * @param inputItem
    * @param asciiMode
    */
   ConflictResolutionDialog(QueueItem inputItem, boolean asciiMode) {
      // The dialog is modal and owned by the application's main frame; the title is the same in
      // both modes.
      super(AppContext.getInstance().mainFrame, Messages.translate("Site Overwrite Rules"), true);
      this.inputItem = inputItem;
      this.asciiMode = asciiMode;
      // A null item returns before initComponents, so no components, size, position or polling
      // thread are set up, and result stays CANCEL_OPTION.
      if (inputItem == null) {
         log.error("The input item is null!");
         return;
      } else {
         // localFile is the item's source and remoteFile its existing target, whatever the
         // transfer direction: the labels below show newFile as the file replaced and
         // existingFile as the one replacing it.
         this.existingFile = inputItem.localFile;
         this.newFile = inputItem.remoteFile;
      }

      // Any exception while filling labels is only logged; the dialog is still sized, positioned
      // and polled afterwards.
      try {
         initComponents();
         // The arrow icon set in initComponents stays, but its placeholder text is cleared.
         directionalLabel.setText("");
         // The remote size goes first and the local size second. The result 0, 1 or 2 picks the
         // Smaller, Same or Larger wording; any other value adds no word, leaving just the period.
         // onButtonClicked and applyResolution compute the same value in the same order, so the
         // buttons and the rule checks see one size relation.
         int comparison = AppContext.compareSizes(inputItem.remoteFile.getSize(), inputItem.localFile.getSize());
         String condition = "";
         switch (comparison) {
            case 0:
               condition += Messages.translate("Smaller");
               break;
            case 1:
               condition += Messages.translate("Same");
               break;
            case 2:
               condition += Messages.translate("Larger");
               break;

         }

         if (asciiMode == true) {
            condition += " " + Messages.translate("with ASCII type");
         }


         condition += ".";

         conditionLabel.setText(condition);

         // The message is cut into 80-character pieces joined by <p> inside one html block, so a
         // long file name is broken over lines. For example, 170 characters become pieces of 80,
         // 80 and 10 with two <p> breaks.
         StringBuffer html = new StringBuffer("<html>");

         String text = Messages.translate("The folder already contains a file named") + " \"" + newFile.getName() + "\".";
         while (text.length() > 0) {
            int end = Math.min(80, text.length());
            html.append(text.substring(0, end));
            text = text.substring(end);

            if (text.length() > 0) {
               html.append("<p>");
            }
         }
         html.append("</html>");


         messageLabel.setText(html.toString());
         // The question names newFile's host. targetFileLabel below gives newFile's size and date,
         // connectionLabel finishes the sentence with existingFile's host, and sourceFileLabel
         // gives existingFile's details.
         questionLabel.setText(Messages.translate("Would you like to replace the existing file") + " " + newFile.getAccount().getHost());
         sourceFileLabel.setIcon(AppContext.getInstance().getIcons().getIcon(existingFile));
         // A null modification time gives an empty date instead of a call to the formatter.
         sourceFileLabel.setText(Messages.translate("Size") + ": "
                 + ComponentStyler.formatSize(existingFile.getSize()) + ", "
                 + Messages.translate("Modified") + ": "
                 + (existingFile.getModified() == null
                 ? ""
                 : DateFormats.getInstance().getModifiedFormat().format(existingFile.getModified())));


         connectionLabel.setText(Messages.translate("with this one hosted at") + " "
                 + existingFile.getAccount().getHost() + "?");
         targetFileLabel.setIcon(AppContext.getInstance().getIcons().getIcon(newFile));

         targetFileLabel.setText(Messages.translate("Size") + ": "
                 + ComponentStyler.formatSize(newFile.getSize()) + ", "
                 + Messages.translate("Modified") + ": "
                 + (newFile.getModified() == null
                 ? ""
                 : DateFormats.getInstance().getModifiedFormat().format(newFile.getModified())));

         // The default of 1 holds for direction 2, for any unlisted direction, and whenever
         // reading an account fails, for instance when the cast to ConnectionInfo throws.
         // Directions 0 and 3 read the local file's account; direction 1 reads the remote file's
         // account.
         int flags = 1;
         try {
            switch (inputItem.getDirection()) {
               case 0:
                  flags = ((ConnectionInfo) inputItem.localFile.getAccount()).flags;
                  break;
               case 1:
                  flags = ((ConnectionInfo) inputItem.remoteFile.getAccount()).flags;
                  break;
               case 3:
                  flags = ((ConnectionInfo) inputItem.localFile.getAccount()).flags;
                  break;
               default:
                  flags = 1;
                  break;
            }

         } catch (Exception ex) {
            // keep the default flags
         }


         // Each button is enabled by asking isActionAllowed with the code onButtonClicked assigns
         // for it: 1 overwrite, 2 skip, 3 resume, 4 rename. A single button and its All button
         // always get the same answer.
         overwriteButton.setEnabled(AppContext.isActionAllowed(flags, inputItem.getDirection(), comparison, 1));
         overwriteAllButton.setEnabled(AppContext.isActionAllowed(flags, inputItem.getDirection(), comparison, 1));


         // Resume is never offered in ASCII mode, whatever the flags allow.
         resumeButton.setEnabled(asciiMode == false ? AppContext.isActionAllowed(flags, inputItem.getDirection(), comparison, 3)
                 : false);
         resumeAllButton.setEnabled(asciiMode == false ? AppContext.isActionAllowed(flags, inputItem.getDirection(), comparison, 3)
                 : false);

         skipButton.setEnabled(AppContext.isActionAllowed(flags, inputItem.getDirection(), comparison, 2));
         skipAllButton.setEnabled(AppContext.isActionAllowed(flags, inputItem.getDirection(), comparison, 2));

         // Rename has no All button, so only a single rename can be chosen.
         renameButton.setEnabled(AppContext.isActionAllowed(flags, inputItem.getDirection(), comparison, 4));





      } catch (Exception ex) {
         log.error(ex.getMessage(), ex);

      }

      // This runs after initComponents' pack, so the fixed 650 by 300 size replaces the packed
      // one.
      this.setSize(650, 300);

      // Positioning happens here, before the show methods make the dialog visible.
      DialogUtils.positionRelativeTo(AppContext.getInstance().mainFrame, this);

      //start a resolver thread
      new Thread(new Runnable() {
         // The lock serves only as the monitor that Object.wait requires to be held; the timed
         // waits pace the loop at about one second.
         private String lock = "";

         @Override
         public final void run() {
            synchronized (lock) {
               // An interrupt during either wait ends the thread silently.
               try {
                  // The first wait gives the modal show time to start; if the dialog is not
                  // visible after it, the loop is skipped and the thread ends without ever
                  // polling.
                  lock.wait(1000);
                  while (isVisible()) {
                     // The poll runs on the event thread, after any button press already queued,
                     // and not once the dialog has closed. It may dispose the dialog, which ends
                     // the loop.
                     javax.swing.SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                           if (isVisible()) applyResolution();
                        }
                     });
                     lock.wait(1000);
                  }
               } catch (InterruptedException ex) { }
            }
         }
      }).start();


   }

   /** Creates the dialog for conflicting metadata keys.
    * @param existingFile
    * @param sourceMetadata
    * @param targetMetadata
    */
   ConflictResolutionDialog(FileNode existingFile, Map sourceMetadata, Map targetMetadata) {
      // The owner, modality and title are the same as in the queue-item constructor.
      super(AppContext.getInstance().mainFrame, Messages.translate("Site Overwrite Rules"), true);
      this.existingFile = existingFile;
      this.sourceMetadata = sourceMetadata;
      this.targetMetadata = targetMetadata;

      // Any null argument disposes the dialog and returns before initComponents, leaving
      // conflictKeys empty so showForMetadata does not show it.
      if (this.existingFile == null || this.sourceMetadata == null || this.targetMetadata == null) {
         dispose();
         return;
      }

      try {
         initComponents();

         // Get intersection set of two metadata key.
         for (Object key : targetMetadata.keySet()) {
            if (sourceMetadata.containsKey(key)) {
               conflictKeys.add(key);
            }
         }

         // With no shared key the dialog is disposed here, and showForMetadata then skips showing
         // it. The sizing and the thread below still run, and the thread ends after its first wait
         // because the dialog is not visible.
         if (conflictKeys.size() == 0) {
            dispose();
         } else {

            messageLabel.setText(Messages.translate("Duplicated Metadata key is found in the file named \"" + existingFile.getName() + "\""));

            String condition = "";
            // Unlike queue-item mode, the condition line holds the file's size and modification
            // time, next to the caption for the existing size.
            condition += ComponentStyler.formatSize(existingFile.getSize()) + ", "
                    + Messages.translate("Modified") + ": "
                    + (existingFile.getModified() == null
                    ? ""
                    : DateFormats.getInstance().getModifiedFormat().format(existingFile.getModified()));
            conditionLabel.setText(condition);
            questionLabel.setText(Messages.translate("Would you like to replace the key"));

            // The first shared key is shown first: targetFileLabel carries its source value and
            // connectionLabel its target value, with directionalLabel's question between them.
            conflictIndex = 0;
            Object key = conflictKeys.get(conflictIndex);
            Object source = sourceMetadata.get(key);
            Object target = targetMetadata.get(key);

            targetFileLabel.setText(key + " = " + source);

            directionalLabel.setText(Messages.translate("with the new key?"));
            connectionLabel.setText(key + " = " + target);

            // With two or more shared keys, sourceFileLabel becomes a clickable link that steps
            // through them; with exactly one it is blank.
            if (conflictKeys.size() > 1) {
               sourceFileLabel.setText(Messages.translate("Show next conflict key ->"));

               sourceFileLabel.addMouseListener(new MouseListener() {

                  @Override
                  public void mouseClicked(MouseEvent e) {
                     // The index advances and wraps: with three keys, index 2 becomes (2 + 1) % 3
                     // = 0, back to the first key. Only the two value labels are refreshed.
                     conflictIndex = (conflictIndex + 1) % conflictKeys.size();
                     Object key = conflictKeys.get(conflictIndex);
                     Object source = sourceMetadata.get(key);
                     Object target = targetMetadata.get(key);

                     targetFileLabel.setText(key + " = " + source);
                     connectionLabel.setText(key + " = " + target);
                  }

                  @Override
                  public void mousePressed(MouseEvent e) {

                  }

                  @Override
                  public void mouseReleased(MouseEvent e) {

                  }

                  @Override
                  public void mouseEntered(MouseEvent e) {
                     // A hand cursor on hover marks the label as clickable; mouseExited restores
                     // the normal cursor.
                     sourceFileLabel.setCursor(AppContext.handCursor);
                  }

                  @Override
                  public void mouseExited(MouseEvent e) {
                     sourceFileLabel.setCursor(AppContext.normalCursor);
                  }
               });
            } else {
               sourceFileLabel.setText("");
            }

            // No isActionAllowed check is made in this mode: overwrite and skip are always
            // enabled, and resume and rename are always disabled.
            overwriteButton.setEnabled(true);
            overwriteAllButton.setEnabled(true);

            resumeButton.setEnabled(false);
            resumeAllButton.setEnabled(false);

            skipButton.setEnabled(true);
            skipAllButton.setEnabled(true);

            renameButton.setEnabled(false);
         }

      } catch (Exception ex) {
         log.error(ex.getMessage(), ex);

      }

      this.setSize(650, 300);

      DialogUtils.positionRelativeTo(AppContext.getInstance().mainFrame, this);

      //start a resolver thread
      new Thread(new Runnable() {
         // Polling works as in the queue-item constructor; here applyResolution reads
         // getResolution from the existing file's account.
         private String lock = "";

         @Override
         public final void run() {
            synchronized (lock) {
               try {
                  lock.wait(1000);
                  while (isVisible()) {
                     javax.swing.SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                           if (isVisible()) applyResolution();
                        }
                     });
                     lock.wait(1000);
                  }
               } catch (InterruptedException ex) { }
            }
         }
      }).start();


   }

   /** This method is called from within the constructor to
    * initialize the form.
    */
   @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
   private void initComponents() {

      // This method only builds and lays out the widgets; the constructors afterwards overwrite
      // the placeholder texts and set the icons and enabled states.
      contentPanel = new javax.swing.JPanel();
      messageLabel = new javax.swing.JLabel();
      conditionLabel = new javax.swing.JLabel();
      questionLabel = new javax.swing.JLabel();
      targetFileLabel = new javax.swing.JLabel();
      connectionLabel = new javax.swing.JLabel();
      sourceFileLabel = new javax.swing.JLabel();
      overwriteButton = new javax.swing.JButton();
      overwriteAllButton = new javax.swing.JButton();
      resumeButton = new javax.swing.JButton();
      resumeAllButton = new javax.swing.JButton();
      skipButton = new javax.swing.JButton();
      skipAllButton = new javax.swing.JButton();
      renameButton = new javax.swing.JButton();
      cancelButton = new javax.swing.JButton();
      existingSizeLabel = new javax.swing.JLabel();
      configureButton = new javax.swing.JButton();
      directionalLabel = new javax.swing.JLabel();

      // Closing the window disposes it without touching result, so the caller reads CANCEL_OPTION.
      setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

      // Grid rows: 0 message; 1 size caption and condition; 2 question; 3 target file; 4 arrow; 5
      // connection; 6 source file with Configure at the right; 7 and 8 the buttons. Columns 0 to 2
      // put each single choice above its All version, and column 3 puts Rename over Cancel.
      contentPanel.setLayout(new java.awt.GridBagLayout());

      messageLabel.setText("<html>The folder already contains a file named \"1234567890123456789012345678901234567890\"</html>");
      java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridwidth = 4;
      gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
      gridBagConstraints.insets = new java.awt.Insets(3, 6, 3, 6);
      contentPanel.add(messageLabel, gridBagConstraints);

      conditionLabel.setText("jLabelCondition");
      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 1;
      gridBagConstraints.gridwidth = 3;
      gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
      gridBagConstraints.insets = new java.awt.Insets(3, 6, 3, 6);
      contentPanel.add(conditionLabel, gridBagConstraints);

      questionLabel.setText("questionLabel");
      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 2;
      gridBagConstraints.gridwidth = 4;
      gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
      gridBagConstraints.insets = new java.awt.Insets(3, 6, 3, 6);
      contentPanel.add(questionLabel, gridBagConstraints);

      targetFileLabel.setText("targetFileLabel");
      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 3;
      gridBagConstraints.gridwidth = 4;
      gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
      gridBagConstraints.insets = new java.awt.Insets(3, 6, 3, 6);
      contentPanel.add(targetFileLabel, gridBagConstraints);

      connectionLabel.setText("connectionLabel");
      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 5;
      gridBagConstraints.gridwidth = 4;
      gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
      gridBagConstraints.insets = new java.awt.Insets(3, 6, 3, 6);
      contentPanel.add(connectionLabel, gridBagConstraints);

      sourceFileLabel.setText("sourFileLabel");
      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 6;
      gridBagConstraints.gridwidth = 4;
      gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
      gridBagConstraints.insets = new java.awt.Insets(3, 6, 3, 6);
      contentPanel.add(sourceFileLabel, gridBagConstraints);

      // Button captions come straight from this resource bundle, while the constructors translate
      // the label texts through Messages.
      java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("resources/bundle/strings"); // NOI18N
      overwriteButton.setText(bundle.getString("Overwrite")); // NOI18N
      overwriteButton.setMinimumSize(new java.awt.Dimension(100, 23));
      overwriteButton.setPreferredSize(new java.awt.Dimension(140, 23));
      // All choice buttons and Cancel share onButtonClicked, which tells them apart by comparing
      // the event source with each button field.
      overwriteButton.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onButtonClicked(evt);
         }
      });
      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 7;
      gridBagConstraints.insets = new java.awt.Insets(6, 6, 6, 6);
      contentPanel.add(overwriteButton, gridBagConstraints);

      overwriteAllButton.setText(bundle.getString("Overwrite_All")); // NOI18N
      overwriteAllButton.setMinimumSize(new java.awt.Dimension(100, 23));
      overwriteAllButton.setPreferredSize(new java.awt.Dimension(140, 23));
      overwriteAllButton.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onButtonClicked(evt);
         }
      });
      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 8;
      gridBagConstraints.insets = new java.awt.Insets(6, 6, 6, 6);
      contentPanel.add(overwriteAllButton, gridBagConstraints);

      resumeButton.setText(bundle.getString("Resume")); // NOI18N
      resumeButton.setMinimumSize(new java.awt.Dimension(100, 23));
      resumeButton.setPreferredSize(new java.awt.Dimension(140, 23));
      resumeButton.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onButtonClicked(evt);
         }
      });
      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 7;
      gridBagConstraints.insets = new java.awt.Insets(6, 6, 6, 6);
      contentPanel.add(resumeButton, gridBagConstraints);

      resumeAllButton.setText(bundle.getString("Resume_All")); // NOI18N
      resumeAllButton.setMinimumSize(new java.awt.Dimension(100, 23));
      resumeAllButton.setPreferredSize(new java.awt.Dimension(140, 23));
      resumeAllButton.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onButtonClicked(evt);
         }
      });
      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 8;
      gridBagConstraints.insets = new java.awt.Insets(6, 6, 6, 6);
      contentPanel.add(resumeAllButton, gridBagConstraints);

      skipButton.setText(bundle.getString("Skip")); // NOI18N
      skipButton.setMinimumSize(new java.awt.Dimension(100, 23));
      skipButton.setPreferredSize(new java.awt.Dimension(140, 23));
      skipButton.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onButtonClicked(evt);
         }
      });
      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 2;
      gridBagConstraints.gridy = 7;
      gridBagConstraints.insets = new java.awt.Insets(6, 6, 6, 6);
      contentPanel.add(skipButton, gridBagConstraints);

      skipAllButton.setText(bundle.getString("Skip_All")); // NOI18N
      skipAllButton.setMinimumSize(new java.awt.Dimension(100, 23));
      skipAllButton.setPreferredSize(new java.awt.Dimension(140, 23));
      skipAllButton.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onButtonClicked(evt);
         }
      });
      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 2;
      gridBagConstraints.gridy = 8;
      gridBagConstraints.insets = new java.awt.Insets(6, 6, 6, 6);
      contentPanel.add(skipAllButton, gridBagConstraints);

      renameButton.setText(bundle.getString("Rename")); // NOI18N
      renameButton.setMinimumSize(new java.awt.Dimension(100, 23));
      renameButton.setPreferredSize(new java.awt.Dimension(140, 23));
      renameButton.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onButtonClicked(evt);
         }
      });
      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 3;
      gridBagConstraints.gridy = 7;
      gridBagConstraints.insets = new java.awt.Insets(6, 6, 6, 6);
      contentPanel.add(renameButton, gridBagConstraints);

      cancelButton.setText(bundle.getString("cancel")); // NOI18N
      cancelButton.setMinimumSize(new java.awt.Dimension(100, 23));
      cancelButton.setPreferredSize(new java.awt.Dimension(140, 23));
      cancelButton.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            onButtonClicked(evt);
         }
      });
      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 3;
      gridBagConstraints.gridy = 8;
      gridBagConstraints.insets = new java.awt.Insets(6, 6, 6, 6);
      contentPanel.add(cancelButton, gridBagConstraints);

      existingSizeLabel.setText(bundle.getString("Existing_files_size_is")); // NOI18N
      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 1;
      gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
      gridBagConstraints.insets = new java.awt.Insets(3, 6, 3, 6);
      contentPanel.add(existingSizeLabel, gridBagConstraints);

      configureButton.setText(bundle.getString("Configure")); // NOI18N
      configureButton.setMinimumSize(new java.awt.Dimension(100, 23));
      configureButton.setPreferredSize(new java.awt.Dimension(140, 23));
      configureButton.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            // The site whose rules are edited comes from getResolver: direction 8 in metadata
            // mode, the item's direction otherwise. For direction 2 the site stays null, and null
            // is passed to the rules dialog.
            ConnectionInfo site = null;
            if (inputItem == null) {
               site = (ConnectionInfo)getResolver(8);
            } else if (inputItem.getDirection() != 2) {
               site = (ConnectionInfo)getResolver(inputItem.getDirection());
            }

            // The chosen resolver must be both a ConnectionInfo and a CacheMeta for these casts to
            // succeed.
            SiteOverwriteRulesDialog dlg = new SiteOverwriteRulesDialog(ConflictResolutionDialog.this, true, (CacheMeta) site);
            DialogUtils.positionRelativeTo(AppContext.getInstance().mainFrame, dlg);
            DialogUtils.showModal(dlg, ConflictResolutionDialog.this);
            // Changed rules are saved to the site and passed to the bookmarks manager before they
            // are applied.
            if (dlg.modified) {
               dlg.saveSite((CacheMeta) site);


               BookmarksManager.getInstance().updateSite((CacheMeta) site);
            }

            // Checking again right away lets a rule just added close this dialog without waiting
            // for the next poll.
            applyResolution();
         }
      });
      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 3;
      gridBagConstraints.gridy = 6;
      gridBagConstraints.insets = new java.awt.Insets(3, 6, 3, 6);
      contentPanel.add(configureButton, gridBagConstraints);

      directionalLabel.setIcon(AppContext.arrowUpIcon);
      directionalLabel.setText("DirectionalLabel");
      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 4;
      gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
      gridBagConstraints.insets = new java.awt.Insets(0, 6, 0, 0);
      contentPanel.add(directionalLabel, gridBagConstraints);

      getContentPane().add(contentPanel, java.awt.BorderLayout.CENTER);

      pack();
   }// </editor-fold>

   /**
    * Handle button clicks.
    * @param evt
    */
   void onButtonClicked(java.awt.event.ActionEvent evt) {

      // Every listener wired to this handler in initComponents passes a JButton's event, so the
      // cast holds for them.
      JButton button = (JButton) evt.getSource();

      // In metadata mode, single choices set action, and the All choices store the choice on the
      // existing file's account through resolve(int). Cancel disposes and leaves result as
      // CANCEL_OPTION.
      if (inputItem == null) {
         if (button == overwriteButton) {
            action = 1;
         } else if (button == skipButton) {
            action = 2;
         } else if (button == overwriteAllButton) {
            getResolver(8).resolve(1);
         } else if (button == skipAllButton) {
            getResolver(8).resolve(2);
         } else if (button == cancelButton) {
            this.dispose();
            return;
         }
      } else {
         short direction = inputItem.getDirection();
         // The comparison is computed with the remote size first and the local size second, as in
         // the constructor, so a rule is recorded for the same size relation the buttons were
         // enabled for.
         int comparison = AppContext.compareSizes(inputItem.remoteFile.getSize(), inputItem.localFile.getSize());

         if (button == overwriteButton) {
            action = 1;
         } else if (button == resumeButton) {
            action = 3;
         } else if (button == renameButton) {
            action = 4;
         } else if (button == skipButton) {
            action = 2;
         } else if (button == overwriteAllButton) {
            // The All variants record the choice with this direction's resolver for the current
            // size relation instead of setting action; result still becomes OK_OPTION below.
            getResolver(direction).resolve(comparison, direction, 1);

         } else if (button == resumeAllButton) {
            getResolver(direction).resolve(comparison, direction, 3);

         } else if (button == skipAllButton) {
            getResolver(direction).resolve(comparison, direction, 2);

         } else if (button == cancelButton) {
            this.dispose();
            return;
         }
      }

      // Every path except Cancel ends here, including a button that matches none of the branches.
      result = JOptionPane.OK_OPTION;
      this.dispose();
   }

   /**
    * Asks the resolver whether a stored rule already decides this conflict. The polling thread
    * has the event thread call this, and Configure calls it after editing a site.
    */
   public final void applyResolution() {
      // Metadata mode asks the existing file's account through getResolution; queue-item mode asks
      // this direction's resolver for the current size relation. A value of 0 leaves the dialog
      // open.
      int resolution;
      if (inputItem == null) {
         resolution = getResolver(8).getResolution();
      } else {
         // Compares the existing target to the new source, in the same order as the constructor.
         resolution = getResolver(inputItem.getDirection()).
                 resolve(
                 AppContext.compareSizes(
                 newFile.getSize(), existingFile.getSize()),
                 inputItem.getDirection());


      }

      // a non-zero resolution closes the dialog with that action
      if (resolution != 0) {
         action = resolution;
         result = JOptionPane.OK_OPTION;
         this.dispose();
      }
   }

   /**
    * Maps a direction code to the object that holds conflict rules: 0 gives the existing file
    * itself as an Account, 1 and 3 the new file as an Account, 2 the shared AppServices instance,
    * and 8 the existing file's account. Any other code returns null, and metadata mode always uses
    * 8.
    */
   public final ConflictResolver getResolver(int direction) {
      ConflictResolver resolver = null;
      if (direction == 0) {
         resolver = ((Account) existingFile).getConflictResolver();
      } else if (direction == 1 || direction == 3) {
         resolver = ((Account) newFile).getConflictResolver();
      } else if (direction == 2) {
         resolver = AppServices.getInstance();
      } else if (direction == 8) {
         resolver = (existingFile).getAccount();
      }
      return resolver;
   }
   // Variables declaration
   private javax.swing.JButton cancelButton;
   private javax.swing.JButton configureButton;
   private javax.swing.JLabel conditionLabel;
   private javax.swing.JPanel contentPanel;
   /**
    * connectionLabel, sourceFileLabel and targetFileLabel are package-private while most widgets
    * here are private; these three carry the file details or key values.
    */
   javax.swing.JLabel connectionLabel;
   private javax.swing.JButton overwriteButton;
   private javax.swing.JButton overwriteAllButton;
   private javax.swing.JButton renameButton;
   private javax.swing.JButton resumeButton;
   private javax.swing.JButton resumeAllButton;
   private javax.swing.JButton skipButton;
   private javax.swing.JButton skipAllButton;
   private javax.swing.JLabel existingSizeLabel;
   private javax.swing.JLabel directionalLabel;
   private javax.swing.JLabel questionLabel;
   javax.swing.JLabel sourceFileLabel;
   private javax.swing.JLabel messageLabel;
   javax.swing.JLabel targetFileLabel;
   // End of variables declaration
}
