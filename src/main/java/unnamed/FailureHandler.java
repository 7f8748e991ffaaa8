package unnamed;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reports a start-up failure of the command line: its code and message.
 */
public final class FailureHandler {
    private static final Log log = LogFactory.getLog(FailureHandler.class);

    private FailureHandler() {
    }

    public static void handle(BootstrapFailure failure) {
        log.error(failure.code + ": " + failure.getMessage());
        System.err.println("Error (" + failure.code + "): " + failure.getMessage());
    }
}
