/*
 * A Swing toolbar where the user types a host or a whole URL, plus user, password and port, picks
 * a protocol, and opens a connection in the current session pane. When the host text changes
 * length by more than three characters between key releases, as on a paste, it is parsed as a URL.
 * The parts are then spread into the user, password, host, port and protocol fields, and the path
 * is kept in lastPath. Pressing Enter in any text field, or using the connect button, calls
 * connect(), which builds a ConnectionInfo from the fields and passes it to
 * FilePane.openConnection. Throughout, combo index i stands for protocol number i + 1.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QuickConnectBar extends JToolBar {
    private static Log log = LogFactory.getLog(QuickConnectBar.class);

    /**
     * Path taken from the last parsed URL and handed to connect() as info.path; it is cleared
     * before every parse attempt, so a failed parse leaves no old path behind.
     */
    String lastPath = "";
    /** Popup menu for connect history list */
    JPopupMenu historyPopup = new JPopupMenu();
    /**
     * Not placed on any component; only its isEnabled() is read, by refreshConnectEnabled, to
     * switch connectAction on or off.
     */
    private QuickConnectAction quickConnectAction = new QuickConnectAction();
    private ConnectAction connectAction = new ConnectAction();
    private HistoryAction historyAction = new HistoryAction();
    /**
     * Host text as of the last key release, kept so the next release can tell a single keystroke
     * apart from a bulk change.
     */
    String lastHostText = "";
    private JButton historyButton;
    JButton connectButton;
    JComboBox protocolChoice;
    private JLabel hostLabel;
    private JLabel passLabel;
    private JLabel portLabel;
    private JLabel userLabel;
    private JPanel hostPanel;
    private JPanel mainPanel;
    private JPanel credentialsPanel;
    JPasswordField passwordField;
    JTextField hostField;
    JTextField portField;
    JTextField userField;

    public QuickConnectBar() {
        final QuickConnectBar bar = this;

        mainPanel = new JPanel();
        hostField = new JTextField();
        hostPanel = new JPanel();
        hostLabel = new JLabel();
        // Entries are ordered so that the selected index plus one gives the protocol number used
        // by ConnectionInfo.
        protocolChoice = new JComboBox(Protocols.PROTOCOL_CHOICES);

        credentialsPanel = new JPanel();
        userLabel = new JLabel();
        userField = new JTextField();
        passLabel = new JLabel();
        passwordField = new JPasswordField();
        portLabel = new JLabel();
        portField = new JTextField();
        connectButton = new JButton();
        historyButton = new JButton();

        mainPanel.setLayout(new BorderLayout());

        hostField.setPreferredSize(new Dimension(200, 22));

        hostField.addKeyListener(new KeyAdapter() {

            public final void keyPressed(KeyEvent e) {
                bar.handleKeyPress(e);
            }

            public final void keyReleased(KeyEvent e) {
                String hostText = bar.hostField.getText();
                // Small edits only record the text. Typing one character changes the length by 1
                // and is not parsed; pasting a 22-character URL into an empty field differs by 22
                // and is parsed.
                if ((bar.lastHostText == null) || (hostText == null) || (hostText.trim().equals("")) ||
                        (Math.abs(bar.lastHostText.length() - hostText.length()) <= 3)) {
                    bar.lastHostText = hostText;
                    return;
                }
                ConnectionInfo info = new ConnectionInfo();
                // Cleared before parsing so that an unparsable paste cannot reuse the path of an
                // earlier URL.
                bar.lastPath = "";
                try {
                    info.parseUrl(hostText);
                } catch (MalformedURLException e1) {
                    bar.lastHostText = hostText;
                    return;
                }
                // Credentials are copied only for a named, non-anonymous user, so an anonymous URL
                // leaves whatever the user fields already hold.
                if ((!info.getUser().equals("anonymous")) && (!info.getUser().equals(""))) {
                    bar.userField.setText(info.getUser());
                    bar.passwordField.setText(info.getPassword());
                }
                // The field is cut down to the bare host, and lastHostText is then set to that
                // shorter text. As a result the shrink from URL to host does not count as a jump
                // on the next key release.
                bar.hostField.setText(info.getHost());
                // A parsed port of zero or less leaves the port field unchanged.
                if (info.getPort() > 0) {
                    bar.portField.setText(String.valueOf(info.getPort()));
                }
                int protocol = info.protocol;
                bar.lastPath = info.path;
                bar.lastHostText = bar.hostField.getText();
                bar.protocolChoice.setSelectedIndex(protocol - 1);
            }
        });
        mainPanel.add(hostField, "Center");

        hostPanel.setLayout(new GridBagLayout());

        // Labels come from this bundle; ResourceBundle throws MissingResourceException if the
        // bundle or a key is absent.
        ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
        hostLabel.setText(bundle.getString("Host"));
        hostLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));

        GridBagConstraints hostConstraints = new GridBagConstraints();
        hostConstraints.gridx = 1;
        hostConstraints.gridy = 0;
        hostPanel.add(hostLabel, hostConstraints);

        protocolChoice.addActionListener(new ActionListener() {

            public final void actionPerformed(ActionEvent e) {
                String portText = bar.portField.getText();
                // An empty or non-numeric port field counts as 21 here.
                // ConnectionInfo.convertPort's result is applied only when positive, and
                // convertHost's only when non-null, so otherwise the fields keep their text.
                int protocol = bar.protocolChoice.getSelectedIndex() + 1;
                int port = ConnectionInfo.convertPort(protocol, MiscUtil.parseIntOrDefault(portText, 21));
                if (port > 0) {
                    bar.portField.setText(String.valueOf(port));
                }
                String host = ConnectionInfo.convertHost(protocol, bar.hostField.getText().trim());
                if (host != null) {
                    bar.hostField.setText(host);
                }
                bar.hostField.setEditable(true);
                bar.portField.setEditable(true);
            }
        });
        hostConstraints = new GridBagConstraints();
        hostConstraints.gridx = 0;
        hostConstraints.gridy = 0;
        hostPanel.add(protocolChoice, hostConstraints);

        mainPanel.add(hostPanel, "West");

        credentialsPanel.setLayout(new GridBagLayout());

        userLabel.setText(bundle.getString("User"));
        GridBagConstraints credentialsConstraints = new GridBagConstraints();
        credentialsConstraints.insets = new Insets(0, 2, 0, 2);
        credentialsPanel.add(userLabel, credentialsConstraints);

        userField.setPreferredSize(new Dimension(70, 22));
        userField.addKeyListener(new KeyAdapter() {

            public final void keyPressed(KeyEvent e) {
                bar.handleKeyPress(e);
            }
        });
        credentialsConstraints = new GridBagConstraints();
        credentialsConstraints.insets = new Insets(0, 2, 0, 2);
        credentialsPanel.add(userField, credentialsConstraints);

        passLabel.setText(bundle.getString("Pass"));
        credentialsConstraints = new GridBagConstraints();
        credentialsConstraints.insets = new Insets(0, 2, 0, 2);
        credentialsPanel.add(passLabel, credentialsConstraints);

        passwordField.setPreferredSize(new Dimension(70, 22));
        passwordField.addKeyListener(new KeyAdapter() {

            public final void keyPressed(KeyEvent e) {
                bar.handleKeyPress(e);
            }
        });
        credentialsConstraints = new GridBagConstraints();
        credentialsConstraints.insets = new Insets(0, 2, 0, 2);
        credentialsPanel.add(passwordField, credentialsConstraints);

        portLabel.setText(bundle.getString("Port"));
        credentialsConstraints = new GridBagConstraints();
        credentialsConstraints.insets = new Insets(0, 2, 0, 2);
        credentialsPanel.add(portLabel, credentialsConstraints);

        // Starts at 21, the same value the protocol listener falls back to when the field cannot
        // be read as a number.
        portField.setText("21");
        portField.setInputVerifier(new NumberVerifier(true));
        portField.setPreferredSize(new Dimension(40, 22));
        portField.addKeyListener(new KeyAdapter() {

            public final void keyPressed(KeyEvent e) {
                bar.handleKeyPress(e);
            }
        });
        credentialsConstraints = new GridBagConstraints();
        credentialsConstraints.insets = new Insets(0, 2, 0, 2);
        credentialsPanel.add(portField, credentialsConstraints);

        connectButton.setAction(connectAction);
        credentialsConstraints = new GridBagConstraints();
        credentialsConstraints.insets = new Insets(0, 2, 0, 2);
        credentialsPanel.add(connectButton, credentialsConstraints);

        historyButton.setAction(historyAction);
        credentialsPanel.add(historyButton, new GridBagConstraints());

        mainPanel.add(credentialsPanel, "East");

        add(mainPanel);

        ComboHistory.install(this.connectButton);
        // The history popup is opened by this listener on mouse press, not by HistoryAction, whose
        // actionPerformed has no body.
        this.historyButton.addMouseListener(new HistoryMenuListener());
        ComboHistory.install(this.historyButton);
        this.hostField.addMouseListener(new ComboEditorMouseListener(this.hostField));
        this.userField.addMouseListener(new ComboEditorMouseListener(this.userField));
        this.portField.addMouseListener(new ComboEditorMouseListener(this.portField));
        this.passwordField.addMouseListener(new ComboEditorMouseListener(this.passwordField));
    }

    /**
     * Opens a connection from the current field values. If there is no session, it first asks the
     * main container to open the callback's path; it gives up if a session still does not exist.
     * It also stops without connecting if the host is blank, the URL cannot be parsed, or the port
     * is not an integer.
     */
    public final void connect() {
        ConnectionInfo info = null;
        AppContext.getContext();
        BucketSource pane = AppContext.getSession();
        if (pane == null) {
            AppContext.getContext().mainContainer.openPath(true, AppContext.getContext().callback.getPath(), null, null, false);

            AppContext.getContext();
            pane = AppContext.getSession();
            if (pane == null) return;
        }
        String hostText = hostField.getText();
        if ((hostText == null) || (hostText.trim().equals(""))) {
            return;
        }
        info = ConnectionInfo.create();
        try {
            info.parseUrl(hostText.trim());
        } catch (MalformedURLException ex) {
            // A parse failure is shown in the pane's console, when one exists, as well as logged;
            // the session is cast to Callback to find that console.
            ConsoleView console = AppContext.getContext().consoleFor((Callback) pane);
            if (console != null) {
                console.showError(ex.getMessage());
            }
            log.error(ex);
            return;
        }

        // An index of -1, meaning no selection, falls back to protocol 1.
        if (protocolChoice.getSelectedIndex() >= 0) {
            info.protocol = (protocolChoice.getSelectedIndex() + 1);
        } else {
            info.protocol = 1;
        }
        info.setHost(info.getHost());

        // A non-blank user field overrides any user from the URL and also clears the anonymous
        // flag. A blank one keeps what parseUrl produced.
        String user = this.userField.getText().trim();
        if (!user.equals("")) {
            info.setUser(user);
            info.anonymous = false;
        }

        // The password is trimmed, so leading and trailing spaces are never sent. A blank field
        // keeps the password parsed from the URL.
        String password = new String(this.passwordField.getPassword()).trim();
        if (!password.equals("")) {
            info.setPassword(password);

        }

        String portText = this.portField.getText();
        int port;
        try {
            // Text such as "2121" becomes 2121. An empty field or text like "21a" throws, which is
            // logged, and no connection is made.
            port = Integer.parseInt(portText);
        } catch (NumberFormatException ex) {
            log.error(ex);
            return;
        }
        info.setPort(port);
        // Uses the path saved by the host field's URL parsing, not one parsed from hostText here.
        // It is "" unless a bulk edit was parsed.
        info.path = this.lastPath;
        FilePane.openConnection(pane, info);
    }

    /**
     * Enables the connect button's action only when the host field holds non-blank text, as judged
     * by QuickConnectAction.isEnabled.
     */
    public final void refreshConnectEnabled() {
        this.connectAction.setEnabled(this.quickConnectAction.isEnabled());
    }

    void handleKeyPress(KeyEvent e) {
        // Only Enter triggers a connect; every other key passes through untouched.
        if (e.getKeyCode() == KeyEvent.VK_ENTER) this.connect();
    }

    /**
     * Its isEnabled is overridden to follow the host field's text directly, ignoring any state set
     * with setEnabled.
     */
    protected final class QuickConnectAction extends NamedAction {
        private QuickConnectBar owner;

        protected QuickConnectAction() {
            super(Messages.translate("Connect"), null, Messages.translate("Quick Connect"), null, "quick_connect");
            this.owner = QuickConnectBar.this;
        }

        public final void actionPerformed(ActionEvent e) {
            this.owner.connect();
        }

        /**
         * Trims the host text first, so a host field holding only spaces counts as empty.
         */
        public final boolean isEnabled() {
            if (!this.owner.hostField.getText().trim().equals("")) {
                return true;
            }
            return false;
        }
    }

    protected final class ConnectAction extends NamedAction {
        private QuickConnectBar owner;

        protected ConnectAction() {
            super("", AppContext.connectIcon, Messages.translate("Connect"), null, "quick");
            this.owner = QuickConnectBar.this;
        }

        public final void actionPerformed(ActionEvent e) {
            this.owner.connect();
        }
    }

    protected final class HistoryAction extends NamedAction {
        private QuickConnectBar owner;

        protected HistoryAction() {
            super(Messages.translate("History"), AppContext.historyIcon, null, null, "history");
            this.owner = QuickConnectBar.this;
        }

        public final void actionPerformed(ActionEvent e) {
        }
    }

    final class HistoryMenuListener extends MouseAdapter {
        private QuickConnectBar owner;

        HistoryMenuListener() {
            this.owner = QuickConnectBar.this;
        }

        /**
         * Only the left button opens the menu. If the callback is a BucketSource its queue is
         * refreshed first. The popup is then rebuilt from scratch as the tab menu, a separator and
         * the bookmarks, so entries never pile up across presses. Filling bookmarks requires the
         * callback to be a FilePane.
         */
        public final void mousePressed(MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON1) {
                Callback callback = AppContext.getContext().callback;
                if ((callback instanceof BucketSource)) {
                    ((BucketSource) callback).queue.refresh();
                }
                this.owner.historyPopup.removeAll();
                this.owner.historyPopup.add(AppContext.getContext().mainContainer.tabMenu);
                this.owner.historyPopup.addSeparator();
                ((FilePane) callback).fillBookmarkMenu(this.owner.historyPopup);
                // The popup's top edge sits one connectButton height below the pressed component's
                // origin, which places it just under the button row.
                this.owner.historyPopup.show(e.getComponent(), 0,
                        this.owner.connectButton.getHeight());
            }
        }

        public final void mouseReleased(MouseEvent e) {
        }
    }
}
