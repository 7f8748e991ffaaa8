/*
 * Runs a background loop that, while the application is running, has every archive session of the
 * transfer manager poll its status messages and then pauses about 150 seconds. The pause is made
 * of one-second waits counted down on the public waitCounter, so lowering that counter ends the
 * pause sooner.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StatusPollerThread extends Thread {

    private static Log log = LogFactory.getLog(StatusPollerThread.class);
    private static StatusPollerThread instance = null;
    public boolean stopRequested = false;
    public final AtomicLong waitCounter = new AtomicLong();

    /**
     * Creates and starts the thread on the first call; later calls return that same thread.
     */
    public static StatusPollerThread getInstance() {
        if (instance == null) {
            instance = new StatusPollerThread();
            instance.start();
        }
        return instance;
    }

    private void waitOneSecond() throws InterruptedException {
        synchronized (this) {
            wait(1000);
        }
    }

    @Override
    public void run() {
        while (AppContext.getInstance().running) {
            try {
                TransferManager manager = TransferManager
                        .getInstance();

                if (manager.enabled) {
                    try {

                        for (TransferManager.ArchiveSession session : manager.sessions
                                .values()) {
                            // Ends only this pass over the sessions; the outer loop goes on while
                            // the application runs.
                            if (stopRequested) {
                                break;
                            }
                            session.pollStatusMessages();
                        }

                    } catch (Exception e) {
                        log.error(e);
                    }
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
           
            // wait about 150 seconds, one second at a time
            try {
                waitCounter.set(150);
                // The counter is read before each decrement and the loop stops only after reading
                // 0, so starting from 150 it waits 151 times.
                while (waitCounter.getAndDecrement() >= 0) {
                    waitOneSecond();
                }
            } catch (InterruptedException e) {
                log.error(e.getMessage(), e);
            }

        }

    }
}
