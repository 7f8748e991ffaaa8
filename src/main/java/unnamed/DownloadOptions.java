package unnamed;

/**
 * Options of one download, handed through {@link FtpSession#download}.
 */
public class DownloadOptions
{
}
