package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The session object of every protocol, despite its name: it holds the protocol's FtpSession in
 * client and offers the file operations the queue and the panes call. A client without a session
 * is the local side (MyComputer) and works on java.io files.
 *
 * A protocol session is made by createSession from the site's protocol code; open then hands it
 * the site (setConnectionInfo) and connects it (connect). Sessions are called by what each method
 * does: delete deletes a file, removeDirectory deletes a directory, createDirectory creates a
 * directory, setModificationTime sets the time, upload uploads a local entry, download downloads
 * to a local path, transfer copies on the server.
 */
public class CloudFrontClient {
	private static final Log log = LogFactory.getLog(CloudFrontClient.class);

	/** Receives a one-line error report. */
	public interface ErrorReporter {
		void report(String message);
	}

	/** The last reply or error text of the session. */
	public static final class Reply {
		public String message;
	}

	/** The protocol session; null on the local side. */
	public FtpSession client;
	/** The site (CacheMeta) or the local computer (AppServices). */
	public final ConnectionSettings site;
	public volatile boolean connected = false;
	public volatile boolean connecting = false;
	public volatile boolean closing = false;
	public String homePath;
	/** Where a pane's session reports; null reports only to the log. */
	public SessionListener console;
	public ErrorReporter errorReporter;
	public final Reply lastReply = new Reply();
	private Callback callback;
	private TransferListener listener;
	/** The idle connected session of each pane, which the pane's next open takes again. */
	private static final java.util.Map<Callback, CloudFrontClient> idle = new java.util.HashMap<Callback, CloudFrontClient>();
	/** The pane this session is kept for: close hands it back to the pane instead of ending it. */
	private Callback keptFor;

	protected CloudFrontClient(ConnectionSettings site, FtpSession session) {
		this.site = site;
		this.client = session;
	}

	/**
	 * The session for a protocol code. Each protocol adds its case here.
	 */
	static FtpSession createSession(CacheMeta site) throws ServiceException {
		switch (site.protocol) {
		case Protocols.FTP:
		case Protocols.FTPS_IMPLICIT:
		case Protocols.FTPS_SSL:
		case Protocols.FTPS_TLS:
			return new FtpClient();
		case Protocols.SFTP:
			return new SftpClient();
		case Protocols.WEBDAV:
		case Protocols.WEBDAV_HTTPS:
			return new WebDavClient();
		case Protocols.S3:
		case Protocols.S3_HTTPS:
		case Protocols.GS:
			return new S3Session();
		case Protocols.GLACIER:
			return new GlacierSession();
		default:
			throw new ServiceException("protocol not available: " + site.protocol);
		}
	}

	/** The local side. */
	public static CloudFrontClient local() {
		CloudFrontClient c = new CloudFrontClient(AppServices.getInstance(), null);
		c.connected = true;
		c.homePath = System.getProperty("user.home");
		return c;
	}

	/** A connected client for the side the entry is on. */
	public static CloudFrontClient forEntry(FileEntry entry) throws SiteException {
		if (entry == null || !entry.isRemote()) {
			return local();
		}
		try {
			CloudFrontClient c = connect(entry.getMeta());
			return c;
		} catch (IOException e) {
			throw new SiteException(e.getMessage(), e);
		} catch (ServiceException e) {
			throw new SiteException(e.getMessage(), e);
		} catch (SyncException e) {
			throw new SiteException(e.getMessage(), e);
		}
	}

	static CloudFrontClient connect(CacheMeta site) throws IOException, ServiceException, SyncException {
		CloudFrontClient c = new CloudFrontClient(site, createSession(site));
		c.connect();
		return c;
	}

	/** The pane's idle session when it is on the file's site. */
	private static CloudFrontClient takeIdle(RemoteFile file, Callback pane) {
		synchronized (idle) {
			CloudFrontClient c = idle.remove(pane);
			if (c != null && c.connected && (c.site == file.getMeta() || c.site.equals(file.getMeta()))) {
				return c;
			}
			release(c, false);
			return null;
		}
	}

	/** Opens a connected client for the file's site; null when the connection fails. */
	public static CloudFrontClient open(RemoteFile file, Callback callback) {
		CloudFrontClient kept = takeIdle(file, callback);
		if (kept != null) {
			return kept;
		}
		try {
			CloudFrontClient c = forEntry(file);
			c.setCallback(callback);
			return c;
		} catch (SiteException e) {
			log.error("Failed to connect: " + e.getMessage());
			return null;
		}
	}

	/**
	 * The pane's session for the file's site: its idle one, else a new one that connect (or the
	 * first listing) connects. Closing it keeps it for the pane; release ends it. Null when the
	 * protocol has no session.
	 */
	public static CloudFrontClient openWithListener(RemoteFile file, Callback listener) {
		CloudFrontClient c = takeIdle(file, listener);
		if (c != null) {
			return c;
		}
		try {
			c = new CloudFrontClient(file.getMeta(), createSession(file.getMeta()));
		} catch (ServiceException e) {
			log.error("Failed to open: " + e.getMessage());
			return null;
		}
		c.setCallback(listener);
		c.keptFor = listener;
		if (listener instanceof BucketSource) {
			c.console = ((BucketSource) listener).console;
			c.client.addListener(((BucketSource) listener).console);
		}
		return c;
	}

	public static CloudFrontClient forBucket(RemoteFile bucket, Callback callback) {
		return open(bucket, callback);
	}

	/** Ends the client's session. */
	public static void release(CloudFrontClient client, boolean force) {
		if (client == null) {
			return;
		}
		client.keptFor = null;
		if (force) {
			client.shutdown();
		} else {
			client.close();
		}
	}

	public static void setClosing(CloudFrontClient client, boolean closing) {
		if (client != null) {
			client.closing = closing;
		}
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void setListener(TransferListener listener) {
		this.listener = listener;
	}

	/** Connects the session to its site; a SyncException when the connect was aborted. */
	public void connect() throws IOException, ServiceException, SyncException {
		if (client == null) {
			connected = true;
			return;
		}
		connecting = true;
		try {
			client.setConnectionInfo((CacheMeta) site);
			client.connect();
			connected = true;
			homePath = client.getCurrentDirectory();
		} catch (ServiceException e) {
			lastReply.message = e.getMessage();
			throw e;
		} finally {
			connecting = false;
		}
	}

	public void close() {
		if (keptFor != null && connected) {
			synchronized (idle) {
				if (!idle.containsKey(keptFor)) {
					idle.put(keptFor, this);
					return;
				}
			}
		}
		if (client != null && connected) {
			try {
				client.quit();
			} catch (Exception e) {
				log.debug("Failed to quit: " + e.getMessage());
			}
		}
		connected = false;
	}

	public void shutdown() {
		close();
	}

	public boolean isLocal() {
		return client == null;
	}

	public boolean supportsResume() {
		// A file of a site with local encryption is sealed whole, so it cannot be resumed.
		return isLocal() || ((CacheMeta) site).protocol <= Protocols.WEBDAV_HTTPS && encryptionPassword() == null;
	}

	public void setDirectory(String path) throws IOException, ServiceException {
		if (client != null) {
			client.changeDirectory(path);
		}
		homePath = path;
	}

	public void refresh() throws IOException, ServiceException {
		if (client != null) {
			client.reloadDirectory();
		}
	}

	public void reportError(ServiceException e) {
		lastReply.message = e.getMessage();
		if (errorReporter != null) {
			errorReporter.report(e.getMessage());
		}
		if (console != null) {
			console.error(e.getMessage());
		}
	}

	/** Sends a raw command; the reply goes to the console. */
	public void runCommand(String command) throws IOException, ServiceException {
		if (client == null) {
			throw new ServiceException("Operation not supported");
		}
		String reply = client.getReply(command);
		lastReply.message = reply;
		if (console != null && reply != null) {
			console.info(reply);
		}
	}

	/** The names of a directory, one a line; null lists the current directory. */
	public String getRawListing(String path) throws IOException, ServiceException {
		if (client == null) {
			File dir = new File(path != null ? path : homePath);
			String[] names = dir.list();
			return names == null ? "" : String.join(System.lineSeparator(), names);
		}
		String[] names = client.listNames(path, true);
		return names == null ? "" : String.join(System.lineSeparator(), names);
	}

	public boolean exists(FileEntry entry) throws IOException, ServiceException {
		if (client == null) {
			return entry.exists();
		}
		if (entry.getParent() == null) {
			return true;
		}
		try {
			return find(entry) != null;
		} catch (ServiceException e) {
			// A parent that cannot be listed because it is missing holds nothing, as on this computer.
			if (!exists(entry.getParent())) {
				return false;
			}
			throw e;
		}
	}

	/** The listed entry of a remote path, with its type, size and time; null when there is none. */
	private FileEntry find(FileEntry entry) throws IOException, ServiceException {
		FileEntry[] siblings = list(entry.getParent());
		if (siblings != null) {
			for (FileEntry s : siblings) {
				if (s.getName().equals(entry.getName())) {
					return s;
				}
			}
		}
		return null;
	}

	/** The entries of a directory, or null when it cannot be listed. */
	public FileEntry[] list(FileEntry dir) throws IOException, ServiceException {
		if (client == null) {
			return dir.listFiles();
		}
		if (!connected && keptFor != null) {
			try {
				connect();
			} catch (SyncException e) {
				throw new ServiceException(e.getMessage(), e);
			}
		}
		try {
			RemoteFile[] entries = client.listEntries(dir.getPath());
			if (entries == null) {
				return null;
			}
			List<FileEntry> result = new ArrayList<FileEntry>();
			for (RemoteFile e : entries) {
				if (".".equals(e.getName()) || "..".equals(e.getName())) {
					continue;
				}
				// Each entry is placed under dir, on dir's site.
				RemoteFile c = RemoteFile.create((RemoteFile) dir, e.getName());
				c.type = e.type;
				c.size = e.size;
				c.lastModified = e.lastModified;
				c.permissions = e.permissions;
				c.linkName = e.linkName;
				result.add(c);
			}
			return result.toArray(new FileEntry[result.size()]);
		} catch (ParseException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}

	public long getFileSize(String path) throws IOException, ServiceException {
		if (client == null) {
			return new File(path).length();
		}
		return client.getFileSize(path);
	}

	/** Deletes a file or an empty directory. */
	public void deleteDirectory(RemoteFile file) throws IOException, ServiceException {
		if (file.isDirectory()) {
			client.removeDirectory(file.getPath());
		} else {
			client.delete(file.getPath());
		}
	}

	public void deleteRemote(RemoteFile file) throws IOException, ServiceException {
		client.delete(file.getPath());
	}

	/** Creates a directory; false when the server refuses. */
	public boolean createDirectory(RemoteFile dir, FileFilter2 filter) throws IOException {
		try {
			client.createDirectory(dir.getPath(), filter);
			return true;
		} catch (ServiceException e) {
			lastReply.message = e.getMessage();
			return false;
		}
	}

	/** Creates a directory on either side, with any missing parents. */
	public boolean mkdir(FileEntry dir) throws IOException {
		if (client == null) {
			return dir.getFile().isDirectory() || dir.getFile().mkdirs();
		}
		if (createDirectory((RemoteFile) dir, new FileFilter2())) {
			return true;
		}
		// Refused: the parent may be missing, so it is made first and the directory tried again.
		String refusal = lastReply.message;
		FileEntry parent = dir.getParent();
		if (parent != null && parent.getParent() != null && mkdir(parent) && createDirectory((RemoteFile) dir, new FileFilter2())) {
			return true;
		}
		lastReply.message = refusal;
		return false;
	}

	public void setLastModified(RemoteFile file, Date date) throws IOException, ServiceException {
		client.setModificationTime(file.getPath(), date);
	}

	/** Sets the permissions named by permission: "rwxr-xr-x" or octal "755". */
	public void setPermission(RemoteFile file, PermissionSource permission) throws IOException, ServiceException {
		if (client == null) {
			throw new ServiceException("Operation not supported");
		}
		String name = permission.getName();
		FileProperties props = FileProperties.parse(name);
		if (props == null) {
			props = new FileProperties();
			try {
				props.mode = Integer.parseInt(name.trim(), 8);
			} catch (NumberFormatException e) {
				throw new ServiceException("Invalid permission: " + name);
			}
		}
		client.setFileProperties(file.getPath(), props);
	}

	public FileProperties getProperties(FileEntry entry) throws IOException, ServiceException {
		if (client == null) {
			return null;
		}
		return client.getFileProperties(entry.getPath());
	}

	public void rename(RemoteFile from, RemoteFile to) throws IOException, ServiceException {
		client.rename(from.getPath(), to.getPath());
	}

	/** Deletes everything inside a directory and keeps the directory. */
	public void clean(RemoteFile folder, FileFilter2 filter) throws IOException, ServiceException {
		FileEntry[] children = list(folder);
		if (children == null) {
			throw new ServiceException("Cannot list " + folder.getPath());
		}
		for (FileEntry child : children) {
			if (child.isDirectory()) {
				clean((RemoteFile) child, filter);
			}
			deleteDirectory((RemoteFile) child);
		}
	}

	/** Reads a file of this side; a remote file is first fetched into a temporary file. */
	public InputStream openInput(FileEntry file) throws IOException, ServiceException {
		if (client == null) {
			return file.getInputStream();
		}
		final File temp = File.createTempFile("dalrinex", ".part");
		download(file, temp.getAbsolutePath(), 0);
		return new FileInputStream(temp) {
			@Override
			public void close() throws IOException {
				super.close();
				temp.delete();
			}
		};
	}

	/** Fetches a remote file into a local path. */
	public void download(FileEntry remote, String localPath, long offset) throws IOException, ServiceException {
		if (offset > 0) {
			client.markResume();
		}
		client.download(localPath, remote.getPath(), new DownloadOptions());
	}

	/** Stores a local file at a remote path. */
	public void upload(FileEntry local, FileEntry remote, boolean overwrite, long offset) throws IOException, ServiceException {
		if (offset > 0) {
			client.markResume();
		}
		client.upload(local, remote.getPath(), overwrite, null);
	}

	/**
	 * Copies one file from source (on this side) to target (on the side of to). offset is where
	 * an appended (resumed) copy starts. Returns the bytes written.
	 */
	public long copy(FileEntry source, CloudFrontClient to, FileEntry target, long offset)
			throws IOException, ServiceException {
		if (client == null && to.client == null) {
			return copyLocal(source, target, offset);
		}
		String open = encryptionPassword();
		String seal = to.encryptionPassword();
		if (client == null && seal == null) {
			to.upload(source, target, true, offset);
			return source.getSize() - offset;
		}
		if (to.client == null) {
			makeParent(target);
			download(source, target.getPath(), offset);
			if (open != null) {
				FileCrypto.decryptFile(open, target.getPath());
			}
			return target.getSize() - offset;
		}
		// Site to site, and a file sealed for a site with local encryption, go through a local
		// temporary file.
		File temp = File.createTempFile("dalrinex", ".part");
		try {
			if (client == null) {
				copyLocal(source, FileNode.fromFile(temp), 0);
			} else {
				download(source, temp.getAbsolutePath(), 0);
			}
			if (open != null) {
				FileCrypto.decryptFile(open, temp.getAbsolutePath());
			}
			if (seal != null) {
				FileCrypto.encryptFile(seal, temp.getAbsolutePath());
			}
			to.upload(FileNode.fromFile(temp), target, true, 0);
			return temp.length();
		} finally {
			temp.delete();
		}
	}

	/** The local encryption password of this side's site; null when its files are stored as they are. */
	private String encryptionPassword() {
		return site instanceof CacheMeta && ((CacheMeta) site).requiresEncryption()
				? ((CacheMeta) site).getLocalEncryptionPassword() : null;
	}

	private static void makeParent(FileEntry target) throws IOException {
		File parent = target.getFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("Cannot create " + parent.getPath());
		}
	}

	private static long copyLocal(FileEntry source, FileEntry target, long offset) throws IOException {
		makeParent(target);
		long count = 0;
		InputStream in = source.getInputStream();
		try {
			OutputStream out = new FileOutputStream(target.getFile(), offset > 0);
			try {
				if (offset > 0) {
					in.skip(offset);
				}
				byte[] buf = new byte[65536];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					count += n;
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return count;
	}

	/** The storage session of an S3 or Google Storage site; a pane's session not yet connected connects. */
	private S3Session storage() throws IOException, ServiceException {
		if (!(client instanceof S3Session)) {
			throw new ServiceException("Operation not supported");
		}
		if (!connected && keptFor != null) {
			try {
				connect();
			} catch (SyncException e) {
				throw new ServiceException(e.getMessage(), e);
			}
		}
		return (S3Session) client;
	}

	public org.jclouds.blobstore.domain.StorageMetadata getBucketMetadata(String bucket) throws IOException, ServiceException {
		return storage().getBucketMetadata(bucket);
	}

	/** A bucket without a website configuration fails with an HttpFailure of status 404 as cause. */
	public WebsiteConfig getWebsiteConfig(RemoteFile bucket) throws IOException, ServiceException {
		return storage().getWebsiteConfig(bucket.getPath());
	}

	public void setWebsiteConfig(RemoteFile bucket, WebsiteConfig config) throws IOException, ServiceException {
		storage().setWebsiteConfig(bucket.getPath(), config);
	}

	public void clearWebsiteConfig(RemoteFile bucket) throws IOException, ServiceException {
		storage().clearWebsiteConfig(bucket.getPath());
	}

	/** The bucket's policy; null when it has none. */
	public String getPolicy(String bucket) throws IOException, ServiceException {
		return storage().getPolicy(bucket);
	}

	public void setPolicy(String bucket, String policy) throws IOException, ServiceException {
		storage().setPolicy(bucket, policy);
	}

	public void deletePolicy(String bucket) throws IOException, ServiceException {
		storage().deletePolicy(bucket);
	}

	/** The bucket's lifecycle rules; null when it has none. */
	public LifecycleRuleSet getLifecycleRules(RemoteFile bucket) throws IOException, ServiceException {
		return storage().getLifecycleRules(bucket.getPath());
	}

	public void setLifecycleRules(RemoteFile bucket, LifecycleRuleSet rules) throws IOException, ServiceException {
		storage().setLifecycleRules(bucket.getPath(), rules);
	}

	public void setBucketLogging(String bucket, LoggingConfig config, boolean enabled) throws IOException, ServiceException {
		storage().setBucketLogging(bucket, config, enabled);
	}

	/** The bucket's access logging; null when it is off. */
	public LoggingConfig getBucketLogging(String bucket) throws IOException, ServiceException {
		return storage().getBucketLogging(bucket);
	}

	/** The object's changeable headers by name. */
	public java.util.Map<String, String> getMetadata(RemoteFile file) throws IOException, ServiceException {
		return storage().getObjectMetadata(file.getPath());
	}

	/** Replaces the object's changeable headers with these. */
	public void setMetadata(RemoteFile file, java.util.Map<String, String> headers) throws IOException, ServiceException {
		storage().setObjectMetadata(file.getPath(), headers);
	}

	/** The CloudFront service of the site's Amazon keys. */
	public CloudFrontService getCloudFrontService() throws ConfigException {
		return CloudFrontService.forSite((CacheMeta) site);
	}

	private CloudFrontService cloudFront() throws ServiceException {
		try {
			return getCloudFrontService();
		} catch (ConfigException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}

	/** The download or streaming distributions; with bucket, those with its bucket as an origin. */
	public Distribution[] listDistributions(boolean streaming, RemoteFile bucket) throws IOException, ServiceException {
		return cloudFront().listDistributions(streaming, bucket == null ? null : PathUtils.getBucketName(bucket.getPath()));
	}

	public Distribution createDistribution(DistributionConfig config) throws IOException, ServiceException {
		return cloudFront().createDistribution(config);
	}

	public DistributionConfig getDistributionConfig(boolean streaming, String id) throws IOException, ServiceException {
		return cloudFront().getDistributionConfig(streaming, id);
	}

	public DistributionConfig updateDistribution(String id, DistributionConfig config) throws IOException, ServiceException {
		return cloudFront().updateDistribution(id, config);
	}

	public void deleteDistribution(Distribution distribution) throws IOException, ServiceException {
		cloudFront().deleteDistribution(distribution);
	}

	/** The names at the site's root: an S3 site's buckets. */
	public String[] getDomainNames(boolean full) throws IOException, ServiceException {
		return client.listNames("/", full);
	}
}
