package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.SecretKey;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The bookmarked sites: a tree of folders and sites kept in sites.xml in the configuration
 * folder. Site passwords are stored encrypted (FileCrypto) with a key made from the store's
 * password: the default Settings.encryptionPassword, or a master password of the user's. A store
 * with a master password carries a "shadow" that only that password opens; it is opened with the
 * master password from the environment variable DALRINEX_BOOKMARKS_MASTER_PASSWORD, which also
 * becomes the master password of a store that does not exist yet.
 */
public class BookmarkStore {
    public static final String FILE_NAME = "sites.xml";
    public static final String MASTER_PASSWORD_ENV = "DALRINEX_BOOKMARKS_MASTER_PASSWORD";

    private static final Log log = LogFactory.getLog(BookmarkStore.class);
    private static final byte[] SHADOW_TEXT = "DalriNex sites".getBytes(StandardCharsets.UTF_8);
    private static BookmarkStore instance;
    private static volatile boolean busy = false;

    /** Why tryUnlock failed: master_password_required, master_password_incorrect or site_load_failed. */
    public String loadError;
    /** The password the site passwords are encrypted with. */
    public String password;
    private final File file;
    private SiteFolder root = new SiteFolder("");
    private byte[] salt;
    private SecretKey key;
    private boolean masterPassword;

    private BookmarkStore(File file) {
        this.file = file;
    }

    /** The store of the configuration folder in effect when it was first opened (see reset). */
    public static synchronized BookmarkStore open() {
        if (instance == null) {
            instance = new BookmarkStore(new File(AppPaths.getConfigDir(), FILE_NAME));
        }
        return instance;
    }

    public static BookmarkStore getInstance() {
        return open();
    }

    /** Forgets the open store (and the sites manager over it), so the next open reads sites.xml again. */
    public static synchronized void reset() {
        instance = null;
        BookmarksManager.manager = null;
    }

    /** Marks the bookmarks as being loaded. */
    public static void setBusy(boolean value) {
        busy = value;
    }

    /**
     * Reads sites.xml. False, with loadError set, when the master password is missing or wrong or
     * the file cannot be read. Headless, the master password comes from the environment only;
     * otherwise the user is asked for it while it is missing or wrong, until the user cancels.
     */
    public boolean tryUnlock(boolean headless) {
        String master = System.getenv(MASTER_PASSWORD_ENV);
        while (!unlock(master)) {
            if (headless || !loadError.startsWith("master_password") || (master = askMasterPassword()) == null) {
                return false;
            }
        }
        return true;
    }

    private synchronized boolean unlock(String master) {
        loadError = null;
        if (master != null && master.length() == 0) {
            master = null;
        }
        try {
            if (!file.exists()) {
                salt = FileCrypto.randomBytes(16);
                masterPassword = master != null;
                password = masterPassword ? master : defaultPassword();
                key = FileCrypto.deriveKey(password, salt);
                root = new SiteFolder("");
                return true;
            }
            Element top = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                    .getDocumentElement();
            byte[] fileSalt = Base64.getDecoder().decode(top.getAttribute("salt"));
            String shadow = top.getAttribute("shadow");
            if (shadow.length() > 0 && master == null) {
                loadError = "master_password_required";
                return false;
            }
            String filePassword = shadow.length() > 0 ? master : defaultPassword();
            SecretKey fileKey = FileCrypto.deriveKey(filePassword, fileSalt);
            if (shadow.length() > 0 && !opens(fileKey, shadow)) {
                loadError = "master_password_incorrect";
                return false;
            }
            root = readFolder(top, "", fileKey);
            salt = fileSalt;
            key = fileKey;
            password = filePassword;
            masterPassword = shadow.length() > 0;
            return true;
        } catch (Exception e) {
            log.error("Failed to load " + file + ": " + e, e);
            loadError = "site_load_failed";
            return false;
        }
    }

    public SiteFolder getRoot() {
        return root;
    }

    /** The folder's place in the tree: the names from the root down, joined by "/". */
    public static String formatPath(SiteFolder folder) {
        String path = pathOf(open().getRoot(), folder, "");
        return path != null ? path : folder.name;
    }

    private static String pathOf(SiteFolder parent, SiteFolder folder, String prefix) {
        if (parent == folder) {
            return prefix.length() == 0 ? "/" : prefix;
        }
        for (Object child : parent.getChildren()) {
            if (child instanceof SiteFolder) {
                String path = pathOf((SiteFolder) child, folder, prefix + "/" + ((SiteFolder) child).name);
                if (path != null) {
                    return path;
                }
            }
        }
        return null;
    }

    /** Writes sites.xml; with backup the previous file is kept as sites.xml.bak. */
    public synchronized void save(boolean backup) {
        if (key == null) {
            throw new IllegalStateException(file + " was not opened");
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element top = doc.createElement("sites");
            doc.appendChild(top);
            top.setAttribute("salt", Base64.getEncoder().encodeToString(salt));
            if (masterPassword) {
                top.setAttribute("shadow", Base64.getEncoder().encodeToString(FileCrypto.encrypt(key, SHADOW_TEXT)));
            }
            writeFolder(doc, top, root);
            file.getParentFile().mkdirs();
            if (backup && file.exists()) {
                Files.copy(file.toPath(), new File(file.getPath() + ".bak").toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            File temp = new File(file.getPath() + ".tmp");
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.transform(new DOMSource(doc), new StreamResult(temp));
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + file + ": " + e.getMessage(), e);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write " + file + ": " + e.getMessage(), e);
        }
    }

    public boolean hasMasterPassword() {
        return masterPassword;
    }

    /**
     * Makes newPassword the store's master password (an empty one: none) and writes sites.xml with
     * it. False, with nothing changed, when oldPassword is not the store's password.
     */
    public synchronized boolean changePassword(String oldPassword, String newPassword) throws GeneralSecurityException {
        if (key == null || !password.equals(oldPassword)) {
            return false;
        }
        masterPassword = newPassword.length() > 0;
        password = masterPassword ? newPassword : defaultPassword();
        salt = FileCrypto.randomBytes(16);
        key = FileCrypto.deriveKey(password, salt);
        save(true);
        return true;
    }

    /** Walks the sites, folder by folder, until the visitor returns true; returns whether it did. */
    public synchronized boolean visit(SiteVisitor visitor) {
        return visit(root, visitor);
    }

    private static boolean visit(SiteFolder folder, SiteVisitor visitor) {
        for (Object child : folder.getChildren()) {
            if (child instanceof SiteNode ? visitor.visit(folder, (SiteNode) child)
                    : child instanceof SiteFolder && visit((SiteFolder) child, visitor)) {
                return true;
            }
        }
        return false;
    }

    private static String defaultPassword() {
        String value = Settings.getInstance().encryptionPassword;
        return value != null ? value : "";
    }

    /** The master password the user types, or null when the user cancels. */
    private String askMasterPassword() {
        JPasswordField field = new JPasswordField();
        return DialogUtils.chooseOptionByType(null, new Object[] { Messages.translate(loadError), field },
                Messages.translate("Master Password"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == 0
                ? new String(field.getPassword()) : null;
    }

    private static boolean opens(SecretKey key, String shadow) {
        try {
            return Arrays.equals(FileCrypto.decrypt(key, Base64.getDecoder().decode(shadow)), SHADOW_TEXT);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private static boolean isSecret(String name) {
        return name.toLowerCase().endsWith("password");
    }

    private static SiteFolder readFolder(Element element, String name, SecretKey key) throws GeneralSecurityException {
        SiteFolder folder = new SiteFolder(name);
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (!(child instanceof Element)) {
                continue;
            }
            Element e = (Element) child;
            if (e.getTagName().equals("folder")) {
                folder.add(readFolder(e, e.getAttribute("name"), key));
            } else if (e.getTagName().equals("site")) {
                SiteNode node = SiteNodeFactory.create();
                NodeList entries = e.getElementsByTagName("entry");
                for (int j = 0; j < entries.getLength(); j++) {
                    Element entry = (Element) entries.item(j);
                    String entryKey = entry.getAttribute("key");
                    String value = entry.getTextContent();
                    if (isSecret(entryKey) && value.length() > 0) {
                        value = new String(FileCrypto.decrypt(key, Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
                    }
                    node.set(entryKey, value);
                }
                folder.add(node);
            }
        }
        return folder;
    }

    private void writeFolder(Document doc, Element element, SiteFolder folder) throws GeneralSecurityException {
        for (Object child : folder.getChildren()) {
            if (child instanceof SiteFolder) {
                Element e = doc.createElement("folder");
                e.setAttribute("name", ((SiteFolder) child).name);
                writeFolder(doc, e, (SiteFolder) child);
                element.appendChild(e);
            } else if (child instanceof SiteNode) {
                SiteNode node = (SiteNode) child;
                Element e = doc.createElement("site");
                for (String name : node.keys()) {
                    String value = node.get(name);
                    if (isSecret(name) && value.length() > 0) {
                        value = Base64.getEncoder().encodeToString(FileCrypto.encrypt(key, value.getBytes(StandardCharsets.UTF_8)));
                    }
                    Element entry = doc.createElement("entry");
                    entry.setAttribute("key", name);
                    entry.setTextContent(value);
                    e.appendChild(entry);
                }
                element.appendChild(e);
            }
        }
    }
}
