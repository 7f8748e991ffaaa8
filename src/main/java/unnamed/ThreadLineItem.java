package unnamed;

/**
 * An item drawn as one line by the thread line panel
 */
public final class ThreadLineItem {
	// Attributes
	public int threadIndex = 0;
	public int target = 0;		// E.g., row index of the target item
	public String tooltipText = null;
	
	/**
	 * The line assigned by the last paint, or -1 until the item is first drawn.
	 */
	public int line = -1;
}
