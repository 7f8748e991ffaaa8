/*
 * Models a path on a remote site as a value object. Each factory, and getParent, goes through
 * setPath, which gives the path a leading "/", strips trailing slashes and takes the last segment
 * as name. Type, size and date come from a listing or from setters, and exists() reports only
 * whether a type was recorded. Listing, existence checks, directory changes and renames go through
 * a CloudFrontClient: collect walks listings depth-first, and adopt re-roots each listed entry
 * under the directory and site it was listed from. Equality uses the path plus the site's identity
 * (id and host), while hashCode uses the path alone.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A file, directory, bucket or key on a site. Paths are absolute and use "/". Listing and renaming
 * go through the session of the CloudFrontClient passed in.
 */
public class RemoteFile extends Account {

  private static final Log log = LogFactory.getLog(RemoteFile.class);

  /** Type codes, as in the queue snapshot. */
  public static final short TYPE_UNKNOWN = 0;
  /**
   * getType, getFileTypeCode and the isFile, isDirectory and isLink tests compare against these
   * codes, and exists treats any code but TYPE_UNKNOWN as present.
   */
  public static final short TYPE_FILE = 1;
  public static final short TYPE_DIRECTORY = 2;
  public static final short TYPE_LINK = 3;

  /**
   * One shared FileSystem value that getFileSystem returns for every remote file, whatever its
   * site.
   */
  private static final FileSystem REMOTE = new FileSystem("remote", "/", "remote");

  /**
   * Null for an entry built by the listing factory until adopt fills it in; while it is null,
   * toUrl returns the bare path and getHostName has only hostName to go on.
   */
  protected CacheMeta site;
  protected String path;
  /**
   * The segment after the last slash, as split by setPath; it is empty only for the root, which
   * getName shows as "/".
   */
  protected String name;
  /**
   * Stays TYPE_UNKNOWN until a listing or a setter supplies a type, so a file built from a path
   * alone does not count as existing.
   */
  protected short type = TYPE_UNKNOWN;
  protected long size = 0L;
  protected Date lastModified;
  protected String permissions;
  protected String linkName;
  protected String hostName;

  /**
   * Leaves path and name null, so the object must get a path through setPath before use, because
   * getName, getKey, equals and hashCode dereference them.
   */
  protected RemoteFile() {
  }

  /** The file at path on site; a relative path is taken from the site's start path. */
  public static RemoteFile create(CacheMeta site, String path) {
    RemoteFile f = new RemoteFile();
    f.site = site;
    // Example: with a default path of "/home", the path "docs/a.txt" becomes "/home/docs/a.txt",
    // and "/x" is kept as it is.
    f.setPath(absolute(site, path));
    return f;
  }

  public static RemoteFile forSite(CacheMeta site, String path) {
    return create(site, path);
  }

  /** The entry name inside parent, on the same site. */
  public static RemoteFile create(RemoteFile parent, String name) {
    RemoteFile f = new RemoteFile();
    f.site = parent.site;
    // Example: parent "/a" and name "b" give "/a/b"; a name that starts with "/" replaces the
    // parent's path, because join returns it unchanged.
    f.setPath(join(parent.getPath(), name));
    return f;
  }

  public static RemoteFile child(RemoteFile parent, String name) {
    return create(parent, name);
  }

  public static RemoteFile resolve(RemoteFile parent, String name) {
    return create(parent, name);
  }

  /** A listed entry; the site is filled in by the listing. */
  public static RemoteFile create(short type, String name, String path, long size, Date date) {
    RemoteFile f = new RemoteFile();
    // Falls back to the bare name when no path is given; setPath then prefixes "/", so the entry
    // sits at the root until adopt re-roots it.
    f.setPath(path == null || path.length() == 0 ? name : path);
    f.type = type;
    f.size = size;
    f.lastModified = date;
    return f;
  }

  private static String absolute(CacheMeta site, String path) {
    if (path == null || path.length() == 0) {
      // An empty path means the site's start path, or the root when there is no site.
      return site == null ? "/" : site.getDefaultPath();
    }
    if (path.startsWith("/")) {
      return path;
    }
    return join(site == null ? "/" : site.getDefaultPath(), path);
  }

  private static String join(String dir, String name) {
    if (name.startsWith("/")) {
      return name;
    }
    // Adds a separator only when dir lacks one, so "/" and "x" give "/x", not "//x".
    return dir.endsWith("/") ? dir + name : dir + "/" + name;
  }

  private void setPath(String p) {
    // Normalises the path: empty becomes "/", a missing leading slash is added, and trailing
    // slashes are stripped except on the root, so "a/b//" becomes "/a/b".
    if (p == null || p.length() == 0) {
      p = "/";
    }
    if (!p.startsWith("/")) {
      p = "/" + p;
    }
    while (p.length() > 1 && p.endsWith("/")) {
      p = p.substring(0, p.length() - 1);
    }
    this.path = p;
    int slash = p.lastIndexOf('/');
    this.name = p.substring(slash + 1);
  }

  @Override
  public String getPath() {
    return path;
  }

  public String getRemotePath() throws IOException {
    return path;
  }

  public String getRealPath() throws IOException {
    return path;
  }

  /** The directory to list: the path of a directory, the parent's path of a file. */
  public String getDirectory() {
    // Only a known file maps to its parent's path; directories, links and entries of unknown type
    // return their own path.
    if (type == TYPE_FILE) {
      RemoteFile parent = getParent();
      return parent == null ? "/" : parent.getPath();
    }
    return path;
  }

  @Override
  public String getName() {
    return name.length() == 0 ? "/" : name;
  }

  @Override
  public String getDisplayName() {
    return toUrl(false, false);
  }

  @Override
  public RemoteFile getParent() {
    if (path.equals("/")) {
      return null;
    }
    int slash = path.lastIndexOf('/');
    RemoteFile parent = new RemoteFile();
    parent.site = site;
    // A last slash at index 0, as in "/a", makes the root the parent; "/a/b" gives "/a".
    parent.setPath(slash <= 0 ? "/" : path.substring(0, slash));
    // Marked as a directory without asking the server, so getDirectory on the parent returns its
    // own path.
    parent.type = TYPE_DIRECTORY;
    return parent;
  }

  @Override
  public Account getParentAccount() {
    return getParent();
  }

  @Override
  public File getFile() {
    return null;
  }

  @Override
  public InputStream openInputStream() throws FileNotFoundException {
    throw new FileNotFoundException("Remote file " + path + " has no local stream");
  }

  @Override
  public OutputStream openOutputStream() throws FileNotFoundException {
    throw new FileNotFoundException("Remote file " + path + " has no local stream");
  }

  @Override
  public boolean exists() {
    // True once a listing or a setter has given a type; no request is made here.
    return type != TYPE_UNKNOWN;
  }

  @Override
  public boolean delete() {
    return false;
  }

  @Override
  public long getSize() {
    return size;
  }

  @Override
  public void setSize(long size) {
    this.size = size;
  }

  @Override
  public Date getLastModified() {
    return lastModified;
  }

  @Override
  public boolean setLastModified(Date date) {
    this.lastModified = date;
    return true;
  }

  @Override
  public void setTimestamp(long time) {
    // A negative time clears the date instead of storing one before the epoch.
    this.lastModified = time < 0 ? null : new Date(time);
  }

  public short getType() {
    return type;
  }

  /** Sets the type: 0 unknown, 1 file, 2 directory, 3 link. */
  public void setType(short type) {
    this.type = type;
  }

  public void setRole(short type) {
    setType(type);
  }

  @Override
  public void setKind(short type) {
    setType(type);
  }

  @Override
  public void setMode(short type) {
    setType(type);
  }

  public void setState(short type) {
    setType(type);
  }

  @Override
  public short getFileTypeCode() {
    return type;
  }

  @Override
  public boolean isDirectory() {
    return type == TYPE_DIRECTORY;
  }

  @Override
  public boolean isFile() {
    return type == TYPE_FILE;
  }

  @Override
  public boolean isLink() {
    return type == TYPE_LINK;
  }

  public String getLinkName() {
    return linkName;
  }

  public void setLinkName(String linkName) {
    this.linkName = linkName;
  }

  @Override
  public boolean isHidden() {
    // Names that begin with a dot count as hidden, and collect skips them unless showHidden is
    // set; the root's empty name is never hidden.
    return name.startsWith(".");
  }

  @Override
  public String getPermissions() {
    return permissions;
  }

  public void setPermissions(String permissions) {
    this.permissions = permissions;
  }

  @Override
  public String getHostName() {
    // An explicit hostName takes precedence; otherwise the site's host is used, or null when there
    // is no site.
    return hostName != null ? hostName : (site == null ? null : site.getHost());
  }

  @Override
  public void setHostName(String hostName) {
    this.hostName = hostName;
  }

  @Override
  public boolean isRemote() {
    return true;
  }

  @Override
  public boolean isArchiveCandidate() {
    return isDirectory();
  }

  @Override
  public ConnectionInfo getConnection() {
    return site;
  }

  @Override
  public CacheMeta getSite() {
    return site;
  }

  @Override
  public CacheMeta getMeta() {
    return site;
  }

  public CacheMeta getCacheMeta() {
    return site;
  }

  @Override
  public FileSystem getFileSystem() {
    return REMOTE;
  }

  @Override
  public String getKey() {
    // The path without its leading slash, so "/a/b.txt" gives "a/b.txt" and the root gives an
    // empty key.
    return path.startsWith("/") ? path.substring(1) : path;
  }

  @Override
  public String toUrl(boolean withPassword, boolean escape) {
    if (site == null) {
      return path;
    }
    // Takes the site's URL and replaces everything from the first "/" after "://" with this path;
    // with escape, the path is encoded by CacheMeta.encode and each "%2F" is turned back into "/"
    // so the separators survive.
    CacheMeta at = CacheMeta.of(site);
    String url = at.toUrl(withPassword, escape);
    int slash = url.indexOf('/', url.indexOf("://") + 3);
    String p = escape ? CacheMeta.encode(path).replace("%2F", "/") : path;
    return (slash < 0 ? url : url.substring(0, slash)) + p;
  }

  /**
   * The entries of this directory, with those of sub-directories when recursive; hidden entries
   * only with showHidden. Null when the directory cannot be listed.
   */
  @Override
  public FileEntry[] listFiles(boolean recursive, boolean showHidden, CloudFrontClient client) {
    // Entries gathered across the whole walk; a failure at any depth discards them and returns
    // null rather than a partial array.
    List<FileEntry> result = new ArrayList<FileEntry>();
    try {
      collect(this, recursive, showHidden, client, result);
    } catch (Exception e) {
      log.error("Failed to list " + path + ": " + e.getMessage());
      return null;
    }
    return result.toArray(new FileEntry[result.size()]);
  }

  @Override
  public FileEntry[] list(boolean recursive, boolean showHidden, CloudFrontClient client) {
    return listFiles(recursive, showHidden, client);
  }

  private static void collect(RemoteFile dir, boolean recursive, boolean showHidden,
      CloudFrontClient client, List<FileEntry> result) throws IOException, ServiceException {
    // A null listing throws, so one unlistable directory ends the whole walk through listFiles.
    FileEntry[] entries = client.list(dir);
    if (entries == null) {
      throw new IOException("No listing of " + dir.getPath());
    }
    for (FileEntry entry : entries) {
      // Entries from the client are cast to RemoteFile, so the client must return RemoteFile
      // instances.
      RemoteFile child = adopt(dir, (RemoteFile) entry);
      // Hidden directories are skipped before recursion, so their contents are never visited.
      if (!showHidden && child.isHidden()) {
        continue;
      }
      result.add(child);
      // The walk is depth-first: a directory is added before its contents, and its contents come
      // before its next sibling.
      if (recursive && child.isDirectory()) {
        collect(child, true, showHidden, client, result);
      }
    }
  }

  /** A listed entry placed under dir, on dir's site. */
  private static RemoteFile adopt(RemoteFile dir, RemoteFile entry) {
    // The listed entry takes the directory's site, replacing any site it had.
    entry.site = dir.site;
    String prefix = dir.getPath().equals("/") ? "/" : dir.getPath() + "/";
    // Paths already strictly under dir are kept; any other path, or one equal to the prefix
    // itself, is rebuilt from dir's path and the entry's name, so an entry at "/x/y" listed from
    // "/a" becomes "/a/y".
    if (!entry.path.startsWith(prefix) || entry.path.length() == prefix.length()) {
      String entryName = entry.name;
      int slash = entryName.lastIndexOf('/', entryName.length() - 2);
      entry.setPath(join(dir.getPath(), slash < 0 ? entryName : entryName.substring(slash + 1)));
    }
    return entry;
  }

  /** Whether path exists on the site: the root always, any other path when its parent lists it. */
  public boolean exists(String path, CloudFrontClient client) {
    try {
      // The path is resolved against this entry, so a relative path is joined to this entry's
      // path, not to the site's start path; any exception counts as false.
      return client.exists(create(this, path));
    } catch (Exception e) {
      log.error("Cannot check " + path + ": " + e.getMessage());
      return false;
    }
  }

  /** Whether the directory dir can be listed. */
  public boolean isAccessible(String dir, CloudFrontClient client) {
    try {
      // A non-null listing means the directory can be entered; an exception counts as no access.
      return client.list(create(this, dir)) != null;
    } catch (Exception e) {
      log.error("Cannot enter " + dir + ": " + e.getMessage());
      return false;
    }
  }

  /**
   * Moves the session into dir, relative to the session's directory or absolute; the session's
   * homePath becomes that directory. False when it cannot be entered.
   */
  public boolean changeDirectory(String dir, CloudFrontClient client) {
    // A relative dir is joined to the session's homePath, while an absolute dir replaces it
    // because join returns it unchanged; without a homePath, dir is used as given.
    String target = client.homePath != null ? join(client.homePath, dir) : dir;
    // The access check comes first, so the session stays where it was when the target cannot be
    // listed.
    if (!isAccessible(target, client)) {
      return false;
    }
    try {
      client.setDirectory(target);
      return true;
    } catch (Exception e) {
      log.error("Cannot enter " + target + ": " + e.getMessage());
      return false;
    }
  }

  /** Moves this entry to the place operation.currentEntry gives. */
  public void moveTo(MoveTarget target, int flags, MoveOperation operation) throws SyncException {
    operation.move(this);
  }

  @Override
  public boolean renameTo(FileEntry target, CloudFrontClient client) {
    try {
      // The target is cast to RemoteFile; any exception, a failed cast included, is logged and
      // reported as false.
      client.rename(this, (RemoteFile) target);
      return true;
    } catch (Exception e) {
      log.error("Failed to rename " + path + ": " + e.getMessage());
      return false;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof RemoteFile)) {
      return false;
    }
    RemoteFile other = (RemoteFile) o;
    if (!path.equals(other.path)) {
      return false;
    }
    // The same site object, or null on both sides, counts as the same site.
    if (site == other.site) {
      return true;
    }
    // Otherwise both sites must exist and match by id and host; String.valueOf makes two null
    // hosts compare equal.
    return site != null && other.site != null && site.getId().equals(other.site.getId())
        && String.valueOf(site.getHost()).equals(String.valueOf(other.site.getHost()));
  }

  @Override
  public int hashCode() {
    // Uses the path alone, which stays consistent with equals because equal files always share a
    // path.
    return path.hashCode();
  }

  @Override
  public String toString() {
    return path;
  }
}
