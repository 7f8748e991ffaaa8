/*
 * A modal dialog that turns a pasted list of paths or URLs, one per line, into remote file entries
 * on one chosen site, then queues them for download into a local directory. The constructor builds
 * the widgets. It then preselects the site from the remote pane's current account and the
 * destination from the local pane's current directory. If there is no such directory, it falls
 * back to the start-path setting and then to the file chooser's default directory. The OK handler
 * checks that a site and a destination are set, parses every non-blank line and passes the
 * resulting array to the queue model. The dialog closes only when enqueueing does not throw.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Dialog that lets the user add a batch download from multiple URLs. */
public class AddBatchDownloadDialog extends JDialog {
    static Log log = LogFactory.getLog(AddBatchDownloadDialog.class);
    private JFrame parentFrame = null;
    /**
     * Site that every parsed line is resolved against. It is set by the constructor's preselection
     * or by the site button, and OK refuses to go on while it is null.
     */
    CacheMeta site = null;
    /**
     * Used only during construction to seed the destination field; the OK handler reads
     * destinationField, not this field.
     */
    private String destinationPath = null;
    /**
     * Created lazily on the first browse click and reused afterwards.
     */
    FileChooser fileChooser = null;
       private JButton  cancelButton, browseButton, okButton, siteButton;
    private JLabel  destinationLabel, ftpFilesLabel, siteLabel;
    private JPanel  buttonPanel, contentPanel;
    private JScrollPane fileListScroll;
    JTextArea urlsArea;
    JTextField destinationField;
    JTextField siteField;
  

    public AddBatchDownloadDialog(JFrame parent) {
        super(parent,(ResourceBundle.getBundle("resources/bundle/strings").getString("Add_Batch_Download") ), true);
        parentFrame = parent;
        initComponents();
        // Must come after initComponents, because urlsArea is created there and is null before
        // that call.
        urlsArea.addMouseListener(new ComboPopupListener(urlsArea));
        // preselect the site of the remote panel
        FilePane panel = AppContext.get().callback;
        // If the callback pane is a FileBrowserPanel, getCurrentPanel is checked instead. Only a
        // BucketSource leads to a preselected site.
        if(panel instanceof FileBrowserPanel)
            panel = AppContext.get().getCurrentPanel();
        if(panel instanceof BucketSource){
            RemoteFile account = (RemoteFile)((BucketSource)panel).currentAccount;
        if(account!=null){
        String siteName = account.getCacheMeta().getKey();
        // The account's cache key is looked up in the sites map. A miss leaves site null and the
        // field empty, so the user must pick a site before OK is accepted.
        site = AppContext.get().sites.get(siteName);
        if(site != null){
            siteField.setText(site.getName());
        }
        }
        }
        // preselect the directory of the local panel
        FilePane localPanel = AppContext.get().callback;
        // Mirrors the remote lookup: a BucketSource callback is swapped for the current panel, and
        // only a FileBrowserPanel supplies a directory. Any other pane type leaves the destination
        // field empty.
        if(localPanel instanceof BucketSource)
            localPanel = AppContext.get().getCurrentPanel();
            if(localPanel instanceof FileBrowserPanel) {
                FileBrowserPanel filePanel = (FileBrowserPanel)localPanel;
                FileEntry curDir = filePanel.currentDir;
                // An exception from getPath is only logged. destinationPath then stays null and
                // the fallbacks below apply.
                try{
                    destinationPath = curDir.getPath();
                }catch(RuntimeException ioexception){
                    log.error(ioexception);
                }
            // Fallback order: the local pane's directory, then the Settings start path, then the
            // file chooser's default directory.
            if(destinationPath == null) {
                destinationPath = Settings.get().getStartPath();
            if(destinationPath == null)
                destinationPath = AppContext.get().getFileChooser().getFileSystemView().getDefaultDirectory().getPath();
            }
            // If every source yields null, the field stays empty and OK warns about the missing
            // path.
            if(destinationPath != null)
                destinationField.setText(destinationPath);
        }
        
       
        // This fixed size overrides the size that pack() chose at the end of initComponents.
        setSize(350, 400);
        DialogUtils.positionRelativeTo(parent, this);
    }

    /**
     * Builds the widgets. OK and Cancel go in a button panel at the south. A grid-bag panel in the
     * centre holds the URL label and area in rows 1 and 2, and the destination label, field and
     * browse button in rows 3 and 4. The site label, field and button use the default relative
     * grid positions.
     */
    private void initComponents(){
        buttonPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();
        contentPanel = new JPanel();
        ftpFilesLabel = new JLabel();
        fileListScroll = new JScrollPane();
        urlsArea = new JTextArea();
        destinationLabel = new JLabel();
        destinationField = new JTextField();
        browseButton = new JButton();
        siteLabel = new JLabel();
        siteField = new JTextField();
        siteButton = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        okButton.setText((ResourceBundle.getBundle("resources/bundle/strings").getString("ok")));
        okButton.addActionListener(new ActionListener(){
            public void actionPerformed (ActionEvent evt){
                // Both checks run before any parsing. Each failure shows a warning and returns, so
                // the dialog stays open with its input unchanged.
                if(site == null){
                    DialogUtils.showMessage(AddBatchDownloadDialog.this, "The site is not selected", "Warn", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                // Only blankness is checked. The path is not tested for existence before
                // enqueueing.
                if(destinationField.getText().trim().equals("")){
                    DialogUtils.showMessage(AddBatchDownloadDialog.this, "The download path is not selected", "Warn", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                final String text = urlsArea.getText();
                // Splits on newline only. A trailing carriage return from pasted text is removed
                // by the trim below, because trim strips all control characters.
                StringTokenizer st = new StringTokenizer(text, "\n");
                ArrayList urls = new ArrayList();
                while(st.hasMoreTokens()){
                    String line = st.nextToken();
                    line = line.trim();
                    if(line.equals(""))
                        continue;
                    RemoteFile file = null;
                    // A line without "//" is taken as a path on the selected site as it stands;
                    // for example "/pub/a.txt" becomes a RemoteFile for that path.
                    int start = line.indexOf("//");
                	if(start < 0){
                	    file = RemoteFile.create(site, line);
                	}else{
                	    // A line containing "//" is parsed as a full URL, but only its path is
                	    // kept. The file is always created on the selected site, not on the host
                	    // named in the URL.
                	    CacheMeta tempSite = new CacheMeta();
                	    try {
                            tempSite.parse(line);
                            file = RemoteFile.create(site, tempSite.path);
                        }
                        catch(MalformedURLException e) {
                            log.error(e);
                            int pathpos = line.indexOf("/", start+2);
                            if(pathpos >= 0){
                                String path = line.substring(pathpos);
                                file = RemoteFile.create(site, path);
                            }else{
                                log.error("cannot find the proper files");
                            }
                        }
                	}
                	// Lines that yield no file are dropped with only a log entry, so fewer files
                	// can be queued than there are lines.
                	if(file != null)
                	    urls.add(file);
                }
                
                // The untyped list is copied into a RemoteFile array for enqueue. A text area
                // holding only blank lines gives an empty array, which is still passed on.
                RemoteFile fileList[] = new RemoteFile[urls.size()];
                for(int i=0; i<urls.size(); i++){
                    fileList[i] = (RemoteFile)urls.get(i);
                }
                try {
                    // Only the file array and the destination directory come from the dialog. The
                    // destination text is used untrimmed, and the other arguments are fixed.
                    AppContext.get().queueModel.enqueue(fileList, null, FileEntry.fromFile(new File(destinationField.getText())), null, (short) 0, null, false);
                }
                catch(UnsupportedOperationException e) {
                    AppContext.get().getNotifier(null).error(e.getMessage());
                    return;
                }
                catch(CancelException e) {
                    AppContext.get().getNotifier(null).error(e.getMessage());
                    return;
                }
                AddBatchDownloadDialog.this.dispose();
            }
        });

        buttonPanel.add(okButton);
        cancelButton.setText((ResourceBundle.getBundle("resources/bundle/strings").getString("cancel")));
        cancelButton.addActionListener(new ActionListener(){
            public void actionPerformed (ActionEvent evt){
                AddBatchDownloadDialog.this.dispose();
            }
        });

        buttonPanel.add(cancelButton);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        contentPanel.setLayout(new GridBagLayout());

        ftpFilesLabel.setText((ResourceBundle.getBundle("resources/bundle/strings").getString("FTP_Files_on_this_site")));
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.gridwidth = 3;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new Insets(3, 3, 3, 3);
        contentPanel.add(ftpFilesLabel, gridBagConstraints1);

        fileListScroll.setPreferredSize(new Dimension(164, 150));
        urlsArea.setColumns(20);
        urlsArea.setRows(5);
        fileListScroll.setViewportView(urlsArea);

        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 2;
        gridBagConstraints2.gridwidth = 3;
        gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.insets = new Insets(3, 3, 3, 3);
        contentPanel.add(fileListScroll, gridBagConstraints2);

        destinationLabel.setText((ResourceBundle.getBundle("resources/bundle/strings").getString("Destination_Path")));
        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 3;
        gridBagConstraints3.gridwidth = 3;
        gridBagConstraints3.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints3.insets = new Insets(3, 3, 3, 3);
        contentPanel.add(destinationLabel, gridBagConstraints3);

        destinationField.setPreferredSize(new Dimension(150, 22));
        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.gridx = 0;
        gridBagConstraints4.gridy = 4;
        // Spans columns 0 and 1 so the browse button can sit in column 2 of the same row.
        gridBagConstraints4.gridwidth = 2;
        gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints4.insets = new Insets(3, 3, 3, 3);
        contentPanel.add(destinationField, gridBagConstraints4);

        browseButton.setText("....");
        browseButton.addActionListener(new ActionListener(){
            public void actionPerformed (ActionEvent evt){
                // The destination field seeds the chooser's start directory only when the chooser
                // is first created. Later browses reopen wherever the chooser last was, and
                // directory-only mode makes every selection a folder.
                if(fileChooser == null){
                    fileChooser = new FileChooser();
                        if(!destinationField.getText().trim().equals(""))
                            fileChooser.setCurrentDirectory(new File(destinationField.getText()));
                        fileChooser.setSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                }
                int result = fileChooser.showOpenDialog(AddBatchDownloadDialog.this);
                // Any result other than approval leaves the destination field unchanged.
                if(result != JFileChooser.APPROVE_OPTION)
                    return;
                File file = fileChooser.getSelectedFile();
                try {
                    // The canonical path resolves "." and ".." segments. If that I/O fails, the
                    // absolute path is used so the field still gets a value.
                    destinationField.setText(file.getCanonicalPath());
                }catch(IOException e) {
                    destinationField.setText(file.getAbsolutePath());
                }
            }
        });

        GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
        gridBagConstraints5.gridx = 2;
        gridBagConstraints5.gridy = 4;
        gridBagConstraints5.insets = new Insets(3, 3, 3, 3);
        contentPanel.add(browseButton, gridBagConstraints5);

        siteLabel.setText((ResourceBundle.getBundle("resources/bundle/strings").getString("Site")));
        GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
        gridBagConstraints6.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints6.insets = new Insets(3, 3, 3, 3);
        contentPanel.add(siteLabel, gridBagConstraints6);

        // Read-only, so the site can change only through the site button, which sets both site and
        // this text together.
        siteField.setEditable(false);
        siteField.setPreferredSize(new Dimension(130, 22));
        GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
        gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints7.insets = new Insets(3, 3, 3, 3);
        contentPanel.add(siteField, gridBagConstraints7);

        siteButton.setText("...");
        siteButton.addActionListener(new ActionListener(){
            public void actionPerformed (ActionEvent evt){
                SiteSelectionDialog siteDialog = new SiteSelectionDialog(AddBatchDownloadDialog.this, site, false);
                siteDialog.positionDialog();
                // Only a result of 0 with a selected node changes the site. Any other outcome
                // keeps the previous site and field text.
                if(siteDialog.result == 0) {
                SiteNode node = siteDialog.tree.getSelectedNode();
                if(node != null) {
                    // The node id is the key into the sites map. The map result replaces site
                    // before the field shows its name.
                    site = AppContext.get().sites.get(node.getId());
                    siteField.setText(site.getName());
                }
            }           
            }
        });

        GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
        gridBagConstraints8.insets = new Insets(3, 3, 3, 3);
        contentPanel.add(siteButton, gridBagConstraints8);

        getContentPane().add(contentPanel, BorderLayout.CENTER);

        pack();
    }

}
