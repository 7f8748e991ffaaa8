package unnamed;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Hears about queue rows leaving the queue. */
public class ItemListener {
	private static final Log log = LogFactory.getLog(ItemListener.class);

	public void itemDone(QueueItem item) {
		log.debug("Queue item done: " + item);
	}
}
