package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A file or directory on either side of a transfer. This class is a local file (java.io.File);
 * RemoteFile is a file on a site and ArchiveFiles an entry inside a local archive.
 */
public class FileEntry extends FileNode {

  /** The local file; null for remote and archive entries. */
  protected File file;

  protected FileEntry() {
  }

  protected FileEntry(File file) {
    this.file = file;
  }

  /** The scheme and separator of the file system an entry lives on. */
  public static final class FileSystem {
    private final String scheme;
    private final String separator;
    private final String displayName;

    public FileSystem(String scheme, String separator, String displayName) {
      this.scheme = scheme;
      this.separator = separator;
      this.displayName = displayName;
    }

    public String getScheme() {
      return scheme;
    }

    public String getSeparator() {
      return separator;
    }

    public String getDisplayName() {
      return displayName;
    }
  }

  private static final FileSystem LOCAL =
      new FileSystem("file", File.separator, AppServices.ID);

  public static FileEntry of(String path) {
    return fromPath(path);
  }

  public static FileEntry ofPath(String path) {
    return fromPath(path);
  }

  public static FileEntry create(File file) {
    return of(file);
  }

  /** The entry called name inside the directory parent, of the same kind as parent. */
  public static FileEntry child(FileEntry parent, String name) {
    return createChild(parent, name);
  }

  public static FileEntry forPath(FileEntry parent, String name) {
    return createChild(parent, name);
  }

  public static FileEntry join(FileEntry parent, String name) {
    return createChild(parent, name);
  }

  /** A typed path on entry's side: with absolute, an absolute path is taken as it is; else it is inside entry. */
  public static FileEntry forPath(FileEntry entry, String path, boolean absolute) {
    File file = new File(path);
    return absolute && file.isAbsolute() ? of(file) : createChild(entry, path);
  }

  public static FileEntry createChild(FileEntry parent, String name) {
    if (parent instanceof RemoteFile) {
      return RemoteFile.create((RemoteFile) parent, name);
    }
    if (parent instanceof ArchiveFiles) {
      return ArchiveFiles.createChild(parent, name);
    }
    return new FileEntry(new File(parent.getFile(), name));
  }

  @Override
  public File getFile() {
    return file;
  }

  @Override
  public InputStream openInputStream() throws FileNotFoundException {
    return new FileInputStream(file);
  }

  @Override
  public OutputStream openOutputStream() throws FileNotFoundException {
    return new FileOutputStream(file);
  }

  public OutputStream getOutputStream() throws IOException {
    return openOutputStream();
  }

  @Override
  public boolean exists() {
    return file.exists();
  }

  public boolean canRead() {
    return file.canRead();
  }

  public boolean createNewFile() throws IOException {
    return file.createNewFile();
  }

  /** Creates this directory with any missing parents. */
  public boolean create(Object client, Object attributes) {
    return file.mkdirs();
  }

  public boolean mkdir() {
    return file.mkdir();
  }

  @Override
  public boolean delete() {
    return file.delete();
  }

  /** Deletes everything inside this directory and keeps the directory. */
  public void clean() throws IOException {
    File[] children = file.listFiles();
    if (children == null) {
      throw new IOException("Cannot list " + getPath());
    }
    for (File child : children) {
      deleteTree(child);
    }
  }

  private static void deleteTree(File f) throws IOException {
    if (f.isDirectory() && !java.nio.file.Files.isSymbolicLink(f.toPath())) {
      File[] children = f.listFiles();
      if (children != null) {
        for (File child : children) {
          deleteTree(child);
        }
      }
    }
    if (!f.delete()) {
      throw new IOException("Failed to delete " + f.getPath());
    }
  }

  /** Renames this entry to target; the client is used only by remote entries. */
  public boolean renameTo(FileEntry target, CloudFrontClient client) {
    return file.renameTo(target.getFile());
  }

  /** The entries of this directory, or null when it cannot be listed. */
  public FileEntry[] listFiles() {
    File[] children = file.listFiles();
    if (children == null) {
      return null;
    }
    FileEntry[] entries = new FileEntry[children.length];
    for (int i = 0; i < children.length; i++) {
      entries[i] = new FileEntry(children[i]);
    }
    return entries;
  }

  /**
   * The entries of this directory; with recursive, those of its sub-directories too. Hidden
   * entries are left out unless showHidden. The client is used only by remote entries.
   */
  public FileEntry[] listFiles(boolean recursive, boolean showHidden, CloudFrontClient client)
      throws IOException, ServiceException {
    List<FileEntry> result = new ArrayList<FileEntry>();
    collect(this, recursive, showHidden, result);
    return result.toArray(new FileEntry[result.size()]);
  }

  public FileEntry[] list(boolean recursive, boolean showHidden, CloudFrontClient client)
      throws IOException, ServiceException {
    return listFiles(recursive, showHidden, client);
  }

  private static void collect(FileEntry dir, boolean recursive, boolean showHidden,
      List<FileEntry> result) throws IOException {
    FileEntry[] children = dir.listFiles();
    if (children == null) {
      throw new IOException("Cannot list " + dir.getPath());
    }
    for (FileEntry child : children) {
      if (!showHidden && child.isHidden()) {
        continue;
      }
      result.add(child);
      if (recursive && child.isDirectory() && !child.isLink()) {
        collect(child, true, showHidden, result);
      }
    }
  }

  @Override
  public String getName() {
    String name = file.getName();
    return name.length() == 0 ? file.getPath() : name;
  }

  @Override
  public String getPath() {
    return file.getAbsolutePath();
  }

  public String getCanonicalPath() throws IOException {
    return file.getCanonicalPath();
  }

  public String getDisplayName() {
    return getPath();
  }

  public String describe() {
    return getDisplayName();
  }

  /** The key of the entry on its side: its path. */
  public String getKey() {
    return getPath();
  }

  @Override
  public FileEntry getParent() {
    File parent = file.getAbsoluteFile().getParentFile();
    return parent == null ? null : new FileEntry(parent);
  }

  @Override
  public long getSize() {
    return file.length();
  }

  public long length() {
    return getSize();
  }

  public Date getLastModified() {
    long time = file.lastModified();
    return time == 0L ? null : new Date(time);
  }

  @Override
  public Date getModified() {
    return getLastModified();
  }

  public Date getModifiedDate() {
    Date d = getLastModified();
    return d == null ? new Date(0L) : d;
  }

  public boolean setLastModified(Date date) {
    return date != null && file.setLastModified(date.getTime());
  }

  @Override
  public boolean isDirectory() {
    return file.isDirectory();
  }

  public boolean isFile() {
    return !isDirectory();
  }

  public boolean isHidden() {
    return file.isHidden();
  }

  public boolean isLink() {
    return java.nio.file.Files.isSymbolicLink(file.toPath());
  }

  /** The target of a link; null when this is no link. */
  public FileEntry resolveLink() {
    if (!isLink()) {
      return null;
    }
    try {
      return new FileEntry(file.getCanonicalFile());
    } catch (IOException e) {
      return null;
    }
  }

  @Override
  public boolean isRemote() {
    return false;
  }

  public boolean isLocal() {
    return !isRemote();
  }

  /** Whether the entry can only be reached on this computer. */
  public boolean isLocalOnly() {
    return !isRemote();
  }

  /** Whether the entry lies inside an archive. */
  public boolean isArchive() {
    return false;
  }

  public boolean isArchived() {
    return isArchive();
  }

  /** Whether the entry can be entered: a directory, or a file that opens as an archive. */
  public boolean isArchiveCandidate() {
    return exists() && (isDirectory() || ArchiveFiles.isArchiveName(getPath()));
  }

  /** Permissions text (rwxr-xr-x), or null when unknown. */
  public String getPermissions() {
    if (!exists()) {
      return null;
    }
    return (isDirectory() ? "d" : "-") + (file.canRead() ? "r" : "-")
        + (file.canWrite() ? "w" : "-") + (file.canExecute() ? "x" : "-");
  }

  @Override
  public ConnectionInfo getConnection() {
    return null;
  }

  public ConnectionInfo getConnectionInfo() {
    return getConnection();
  }

  /** The connection this entry is reached through; for a local file, this computer's. */
  public ConnectionInfo getAccount() {
    ConnectionInfo info = getConnectionInfo();
    return info != null ? info : LOCAL_ACCOUNT;
  }

  private static final ConnectionInfo LOCAL_ACCOUNT = localAccount();

  private static ConnectionInfo localAccount() {
    ConnectionInfo local = ConnectionInfo.create();
    local.siteId = AppServices.ID;
    local.host = "localhost";
    return local;
  }

  /** The connection this entry is reached through (getAccount), which keeps the folder shown on it. */
  public ConnectionInfo connection() {
    return getAccount();
  }

  /** The side this entry is on: the local computer or the entry's site. */
  public ConnectionSettings getSite() {
    return AppServices.getInstance();
  }

  /** The site of a remote entry; null for a local one. */
  public CacheMeta getMeta() {
    return null;
  }

  public FileSystem getFileSystem() {
    return LOCAL;
  }

  public String getSeparator() {
    return getFileSystem().getSeparator();
  }

  /** The separator paths are split on when two sides are compared. */
  public String getUniquePrefix() {
    return getSeparator();
  }

  /** The prefix every path of this side starts with. */
  public String getRootPrefix() {
    return getSeparator();
  }

  public String toUrl(boolean withPassword, boolean escape) {
    return file.toURI().toString();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof FileEntry) || o.getClass() != getClass()) {
      return false;
    }
    return getPath().equals(((FileEntry) o).getPath());
  }

  @Override
  public int hashCode() {
    return getPath().hashCode();
  }

  @Override
  public String toString() {
    return getPath();
  }
}
