package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Talks to the licence server: registering a licence code and releasing it. The server's URL is
 * the system property dalrinex.license.url or the environment variable DALRINEX_LICENSE_URL; with
 * none set, or no server answering, nothing is registered. A request is a form POST to URL/register
 * or URL/release with the code and the licensee; any answer but 200 is a refusal, and its text is
 * reported.
 */
public class LicenseManager {
    public static final String URL_PROPERTY = "dalrinex.license.url";
    public static final String URL_ENV = "DALRINEX_LICENSE_URL";

    private static LicenseManager instance;

    /** The page the desktop window checks for updates. */
    public String updateUrl = "";
    /** The host the applet was loaded from. */
    public String host;

    public static synchronized LicenseManager getInstance() {
        if (instance == null) {
            instance = new LicenseManager();
        }
        return instance;
    }

    /** The licence server's URL from the settings, or null. */
    public static String getServerUrl() {
        String url = System.getProperty(URL_PROPERTY);
        if (url == null || url.trim().length() == 0) {
            url = System.getenv(URL_ENV);
        }
        return url == null || url.trim().length() == 0 ? null : url.trim();
    }

    public void registerLicense(String code, String licensee) throws IOException {
        call("register", code, licensee);
    }

    public void releaseLicense(String code, String licensee) throws IOException {
        call("release", code, licensee);
    }

    /** Asks the licence server to register an evaluation licence of product for name and email. */
    public void requestEvaluation(String product, String name, String email) throws IOException {
        call("register", "evaluation-" + product, name + " <" + email + ">");
    }

    private void call(String action, String code, String licensee) throws IOException {
        String base = getServerUrl();
        String done = action.endsWith("e") ? action + "d" : action + "ed";
        if (base == null) {
            throw new IOException("No licence server is set (system property " + URL_PROPERTY
                    + " or environment variable " + URL_ENV + "), so the licence cannot be " + done + ".");
        }
        URL url = new URL(base.endsWith("/") ? base + action : base + "/" + action);
        byte[] form = ("code=" + encode(code) + "&licensee=" + encode(licensee)).getBytes(StandardCharsets.UTF_8);
        int status;
        String answer;
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form);
            }
            status = connection.getResponseCode();
            answer = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
        } catch (IOException e) {
            throw new IOException("Cannot reach the licence server at " + url + " (" + e.getMessage()
                    + "), so the licence was not " + done + ".", e);
        }
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("The licence server refused to " + action + " the licence: "
                    + answer.trim() + " (HTTP " + status + ")");
        }
    }

    private static String encode(String value) {
        return URLEncoder.encode(value != null ? value : "", StandardCharsets.UTF_8);
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
