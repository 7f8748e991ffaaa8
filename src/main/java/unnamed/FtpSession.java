package unnamed;

import java.util.Date;

/**
 * Interface modelled upon server connections.
 *
 * All commands supported by a server must be implemented by
 * the connection class.
 *
 * keepAlive disconnects, as logout does; listFeatures lists what the server offers (the FTP
 * features, the methods a WebDAV server allows).
 */
public interface FtpSession
{
	int getTimeout();

	/**
	 * Unlike most setters here, this one declares I/O and service errors.
	 */
	void setTimeout(final int timeout) throws java.io.IOException, ServiceException;

	void setProgressListener(ProgressListener progressListener, long throttle);

	void setProgressListener(ProgressListener progressListener);

	/**
	 * set the secure mode for the session
	 */
	void setSecure(boolean secure);

	/**
	 * Connects to the server named by the connection parameters.
	 */
	void connect() throws java.io.IOException, ServiceException;

	long getFileSize(String fileName) throws java.io.IOException, ServiceException;

	void setTransferType(final TransferListener transferMode) throws java.io.IOException, ServiceException;

	/**
	 * Paired with getConnectionInfo, which returns the connection parameters set here.
	 */
	void setConnectionInfo(final ConnectionInfo info) throws java.io.IOException, ServiceException;

	ConnectionInfo getConnectionInfo();

	/**
	 * Declares only ServiceException; callers need not handle IOException here.
	 */
	void markResume() throws ServiceException;

	void cancelTransfer();

	RemoteStream upload(FileNode node, final String remoteFile, final boolean overwrite, final ProgressCallback progressListener) throws java.io.IOException, ServiceException;

	DownloadResult download(final String localPath, final String remotePath, DownloadOptions options) throws java.io.IOException, ServiceException;

	/**
	 * Also declares ParseException, so callers must handle listing text that cannot be parsed.
	 */
	RemoteFile[] listEntries(final String remoteDir) throws java.io.IOException, ServiceException, java.text.ParseException;

	String[] listNames(final String remoteFolder, final boolean list) throws java.io.IOException, ServiceException;

	void delete(final String remoteFile) throws java.io.IOException, ServiceException;

	void rename(final String from, final String to) throws java.io.IOException, ServiceException;

	void removeDirectory(final String remoteFolder) throws java.io.IOException, ServiceException;

	void createDirectory(final String remoteFolder, final FileFilter2 filter) throws java.io.IOException, ServiceException;

	void changeDirectory(final String remoteFolder) throws java.io.IOException, ServiceException;

	/**
	 * 获取当前工作目录
	 *
	 * @return java.lang.String
	 */
	String getCurrentDirectory() throws java.io.IOException, ServiceException;

	void logout() throws java.io.IOException, ServiceException;

	void reloadDirectory() throws java.io.IOException, ServiceException;

	void addListener(ConnectionListener listener);

	void quit() throws java.io.IOException, ServiceException;

	String getReply(String str) throws ServiceException, java.io.IOException;

	/**
	 * Takes a second session as the target, so one call involves two connections.
	 */
	void transfer(String path, FtpSession target, String remote, boolean isMove, long transferId, FileProperties props) throws java.io.IOException, ServiceException;

	/**
	 * Tells whether the next transfer resumes.
	 *
	 * @return true if markResume was called since the last unmarkResume, false otherwise.
	 */
	boolean isResumeMarked();

	/**
	 * Declares no checked exceptions, unlike quit, which declares I/O and service errors.
	 */
	void unmarkResume();

	boolean isLoggedIn();

	void keepAlive() throws java.io.IOException, ServiceException;

	String[] listFeatures() throws java.io.IOException, ServiceException;

	void setModificationTime(final String remoteFile, final Date modtime) throws java.io.IOException, ServiceException;

	void setFileProperties(final String remoteFile, final FileProperties props) throws java.io.IOException, ServiceException;

	FileProperties getFileProperties(final String remoteFile) throws java.io.IOException, ServiceException;

	/**
	 * Declares only ServiceException, not IOException, unlike the other commands.
	 */
	void setEncoding(final String encoding) throws ServiceException;

	void setLineSeparator(final String separator);
}
