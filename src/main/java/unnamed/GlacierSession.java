package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.services.glacier.AmazonGlacierClient;
import com.amazonaws.services.glacier.TreeHashGenerator;
import com.amazonaws.services.glacier.model.CreateVaultRequest;
import com.amazonaws.services.glacier.model.DeleteArchiveRequest;
import com.amazonaws.services.glacier.model.DeleteVaultRequest;
import com.amazonaws.services.glacier.model.DescribeJobRequest;
import com.amazonaws.services.glacier.model.DescribeJobResult;
import com.amazonaws.services.glacier.model.DescribeVaultOutput;
import com.amazonaws.services.glacier.model.DescribeVaultRequest;
import com.amazonaws.services.glacier.model.DescribeVaultResult;
import com.amazonaws.services.glacier.model.GetJobOutputRequest;
import com.amazonaws.services.glacier.model.GlacierJobDescription;
import com.amazonaws.services.glacier.model.InitiateJobRequest;
import com.amazonaws.services.glacier.model.JobParameters;
import com.amazonaws.services.glacier.model.ListJobsRequest;
import com.amazonaws.services.glacier.model.ListJobsResult;
import com.amazonaws.services.glacier.model.ListVaultsRequest;
import com.amazonaws.services.glacier.model.ListVaultsResult;
import com.amazonaws.services.glacier.model.UploadArchiveRequest;
import com.amazonaws.services.glacier.model.UploadArchiveResult;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Amazon Glacier implementation of {@link FtpSession} (protocol 11) over the AWS SDK. Paths are
 * /vault/name: the root lists the vaults as directories and a vault its archives as files, each
 * named by its archive description. An archive stored here is described by its path inside the
 * vault, so "a/b.txt" shows as the file b.txt in the folder a; such folders exist while they hold
 * archives. The user name is the access key and the password the secret key.
 *
 * Glacier lists a vault's archives only through an inventory job, which takes hours, so the
 * inventory of each vault is kept in the configuration folder: archives stored or deleted here are
 * added or removed at once, and the output of the vault's newest inventory job replaces the rest
 * when it arrives. A listing starts an inventory job when none is running and the vault has a
 * newer inventory than the kept one (or none is kept).
 *
 * An archive cannot be read at once either: retrieve starts (or finds) its retrieval job, and
 * download fetches the output of its succeeded retrieval job. Archives cannot be renamed.
 *
 * A site whose host is not an amazonaws.com host names a Glacier-compatible endpoint at host and
 * port: HTTPS on port 443, plain HTTP on any other.
 */
public class GlacierSession extends StorageSession
{
    /** Logs the commands, responses and warnings. */
    private static Log log = LogFactory.getLog( GlacierSession.class );

    private static final ObjectMapper JSON = new ObjectMapper();

    /** Dates as Glacier writes them. */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" ).withZone( ZoneOffset.UTC );

    private static final String ARCHIVES = "ArchiveList";

    /** Held while a kept inventory is read, changed and written. */
    private static final Object INVENTORY = new Object();

    private AmazonGlacierClient service = null;

    public GlacierSession()
    {
        super( "Glacier" );
    }

    /**
     * Rethrows a failure of the request named by what: a service answer as ServiceException whose
     * cause is an HttpFailure with the answer's status and error code, a failed connection as
     * IOException. Never returns normally.
     */
    private static void handleException( String what, Exception e ) throws ServiceException, IOException
    {
        log.error( what + ": " + e.getMessage() );
        log.debug( what, e );
        if( e instanceof IOException ) {
            throw( IOException ) e;
        } else if( e instanceof ServiceException ) {
            throw( ServiceException ) e;
        } else if( e instanceof AmazonServiceException ) {
            AmazonServiceException se = ( AmazonServiceException ) e;
            String message = se.getErrorCode() + " - " + se.getErrorMessage();
            throw new ServiceException( what + ": " + message, new HttpFailure( se.getStatusCode(), se.getErrorCode(), message, e ) );
        } else if( e instanceof AmazonClientException && e.getCause() instanceof IOException ) {
            throw( IOException ) e.getCause();
        }
        throw new ServiceException( what + ": " + e.getMessage(), e );
    }

    /** The service's endpoint: the site's host, or the service's own host when none is set. */
    private String endpoint()
    {
        String host = connectionParams.getHost();
        if( host == null || host.length() == 0 ) {
            host = Protocols.defaultHost( Protocols.GLACIER );
        }
        if( host.toLowerCase( Locale.ENGLISH ).endsWith( ".amazonaws.com" ) ) {
            return "https://" + host;
        }
        int port = connectionParams.getPort();
        return ( port == 443 ? "https://" : "http://" ) + host + ":" + port;
    }

    /**
     * Connects to the service and checks the keys by listing the vaults; then enters the site's
     * start path.
     */
    @Override
    public final void connect() throws IOException, ServiceException
    {
        checkState( false );
        report( "Connecting to " + connectionParams.getHost() + ", Port=" + connectionParams.getPort(), true );
        try {
            ClientConfiguration config = ServiceSupport.clientOptionsFor( connectionParams );
            config.setConnectionTimeout( timeout );
            config.setSocketTimeout( timeout );
            AmazonGlacierClient client = new AmazonGlacierClient( ServiceSupport.credentialsFor( connectionParams ), config );
            client.setEndpoint( endpoint() );
            client.listVaults( new ListVaultsRequest().withLimit( "1" ) );
            service = client;
            currentPath = "/";
            if( connectionParams.path != null && connectionParams.path.length() > 0 ) {
                changeDirectory( connectionParams.path );
            }
            report( "Succeeded", false );
        } catch( Exception e ) {
            service = null;
            handleException( "Connect to " + connectionParams.getHost(), e );
        }
    }

    /** The vault of a path, "" for the root. */
    private String vaultOf( String path )
    {
        String p = resolvePath( path ).substring( 1 );
        int slash = p.indexOf( '/' );
        return slash < 0 ? p : p.substring( 0, slash );
    }

    /** The name of a path inside its vault, "" for a vault or the root. */
    private String nameOf( String path )
    {
        String p = resolvePath( path ).substring( 1 );
        int slash = p.indexOf( '/' );
        return slash < 0 ? "" : p.substring( slash + 1 );
    }

    private String[] fileOf( String path ) throws ServiceException
    {
        String vault = vaultOf( path );
        String name = nameOf( path );
        if( name.length() == 0 ) {
            throw new ServiceException( "Not an archive: " + resolvePath( path ) );
        }
        return new String[] { vault, name };
    }

    /** The name an archive shows under: its description, or its id when it has none. */
    private static String nameOf( Map<String, Object> archive )
    {
        Object description = archive.get( "ArchiveDescription" );
        return description == null || description.toString().length() == 0 ? ( String ) archive.get( "ArchiveId" ) : description.toString();
    }

    private static String created( Map<String, Object> archive )
    {
        return String.valueOf( archive.get( "CreationDate" ) );
    }

    private static Date date( String iso )
    {
        try {
            return iso == null ? null : Date.from( Instant.parse( iso ) );
        } catch( Exception e ) {
            return null;
        }
    }

    /** The file that keeps a vault's inventory, under the configuration folder. */
    private File inventoryFile( String vault )
    {
        String site = connectionParams.getIdentity() + "@" + connectionParams.getHost() + "_" + connectionParams.getPort();
        File dir = new File( new File( AppPaths.getConfigDir(), "glacier" ), site.replaceAll( "[^A-Za-z0-9._@-]", "_" ) );
        return new File( dir, vault.replaceAll( "[^A-Za-z0-9._-]", "_" ) + ".json" );
    }

    /** The kept inventory of a vault: InventoryDate, JobCompletionDate and the ArchiveList. */
    @SuppressWarnings( "unchecked" )
    private Map<String, Object> loadInventory( String vault ) throws IOException
    {
        File f = inventoryFile( vault );
        Map<String, Object> inventory = f.isFile() ? JSON.readValue( f, Map.class ) : new LinkedHashMap<String, Object>();
        if( !( inventory.get( ARCHIVES ) instanceof List ) ) {
            inventory.put( ARCHIVES, new ArrayList<Object>() );
        }
        return inventory;
    }

    private void saveInventory( String vault, Map<String, Object> inventory ) throws IOException
    {
        File f = inventoryFile( vault );
        f.getParentFile().mkdirs();
        JSON.writeValue( f, inventory );
    }

    @SuppressWarnings( "unchecked" )
    private static List<Map<String, Object>> archives( Map<String, Object> inventory )
    {
        return ( List<Map<String, Object>> ) inventory.get( ARCHIVES );
    }

    /** Every job of a vault the service still lists. */
    private List<GlacierJobDescription> jobs( String vault )
    {
        List<GlacierJobDescription> all = new ArrayList<GlacierJobDescription>();
        String marker = null;
        do {
            ListJobsResult r = service.listJobs( new ListJobsRequest( vault ).withMarker( marker ) );
            all.addAll( r.getJobList() );
            marker = r.getMarker();
        } while( marker != null );
        return all;
    }

    /**
     * The kept inventory of a vault, brought up to date with the output of the vault's newest
     * succeeded inventory job when that is newer; archives added here after that inventory's date
     * stay. Starts an inventory job when none is running and the vault's own inventory is newer
     * than the kept one, or none is kept; a refused start is only logged.
     */
    @SuppressWarnings( "unchecked" )
    private Map<String, Object> refreshInventory( String vault ) throws IOException
    {
        Map<String, Object> inventory = loadInventory( vault );
        String kept = ( String ) inventory.get( "JobCompletionDate" );
        GlacierJobDescription newest = null;
        boolean running = false;
        for( GlacierJobDescription job : jobs( vault ) ) {
            if( !"InventoryRetrieval".equals( job.getAction() ) ) {
                continue;
            }
            if( "InProgress".equals( job.getStatusCode() ) ) {
                running = true;
            } else if( "Succeeded".equals( job.getStatusCode() )
                    && ( newest == null || job.getCompletionDate().compareTo( newest.getCompletionDate() ) > 0 ) ) {
                newest = job;
            }
        }
        if( newest != null && ( kept == null || newest.getCompletionDate().compareTo( kept ) > 0 ) ) {
            report( "Inventory of " + vault + " from job " + newest.getJobId(), false );
            Map<String, Object> output;
            try( InputStream in = service.getJobOutput( new GetJobOutputRequest().withVaultName( vault ).withJobId( newest.getJobId() ) ).getBody() ) {
                output = JSON.readValue( in, Map.class );
            }
            String inventoryDate = String.valueOf( output.get( "InventoryDate" ) );
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            Set<Object> ids = new HashSet<Object>();
            if( output.get( ARCHIVES ) instanceof List ) {
                list.addAll( archives( output ) );
            }
            for( Map<String, Object> a : list ) {
                ids.add( a.get( "ArchiveId" ) );
            }
            for( Map<String, Object> a : archives( inventory ) ) {
                if( !ids.contains( a.get( "ArchiveId" ) ) && created( a ).compareTo( inventoryDate ) > 0 ) {
                    list.add( a );
                }
            }
            inventory.put( "InventoryDate", inventoryDate );
            inventory.put( "JobCompletionDate", newest.getCompletionDate() );
            inventory.put( ARCHIVES, list );
            saveInventory( vault, inventory );
            kept = newest.getCompletionDate();
        }
        if( !running ) {
            boolean start = kept == null;
            if( !start ) {
                DescribeVaultResult v = service.describeVault( new DescribeVaultRequest( vault ) );
                start = v.getLastInventoryDate() != null && v.getLastInventoryDate().compareTo( String.valueOf( inventory.get( "InventoryDate" ) ) ) > 0;
            }
            if( start ) {
                try {
                    String id = service.initiateJob( new InitiateJobRequest( vault, new JobParameters().withType( "inventory-retrieval" ) ) ).getJobId();
                    report( "Inventory job of " + vault + ": " + id, false );
                } catch( AmazonServiceException e ) {
                    log.debug( "No inventory job for " + vault + ": " + e.getMessage() );
                }
            }
        }
        return inventory;
    }

    /** The newest kept archive shown under a name in a vault, or null. */
    private static Map<String, Object> newest( List<Map<String, Object>> archives, String name )
    {
        Map<String, Object> found = null;
        for( Map<String, Object> a : archives ) {
            if( name.equals( nameOf( a ) ) && ( found == null || created( a ).compareTo( created( found ) ) >= 0 ) ) {
                found = a;
            }
        }
        return found;
    }

    /** The kept archive of a path; a ServiceException when there is none. */
    private Map<String, Object> archiveOf( String path ) throws IOException, ServiceException
    {
        String[] f = fileOf( path );
        Map<String, Object> archive;
        synchronized( INVENTORY ) {
            archive = newest( archives( loadInventory( f[ 0 ] ) ), f[ 1 ] );
        }
        if( archive == null ) {
            throw new ServiceException( "No such archive: " + resolvePath( path ) );
        }
        return archive;
    }

    /**
     * Gets the archive's size.
     */
    @Override
    public final long getFileSize( String filename ) throws IOException, ServiceException
    {
        checkState( true );
        Object size = archiveOf( filename ).get( "Size" );
        return size instanceof Number ? ( ( Number ) size ).longValue() : 0;
    }

    /**
     * Stores the data of the entry as a new archive of the vault, described by its name. With
     * overwrite the older archives of the same name are deleted. Archives cannot be appended to,
     * so a resumed upload stores the whole file again.
     * @return always null
     */
    @Override
    public final RemoteStream upload( FileNode entry, String remotePath, boolean overwrite, ProgressCallback listener ) throws IOException, ServiceException
    {
        checkState( true );
        String[] f = fileOf( remotePath );
        report( "PUT " + resolvePath( remotePath ), true );
        try {
            transferState.resume();
            String checksum;
            InputStream in = entry.getInputStream();
            try {
                checksum = TreeHashGenerator.calculateTreeHash( in );
            } finally {
                in.close();
            }
            UploadArchiveResult result;
            in = entry.getInputStream();
            try {
                result = service.uploadArchive( new UploadArchiveRequest( f[ 0 ], f[ 1 ], checksum, new ProgressStream( in, 0, transferState, listener ) )
                        .withContentLength( entry.getSize() ) );
            } finally {
                in.close();
            }
            Map<String, Object> archive = new LinkedHashMap<String, Object>();
            archive.put( "ArchiveId", result.getArchiveId() );
            archive.put( "ArchiveDescription", f[ 1 ] );
            archive.put( "CreationDate", ISO.format( Instant.now() ) );
            archive.put( "Size", entry.getSize() );
            archive.put( "SHA256TreeHash", result.getChecksum() );
            synchronized( INVENTORY ) {
                Map<String, Object> inventory = loadInventory( f[ 0 ] );
                List<Map<String, Object>> list = archives( inventory );
                for( Iterator<Map<String, Object>> it = list.iterator(); overwrite && it.hasNext(); ) {
                    Map<String, Object> old = it.next();
                    if( f[ 1 ].equals( nameOf( old ) ) ) {
                        service.deleteArchive( new DeleteArchiveRequest( f[ 0 ], ( String ) old.get( "ArchiveId" ) ) );
                        it.remove();
                    }
                }
                list.add( archive );
                saveInventory( f[ 0 ], inventory );
            }
            report( "Succeeded", false );
        } catch( Exception e ) {
            handleException( "PUT " + resolvePath( remotePath ), e );
        } finally {
            resume = false;
        }
        return null;
    }

    /**
     * The retrieval job of an archive: the newest that has succeeded, else one still running that
     * notifies topicArn; {job id, status code}, or null when there is none.
     */
    private String[] findJob( String vault, String archiveId, String topicArn )
    {
        GlacierJobDescription succeeded = null;
        GlacierJobDescription running = null;
        for( GlacierJobDescription job : jobs( vault ) ) {
            if( !"ArchiveRetrieval".equals( job.getAction() ) || !archiveId.equals( job.getArchiveId() ) ) {
                continue;
            }
            if( "Succeeded".equals( job.getStatusCode() ) ) {
                if( succeeded == null || job.getCompletionDate().compareTo( succeeded.getCompletionDate() ) > 0 ) {
                    succeeded = job;
                }
            } else if( "InProgress".equals( job.getStatusCode() ) && topicArn != null && topicArn.equals( job.getSNSTopic() ) ) {
                running = job;
            }
        }
        GlacierJobDescription job = succeeded != null ? succeeded : running;
        return job == null ? null : new String[] { job.getJobId(), job.getStatusCode() };
    }

    /**
     * Makes an archive ready to download: finds its succeeded retrieval job, or one still running
     * that notifies topicArn, else starts one at the tier (Standard, Expedited, Bulk) that
     * notifies topicArn when it ends (none when null).
     * @return {job id, status code}
     */
    public final String[] retrieve( String path, String tier, String topicArn ) throws IOException, ServiceException
    {
        checkState( true );
        String[] f = fileOf( path );
        String archiveId = ( String ) archiveOf( path ).get( "ArchiveId" );
        report( "RETRIEVE " + resolvePath( path ), true );
        try {
            String[] job = findJob( f[ 0 ], archiveId, topicArn );
            if( job == null ) {
                JobParameters parameters = new JobParameters().withType( "archive-retrieval" ).withArchiveId( archiveId ).withTier( tier );
                if( topicArn != null ) {
                    parameters.setSNSTopic( topicArn );
                }
                job = new String[] { service.initiateJob( new InitiateJobRequest( f[ 0 ], parameters ) ).getJobId(), "InProgress" };
            }
            report( "Job " + job[ 0 ] + ": " + job[ 1 ], false );
            return job;
        } catch( Exception e ) {
            handleException( "RETRIEVE " + resolvePath( path ), e );
            return null;
        }
    }

    /**
     * The status code and status message of a job of the path's vault.
     */
    public final String[] describeJob( String path, String jobId ) throws IOException, ServiceException
    {
        checkState( true );
        String vault = vaultOf( path );
        try {
            DescribeJobResult job = service.describeJob( new DescribeJobRequest( vault, jobId ) );
            return new String[] { job.getStatusCode(), job.getStatusMessage() };
        } catch( Exception e ) {
            handleException( "Job " + jobId, e );
            return null;
        }
    }

    /**
     * Downloads the output of the archive's succeeded retrieval job into the named local target;
     * without one it fails. A resumed download appends to the local file from its length on.
     * @return always null
     */
    @Override
    public final DownloadResult download( String name, String remotePath, DownloadOptions opts ) throws IOException, ServiceException
    {
        checkState( true );
        String[] f = fileOf( remotePath );
        String archiveId = ( String ) archiveOf( remotePath ).get( "ArchiveId" );
        report( "GET " + resolvePath( remotePath ), true );
        try {
            transferState.resume();
            String[] job = findJob( f[ 0 ], archiveId, null );
            if( job == null ) {
                throw new ServiceException( "No retrieval job of " + resolvePath( remotePath ) + " has succeeded" );
            }
            long offset = resume ? new File( name ).length() : 0;
            GetJobOutputRequest request = new GetJobOutputRequest().withVaultName( f[ 0 ] ).withJobId( job[ 0 ] );
            if( offset > 0 ) {
                request.setRange( "bytes=" + offset + "-" );
            }
            InputStream data = service.getJobOutput( request ).getBody();
            OutputStream out = new FileOutputStream( name, offset > 0 );
            try {
                new ProgressStream( data, offset, transferState, null ).transferTo( out );
            } finally {
                out.close();
                data.close();
            }
            report( "Succeeded", false );
        } catch( Exception e ) {
            handleException( "GET " + resolvePath( remotePath ), e );
        } finally {
            resume = false;
        }
        return null;
    }

    /**
     * Listing the content of a remote path; null lists the current directory. The root lists the
     * vaults as directories, a vault or folder its archives and sub-folders.
     */
    @Override
    public final RemoteFile[] listEntries( String remotePath ) throws IOException, ServiceException, ParseException
    {
        checkState( true );
        String dir = resolvePath( remotePath );
        report( "LIST " + dir, true );
        List<RemoteFile> fileList = new ArrayList<RemoteFile>();
        String parent = dir.equals( "/" ) ? "/" : dir + "/";
        try {
            String vault = vaultOf( dir );
            if( vault.length() == 0 ) {
                String marker = null;
                do {
                    ListVaultsResult r = service.listVaults( new ListVaultsRequest().withMarker( marker ) );
                    for( DescribeVaultOutput v : r.getVaultList() ) {
                        fileList.add( RemoteFile.create( RemoteFile.TYPE_DIRECTORY, v.getVaultName(), parent + v.getVaultName(), 0, date( v.getCreationDate() ) ) );
                    }
                    marker = r.getMarker();
                } while( marker != null );
            } else {
                String key = nameOf( dir );
                String prefix = key.length() == 0 ? "" : key + "/";
                List<Map<String, Object>> archives;
                synchronized( INVENTORY ) {
                    archives = archives( refreshInventory( vault ) );
                }
                Set<String> folders = new TreeSet<String>();
                Map<String, Map<String, Object>> files = new TreeMap<String, Map<String, Object>>();
                for( Map<String, Object> a : archives ) {
                    String name = nameOf( a );
                    if( !name.startsWith( prefix ) ) {
                        continue;
                    }
                    String rest = name.substring( prefix.length() );
                    int slash = rest.indexOf( '/' );
                    if( slash > 0 ) {
                        folders.add( rest.substring( 0, slash ) );
                    } else if( slash < 0 && rest.length() > 0 ) {
                        files.put( rest, newest( archives, name ) );
                    }
                }
                for( String name : folders ) {
                    fileList.add( RemoteFile.create( RemoteFile.TYPE_DIRECTORY, name, parent + name, 0, null ) );
                }
                for( Map.Entry<String, Map<String, Object>> e : files.entrySet() ) {
                    Object size = e.getValue().get( "Size" );
                    fileList.add( RemoteFile.create( RemoteFile.TYPE_FILE, e.getKey(), parent + e.getKey(),
                            size instanceof Number ? ( ( Number ) size ).longValue() : 0, date( created( e.getValue() ) ) ) );
                }
            }
        } catch( Exception e ) {
            handleException( "LIST " + dir, e );
        }
        report( "Succeeded", false );
        return fileList.toArray( new RemoteFile[ fileList.size() ] );
    }

    /**
     * Refused: an archive keeps the description it was stored with.
     */
    @Override
    public final void rename( String path, String newPath ) throws IOException, ServiceException
    {
        checkState( true );
        throw new ServiceException( "Amazon Glacier site does not allow the rename operation" );
    }

    /** Deletes the archives shown under the path's name. */
    @Override
    public final void delete( String path ) throws IOException, ServiceException
    {
        checkState( true );
        String[] f = fileOf( path );
        report( "DELETE " + resolvePath( path ), true );
        try {
            synchronized( INVENTORY ) {
                Map<String, Object> inventory = loadInventory( f[ 0 ] );
                List<Map<String, Object>> list = archives( inventory );
                if( newest( list, f[ 1 ] ) == null ) {
                    throw new ServiceException( "No such archive: " + resolvePath( path ) );
                }
                for( Iterator<Map<String, Object>> it = list.iterator(); it.hasNext(); ) {
                    Map<String, Object> a = it.next();
                    if( f[ 1 ].equals( nameOf( a ) ) ) {
                        service.deleteArchive( new DeleteArchiveRequest( f[ 0 ], ( String ) a.get( "ArchiveId" ) ) );
                        it.remove();
                    }
                }
                saveInventory( f[ 0 ], inventory );
            }
            report( "Succeeded", false );
        } catch( Exception e ) {
            handleException( "DELETE " + resolvePath( path ), e );
        }
    }

    /**
     * Deletes an empty vault, which the service refuses while it holds archives; a folder inside
     * a vault is gone once it holds no archives.
     */
    @Override
    public final void removeDirectory( String path ) throws IOException, ServiceException
    {
        checkState( true );
        String dir = resolvePath( path );
        String vault = vaultOf( dir );
        String key = nameOf( dir );
        report( "RMDIR " + dir, true );
        try {
            if( vault.length() == 0 ) {
                throw new ServiceException( "The root cannot be deleted" );
            }
            synchronized( INVENTORY ) {
                if( key.length() == 0 ) {
                    service.deleteVault( new DeleteVaultRequest( vault ) );
                    inventoryFile( vault ).delete();
                } else {
                    for( Map<String, Object> a : archives( loadInventory( vault ) ) ) {
                        if( nameOf( a ).startsWith( key + "/" ) ) {
                            throw new ServiceException( "Directory not empty: " + dir );
                        }
                    }
                }
            }
            report( "Succeeded", false );
        } catch( Exception e ) {
            handleException( "RMDIR " + dir, e );
        }
    }

    /**
     * Creates a vault; a folder inside a vault needs nothing made, it shows once it holds
     * archives.
     */
    @Override
    public final void createDirectory( String path, FileFilter2 filter ) throws IOException, ServiceException
    {
        checkState( true );
        String dir = resolvePath( path );
        String vault = vaultOf( dir );
        report( "MKDIR " + dir, true );
        try {
            if( vault.length() == 0 ) {
                throw new ServiceException( "The root already exists" );
            }
            if( nameOf( dir ).length() == 0 ) {
                service.createVault( new CreateVaultRequest( vault ) );
            }
            report( "Succeeded", false );
        } catch( Exception e ) {
            handleException( "Cannot create vault " + vault, e );
        }
    }

    /**
     * Changes the current directory. If the vault does not exist, the previous directory stays.
     */
    @Override
    public final void changeDirectory( String path ) throws IOException, ServiceException
    {
        checkState( true );
        String dir = resolvePath( path );
        report( "CHDIR " + dir, true );
        String vault = vaultOf( dir );
        if( vault.length() > 0 ) {
            try {
                service.describeVault( new DescribeVaultRequest( vault ) );
            } catch( AmazonClientException e ) {
                warn( "Info: Path not found. " + dir + ": " + e.getMessage() );
                return;
            }
        }
        currentPath = dir;
    }

    /**
     * Disconnects the session from the service.
     */
    @Override
    public final void logout() throws IOException, ServiceException
    {
        report( "Disconnect", true );
        if( service != null ) {
            service.shutdown();
        }
        service = null;
    }

    /**
     * Connection status.
     */
    @Override
    public final boolean isLoggedIn()
    {
        return service != null;
    }

    /**
     * Gets the service's endpoint.
     */
    @Override
    public final String[] listFeatures() throws IOException, ServiceException
    {
        checkState( true );
        return new String[] { endpoint() };
    }
}
