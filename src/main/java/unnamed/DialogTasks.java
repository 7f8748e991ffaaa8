/*
 * A frame that owns task dialogs. Its inner InfoDialog needs an enclosing DialogTasks instance,
 * which becomes the dialog's owner. The dialog lists an account's name, path, host, size and
 * modification time as read-only text in a scroll pane.
 */
package unnamed;

import java.awt.BorderLayout;
import java.text.DateFormat;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The frame that task dialogs (progress, file information) are shown over.
 */
public class DialogTasks extends JFrame {

    /** The information of one file or folder of a site. */
    public class InfoDialog extends JDialog {
        public InfoDialog(Account account) {
            // The false flag makes the dialog modeless, so the owner frame stays usable while it
            // is open.
            super(DialogTasks.this, account.getName(), false);
            JTextArea text = new JTextArea();
            text.setEditable(false);
            text.append(Messages.translate("Name") + ": " + account.getName() + "\n");
            text.append(Messages.translate("Path") + ": " + account.getPath() + "\n");
            text.append(Messages.translate("Host") + ": " + account.getHostName() + "\n");
            text.append(Messages.translate("Size") + ": " + ComponentStyler.formatSize(account.getSize()) + "\n");
            // The modified line is left out when the time is unknown, rather than passing null to
            // the date format.
            if (account.getModified() != null) {
                text.append(Messages.translate("Modified") + ": " + DateFormat.getDateTimeInstance().format(account.getModified()) + "\n");
            }
            getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
            // pack sizes the dialog to fit the lines appended above.
            pack();
        }
    }
}
