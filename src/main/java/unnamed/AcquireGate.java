/*
 * A non-reentrant gate: tryAcquire succeeds once and then fails until release is called, with both
 * methods locking on the instance.
 */
package unnamed;

public final class AcquireGate {
    private volatile boolean acquired;

    public final synchronized boolean tryAcquire() {
        if (this.acquired) {
            return false;
        }
        this.acquired = true;
        return true;
    }

    public final synchronized void release() {
        this.acquired = false;
    }
}
