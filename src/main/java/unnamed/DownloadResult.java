package unnamed;

/**
 * Result of {@link FtpSession#download}; sessions that finish the download in the call return null.
 */
public class DownloadResult
{
}
