/*
 * Keeps the stored policies in list order and shows them as table rows. importFile reads a
 * properties XML file. It walks the indexes from 0 and builds one policy per index, dropping
 * earlier policies of the same name. setFile writes every policy back under indexes renumbered
 * from 0, in list order, so a written file reads back in the same order. Errors while reading or
 * writing are logged. Only importFile reports a failure, by returning false.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The stored policies as table rows. importFile adds the policies of a file (replacing those of the
 * same name); setFile writes all of them to a file. The file is a Java properties XML file with the
 * keys policy.N.name, policy.N.resource, ...
 */
@SuppressWarnings("serial")
public final class PolicyTableModel extends AbstractTableModel {
    private static final Log log = LogFactory.getLog(PolicyTableModel.class);
    /**
     * The names are untranslated keys; getColumnName translates them on each call.
     */
    static final String[] COL_NAMES = { "Name", "Policy", "Resource", "Expires" };

    /**
     * Package-visible; direct changes to this list fire no table event.
     */
    final List<Policy> store = new ArrayList<Policy>();

    public int getRowCount() {
        return store.size();
    }

    public int getColumnCount() {
        return COL_NAMES.length;
    }

    @Override
    public String getColumnName(int column) {
        return Messages.translate(COL_NAMES[column]);
    }

    public Object getValueAt(int row, int column) {
        Policy p = store.get(row);
        switch (column) {
        case 0:
            return p.name;
        case 1:
            return Messages.translate(p.subtype);
        case 2:
            return p.resource;
        default:
            // The expiry is shown in the locale's medium date and short time style, and left empty
            // when unset.
            return p.expires == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(p.expires);
        }
    }

    public Policy getPolicy(int row) {
        return store.get(row);
    }

    public void removeRow(int row) {
        store.remove(row);
        fireTableRowsDeleted(row, row);
    }

    /** Adds the policies stored in file; false when it is missing or unreadable. */
    public boolean importFile(FileEntry file) {
        if (file == null || !file.exists()) {
            return false;
        }
        Properties props = new Properties();
        try (InputStream in = file.openInputStream()) {
            // Expects the XML properties format that setFile's storeToXML writes.
            props.loadFromXML(in);
        } catch (IOException e) {
            log.error("Failed to read policies from " + file.getPath() + ": " + e.getMessage());
            return false;
        }
        // Reads consecutive indexes from 0 until a name is missing. Keys for 0, 1 and 3 yield only
        // policies 0 and 1.
        for (int i = 0; props.getProperty("policy." + i + ".name") != null; i++) {
            String k = "policy." + i + ".";
            Policy p = PolicyFactory.create();
            p.name = props.getProperty(k + "name");
            // A missing type or subtype keeps the new policy's defaults.
            p.type = props.getProperty(k + "type", p.type);
            p.subtype = props.getProperty(k + "subtype", p.subtype);
            p.resource = props.getProperty(k + "resource", "");
            // Times are stored as milliseconds since the epoch; an absent key gives null.
            p.expires = date(props.getProperty(k + "expires"));
            p.starts = date(props.getProperty(k + "starts"));
            p.ipRange = props.getProperty(k + "ipRange", "");
            p.keyPairId = props.getProperty(k + "keyPairId", "");
            p.privateKeyFile = props.getProperty(k + "privateKeyFile", "");
            // Walks backwards so removals don't shift unvisited rows. It drops every same-named
            // policy, including ones read earlier from this file, so the last policy with a name
            // wins.
            for (int j = store.size() - 1; j >= 0; j--) {
                if (store.get(j).name.equals(p.name)) {
                    store.remove(j);
                }
            }
            store.add(p);
        }
        fireTableDataChanged();
        return true;
    }

    /** Writes all policies to file. */
    public void setFile(FileEntry file) {
        Properties props = new Properties();
        for (int i = 0; i < store.size(); i++) {
            Policy p = store.get(i);
            // The index is the list position, so the file always numbers policies 0 to size-1
            // without gaps.
            String k = "policy." + i + ".";
            props.setProperty(k + "name", p.name);
            props.setProperty(k + "type", p.type);
            props.setProperty(k + "subtype", p.subtype);
            props.setProperty(k + "resource", p.resource);
            // An unset time writes no key, which importFile reads back as null.
            if (p.expires != null) {
                props.setProperty(k + "expires", String.valueOf(p.expires.getTime()));
            }
            if (p.starts != null) {
                props.setProperty(k + "starts", String.valueOf(p.starts.getTime()));
            }
            props.setProperty(k + "ipRange", p.ipRange);
            props.setProperty(k + "keyPairId", p.keyPairId);
            props.setProperty(k + "privateKeyFile", p.privateKeyFile);
        }
        try {
            // Parent folders are created first so a file in a new folder can be written.
            if (file.getFile().getParentFile() != null) {
                file.getFile().getParentFile().mkdirs();
            }
            try (OutputStream out = file.openOutputStream()) {
                props.storeToXML(out, "Signed URL policies");
            }
        } catch (IOException e) {
            // The error is only logged; the caller gets no signal that nothing was saved.
            log.error("Failed to write policies to " + file.getPath() + ": " + e.getMessage());
        }
    }

    private static Date date(String millis) {
        return millis == null ? null : new Date(Long.parseLong(millis));
    }
}
