package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.domain.StorageType;
import org.jclouds.blobstore.domain.internal.MutableStorageMetadataImpl;
import org.jclouds.domain.LocationBuilder;
import org.jclouds.domain.LocationScope;
import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.S3Service;
import org.jets3t.service.StorageObjectsChunk;
import org.jets3t.service.impl.rest.httpclient.GoogleStorageService;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.impl.rest.httpclient.RestStorageService;
import org.jets3t.service.model.GSBucketLoggingStatus;
import org.jets3t.service.model.GSWebsiteConfig;
import org.jets3t.service.model.LifecycleConfig;
import org.jets3t.service.model.S3BucketLoggingStatus;
import org.jets3t.service.model.StorageBucket;
import org.jets3t.service.model.StorageBucketLoggingStatus;
import org.jets3t.service.model.StorageObject;
import org.jets3t.service.security.AWSCredentials;
import org.jets3t.service.security.GSCredentials;
import org.jets3t.service.security.ProviderCredentials;

/**
 * S3 and Google Storage implementation of {@link FtpSession} (protocols 8 S3, 9 S3 over HTTPS and
 * 10 Google Storage) over JetS3t. Paths are /bucket/key: the root lists the buckets, a folder is a
 * key prefix ending in "/" and an empty folder is kept by a marker object named like the prefix.
 * The user name is the access key and the password the secret key.
 *
 * A site whose host is not the service's own host names an S3-compatible endpoint at host and
 * port, with path-style bucket addresses: plain HTTP for s3 and for gs on any other port than
 * 443, HTTPS for S3 over HTTPS.
 */
public class S3Session extends StorageSession
{
    /** Logs the commands, responses and warnings. */
    private static Log log = LogFactory.getLog( S3Session.class );

    /** Content type of folder marker objects. */
    private static final String DIRECTORY_TYPE = "application/x-directory";

    private RestStorageService service = null;

    public S3Session()
    {
        super( "storage" );
    }

    /**
     * Rethrows a failure of the request named by what: a service answer as ServiceException whose
     * cause is an HttpFailure with the answer's status and error code, a failed connection as
     * IOException. Never returns normally.
     */
    private static void handleException( String what, Exception e ) throws ServiceException, IOException
    {
        log.debug( what, e );
        ServiceException failure;
        if( e instanceof IOException ) {
            log.error( what + ": " + e.getMessage() );
            throw( IOException ) e;
        } else if( e instanceof ServiceException ) {
            failure = ( ServiceException ) e;
        } else if( e instanceof org.jets3t.service.ServiceException ) {
            org.jets3t.service.ServiceException se = ( org.jets3t.service.ServiceException ) e;
            // Some calls wrap the service's answer in a second exception.
            while( se.getResponseCode() < 0 && se.getCause() instanceof org.jets3t.service.ServiceException ) {
                se = ( org.jets3t.service.ServiceException ) se.getCause();
            }
            if( se.getResponseCode() < 0 && se.getCause() instanceof IOException ) {
                log.error( what + ": " + se.getCause().getMessage() );
                throw( IOException ) se.getCause();
            }
            String message = se.getErrorCode() != null ? se.getErrorCode() + " - " + se.getErrorMessage()
                    : se.getResponseCode() > 0 ? "HTTP " + se.getResponseCode() + " " + se.getResponseStatus() : se.getMessage();
            failure = new ServiceException( what + ": " + message, new HttpFailure( se.getResponseCode(), se.getErrorCode(), message, e ) );
        } else {
            failure = new ServiceException( what + ": " + e.getMessage(), e );
        }
        log.error( failure.getMessage() );
        throw failure;
    }

    /** A missing configuration: a ServiceException whose cause is an HttpFailure with status 404. */
    private static ServiceException notFound( String what, String code )
    {
        return new ServiceException( what + ": " + code, new HttpFailure( 404, code, code, null ) );
    }

    private boolean isGoogle()
    {
        return connectionParams.protocol == Protocols.GS;
    }

    /** The JetS3t settings of the site: timeouts and, for a host of its own, the endpoint. */
    private Jets3tProperties properties()
    {
        Jets3tProperties p = new Jets3tProperties();
        p.setProperty( "httpclient.connection-timeout-ms", String.valueOf( timeout ) );
        p.setProperty( "httpclient.socket-timeout-ms", String.valueOf( timeout ) );
        String host = connectionParams.getHost();
        int port = connectionParams.getPort();
        if( host != null && host.length() > 0 && !host.equalsIgnoreCase( Protocols.defaultHost( connectionParams.protocol ) ) ) {
            String prefix = isGoogle() ? "gsservice.gs-" : "s3service.s3-";
            String service = isGoogle() ? "gsservice." : "s3service.";
            boolean https = connectionParams.protocol == Protocols.S3_HTTPS || isGoogle() && port == 443;
            p.setProperty( prefix + "endpoint", host );
            p.setProperty( prefix + ( https ? "endpoint-https-port" : "endpoint-http-port" ), String.valueOf( port ) );
            p.setProperty( service + "https-only", String.valueOf( https ) );
            p.setProperty( service + "disable-dns-buckets", "true" );
        }
        return p;
    }

    /**
     * Connects to the service and checks the keys by listing the buckets; then enters the site's
     * start path.
     */
    @Override
    public final void connect() throws IOException, ServiceException
    {
        checkState( false );
        String user = connectionParams.getUsername();
        boolean anonymous = connectionParams.anonymous || user == null || user.length() == 0;
        report( "Connecting to " + connectionParams.getHost() + ", Port=" + connectionParams.getPort(), true );
        try {
            if( isGoogle() ) {
                ProviderCredentials credentials = anonymous ? null : new GSCredentials( user, connectionParams.getPassword() );
                service = new GoogleStorageService( credentials, "DalriNex", null, properties() );
            } else {
                ProviderCredentials credentials = anonymous ? null : new AWSCredentials( user, connectionParams.getPassword() );
                service = new RestS3Service( credentials, "DalriNex", null, properties() );
            }
            service.listAllBuckets();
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

    /** The bucket of a path, "" for the root. */
    private String bucketOf( String path )
    {
        String p = resolvePath( path ).substring( 1 );
        int slash = p.indexOf( '/' );
        return slash < 0 ? p : p.substring( 0, slash );
    }

    /** The key of a path inside its bucket, "" for a bucket or the root. */
    private String keyOf( String path )
    {
        String p = resolvePath( path ).substring( 1 );
        int slash = p.indexOf( '/' );
        return slash < 0 ? "" : p.substring( slash + 1 );
    }

    /** The bucket of a bucket name or of a path in it. */
    private String bucketName( String bucketOrPath ) throws ServiceException
    {
        String bucket = bucketOf( bucketOrPath.startsWith( "/" ) ? bucketOrPath : "/" + bucketOrPath );
        if( bucket.length() == 0 ) {
            throw new ServiceException( "No bucket in " + bucketOrPath );
        }
        return bucket;
    }

    private String[] fileOf( String path ) throws ServiceException
    {
        String bucket = bucketOf( path );
        String key = keyOf( path );
        if( key.length() == 0 ) {
            throw new ServiceException( "Not a file: " + resolvePath( path ) );
        }
        return new String[] { bucket, key };
    }

    /**
     * Gets the file size.
     */
    @Override
    public final long getFileSize( String filename ) throws IOException, ServiceException
    {
        checkState( true );
        String[] f = fileOf( filename );
        try {
            return service.getObjectDetails( f[ 0 ], f[ 1 ] ).getContentLength();
        } catch( Exception e ) {
            handleException( "SIZE " + resolvePath( filename ), e );
            return 0;
        }
    }

    /**
     * Uploads the data of the entry to the remote path. Objects cannot be appended to, so a
     * resumed upload stores the whole file again.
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
            InputStream in = entry.getInputStream();
            try {
                StorageObject object = new StorageObject( f[ 1 ] );
                object.setContentLength( entry.getSize() );
                object.setDataInputStream( new ProgressStream( in, 0, transferState, listener ) );
                service.putObject( f[ 0 ], object );
            } finally {
                in.close();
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
     * Downloads the remote path into the named local target. A resumed download appends to the
     * local file from its length on.
     * @return always null
     */
    @Override
    public final DownloadResult download( String name, String remotePath, DownloadOptions opts ) throws IOException, ServiceException
    {
        checkState( true );
        String[] f = fileOf( remotePath );
        report( "GET " + resolvePath( remotePath ), true );
        try {
            transferState.resume();
            long offset = resume ? new File( name ).length() : 0;
            StorageObject object = offset > 0 ? service.getObject( f[ 0 ], f[ 1 ], null, null, null, null, offset, null )
                    : service.getObject( f[ 0 ], f[ 1 ] );
            InputStream data = object.getDataInputStream();
            OutputStream out = new FileOutputStream( name, offset > 0 );
            try {
                if( data != null ) {
                    new ProgressStream( data, offset, transferState, null ).transferTo( out );
                }
            } finally {
                out.close();
                if( data != null ) {
                    data.close();
                }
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
     * Listing the file content of a remote path; null lists the current directory. The root lists
     * the buckets as directories, a bucket or folder its objects and sub-folders.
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
            String bucket = bucketOf( dir );
            if( bucket.length() == 0 ) {
                for( StorageBucket b : service.listAllBuckets() ) {
                    fileList.add( RemoteFile.create( RemoteFile.TYPE_DIRECTORY, b.getName(), parent + b.getName(), 0, b.getCreationDate() ) );
                }
            } else {
                String key = keyOf( dir );
                String prefix = key.length() == 0 ? "" : key + "/";
                StorageObjectsChunk chunk = service.listObjectsChunked( bucket, prefix, "/", 1000, null, true );
                for( String p : chunk.getCommonPrefixes() ) {
                    String name = p.substring( prefix.length(), p.length() - 1 );
                    if( name.length() > 0 ) {
                        fileList.add( RemoteFile.create( RemoteFile.TYPE_DIRECTORY, name, parent + name, 0, null ) );
                    }
                }
                for( StorageObject o : chunk.getObjects() ) {
                    // the marker of the listed folder itself
                    if( o.getKey().equals( prefix ) ) {
                        continue;
                    }
                    String name = o.getKey().substring( prefix.length() );
                    fileList.add( RemoteFile.create( RemoteFile.TYPE_FILE, name, parent + name, o.getContentLength(), o.getLastModifiedDate() ) );
                }
            }
        } catch( Exception e ) {
            handleException( "LIST " + dir, e );
        }
        report( "Succeeded", false );
        return fileList.toArray( new RemoteFile[ fileList.size() ] );
    }

    /** The keys under a folder prefix, or the key itself when it names an object. */
    private List<String> keysUnder( String bucket, String key ) throws org.jets3t.service.ServiceException
    {
        List<String> keys = new ArrayList<String>();
        for( StorageObject o : service.listObjectsChunked( bucket, key, null, 1000, null, true ).getObjects() ) {
            if( o.getKey().equals( key ) ) {
                keys.clear();
                keys.add( key );
                return keys;
            }
            if( o.getKey().startsWith( key + "/" ) ) {
                keys.add( o.getKey() );
            }
        }
        return keys;
    }

    /**
     * Renames an object, or a folder with every object under it, by copying and deleting.
     */
    @Override
    public final void rename( String path, String newPath ) throws IOException, ServiceException
    {
        checkState( true );
        String[] from = fileOf( path );
        String[] to = fileOf( newPath );
        report( "RENAME " + resolvePath( path ) + " to " + resolvePath( newPath ), true );
        try {
            List<String> keys = keysUnder( from[ 0 ], from[ 1 ] );
            if( keys.isEmpty() ) {
                throw new ServiceException( "No such file or folder: " + resolvePath( path ) );
            }
            for( String key : keys ) {
                String target = to[ 1 ] + key.substring( from[ 1 ].length() );
                service.moveObject( from[ 0 ], key, to[ 0 ], new StorageObject( target ), false );
            }
            report( "Succeeded", false );
        } catch( Exception e ) {
            handleException( "RENAME " + resolvePath( path ), e );
        }
    }

    /** Deletes an object. */
    @Override
    public final void delete( String path ) throws IOException, ServiceException
    {
        checkState( true );
        String[] f = fileOf( path );
        report( "DELETE " + resolvePath( path ), true );
        try {
            service.deleteObject( f[ 0 ], f[ 1 ] );
            report( "Succeeded", false );
        } catch( Exception e ) {
            handleException( "DELETE " + resolvePath( path ), e );
        }
    }

    /**
     * Deletes an empty folder (its marker) or an empty bucket; a folder that still holds objects
     * is refused.
     */
    @Override
    public final void removeDirectory( String path ) throws IOException, ServiceException
    {
        checkState( true );
        String dir = resolvePath( path );
        String bucket = bucketOf( dir );
        String key = keyOf( dir );
        report( "RMDIR " + dir, true );
        try {
            if( bucket.length() == 0 ) {
                throw new ServiceException( "The root cannot be deleted" );
            }
            if( key.length() == 0 ) {
                service.deleteBucket( bucket );
            } else {
                for( StorageObject o : service.listObjectsChunked( bucket, key + "/", null, 2, null ).getObjects() ) {
                    if( !o.getKey().equals( key + "/" ) ) {
                        throw new ServiceException( "Directory not empty: " + dir );
                    }
                }
                service.deleteObject( bucket, key + "/" );
            }
            report( "Succeeded", false );
        } catch( Exception e ) {
            handleException( "RMDIR " + dir, e );
        }
    }

    /**
     * Creates a folder (a marker object), or a bucket at the top level; the service refuses a
     * bucket name that breaks its rules.
     */
    @Override
    public final void createDirectory( String path, FileFilter2 filter ) throws IOException, ServiceException
    {
        checkState( true );
        String dir = resolvePath( path );
        String bucket = bucketOf( dir );
        String key = keyOf( dir );
        report( "MKDIR " + dir, true );
        try {
            if( bucket.length() == 0 ) {
                throw new ServiceException( "The root already exists" );
            }
            if( key.length() == 0 ) {
                service.createBucket( bucket );
            } else {
                StorageObject marker = new StorageObject( key + "/" );
                marker.setContentType( DIRECTORY_TYPE );
                marker.setContentLength( 0 );
                service.putObject( bucket, marker );
            }
            report( "Succeeded", false );
        } catch( Exception e ) {
            handleException( key.length() == 0 ? "Cannot create bucket " + bucket : "MKDIR " + dir, e );
        }
    }

    /**
     * Changes the current directory. If the bucket or folder does not exist, the previous
     * directory stays.
     */
    @Override
    public final void changeDirectory( String path ) throws IOException, ServiceException
    {
        checkState( true );
        String dir = resolvePath( path );
        report( "CHDIR " + dir, true );
        String bucket = bucketOf( dir );
        String key = keyOf( dir );
        if( bucket.length() > 0 ) {
            try {
                String prefix = key.length() == 0 ? "" : key + "/";
                if( service.listObjectsChunked( bucket, prefix, null, 1, null ).getObjects().length == 0 && prefix.length() > 0 ) {
                    warn( "Info: Path not found. " + dir );
                    return;
                }
            } catch( org.jets3t.service.ServiceException e ) {
                warn( "Info: Path not found. " + dir + ": " + e.getErrorMessage() );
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
        try {
            if( service != null ) {
                service.shutdown();
            }
        } catch( org.jets3t.service.ServiceException e ) {
            log.debug( "Disconnect: " + e.getMessage() );
        } finally {
            service = null;
        }
    }

    /**
     * Copies (or moves) an object inside the service; only when the other session has the same
     * connection parameters.
     */
    @Override
    public final void transfer( String nSrc, FtpSession session, String nDest, boolean moveContents, long size, FileProperties permParams )
            throws IOException, ServiceException
    {
        checkState( true );
        ConnectionInfo other = session.getConnectionInfo();
        if( other == null || !other.equals( connectionParams ) ) {
            throw new ServiceException( "Operation not supported" );
        }
        String[] from = fileOf( nSrc );
        String[] to = fileOf( nDest );
        report( "COPY '" + resolvePath( nSrc ) + "' to '" + resolvePath( nDest ) + "': ", true );
        try {
            if( moveContents ) {
                service.moveObject( from[ 0 ], from[ 1 ], to[ 0 ], new StorageObject( to[ 1 ] ), false );
            } else {
                service.copyObject( from[ 0 ], from[ 1 ], to[ 0 ], new StorageObject( to[ 1 ] ), false );
            }
            report( "Succeeded", false );
        } catch( Exception e ) {
            handleException( "COPY " + resolvePath( nSrc ), e );
        }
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
        return new String[] { service.getEndpoint() };
    }

    private S3Service s3( String what ) throws ServiceException
    {
        checkState( true );
        if( !( service instanceof S3Service ) ) {
            throw new ServiceException( what + ": not supported by Google Storage" );
        }
        return ( S3Service ) service;
    }

    /**
     * The name, location and creation date of a bucket.
     */
    public final StorageMetadata getBucketMetadata( String bucketName ) throws IOException, ServiceException
    {
        checkState( true );
        String bucket = bucketName( bucketName );
        report( "GET /" + bucket + "?location", true );
        try {
            StorageBucket found = null;
            for( StorageBucket b : service.listAllBuckets() ) {
                if( b.getName().equals( bucket ) ) {
                    found = b;
                }
            }
            if( found == null ) {
                throw notFound( "Bucket " + bucket, "NoSuchBucket" );
            }
            String location = service instanceof S3Service ? ( ( S3Service ) service ).getBucketLocation( bucket )
                    : ( ( GoogleStorageService ) service ).getBucketLocation( bucket );
            if( location == null || location.length() == 0 ) {
                location = isGoogle() ? "US" : "us-east-1";
            }
            MutableStorageMetadataImpl metadata = new MutableStorageMetadataImpl();
            metadata.setType( StorageType.CONTAINER );
            metadata.setName( bucket );
            metadata.setId( bucket );
            metadata.setCreationDate( found.getCreationDate() );
            metadata.setLocation( new LocationBuilder().scope( LocationScope.REGION ).id( location ).description( location ).build() );
            return metadata;
        } catch( Exception e ) {
            handleException( "Location of " + bucket, e );
            return null;
        }
    }

    /**
     * The bucket's website configuration; none set is a ServiceException whose cause is an
     * HttpFailure with status 404.
     */
    public final WebsiteConfig getWebsiteConfig( String bucketName ) throws IOException, ServiceException
    {
        checkState( true );
        String bucket = bucketName( bucketName );
        report( "GET /" + bucket + "?website", true );
        try {
            org.jets3t.service.model.WebsiteConfig config = service instanceof S3Service ? ( ( S3Service ) service ).getWebsiteConfig( bucket )
                    : ( ( GoogleStorageService ) service ).getWebsiteConfig( bucket );
            // Google Storage answers an empty configuration when none is set.
            if( config == null || !config.isWebsiteConfigActive() ) {
                throw notFound( "Website configuration of " + bucket, "NoSuchWebsiteConfiguration" );
            }
            return new WebsiteConfig( config.getIndexDocumentSuffix(), config.getErrorDocumentKey() );
        } catch( Exception e ) {
            handleException( "Website configuration of " + bucket, e );
            return null;
        }
    }

    /** Sets the bucket's website configuration; an empty error document means none. */
    public final void setWebsiteConfig( String bucketName, WebsiteConfig config ) throws IOException, ServiceException
    {
        checkState( true );
        String bucket = bucketName( bucketName );
        String error = config.errorDocument == null || config.errorDocument.length() == 0 ? null : config.errorDocument;
        report( "PUT /" + bucket + "?website", true );
        try {
            if( service instanceof S3Service ) {
                ( ( S3Service ) service ).setWebsiteConfig( bucket, new WebsiteConfig( config.indexDocument, error ) );
            } else {
                ( ( GoogleStorageService ) service ).setWebsiteConfig( bucket, new GSWebsiteConfig( config.indexDocument, error ) );
            }
        } catch( Exception e ) {
            handleException( "Set website configuration of " + bucket, e );
        }
    }

    public final void clearWebsiteConfig( String bucketName ) throws IOException, ServiceException
    {
        checkState( true );
        String bucket = bucketName( bucketName );
        report( "DELETE /" + bucket + "?website", true );
        try {
            if( service instanceof S3Service ) {
                ( ( S3Service ) service ).deleteWebsiteConfig( bucket );
            } else {
                ( ( GoogleStorageService ) service ).deleteWebsiteConfig( bucket );
            }
        } catch( Exception e ) {
            handleException( "Clear website configuration of " + bucket, e );
        }
    }

    /** The bucket's policy document; null when the bucket has none. */
    public final String getPolicy( String bucketName ) throws IOException, ServiceException
    {
        String bucket = bucketName( bucketName );
        S3Service s3 = s3( "Bucket policy" );
        report( "GET /" + bucket + "?policy", true );
        try {
            return s3.getBucketPolicy( bucket );
        } catch( Exception e ) {
            handleException( "Policy of " + bucket, e );
            return null;
        }
    }

    public final void setPolicy( String bucketName, String policy ) throws IOException, ServiceException
    {
        String bucket = bucketName( bucketName );
        S3Service s3 = s3( "Bucket policy" );
        report( "PUT /" + bucket + "?policy", true );
        try {
            s3.setBucketPolicy( bucket, policy );
        } catch( Exception e ) {
            handleException( "Set policy of " + bucket, e );
        }
    }

    public final void deletePolicy( String bucketName ) throws IOException, ServiceException
    {
        String bucket = bucketName( bucketName );
        S3Service s3 = s3( "Bucket policy" );
        report( "DELETE /" + bucket + "?policy", true );
        try {
            s3.deleteBucketPolicy( bucket );
        } catch( Exception e ) {
            handleException( "Delete policy of " + bucket, e );
        }
    }

    /** The bucket's lifecycle rules; null when the bucket has none. */
    public final LifecycleRuleSet getLifecycleRules( String bucketName ) throws IOException, ServiceException
    {
        String bucket = bucketName( bucketName );
        S3Service s3 = s3( "Lifecycle rules" );
        report( "GET /" + bucket + "?lifecycle", true );
        try {
            LifecycleConfig config = s3.getLifecycleConfig( bucket );
            return config == null ? null : LifecycleRuleSet.of( config );
        } catch( Exception e ) {
            handleException( "Lifecycle rules of " + bucket, e );
            return null;
        }
    }

    /** Stores the bucket's lifecycle rules; an empty rule set removes the configuration. */
    public final void setLifecycleRules( String bucketName, LifecycleRuleSet rules ) throws IOException, ServiceException
    {
        String bucket = bucketName( bucketName );
        S3Service s3 = s3( "Lifecycle rules" );
        try {
            if( rules.rules.isEmpty() ) {
                report( "DELETE /" + bucket + "?lifecycle", true );
                s3.deleteLifecycleConfig( bucket );
            } else {
                report( "PUT /" + bucket + "?lifecycle", true );
                s3.setLifecycleConfig( bucket, rules );
            }
        } catch( Exception e ) {
            handleException( "Set lifecycle rules of " + bucket, e );
        }
    }

    /**
     * Turns access logging of the bucket on into the configuration's bucket and prefix, or off.
     * On S3 the log bucket is given the grants the log delivery needs.
     */
    public final void setBucketLogging( String bucketName, LoggingConfig config, boolean enabled ) throws IOException, ServiceException
    {
        checkState( true );
        String bucket = bucketName( bucketName );
        String target = enabled ? config.getShortBucketName() : null;
        String prefix = enabled ? config.getPrefix() : null;
        report( "PUT /" + bucket + "?logging", true );
        try {
            if( service instanceof S3Service ) {
                ( ( S3Service ) service ).setBucketLoggingStatus( bucket, new S3BucketLoggingStatus( target, prefix ), true );
            } else {
                ( ( GoogleStorageService ) service ).setBucketLoggingStatus( bucket, new GSBucketLoggingStatus( target, prefix ) );
            }
        } catch( Exception e ) {
            handleException( "Set logging of " + bucket, e );
        }
    }

    /** The bucket's access logging, its log bucket as an S3 host name; null when logging is off. */
    public final LoggingConfig getBucketLogging( String bucketName ) throws IOException, ServiceException
    {
        checkState( true );
        String bucket = bucketName( bucketName );
        report( "GET /" + bucket + "?logging", true );
        try {
            StorageBucketLoggingStatus status = service instanceof S3Service ? ( ( S3Service ) service ).getBucketLoggingStatus( bucket )
                    : ( ( GoogleStorageService ) service ).getBucketLoggingStatus( bucket );
            if( status == null || !status.isLoggingEnabled() ) {
                return null;
            }
            return new LoggingConfig( status.getTargetBucketName() + ".s3.amazonaws.com", status.getLogfilePrefix() );
        } catch( Exception e ) {
            handleException( "Logging of " + bucket, e );
            return null;
        }
    }

    /** The headers of an object that setObjectMetadata changes: the content headers, the user metadata and on S3 the storage class. */
    public final Map<String, String> getObjectMetadata( String path ) throws IOException, ServiceException
    {
        checkState( true );
        String[] f = fileOf( path );
        report( "HEAD " + resolvePath( path ), true );
        try {
            StorageObject o = service.getObjectDetails( f[ 0 ], f[ 1 ] );
            Map<String, String> headers = new LinkedHashMap<String, String>();
            for( String name : new String[] { "Content-Type", "Cache-Control", "Content-Disposition", "Content-Encoding", "Content-Language", "Expires" } ) {
                if( o.getHttpMetadata( name ) != null ) {
                    headers.put( name, o.getHttpMetadata( name ).toString() );
                }
            }
            for( Map.Entry<String, Object> e : o.getUserMetadataMap().entrySet() ) {
                headers.put( ( isGoogle() ? "x-goog-meta-" : "x-amz-meta-" ) + e.getKey(), String.valueOf( e.getValue() ) );
            }
            if( !isGoogle() ) {
                Object storageClass = o.getServiceMetadata( "storage-class" );
                headers.put( "x-amz-storage-class", storageClass == null ? "STANDARD" : storageClass.toString() );
            }
            return headers;
        } catch( Exception e ) {
            handleException( "HEAD " + resolvePath( path ), e );
            return null;
        }
    }

    /** Replaces the object's headers with these (a copy of the object onto itself); x-amz-storage-class changes its storage class. */
    public final void setObjectMetadata( String path, Map<String, String> headers ) throws IOException, ServiceException
    {
        checkState( true );
        String[] f = fileOf( path );
        report( "PUT " + resolvePath( path ) + " (x-amz-metadata-directive: REPLACE)", true );
        try {
            StorageObject o = new StorageObject( f[ 1 ] );
            for( Map.Entry<String, String> e : headers.entrySet() ) {
                String name = e.getKey();
                if( name.equalsIgnoreCase( "x-amz-storage-class" ) ) {
                    o.setStorageClass( e.getValue() );
                } else if( name.toLowerCase().startsWith( "x-amz-meta-" ) || name.toLowerCase().startsWith( "x-goog-meta-" ) ) {
                    o.addMetadata( name.substring( name.indexOf( "-meta-" ) + 6 ), e.getValue() );
                } else {
                    o.addMetadata( name, e.getValue() );
                }
            }
            service.copyObject( f[ 0 ], f[ 1 ], f[ 0 ], o, true );
        } catch( Exception e ) {
            handleException( "Set metadata of " + resolvePath( path ), e );
        }
    }

    /**
     * Asks for a temporary copy of an object in a Glacier storage class, kept for the given days and
     * made at the retrieval tier (Standard, Expedited, Bulk): POST ?restore, which JetS3t has no call
     * for, signed with AWS4-HMAC-SHA256.
     * @return the service's answer: 202 started, 200 already restored, 409 already in progress
     */
    public final int restoreObject( String path, int days, String tier ) throws IOException, ServiceException
    {
        String[] f = fileOf( path );
        S3Service s3 = s3( "Restore" );
        String host = connectionParams.getHost();
        boolean own = host != null && host.length() > 0 && !host.equalsIgnoreCase( Protocols.defaultHost( connectionParams.protocol ) );
        String url = ( own && connectionParams.protocol != Protocols.S3_HTTPS ? "http://" : "https://" )
                + ( own ? host + ":" + connectionParams.getPort() : s3.getEndpoint() ) + "/" + f[ 0 ] + "/"
                + org.jets3t.service.utils.RestUtils.encodeUrlPath( f[ 1 ], "/" ) + "?restore";
        report( "POST " + resolvePath( path ) + "?restore", true );
        try {
            org.apache.http.client.methods.HttpPost post = new org.apache.http.client.methods.HttpPost( url );
            post.setEntity( new org.apache.http.entity.StringEntity( "<RestoreRequest><Days>" + days + "</Days><GlacierJobParameters><Tier>"
                    + tier + "</Tier></GlacierJobParameters></RestoreRequest>", "UTF-8" ) );
            s3.authorizeHttpRequest( post, null, "AWS4-HMAC-SHA256" );
            org.apache.http.HttpResponse response = s3.getHttpClient().execute( post );
            int status = response.getStatusLine().getStatusCode();
            String answer = response.getEntity() == null ? "" : org.apache.http.util.EntityUtils.toString( response.getEntity() );
            if( status >= 300 && status != 409 ) {
                java.util.regex.Matcher code = java.util.regex.Pattern.compile( "<Code>(.*?)</Code>" ).matcher( answer );
                String error = code.find() ? code.group( 1 ) : null;
                String message = error != null ? error : "HTTP " + status + " " + response.getStatusLine().getReasonPhrase();
                throw new ServiceException( "Restore " + resolvePath( path ) + ": " + message, new HttpFailure( status, error, message, null ) );
            }
            report( "HTTP " + status, false );
            return status;
        } catch( Exception e ) {
            handleException( "Restore " + resolvePath( path ), e );
            return 0;
        }
    }

    /** The object's x-amz-restore answer (ongoing-request="false", expiry-date="..."), or null when it has none. */
    public final String getRestoreState( String path ) throws IOException, ServiceException
    {
        checkState( true );
        String[] f = fileOf( path );
        report( "HEAD " + resolvePath( path ), true );
        try {
            Object restore = service.getObjectDetails( f[ 0 ], f[ 1 ] ).getMetadata( "restore" );
            return restore == null ? null : restore.toString();
        } catch( Exception e ) {
            handleException( "HEAD " + resolvePath( path ), e );
            return null;
        }
    }
}
