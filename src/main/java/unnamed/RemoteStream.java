package unnamed;

/**
 * Result of {@link FtpSession#upload}; sessions that finish the upload in the call return null.
 */
public class RemoteStream
{
}
