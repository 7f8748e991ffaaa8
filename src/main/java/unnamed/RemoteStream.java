package unnamed;

/**
 * Result of {@link FtpSession#openStream}; sessions that finish the upload in the call return null.
 */
public class RemoteStream
{
}
