package unnamed;

import java.util.Date;

/**
 * Interface modelled upon server connections.
 *
 * All commands supported by a server must be implemented by
 * the connection class.
 *
 * Several method names do not say what the method does; the behaviour is fixed by
 * WebDavClient and by the callers, and every implementation keeps it:
 * changeToParentDirectory and keepAlive disconnect,
 * reconnect connects, clearState reloads the current directory, listDirectory lists the
 * methods the server allows, abort arms resume for the next transfer, isConnected tells
 * whether resume is armed, close disarms it, flush cancels the running transfer,
 * setListener sets the transfer type, setLogger/getLogger set and get the connection
 * parameters, setThrottle/setOption set the progress listener, openStream uploads,
 * createEntry(local, remote, options) downloads, sendCommand sets the character
 * encoding and logMessage sets the line separator.
 */
public interface FtpSession
{
	int getTimeout();

	/**
	 * Unlike most setters here, this one declares I/O and service errors.
	 */
	void setTimeout(final int timeout) throws java.io.IOException, ServiceException;

	void setThrottle(ProgressListener progressListener, long throttle);

	void setOption(ProgressListener progressListener);

	/**
	 * set the secure mode for the session
	 */
	void setSecure(boolean secure);

	/**
	 * Reconnect to the connected server.
	 */
	void reconnect() throws java.io.IOException, ServiceException;

	long getFileSize(String fileName) throws java.io.IOException, ServiceException;

	void setListener(final TransferListener listener) throws java.io.IOException, ServiceException;

	/**
	 * Paired with getLogger, which returns the logger set here.
	 */
	void setLogger(final ConnectionInfo log) throws java.io.IOException, ServiceException;

	ConnectionInfo getLogger();

	/**
	 * Declares only ServiceException; callers need not handle IOException here.
	 */
	void abort() throws ServiceException;

	void flush();

	RemoteStream openStream(FileNode node, final String remoteFile, final boolean list, final ProgressCallback progressListener) throws java.io.IOException, ServiceException;

	DownloadResult createEntry(final String remoteFaolder, final String entryName, DownloadOptions options) throws java.io.IOException, ServiceException;

	/**
	 * Also declares ParseException, so callers must handle listing text that cannot be parsed.
	 */
	RemoteFile[] listEntries(final String remoteDir) throws java.io.IOException, ServiceException, java.text.ParseException;

	String[] listNames(final String remoteFolder, final boolean list) throws java.io.IOException, ServiceException;

	void deleteFile(final String remoteFile) throws java.io.IOException, ServiceException;

	void rename(final String from, final String to) throws java.io.IOException, ServiceException;

	void removeDirectory(final String remoteFolder) throws java.io.IOException, ServiceException;

	void makeDirectory(final String remoteFolder, final FileFilter2 filter) throws java.io.IOException, ServiceException;

	void changeDirectory(final String remoteFolder) throws java.io.IOException, ServiceException;

	/**
	 * 获取当前工作目录
	 *
	 * @return java.lang.String
	 */
	String getCurrentDirectory() throws java.io.IOException, ServiceException;

	void changeToParentDirectory() throws java.io.IOException, ServiceException;

	void clearState() throws java.io.IOException, ServiceException;

	void addListener(ConnectionListener listener);

	void quit() throws java.io.IOException, ServiceException;

	String getReply(String str) throws ServiceException, java.io.IOException;

	/**
	 * Takes a second session as the target, so one call involves two connections.
	 */
	void transfer(String path, FtpSession target, String remote, boolean isMove, long transferId, FileProperties props) throws java.io.IOException, ServiceException;

	/**
	 * Assesses whether the connection is still valid.
	 *
	 * @return true if the session is valid, false otherwise.
	 */
	boolean isConnected();

	/**
	 * Declares no checked exceptions, unlike quit, which declares I/O and service errors.
	 */
	void close();

	boolean isLoggedIn();

	void keepAlive() throws java.io.IOException, ServiceException;

	String[] listDirectory() throws java.io.IOException, ServiceException;

	void setModificationTime(final String remoteFile, final Date modtime) throws java.io.IOException, ServiceException;

	void setFileProperties(final String remoteFile, final FileProperties props) throws java.io.IOException, ServiceException;

	FileProperties getFileProperties(final String remoteFile) throws java.io.IOException, ServiceException;

	/**
	 * Declares only ServiceException, not IOException, unlike the other commands.
	 */
	void sendCommand(final String rawCommandLine) throws ServiceException;

	void logMessage(final String concat);
}
