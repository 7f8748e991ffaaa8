/*
 * Presents a zip, jar, war or ear file as a read-only tree of FileEntry objects. Each instance
 * holds only the archive file, a slash-separated entry path and a directory flag, so every query
 * (listing, existence, size, date) opens the archive again and closes it before returning. Roots
 * come from open or entryFor, descendants from resolve or listFiles, and getParent walks back up
 * to the folder holding the archive. Every write operation returns false or throws.
 */
package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An entry inside a local zip archive, browsed like a directory tree. The archive itself is the
 * root entry (entry path ""). Entries are read-only.
 */
public class ArchiveFiles extends FileEntry {

  private static final Log log = LogFactory.getLog(ArchiveFiles.class);

  /**
   * isArchiveName compares these against a lowercased name, so "Lib.JAR" also matches.
   */
  private static final String[] EXTENSIONS = { ".zip", ".jar", ".war", ".ear" };

  /** The archive file on disk. */
  private final File archive;
  /** The entry path inside the archive, without leading or trailing "/"; "" for the root. */
  private final String entryPath;
  /**
   * Fixed when the entry is built, from the caller or from a name with a slash, and never re-read;
   * isDirectory, listFiles, getSize and isArchiveCandidate all depend on it.
   */
  private final boolean directory;

  private ArchiveFiles(File archive, String entryPath, boolean directory) {
    // The superclass is built on the archive file for every entry; the root's getLastModified
    // relies on it.
    super(archive);
    this.archive = archive;
    this.entryPath = entryPath;
    this.directory = directory;
  }

  /** Whether the name ends like an archive this class opens. */
  public static boolean isArchiveName(String path) {
    if (path == null) {
      return false;
    }
    // Locale.ENGLISH keeps the lowercasing independent of the default locale.
    String lower = path.toLowerCase(Locale.ENGLISH);
    for (String ext : EXTENSIONS) {
      if (lower.endsWith(ext)) {
        return true;
      }
    }
    return false;
  }

  /** Whether path names an existing archive file. */
  public static boolean isArchive(String path) {
    // A folder named "x.zip" fails the isFile test, so it is not an archive.
    return isArchiveName(path) && new File(path).isFile();
  }

  /**
   * The entry a search looks into for a local file: an archive as its root folder, any other file
   * as it is. An archive that cannot be read is an IOException.
   */
  public static FileEntry entryFor(File file) throws IOException {
    if (!isArchive(file.getPath())) {
      return FileEntry.of(file);
    }
    // The ZipFile is opened only to prove the archive can be read, then closed by
    // try-with-resources; an unreadable archive throws its IOException to the caller.
    try (ZipFile zip = new ZipFile(file)) {
      return new ArchiveFiles(file, "", true);
    }
  }

  /** The root of the archive at path, or null when it cannot be read. */
  public static ArchiveFiles open(String path) {
    File f = new File(path);
    // Same check as entryFor, but a failure is logged and yields null.
    try (ZipFile zip = new ZipFile(f)) {
      return new ArchiveFiles(f, "", true);
    } catch (IOException e) {
      log.error("Cannot open archive " + path + ": " + e.getMessage());
      return null;
    }
  }

  /** The entry name inside the archive directory parent. */
  public static ArchiveFiles resolve(ArchiveFiles parent, String name, boolean directory) {
    String n = trim(name);
    // Example: parent "docs" and name "/img/" give "docs/img". The entry counts as a folder when
    // asked, or when any archive name starts with "docs/img/", which costs one scan of the
    // archive.
    String p = parent.entryPath.length() == 0 ? n : parent.entryPath + "/" + n;
    return new ArchiveFiles(parent.archive, p, directory || parent.hasChildren(p));
  }

  public static ArchiveFiles create(ArchiveFiles parent, String name, boolean directory) {
    return resolve(parent, name, directory);
  }

  public static ArchiveFiles createChild(FileEntry parent, String name) {
    // A parent of another FileEntry type fails the cast with ClassCastException.
    return resolve((ArchiveFiles) parent, name, false);
  }

  private static String trim(String s) {
    // Strips any number of outer slashes and keeps inner ones: "//a/b/" becomes "a/b", and "/"
    // becomes "".
    while (s.startsWith("/")) {
      s = s.substring(1);
    }
    while (s.endsWith("/")) {
      s = s.substring(0, s.length() - 1);
    }
    return s;
  }

  private boolean hasChildren(String p) {
    // Stops at the first name under p + "/". A read error is logged and counts as having no
    // children.
    try (ZipFile zip = new ZipFile(archive)) {
      Enumeration<? extends ZipEntry> e = zip.entries();
      while (e.hasMoreElements()) {
        if (e.nextElement().getName().startsWith(p + "/")) {
          return true;
        }
      }
    } catch (IOException e) {
      log.error(e.getMessage());
    }
    return false;
  }

  private ZipEntry entry(ZipFile zip) {
    // Zip folder entries are stored with a trailing slash, so the bare name is tried first. The
    // result is null for a folder that is implied only by the paths of its files.
    ZipEntry e = zip.getEntry(entryPath);
    return e != null ? e : zip.getEntry(entryPath + "/");
  }

  @Override
  public FileEntry[] listFiles() {
    if (!directory) {
      return null;
    }
    // LinkedHashMap keeps the archive's order of first appearance and merges names repeated for
    // the same child.
    Map<String, ArchiveFiles> children = new LinkedHashMap<String, ArchiveFiles>();
    String prefix = entryPath.length() == 0 ? "" : entryPath + "/";
    try (ZipFile zip = new ZipFile(archive)) {
      Enumeration<? extends ZipEntry> e = zip.entries();
      while (e.hasMoreElements()) {
        String n = e.nextElement().getName();
        // Skips names outside this folder, and the folder's own entry such as "docs/".
        if (!n.startsWith(prefix) || n.length() == prefix.length()) {
          continue;
        }
        // Example with prefix "docs/": "docs/img/a.png" gives child "img" as a folder, and
        // "docs/readme.txt" gives a file.
        String rest = n.substring(prefix.length());
        int slash = rest.indexOf('/');
        String childName = slash < 0 ? rest : rest.substring(0, slash);
        boolean dir = slash >= 0;
        ArchiveFiles known = children.get(childName);
        // A child first seen as a file becomes a folder if a later name shows files under it; a
        // folder is never turned back into a file.
        if (known == null || (dir && !known.directory)) {
          children.put(childName, new ArchiveFiles(archive, prefix + childName, dir));
        }
      }
    } catch (IOException e) {
      log.error("Cannot list archive " + archive + ": " + e.getMessage());
      // Any read error drops the whole listing.
      return null;
    }
    List<FileEntry> list = new ArrayList<FileEntry>(children.values());
    return list.toArray(new FileEntry[list.size()]);
  }

  @Override
  public InputStream openInputStream() throws FileNotFoundException {
    try {
      // The ZipFile stays open for as long as the stream does; closing the returned wrapper closes
      // both the entry stream and the archive.
      final ZipFile zip = new ZipFile(archive);
      ZipEntry e = entry(zip);
      if (e == null || e.isDirectory()) {
        zip.close();
        throw new FileNotFoundException(getPath());
      }
      return new java.io.FilterInputStream(zip.getInputStream(e)) {
        @Override
        public void close() throws IOException {
          super.close();
          zip.close();
        }
      };
    } catch (FileNotFoundException e) {
      // Rethrown unchanged so the IOException branch below does not wrap it a second time.
      throw e;
    } catch (IOException e) {
      throw new FileNotFoundException(getPath() + ": " + e.getMessage());
    }
  }

  @Override
  public OutputStream openOutputStream() throws FileNotFoundException {
    throw new FileNotFoundException("Archive entries are read-only: " + getPath());
  }

  @Override
  public boolean exists() {
    if (entryPath.length() == 0) {
      return archive.isFile();
    }
    try (ZipFile zip = new ZipFile(archive)) {
      // A folder exists through its own entry or through entries under it; a read error reports
      // false.
      return entry(zip) != null || hasChildren(entryPath);
    } catch (IOException e) {
      return false;
    }
  }

  @Override
  public boolean create(Object client, Object attributes) {
    return false;
  }

  @Override
  public boolean mkdir() {
    return false;
  }

  @Override
  public boolean createNewFile() throws IOException {
    throw new IOException("Archive entries are read-only: " + getPath());
  }

  @Override
  public boolean delete() {
    return false;
  }

  @Override
  public void clean() throws IOException {
    throw new IOException("Archive entries are read-only: " + getPath());
  }

  @Override
  public boolean renameTo(FileEntry target, CloudFrontClient client) {
    return false;
  }

  @Override
  public boolean setLastModified(Date date) {
    return false;
  }

  @Override
  public String getName() {
    if (entryPath.length() == 0) {
      return archive.getName();
    }
    // The last path segment: "docs/img" gives "img".
    return entryPath.substring(entryPath.lastIndexOf('/') + 1);
  }

  @Override
  public String getPath() {
    String base = archive.getAbsolutePath();
    // Example: "/data/a.zip" with entry "docs" gives "/data/a.zip/docs".
    return entryPath.length() == 0 ? base : base + "/" + entryPath;
  }

  @Override
  public String getCanonicalPath() throws IOException {
    String base = archive.getCanonicalPath();
    return entryPath.length() == 0 ? base : base + "/" + entryPath;
  }

  @Override
  public FileEntry getParent() {
    if (entryPath.length() == 0) {
      // The root's parent is the folder holding the archive, as a plain FileEntry.
      File parent = archive.getAbsoluteFile().getParentFile();
      return parent == null ? null : FileEntry.of(parent);
    }
    int slash = entryPath.lastIndexOf('/');
    // Example: the parent of "docs/img" is "docs", and the parent of "docs" is the root "".
    return new ArchiveFiles(archive, slash < 0 ? "" : entryPath.substring(0, slash), true);
  }

  @Override
  public long getSize() {
    if (directory) {
      return 0L;
    }
    try (ZipFile zip = new ZipFile(archive)) {
      ZipEntry e = entry(zip);
      // ZipEntry.getSize gives -1 when the size is unknown; that, a missing entry and read errors
      // all report 0.
      return e == null ? 0L : Math.max(0L, e.getSize());
    } catch (IOException e) {
      return 0L;
    }
  }

  @Override
  public Date getLastModified() {
    if (entryPath.length() == 0) {
      return super.getLastModified();
    }
    try (ZipFile zip = new ZipFile(archive)) {
      ZipEntry e = entry(zip);
      // A time of -1 means unknown, so it is reported as null, like read errors.
      return e == null || e.getTime() < 0 ? null : new Date(e.getTime());
    } catch (IOException e) {
      return null;
    }
  }

  @Override
  public boolean isDirectory() {
    return directory;
  }

  @Override
  public boolean isHidden() {
    return getName().startsWith(".");
  }

  @Override
  public boolean isLink() {
    return false;
  }

  @Override
  public FileEntry resolveLink() {
    return null;
  }

  @Override
  public boolean isArchive() {
    // True for every entry, not only the root.
    return true;
  }

  @Override
  public boolean isArchiveCandidate() {
    return directory;
  }

  @Override
  public String getPermissions() {
    return null;
  }

  @Override
  public String getSeparator() {
    // Always "/", whatever the platform, matching the paths getPath builds.
    return "/";
  }

  @Override
  public String toUrl(boolean withPassword, boolean escape) {
    // Both flags are ignored. The root gives "jar:file:...!/".
    return "jar:" + archive.toURI() + "!/" + entryPath;
  }
}
