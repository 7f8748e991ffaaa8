/*
 * Starts an embedded Tomcat on the loopback address with a WebDAV servlet answering every path of
 * the root context and serving the given folder. All paths require the role dav, which only the
 * single configured user holds, and login uses BASIC authentication. With a keystore the connector
 * speaks HTTPS using that PKCS12 key. getPort reports the port actually bound, so callers can ask
 * for port 0 and read back the chosen one; close stops and destroys the server, and main runs it
 * standalone until it is stopped.
 */
package unnamed;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;

/**
 * A real WebDAV server on loopback for the tests and for trying the program: Apache Tomcat's
 * WebdavServlet (class 2, with LOCK) serving a folder at the root path, one user with BASIC login.
 *
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=unnamed.WebDavServer
 *      -Dexec.args="FOLDER PORT USER PASSWORD"
 */
public final class WebDavServer implements AutoCloseable
{
    /**
     * An empty name is Tomcat's root context; main also prints it, so the URL ends right after the
     * port with a slash.
     */
    public static final String CONTEXT = "";

    /**
     * Owned by this object and released only in close.
     */
    private final Tomcat tomcat;

    private WebDavServer( Tomcat tomcat )
    {
        this.tomcat = tomcat;
    }

    /** Starts the server on the port (0 for a free one), serving root. */
    public static WebDavServer start( File root, int port, String user, String password ) throws Exception
    {
        return start( root, port, user, password, null, null );
    }

    /** The same, over HTTPS with the key of a PKCS12 keystore when keystore is not null. */
    public static WebDavServer start( File root, int port, String user, String password, File keystore, String storePassword ) throws Exception
    {
        Tomcat t = new Tomcat();
        // Each start gets its own temporary base folder for Tomcat's working files, so two servers
        // running at once do not share it.
        t.setBaseDir( Files.createTempDirectory( "webdav-server" ).toString() );
        Connector connector = new Connector();
        connector.setPort( port );
        // Binding only to the loopback address keeps the server unreachable from other machines.
        connector.setProperty( "address", host() );
        if( keystore != null ) {
            connector.setScheme( "https" );
            connector.setSecure( true );
            connector.setProperty( "SSLEnabled", "true" );
            SSLHostConfig ssl = new SSLHostConfig();
            SSLHostConfigCertificate certificate = new SSLHostConfigCertificate( ssl, SSLHostConfigCertificate.Type.UNDEFINED );
            certificate.setCertificateKeystoreFile( keystore.getAbsolutePath() );
            certificate.setCertificateKeystorePassword( storePassword );
            // Must match the store type the keystore was written with, for example keytool's
            // -storetype PKCS12.
            certificate.setCertificateKeystoreType( "PKCS12" );
            ssl.addCertificate( certificate );
            connector.addSslHostConfig( ssl );
        }
        t.setConnector( connector );
        // The context's document base is the served folder, so uploads land directly in root.
        Context ctx = t.addContext( CONTEXT, root.getAbsolutePath() );
        Wrapper w = Tomcat.addServlet( ctx, "webdav", new WebdavServlet() );
        // readonly false allows writes such as PUT, MKCOL, DELETE and MOVE; listings true lets a
        // GET on a folder return its contents.
        w.addInitParameter( "readonly", "false" );
        w.addInitParameter( "listings", "true" );
        ctx.addServletMappingDecoded( "/*", "webdav" );
        // An in-memory user who is given the dav role the constraint below demands.
        t.addUser( user, password );
        t.addRole( user, "dav" );
        SecurityCollection all = new SecurityCollection();
        all.addPattern( "/*" );
        SecurityConstraint constraint = new SecurityConstraint();
        constraint.addAuthRole( "dav" );
        constraint.addCollection( all );
        // Every path falls under this constraint, so no request gets through without a login.
        ctx.addConstraint( constraint );
        ctx.addSecurityRole( "dav" );
        LoginConfig login = new LoginConfig();
        login.setAuthMethod( "BASIC" );
        login.setRealmName( "dav" );
        ctx.setLoginConfig( login );
        // addContext sets up no authenticator from the login config, so the valve that answers
        // with a BASIC challenge is added here by hand.
        ctx.getPipeline().addValve( new BasicAuthenticator() );
        // The port is bound here, so getPort is only meaningful after start returns.
        t.start();
        return new WebDavServer( t );
    }

    /** The loopback address the server listens on. */
    public static String host()
    {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    public int getPort()
    {
        // Returns the bound port, which differs from the configured one when 0 was requested.
        return tomcat.getConnector().getLocalPort();
    }

    @Override
    public void close() throws Exception
    {
        tomcat.stop();
        // destroy after stop releases the connector and its port.
        tomcat.destroy();
    }

    public static void main( String[] args ) throws Exception
    {
        // Expects folder, port, user and password in that order; the folder is created if missing.
        File root = new File( args[ 0 ] );
        root.mkdirs();
        WebDavServer server = start( root, Integer.parseInt( args[ 1 ] ), args[ 2 ], args[ 3 ] );
        System.out.println( "WebDAV: http://" + host() + ":" + server.getPort() + CONTEXT + "/ serving " + root.getAbsolutePath() );
        // Blocks the main thread so the server keeps serving until it is stopped.
        server.tomcat.getServer().await();
    }
}
