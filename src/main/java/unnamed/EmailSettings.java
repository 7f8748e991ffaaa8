package unnamed;

/**
 * Where and how the e-mail notification is sent: the message's addresses and subject, and the
 * SMTP server. Kept in Settings and saved with it.
 */
public class EmailSettings {
    public String from = "";
    /** One or more addresses, separated by commas. */
    public String to = "";
    public String subject = "";
    public String smtpHost = "";
    public int smtpPort = 25;
    public boolean smtpUseTls = false;
    public boolean smtpStartTls = false;
    public boolean smtpUserAuth = false;
    public String smtpUsername = "";
    public String smtpPassword = "";
}
