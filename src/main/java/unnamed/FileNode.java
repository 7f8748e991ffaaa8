package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * A file of the queue: the same file abstraction as FileEntry, seen from the queue and its
 * snapshot. Every node is a FileEntry (local), an Account/RemoteFile (remote) or an ArchiveFiles
 * entry; the factories here give FileEntry.
 */
public abstract class FileNode {

  /** A local file. */
  public static FileEntry of(File file) {
    return file == null ? null : new FileEntry(file);
  }

  public static FileEntry fromFile(File file) {
    return of(file);
  }

  /** A local file from its path. */
  public static FileEntry fromPath(String path) {
    return path == null ? null : new FileEntry(new File(path));
  }

  public static FileEntry fromLocal(String path) {
    return fromPath(path);
  }

  /** The entry called name inside the directory parent, of the same kind as parent. */
  public static FileEntry child(FileNode parent, String name) {
    return FileEntry.createChild((FileEntry) parent, name);
  }

  public abstract File getFile();

  public abstract InputStream openInputStream() throws FileNotFoundException;

  public abstract OutputStream openOutputStream() throws FileNotFoundException;

  public InputStream getInputStream() throws IOException {
    return openInputStream();
  }

  public abstract boolean exists();

  /** Deletes the file; a failure is a SyncException. */
  public boolean delete() throws SyncException {
    throw new SyncException("Cannot delete " + getPath());
  }

  public abstract String getName();

  public abstract String getPath();

  public abstract FileEntry getParent();

  public abstract long getSize();

  public abstract Date getModified();

  public abstract boolean isDirectory();

  public abstract boolean isRemote();

  /** Whether this is a remote Account (RemoteFile). */
  public boolean isAccount() {
    return this instanceof Account;
  }

  /** Whether this only names a path kept in the listing cache. */
  public boolean isCached() {
    return false;
  }

  /** The connection of a remote node; null for a local one. */
  public abstract ConnectionInfo getConnection();

  public ConnectionInfo getAccount() {
    return getConnection();
  }

  /** The text stored for this node, its path. */
  public String getTextValue() {
    return getPath();
  }

  /** The name that orders the queue's priority rules. */
  public String getOrderKey() {
    return getName();
  }
}
