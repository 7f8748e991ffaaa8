/*
 * Pairs a rejected path with a short reason code.
 */
package unnamed;

public final class PathIssue {
    final String path;
    final String reason;

    public PathIssue(String path, String reason) {
        this.path = path;
        this.reason = reason;
    }
}
