/*
 * Shows a progress window for a background operation and serves as its SearchListener. A worker
 * reports each file through onProgress, which updates the message label and throws CancelException
 * once the cancelled flag is set. appendLine, reportError and onSkipped add lines to a log list
 * that is cleared when it grows past MAX_ITEM_NUMBER lines. The cancel button and closing the
 * window set that flag and dispose the dialog, and finish closes it the same way. finished fills
 * the bar and relabels the button Close without closing the window.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListModel;

public class ProgressDialog extends JDialog implements SearchListener {
    /**
     * Log size limit; once the list holds more than this many lines, the next insert clears it
     * first.
     */
    public static final int MAX_ITEM_NUMBER = 10000;
    /**
     * Set by the cancel button, by closing the window and by finish; read by onProgress and
     * isCancelled.
     */
    protected boolean cancelled = false;
    private String operation = null;
    private int count = 0;
    /**
     * Whether the log list is shown; the More button flips it.
     */
    boolean expanded = false;
    /**
     * Lets onProgress add the title suffix only once.
     */
    private boolean titleSet = false;
    private JButton cancelButton;
    private JButton moreButton;
    private JLabel statusLabel;
    private JLabel messageLabel;
    private JList list;
    private JPanel buttonPanel;
    private JPanel labelPanel;
    private JPanel listPanel;
    private JPanel progressPanel;
    private JProgressBar progressBar;
    private JScrollPane listScroll;

    public ProgressDialog(Frame frame, String title, String operation) {
        this(frame, title, operation, false);
    }

    public ProgressDialog(Frame frame, String title, String operation, boolean modal) {
        super(frame, title, modal);
        this.operation = operation;
        buildUi();
        initState();
        // Positioned after buildUi has packed the window, so its size is known.
        DialogUtils.positionRelativeTo(frame, ProgressDialog.this);
    }

    public ProgressDialog(Dialog dialog, String title, String operation) {
        this(dialog, title, operation, false);
    }

    private ProgressDialog(Dialog dialog, String title, String operation, boolean modal) {
        super(dialog, title, false);
        this.operation = operation;
        buildUi();
        initState();
        DialogUtils.positionRelativeTo(dialog, ProgressDialog.this);
    }

    /**
     * Runs after buildUi, replacing its placeholder message text and attaching the log model and
     * renderer; the log starts visible, so callers that want it hidden call
     * setDetailsVisible(false, ...) afterwards.
     */
    private void initState() {
        messageLabel.setText("");
        list.setModel(new LogListModel());
        list.setCellRenderer(new LogCellRenderer());
        setDetailsVisible(true, true);
    }

    @Override
    public void finished(boolean success) {
        cancelButton.setText(Messages.translate("Close"));
        progressBar.setIndeterminate(false);
        progressBar.setValue(progressBar.getMaximum());
        statusLabel.setText((Messages.translate("Finished") + " "));
        messageLabel.setText("");
    }

    @Override
    public void reportError(FileEntry file, Exception exception) {
        if (file != null)
            appendLine((Messages.translate("Error") + " ") + file.getName() + ": " + exception.getMessage());
        else
            appendLine((Messages.translate("Error") + " ") + exception.getMessage());
    }

    private void buildUi() {
        listPanel = new JPanel();
        listScroll = new JScrollPane();
        list = new JList();
        progressPanel = new JPanel();
        progressBar = new JProgressBar();
        buttonPanel = new JPanel();
        cancelButton = new JButton();
        moreButton = new JButton();
        labelPanel = new JPanel();
        statusLabel = new JLabel();
        messageLabel = new JLabel();
        // The windowClosing handler also sets the cancel flag, so closing the window stops the work
        // just as the cancel button does.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(
            new WindowAdapter() {
                public final void windowClosing(WindowEvent event) {
                    cancel();
                }
            }
        );
        listPanel.setLayout(new BorderLayout());
        listScroll.setViewportView(list);
        listPanel.add(listScroll, "Center");
        getContentPane().add(listPanel, "Center");
        progressPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        progressPanel.setLayout(new BorderLayout());
        // Stays indeterminate until finished, as the dialog is given no total to measure progress
        // against.
        progressBar.setIndeterminate(true);
        progressBar.setPreferredSize(new Dimension(250, 16));
        progressPanel.add(progressBar, "Center");
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(6, 0, 3, 0));
        buttonPanel.setLayout(new BorderLayout());
        ResourceBundle resourceBundle = ResourceBundle.getBundle("resources/bundle/strings");
        cancelButton.setText(resourceBundle.getString("cancel"));
        cancelButton.addActionListener(
            new ActionListener() {
                public final void actionPerformed(ActionEvent event) {
                    onCancel();
                }
            }
        );
        buttonPanel.add(cancelButton, "East");
        moreButton.setText(resourceBundle.getString("More"));
        moreButton.addActionListener(
            new ActionListener() {
                public final void actionPerformed(ActionEvent event) {
                    setDetailsVisible(!expanded, true);
                }
            }
        );
        buttonPanel.add(moreButton, "West");
        progressPanel.add(buttonPanel, "South");
        labelPanel.setBorder(BorderFactory.createEmptyBorder(6, 0, 6, 0));
        labelPanel.setLayout(new BorderLayout());
        statusLabel.setText(operation + " ");
        labelPanel.add(statusLabel, "West");
        messageLabel.setText("name");
        labelPanel.add(messageLabel, "Center");
        progressPanel.add(labelPanel, "North");
        getContentPane().add(progressPanel, "North");
        pack();
    }

    void cancel() {
        cancelled = true;
        dispose();
    }

    void onCancel() {
        cancelled = true;
        dispose();
    }

    /**
     * Shows or hides the log list, swaps the More icon and repacks so the window grows or shrinks
     * to fit.
     */
    public final void setDetailsVisible(boolean expanded, boolean animate) {
        if (expanded) {
            moreButton.setIcon(AppContext.expandLessIcon);
            listScroll.setVisible(true);
        } else {
            moreButton.setIcon(AppContext.expandMoreIcon);
            listScroll.setVisible(false);
        }
        this.expanded = expanded;
        pack();
    }

    @Override
    public void onProgress(FileEntry file) throws CancelException {
        if (cancelled)
            throw new CancelException(Messages.translate("User canceled"));
        if (file == null)
            return;
        if (!titleSet) {
            setTitle(getTitle() + " (" + file.getFileSystem().getDisplayName() + ")");
            titleSet = true;
        }
        count++;
        messageLabel.setText(file.getName());
    }

    public final void setMessage(String message) {
        messageLabel.setText(message);
    }

    @Override
    public final void onSkipped(FileEntry file) {
        appendLine((Messages.translate("Skipped") + " ") + file.getName());
    }

    /**
     * Closes the window through onCancel, so the cancelled flag is set afterwards as well.
     */
    public final void finish() {
        onCancel();
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    @Override
    public final void appendLine(String text) {
        int index = list.getModel().getSize();
        insertLine(index, text);
    }

    /**
     * Negative indexes become 0 and indexes past the end become the end. With MAX_ITEM_NUMBER at
     * 10000 the list can reach 10001 lines; the next insert sees 10001 > 10000, clears every line
     * and leaves just the new one.
     */
    private void insertLine(int index, String text) {
        if (index < 0)
            index = 0;
        int modelSize = list.getModel().getSize();
        if (modelSize > MAX_ITEM_NUMBER) {
            ((LogListModel)list.getModel()).clear();
            modelSize = 0;
        }
        if (index > modelSize)
            index = modelSize;
        ((LogListModel)list.getModel()).insertItem(index, text);
    }

    public final void replaceLastLine(String text) {
        // On an empty log the index is -1, which insertLine turns into 0, so the text becomes the
        // first line; otherwise the last line is overwritten in place.
        int index = list.getModel().getSize() - 1;
        if (index > list.getModel().getSize() - 1 || index < 0) {
            insertLine(index, text);
        } else {
            ((LogListModel)list.getModel()).setItem(index, text);
        }
    }

    /**
     * Unselected lines that begin with the translated "Error" text get the warning color; selected
     * lines keep the list's selection colors.
     */
    final class LogCellRenderer extends DefaultListCellRenderer {
        private ProgressDialog dialog;

        LogCellRenderer() {
            super();
            dialog = ProgressDialog.this;
        }

        public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean isFocused) {
            String entry = (String)value;
            if (isSelected) {
                setForeground(list.getSelectionForeground());
                setBackground(list.getSelectionBackground());
            } else {
                setForeground(list.getForeground());
                setBackground(list.getBackground());
                if (entry != null && entry.startsWith(Messages.translate("Error")))
                    setBackground(AppContext.warningColor);
            }
            setText(entry);
            return this;
        }
    }

    /**
     * Backs the log list with a Vector and fires the matching add, change or remove event after
     * each edit so the JList repaints the affected rows.
     */
    final class LogListModel extends AbstractListModel implements ListModel {
        private List items;
        private ProgressDialog owner;

        LogListModel() {
            super();
            // Starts with no slots and grows by 1000 at a time.
            items = new Vector(0, 1000);
            owner = ProgressDialog.this;
        }

        public final int getSize() {
            return items.size();
        }

        public final Object getElementAt(int index) {
            return items.get(index);
        }

        public final void clear() {
            int size = getSize();
            items.clear();
            fireIntervalRemoved(this, 0, size - 1);
        }

        public final Object setItem(int index, Object item) {
            Object previous = items.set(index, item);
            fireContentsChanged(this, index, index);
            return previous;
        }

        public final void insertItem(int index, Object item) {
            items.add(index, item);
            fireIntervalAdded(this, index, index);
        }
    }

}
