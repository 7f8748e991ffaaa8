package unnamed;

/**
 * The listener {@link FtpSession#addListener} takes; the same contract as {@link SessionListener}.
 */
public interface ConnectionListener extends SessionListener
{
}
