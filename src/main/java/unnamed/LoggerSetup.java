package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The level of the program's log (commons-logging goes to java.util.logging here) and its detail
 * log files, log0.txt.0, log0.txt.1, ... in the configuration folder.
 */
public final class LoggerSetup {
    /** Level 0 logs errors only, 1 warnings, 2 information, 3 details, 4 everything. */
    private static final Level[] LEVELS = { Level.SEVERE, Level.WARNING, Level.INFO, Level.FINE, Level.ALL };
    private static FileHandler fileHandler;

    private LoggerSetup() {
    }

    public static synchronized void setLevel(int level) {
        Level value = LEVELS[Math.max(0, Math.min(LEVELS.length - 1, level))];
        Logger root = Logger.getLogger("");
        if (fileHandler == null) {
            try {
                fileHandler = new FileHandler(new File(AppPaths.getConfigDir(), "log%u.txt").getPath(),
                        1 << 20, 5, true);
                fileHandler.setFormatter(new SimpleFormatter());
                root.addHandler(fileHandler);
            } catch (IOException e) {
                root.log(Level.WARNING, "Cannot write the detail log: " + e.getMessage());
            }
        }
        root.setLevel(value);
        for (Handler handler : root.getHandlers()) {
            handler.setLevel(value);
        }
    }
}
