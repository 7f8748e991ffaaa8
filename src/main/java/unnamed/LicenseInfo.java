package unnamed;

/**
 * The state of the program's licence. Nothing in the program grants one: a licence can come only
 * from the licence server (see LicenseManager), so the state stays unregistered and the checks
 * that need a licence refuse to run.
 */
public class LicenseInfo {
    private static LicenseInfo instance;

    /** The user the program is licensed to, sent with licence requests. */
    public String licensee;
    public boolean registered = false;
    /** 0 pro, 1 multi-user, 2 site, 3 evaluation enterprise, 4 enterprise; -1 none. */
    public int type = -1;
    public String name;
    public String email;
    /** The expiry in epoch milliseconds of an evaluation licence; the seat count of type 4. */
    public long limit = 0L;
    public boolean pro = false;
    public boolean evaluation = false;

    public static synchronized LicenseInfo getInstance() {
        if (instance == null) {
            instance = new LicenseInfo();
        }
        return instance;
    }

    public static LicenseInfo current() {
        return getInstance();
    }

    public boolean isEvaluation() {
        return evaluation;
    }
}
