package unnamed;

import java.util.HashMap;
import java.util.Map;

/** Metadata to set on a remote file (kind 9): two maps of properties. */
public class PropertyMapTask extends QueueItem {
	public Map<String, String> map1 = new HashMap<String, String>();
	public Map<String, String> map2 = new HashMap<String, String>();
	public boolean flag;

	public PropertyMapTask() {
		setType((short) 9);
	}
}
