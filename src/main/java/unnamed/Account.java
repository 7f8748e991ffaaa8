package unnamed;

/**
 * A file on a site, as the queue names it. Every account is a RemoteFile; the factories here give
 * RemoteFile.
 */
public abstract class Account extends FileEntry {

  /** The file at path on the site of info. */
  public static RemoteFile create(ConnectionInfo info, String path) {
    return RemoteFile.create(CacheMeta.of(info), path);
  }

  public static RemoteFile of(ConnectionInfo info, String path) {
    return create(info, path);
  }

  /** The file at path on the same site as account. */
  public static RemoteFile create(Account account, String path) {
    return RemoteFile.create(account.getMeta(), path);
  }

  /** The file type: 0 unknown, 1 file, 2 directory, 3 link. */
  public abstract short getFileTypeCode();

  public abstract void setKind(short type);

  public abstract void setMode(short type);

  public abstract void setSize(long size);

  public abstract void setTimestamp(long time);

  public abstract String getHostName();

  public abstract void setHostName(String hostName);

  public abstract Account getParentAccount();

  public ConflictResolver getConflictResolver() {
    return getAccount();
  }
}
