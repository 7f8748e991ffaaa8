package unnamed;

/**
 * Options of one download, handed through {@link FtpSession#createEntry}.
 */
public class DownloadOptions
{
}
