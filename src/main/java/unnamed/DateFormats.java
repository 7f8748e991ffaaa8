package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Settings under the name the desktop window, the applet and the MCP server use, with the date
 * formats of file names, ids and file lists.
 */
public class DateFormats extends Settings {
  private static FileChannel lockChannel;
  private static FileLock instanceLock;
  /** The key store's password; the desktop window and the applet complete it at start. */
  public String keystorePassword = "";

  protected DateFormats() {
  }

  public static DateFormats getInstance() {
    return (DateFormats) Settings.getInstance();
  }

  /** Loads the settings of the configuration folder and fills what they leave unset. */
  public static void setup() {
    load();
    applyDefaults();
  }

  public static void reload() {
    load();
  }

  /**
   * Whether another process of the program uses the configuration folder. The first call takes
   * a lock on instance.lock in it, held until this process ends.
   */
  public static synchronized boolean isInstanceRunning() {
    if (instanceLock != null) {
      return false;
    }
    try {
      lockChannel = FileChannel.open(new File(AppPaths.getConfigDir(), "instance.lock").toPath(),
          StandardOpenOption.CREATE, StandardOpenOption.WRITE);
      instanceLock = lockChannel.tryLock();
      if (instanceLock == null) {
        lockChannel.close();
        return true;
      }
      return false;
    } catch (IOException | OverlappingFileLockException e) {
      return true;
    }
  }

  /** The date part of daily file names, e.g. the transfer report. */
  public static String formatFileName(Date date) {
    return new SimpleDateFormat("yyyy-MM-dd").format(date);
  }

  /** A compact date and time for generated ids. */
  public static String formatTimestamp(Date date) {
    return new SimpleDateFormat("yyyyMMddHHmmss").format(date);
  }

  /** The format of modification dates in file lists: the user's date format. */
  public DateFormat getModifiedFormat() {
    return getDateFormat();
  }
}
