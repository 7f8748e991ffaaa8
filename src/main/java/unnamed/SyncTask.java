package unnamed;

/**
 * Implementations expose cancel and start; nothing here fixes the order of calls.
 */
interface SyncTask {
 void cancel();
 void start();
}
