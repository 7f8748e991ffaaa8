package unnamed;

/**
 * The window a folder comparison reports to: the run started or ended (start), its rows changed
 * (modelUpdated), the directory headers changed (updateDirectories), and a status line.
 */
public interface SyncView {
	void start();

	void updateDirectories();

	void modelUpdated(SyncModel result);

	void setStatus(String text);
}
