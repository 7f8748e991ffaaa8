package unnamed;

/** The platform the window runs on. */
public final class BrowserUtils {
	private BrowserUtils() {
	}

	public static boolean isMacPlatform() {
		return Browser.isMacOs();
	}

	/** Whether the Java in use is Apple's own (which has the com.apple.eawt classes). */
	public static boolean isAppleJvm() {
		return System.getProperty("java.vendor", "").startsWith("Apple");
	}
}
