package unnamed;

/**
 * The side a transfer reads from or writes to: a bookmarked site (CacheMeta) or the local computer
 * (AppServices). It decides what to do with a target that already exists.
 */
public interface ConnectionSettings {

  /**
   * The overwrite action for an existing target. context is the size row from
   * AppContext.createContext (0 source smaller, 1 same, 2 larger) and verifyCode the direction
   * column (0 download, 1 upload, 2 local to local, 3 FXP). 0 means unresolved.
   */
  int resolve(Object context, int verifyCode);
}
