package unnamed;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** How far the start of the window has come: 0 starting, 1 started. */
public final class Launcher {
	private static final Log log = LogFactory.getLog(Launcher.class);
	private static volatile int stage = 0;

	private Launcher() {
	}

	public static void setStage(int value) {
		stage = value;
		log.info("Start stage " + value);
	}

	public static int getStage() {
		return stage;
	}
}
