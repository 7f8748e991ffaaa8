/*
 * Carries the values parsed by CliTaskFactory.buildRequest to toTask; the action decides which of
 * the other fields are filled.
 */
package unnamed;

public final class TransferRequest {
	public static final String ACTION_COPY = "copy";
	public static final String ACTION_MOVE = "move";
	public static final String ACTION_DELETE = "delete";
	public static final String ACTION_SYNC = "sync";
	
	String action;
	FileEntry source;
	FileEntry target;
	SyncOptions syncOptions;
	public int threadNumber = 1;
	boolean siteLocal;
	boolean moveFlag;
}
