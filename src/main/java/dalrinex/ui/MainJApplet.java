/*
 * Runs the same client inside an applet. init prepares directories and the shared SAX reader and
 * shows a splash. It sets up settings and AppContext unless another instance is reported running,
 * and fills LaunchParams from applet parameters and the code base host. It then builds and starts
 * a MainContainer, restores the last queue if the settings ask for it, and connects when the
 * params carry connection info. destroy asks that container to exit.
 */
package dalrinex.ui;

import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

import resources.images.ImageLoader;

import unnamed.Account;
import unnamed.AppContext;
import unnamed.AppDirs;
import unnamed.BookmarkExporter;
import unnamed.DateFormats;
import unnamed.LaunchParams;
import unnamed.Launcher;
import unnamed.LicenseManager;
import unnamed.Messages;
import unnamed.SplashScreen;

public class MainJApplet extends JApplet {

    private static Log log = LogFactory.getLog(MainJApplet.class);
    /**
     * Starts true and is cleared only when the splash image fails to load; it guards the later
     * status and close calls.
     */
    public static boolean splashSuccess = true;
    /**
     * Set in init. It stays null if building the container throws, and destroy then skips the exit
     * command.
     */
    private MainContainer mainContainer = null;

    @Override public void init() {
        AppDirs.setMode(1);
        AppDirs.createDirs();

        ImageIcon splashImage = (ImageIcon) ImageLoader.installIcon("splash.png");
        if (splashImage != null) {
            SplashScreen.getInstance().setImage(splashImage.getImage());
        } else {
            splashSuccess = false;
        }

        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // External entities are disabled here as in the desktop launcher; errors are only
            // logged.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            javax.xml.parsers.SAXParser sp = spf.newSAXParser();
            AppContext.xmlReader = sp.getXMLReader();
        } catch (FactoryConfigurationError e) {
            log.error(e);
        } catch (SAXException e) {
            log.error(e);
        } catch (ParserConfigurationException e) {
            log.error(e);
        }

        // When another instance is reported running, setup and AppContext.init are skipped and
        // init carries on with the shared state as it is.
        if (!DateFormats.isInstanceRunning()) {
            DateFormats.setup();
            AppContext.init();
        } else {
            System.out.println("Warning: Other DalriNex instance is running!");
        }

        LicenseManager manager = LicenseManager.getInstance();
        manager.updateUrl = manager.updateUrl + "sam.taylor";

        DateFormats settings = DateFormats.getInstance();
        settings.keystorePassword = DateFormats.getInstance().keystorePassword + "changeit";

        if (splashSuccess) {
            SplashScreen.getInstance().setStatus(Messages.translate("Parse command arguments..."));
        }

        LaunchParams params = new LaunchParams();
        // getParameter returns null for any parameter the page does not supply, so absent values
        // reach params as null. There is no queue-file or no-restore parameter, so restoring
        // depends only on the settings.
        params.licenseKey = getParameter("key");
        AppContext.getInstance().licenseKey = getParameter("key");
        params.layoutMode = getParameter("layoutMode");
        params.showMenu = getParameter("showMenu");
        params.showToolbar = getParameter("showToolbar");
        params.protocol = getParameter("protocol");
        params.host = getParameter("host");
        params.port = getParameter("port");
        params.user = getParameter("user");
        params.password = getParameter("pass");
        params.remotePath = getParameter("remotePath");
        params.passive = getParameter("passive");
        params.proxyHost = getParameter("proxyHost");
        params.proxyPort = getParameter("proxyPort");
        params.proxyUser = getParameter("proxyUser");
        params.proxyPassword = getParameter("proxyPass");
        params.proxyDomain = getParameter("proxyDomain");
        // When a code base is available, its host goes to both the licence manager and params.
        URL url = getCodeBase();
        if (url != null) {
            LicenseManager.getInstance().host = url.getHost();
            params.codeBaseHost = url.getHost();
        }

        try {
            DateFormats.reload();
            mainContainer = new MainContainer(this, this.getContentPane(), params);
            if (splashSuccess) {
                SplashScreen.getInstance().close();
            }
            this.setVisible(true);

            // start uses this applet's own container field, while restore and connect below go
            // through AppContext.
            mainContainer.start();
            BookmarkExporter.exportBookmarks();

            settings = DateFormats.getInstance();
            if (settings.restoreQueue) {
                AppContext.getInstance().mainContainer.reportPanels.queueModel.restoreLastQueue(false);
            }

            if (params.connectionInfo != null) {
                Account account = Account.create(params.connectionInfo, params.connectionInfo.siteName);
                AppContext.getInstance().mainContainer.connect(true, false, account, null, true);
            }

            Launcher.setStage(1);

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    @Override public void destroy() {
        if (mainContainer != null) {
            try {
                // If exiting throws, the error is logged and destroy still completes.
                this.mainContainer.doExitCommand(true);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        System.out.println("Destroyed");
        super.destroy();
    }
}
