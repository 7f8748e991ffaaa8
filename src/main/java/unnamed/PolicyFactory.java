package unnamed;

/** Makes the policies the policies dialog adds. */
public final class PolicyFactory {
    private PolicyFactory() {
    }

    /** A new canned signed-URL policy with nothing filled in. */
    public static Policy create() {
        return new Policy();
    }
}
