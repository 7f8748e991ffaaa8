/*
 * CloudFrontStub - a small stand-in for the Amazon CloudFront REST API, version 2012-05-05 (the one JetS3t
 * 0.9.4's CloudFrontService speaks), for tests and tries on this machine. It is NOT the real service: loopback
 * only, no signature checked, nothing is served at the distributions' domain names, and state is in memory only.
 *
 * Start:  java stubs/CloudFrontStub.java PORT [DEPLOY_MS]     (listens on the loopback address)
 *
 * Keeps download and streaming distributions (generated ids, domain names and ETags; the DistributionConfig XML
 * stored as sent and returned), origin access identities and invalidations. A change shows Status "InProgress"
 * for DEPLOY_MS milliseconds (default 0), then "Deployed" ("Completed" for invalidations). Updates and deletes
 * need If-Match with the current ETag; a distribution is deleted only once disabled and deployed; origins,
 * cache behaviours' target origins, origin access identities, CNAMEs and Quantity counts are checked.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Serves every request through one HttpServer context: main reads the body, then handle runs under
 * a lock on the distribution map, so requests reach the shared maps one at a time. handle splits
 * the path after the API version and hands it to the distribution, invalidation or origin access
 * identity code. Each of these raises CfError for a refused request, which main turns into an
 * ErrorResponse with that status. Any other exception becomes a 400 MalformedInput.
 */
public class CloudFrontStub {
    static final String VERSION = "2012-05-05", NS = "http://cloudfront.amazonaws.com/doc/" + VERSION + "/";
    static final String OAI_PREFIX = "origin-access-identity/cloudfront/";
    static final Map<String, Dist> dists = new LinkedHashMap<>();
    static final Map<String, Oai> oais = new LinkedHashMap<>();
    static final SecureRandom random = new SecureRandom();
    static long deployMs;

    static class Dist {
        String id, domain, etag;
        boolean streaming;
        Element config;
        long modified;
        final List<Inv> invalidations = new ArrayList<>();
    }

    static class Inv {
        String id, callerReference;
        Element batch;
        long created;
    }

    static class Oai {
        String id, canonicalUserId, etag, callerReference, comment;
    }

    static class CfError extends Exception {
        final int status;
        final String code;

        CfError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/CloudFrontStub.java PORT [DEPLOY_MS]");
            System.exit(2);
        }
        deployMs = args.length > 1 ? Long.parseLong(args[1]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 64);
        server.createContext("/", ex -> {
            try {
                byte[] body = ex.getRequestBody().readAllBytes();
                synchronized (dists) {
                    handle(ex, body);
                }
            } catch (CfError e) {
                send(ex, e.status, null, "<ErrorResponse xmlns=\"" + NS + "\"><Error><Type>" + (e.status >= 500 ? "Receiver" : "Sender")
                        + "</Type><Code>" + e.code + "</Code><Message>" + esc(e.getMessage()) + "</Message></Error><RequestId>"
                        + UUID.randomUUID() + "</RequestId></ErrorResponse>");
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 400, null, "<ErrorResponse xmlns=\"" + NS + "\"><Error><Type>Sender</Type><Code>MalformedInput</Code><Message>"
                        + esc(String.valueOf(e)) + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>");
            } finally {
                ex.close();
            }
        });
        server.start();
        System.out.println("CloudFrontStub (CloudFront " + VERSION + " stand-in) on " + server.getAddress().getAddress().getHostAddress() + ":" + args[0] + ", deploy time " + deployMs + " ms");
    }

    static void handle(HttpExchange ex, byte[] body) throws Exception {
        String method = ex.getRequestMethod(), ifMatch = ex.getRequestHeaders().getFirst("If-Match");
        String[] p = ex.getRequestURI().getPath().replaceAll("/+$", "").split("/");
        Map<String, String> q = new HashMap<>();
        if (ex.getRequestURI().getQuery() != null)
            for (String kv : ex.getRequestURI().getQuery().split("&")) q.put(kv.replaceFirst("=.*", ""), kv.replaceFirst("^[^=]*=?", ""));
        if (p.length < 3 || !p[1].equals(VERSION)) throw new CfError(400, "InvalidArgument", "This stand-in speaks CloudFront API version " + VERSION + " only.");
        // The Location header echoes the request's Host over plain http, while CloudFront answers
        // with its own https endpoint.
        String location = "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getPath();
        if (p[2].equals("origin-access-identity") && p.length >= 4 && p[3].equals("cloudfront")) {
            identity(ex, method, p.length > 4 ? p[4] : null, p.length > 5 ? p[5] : null, ifMatch, body, q, location);
            return;
        }
        if (!p[2].equals("distribution") && !p[2].equals("streaming-distribution")) throw new CfError(404, "NotFound", "No such resource.");
        boolean streaming = p[2].equals("streaming-distribution");
        String type = streaming ? "StreamingDistribution" : "Distribution";
        if (p.length == 3) {
            if (method.equals("GET")) listDistributions(ex, streaming, q);
            else if (method.equals("POST")) {
                Dist d = new Dist();
                d.streaming = streaming;
                d.config = config(body, streaming, null);
                d.id = newId();
                d.domain = (streaming ? "s" : "d") + newId().substring(1).toLowerCase() + ".cloudfront.net";
                d.etag = newId();
                d.modified = System.currentTimeMillis();
                dists.put(d.id, d);
                ex.getResponseHeaders().set("Location", location + "/" + d.id);
                send(ex, 201, d.etag, distribution(d));
            } else throw notAllowed();
            return;
        }
        Dist d = dists.get(p[3]);
        if (d == null || d.streaming != streaming) throw new CfError(404, "NoSuch" + type, "The specified distribution does not exist.");
        if (p.length == 4) {
            if (method.equals("GET")) send(ex, 200, d.etag, distribution(d));
            else if (method.equals("DELETE")) {
                match(ifMatch, d.etag);
                if (bool(d.config, "Enabled") || !deployed(d.modified))
                    throw new CfError(409, type + "NotDisabled", "The distribution you are trying to delete has not been disabled.");
                dists.remove(d.id);
                send(ex, 204, null, null);
            } else throw notAllowed();
        } else if (p[4].equals("config") && p.length == 5) {
            if (method.equals("GET")) send(ex, 200, d.etag, xml(d.config));
            else if (method.equals("PUT")) {
                match(ifMatch, d.etag);
                Element c = config(body, streaming, d);
                if (!text(c, "CallerReference").equals(text(d.config, "CallerReference")))
                    throw new CfError(400, "IllegalUpdate", "The CallerReference of a distribution cannot be changed.");
                d.config = c;
                d.etag = newId();
                d.modified = System.currentTimeMillis();
                send(ex, 200, d.etag, xml(d.config));
            } else throw notAllowed();
        } else if (p[4].equals("invalidation") && !streaming) {
            invalidation(ex, method, d, p.length > 5 ? p[5] : null, body, q, location);
        } else throw new CfError(404, "NotFound", "No such resource.");
    }

    /** Parses and checks a (Streaming)DistributionConfig as the service does; self is the distribution updated, if any. */
    static Element config(byte[] body, boolean streaming, Dist self) throws Exception {
        Element c = parse(body);
        String root = streaming ? "StreamingDistributionConfig" : "DistributionConfig";
        if (!c.getTagName().equals(root)) throw new CfError(400, "MalformedInput", "Expected a " + root + " document.");
        if (text(c, "CallerReference") == null || text(c, "CallerReference").isEmpty() || child(c, "Enabled") == null)
            throw new CfError(400, "MalformedInput", "CallerReference and Enabled are required.");
        for (Dist o : dists.values())
            if (self == null && o.streaming == streaming && text(c, "CallerReference").equals(text(o.config, "CallerReference")))
                throw new CfError(409, (streaming ? "Streaming" : "") + "DistributionAlreadyExists", "The caller reference is already used by " + o.id + ".");
        checkQuantities(c);
        Set<String> originIds = new HashSet<>();
        for (Element o : elements(c, streaming ? "S3Origin" : "Origin")) {
            List<Element> oaiElements = elements(o, "OriginAccessIdentity");
            String domain = text(o, "DomainName"), oai = oaiElements.isEmpty() ? null : oaiElements.get(0).getTextContent().trim();
            if (domain == null || domain.isEmpty()) throw new CfError(400, "InvalidOrigin", "The specified origin server does not exist or is not valid.");
            if (!streaming && !originIds.add(String.valueOf(text(o, "Id"))))
                throw new CfError(400, "InvalidArgument", "Origin Id " + text(o, "Id") + " is used more than once.");
            if (oai != null && !oai.isEmpty() && !(oai.startsWith(OAI_PREFIX) && oais.containsKey(oai.substring(OAI_PREFIX.length()))))
                throw new CfError(400, "InvalidOriginAccessIdentity", "The origin access identity " + oai + " does not exist.");
        }
        if (streaming ? child(c, "S3Origin") == null : originIds.isEmpty() || child(c, "DefaultCacheBehavior") == null)
            throw new CfError(400, "MalformedInput", streaming ? "An S3Origin is required." : "Origins and a DefaultCacheBehavior are required.");
        for (Element b : elements(c, "TargetOriginId"))
            if (!originIds.contains(b.getTextContent().trim()))
                throw new CfError(404, "NoSuchOrigin", "No origin has the Id " + b.getTextContent().trim() + " that a cache behavior targets.");
        for (Element cname : elements(c, "CNAME"))
            for (Dist o : dists.values())
                if (o != self && elements(o.config, "CNAME").stream().anyMatch(e -> e.getTextContent().trim().equalsIgnoreCase(cname.getTextContent().trim())))
                    throw new CfError(409, "CNAMEAlreadyExists", "The CNAME " + cname.getTextContent().trim() + " is already used by " + o.id + ".");
        return c;
    }

    static String distribution(Dist d) throws Exception {
        String root = d.streaming ? "StreamingDistribution" : "Distribution";
        StringBuilder sb = new StringBuilder("<" + root + " xmlns=\"" + NS + "\">" + head(d));
        if (!d.streaming)
            sb.insert(sb.indexOf("<DomainName>"), "<InProgressInvalidationBatches>"
                    + d.invalidations.stream().filter(i -> !deployed(i.created)).count() + "</InProgressInvalidationBatches>");
        List<Element> signers = elements(d.config, "AwsAccountNumber");
        sb.append("<ActiveTrustedSigners><Enabled>").append(!signers.isEmpty()).append("</Enabled><Quantity>").append(signers.size()).append("</Quantity>");
        if (!signers.isEmpty()) {
            sb.append("<Items>");
            for (Element s : signers)
                sb.append("<Signer><AwsAccountNumber>").append(esc(s.getTextContent().trim())).append("</AwsAccountNumber><KeyPairIds><Quantity>0</Quantity></KeyPairIds></Signer>");
            sb.append("</Items>");
        }
        return sb.append("</ActiveTrustedSigners>").append(xml(d.config)).append("</").append(root).append(">").toString();
    }

    static String head(Dist d) {
        return "<Id>" + d.id + "</Id><Status>" + (deployed(d.modified) ? "Deployed" : "InProgress") + "</Status><LastModifiedTime>"
                + iso(d.modified) + "</LastModifiedTime><DomainName>" + d.domain + "</DomainName>";
    }

    static void listDistributions(HttpExchange ex, boolean streaming, Map<String, String> q) throws Exception {
        String root = streaming ? "StreamingDistribution" : "Distribution";
        List<String> items = new ArrayList<>(), ids = new ArrayList<>();
        for (Dist d : dists.values()) {
            if (d.streaming != streaming) continue;
            StringBuilder sb = new StringBuilder("<" + root + "Summary>" + head(d));
            for (Node n = d.config.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element && !Set.of("CallerReference", "DefaultRootObject", "Logging").contains(n.getNodeName())) sb.append(xml(n));
            items.add(sb.append("</").append(root).append("Summary>").toString());
            ids.add(d.id);
        }
        send(ex, 200, null, page(root + "List", items, ids, q));
    }

    /** One page of a list answer, after Marker (an id), at most MaxItems long. */
    static String page(String root, List<String> items, List<String> ids, Map<String, String> q) {
        String marker = q.getOrDefault("Marker", "");
        int max = Integer.parseInt(q.getOrDefault("MaxItems", "100")), from = marker.isEmpty() ? 0 : ids.indexOf(marker) + 1;
        int to = Math.min(items.size(), from + max);
        boolean truncated = to < items.size();
        StringBuilder sb = new StringBuilder("<" + root + " xmlns=\"" + NS + "\"><Marker>" + esc(marker) + "</Marker>"
                + (truncated ? "<NextMarker>" + ids.get(to - 1) + "</NextMarker>" : "") + "<MaxItems>" + max + "</MaxItems><IsTruncated>"
                + truncated + "</IsTruncated><Quantity>" + (to - from) + "</Quantity>");
        if (to > from) sb.append("<Items>").append(String.join("", items.subList(from, to))).append("</Items>");
        return sb.append("</").append(root).append(">").toString();
    }

    static void invalidation(HttpExchange ex, String method, Dist d, String id, byte[] body, Map<String, String> q, String location) throws Exception {
        if (id == null && method.equals("POST")) {
            Element batch = parse(body);
            if (!batch.getTagName().equals("InvalidationBatch") || text(batch, "CallerReference") == null)
                throw new CfError(400, "MalformedInput", "Expected an InvalidationBatch with a CallerReference.");
            checkQuantities(batch);
            List<Element> paths = elements(batch, "Path");
            if (paths.isEmpty()) throw new CfError(400, "InvalidArgument", "An invalidation batch needs at least one path.");
            for (Element path : paths)
                if (!path.getTextContent().trim().startsWith("/")) throw new CfError(400, "InvalidArgument", "A path must begin with '/': " + path.getTextContent());
            for (Inv i : d.invalidations)
                if (i.callerReference.equals(text(batch, "CallerReference")))
                    throw new CfError(409, "InvalidationBatchAlreadyExists", "An invalidation batch with this caller reference exists: " + i.id);
            // There is no cap on batches in progress here, while CloudFront refuses a new batch
            // with TooManyInvalidationsInProgress once its limit is reached.
            Inv i = new Inv();
            i.id = "I" + newId().substring(1);
            i.callerReference = text(batch, "CallerReference");
            i.batch = batch;
            i.created = System.currentTimeMillis();
            d.invalidations.add(0, i);
            ex.getResponseHeaders().set("Location", location + "/" + i.id);
            send(ex, 201, null, invalidation(i));
        } else if (!method.equals("GET")) {
            throw notAllowed();
        } else if (id == null) {
            List<String> items = new ArrayList<>(), ids = new ArrayList<>();
            for (Inv i : d.invalidations) {
                items.add("<InvalidationSummary><Id>" + i.id + "</Id><Status>" + (deployed(i.created) ? "Completed" : "InProgress") + "</Status></InvalidationSummary>");
                ids.add(i.id);
            }
            send(ex, 200, null, page("InvalidationList", items, ids, q));
        } else {
            Inv i = d.invalidations.stream().filter(x -> x.id.equals(id)).findFirst()
                    .orElseThrow(() -> new CfError(404, "NoSuchInvalidation", "The specified invalidation does not exist."));
            send(ex, 200, null, invalidation(i));
        }
    }

    static String invalidation(Inv i) throws Exception {
        return "<Invalidation xmlns=\"" + NS + "\"><Id>" + i.id + "</Id><Status>" + (deployed(i.created) ? "Completed" : "InProgress")
                + "</Status><CreateTime>" + iso(i.created) + "</CreateTime>" + xml(i.batch) + "</Invalidation>";
    }

    static void identity(HttpExchange ex, String method, String id, String sub, String ifMatch, byte[] body, Map<String, String> q, String location) throws Exception {
        if (id == null) {
            if (method.equals("GET")) {
                List<String> items = new ArrayList<>(), ids = new ArrayList<>();
                for (Oai o : oais.values()) {
                    items.add("<CloudFrontOriginAccessIdentitySummary><Id>" + o.id + "</Id><S3CanonicalUserId>" + o.canonicalUserId
                            + "</S3CanonicalUserId><Comment>" + esc(o.comment) + "</Comment></CloudFrontOriginAccessIdentitySummary>");
                    ids.add(o.id);
                }
                send(ex, 200, null, page("CloudFrontOriginAccessIdentityList", items, ids, q));
            } else if (method.equals("POST")) {
                Oai o = new Oai();
                identityConfig(o, body);
                for (Oai other : oais.values())
                    if (other.callerReference.equals(o.callerReference))
                        throw new CfError(409, "CloudFrontOriginAccessIdentityAlreadyExists", "An identity with this caller reference exists: " + other.id);
                o.id = newId();
                o.etag = newId();
                byte[] canonical = new byte[48];
                random.nextBytes(canonical);
                o.canonicalUserId = String.format("%096x", new java.math.BigInteger(1, canonical));
                oais.put(o.id, o);
                ex.getResponseHeaders().set("Location", location + "/" + o.id);
                send(ex, 201, o.etag, identity(o));
            } else throw notAllowed();
            return;
        }
        Oai o = oais.get(id);
        if (o == null) throw new CfError(404, "NoSuchCloudFrontOriginAccessIdentity", "The specified origin access identity does not exist.");
        if (sub == null && method.equals("GET")) send(ex, 200, o.etag, identity(o));
        else if (sub == null && method.equals("DELETE")) {
            match(ifMatch, o.etag);
            for (Dist d : dists.values())
                for (Element e : elements(d.config, "OriginAccessIdentity"))
                    if (e.getTextContent().trim().equals(OAI_PREFIX + id))
                        throw new CfError(409, "CloudFrontOriginAccessIdentityInUse", "The origin access identity is used by distribution " + d.id + ".");
            oais.remove(id);
            send(ex, 204, null, null);
        } else if ("config".equals(sub) && method.equals("GET")) send(ex, 200, o.etag, identityConfig(o));
        else if ("config".equals(sub) && method.equals("PUT")) {
            match(ifMatch, o.etag);
            String ref = o.callerReference;
            identityConfig(o, body);
            if (!ref.equals(o.callerReference)) {
                o.callerReference = ref;
                throw new CfError(400, "IllegalUpdate", "The CallerReference of an origin access identity cannot be changed.");
            }
            o.etag = newId();
            send(ex, 200, o.etag, identityConfig(o));
        } else throw notAllowed();
    }

    static void identityConfig(Oai o, byte[] body) throws Exception {
        Element c = parse(body);
        if (!c.getTagName().equals("CloudFrontOriginAccessIdentityConfig") || text(c, "CallerReference") == null || text(c, "Comment") == null)
            throw new CfError(400, "MalformedInput", "Expected a CloudFrontOriginAccessIdentityConfig with CallerReference and Comment.");
        o.callerReference = text(c, "CallerReference");
        o.comment = text(c, "Comment");
    }

    static String identityConfig(Oai o) {
        return "<CloudFrontOriginAccessIdentityConfig xmlns=\"" + NS + "\"><CallerReference>" + esc(o.callerReference)
                + "</CallerReference><Comment>" + esc(o.comment) + "</Comment></CloudFrontOriginAccessIdentityConfig>";
    }

    static String identity(Oai o) {
        return "<CloudFrontOriginAccessIdentity xmlns=\"" + NS + "\"><Id>" + o.id + "</Id><S3CanonicalUserId>" + o.canonicalUserId
                + "</S3CanonicalUserId>" + identityConfig(o).replace(" xmlns=\"" + NS + "\"", "") + "</CloudFrontOriginAccessIdentity>";
    }

    // ---- helpers ----

    static CfError notAllowed() {
        return new CfError(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
    }

    static void match(String ifMatch, String etag) throws CfError {
        if (ifMatch == null) throw new CfError(400, "InvalidIfMatchVersion", "The If-Match version is missing or not valid.");
        if (!ifMatch.equals(etag)) throw new CfError(412, "PreconditionFailed", "The precondition given in one or more of the request-header fields evaluated to false.");
    }

    static boolean deployed(long since) {
        return System.currentTimeMillis() - since >= deployMs;
    }

    /** Every Quantity must count the elements in the Items beside it. */
    static void checkQuantities(Element root) throws CfError {
        for (Element q : elements(root, "Quantity")) {
            Element items = child((Element) q.getParentNode(), "Items");
            int n = 0;
            for (Node c = items == null ? null : items.getFirstChild(); c != null; c = c.getNextSibling())
                if (c instanceof Element) n++;
            if (!q.getTextContent().trim().equals(String.valueOf(n)))
                throw new CfError(400, "InvalidArgument", "Quantity of " + q.getParentNode().getNodeName() + " is " + q.getTextContent().trim() + " but " + n + " items are given.");
        }
    }

    static Element parse(byte[] body) throws CfError {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        } catch (Exception e) {
            throw new CfError(400, "MalformedInput", "The XML document you provided was not well-formed.");
        }
    }

    static Element child(Element e, String name) {
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element && c.getNodeName().equals(name)) return (Element) c;
        return null;
    }

    static String text(Element e, String name) {
        Element c = child(e, name);
        return c == null ? null : c.getTextContent().trim();
    }

    static boolean bool(Element e, String name) {
        return "true".equals(text(e, name));
    }

    static List<Element> elements(Element e, String name) {
        NodeList l = e.getElementsByTagName(name);
        List<Element> r = new ArrayList<>();
        for (int i = 0; i < l.getLength(); i++) r.add((Element) l.item(i));
        return r;
    }

    static String xml(Node n) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(n), new StreamResult(w));
        return w.toString();
    }

    static String newId() {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder("E");
        for (int i = 0; i < 13; i++) sb.append(abc.charAt(random.nextInt(abc.length())));
        return sb.toString();
    }

    static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void send(HttpExchange ex, int status, String etag, String xml) throws IOException {
        if (etag != null) ex.getResponseHeaders().set("ETag", etag);
        ex.getResponseHeaders().set("x-amz-request-id", UUID.randomUUID().toString());
        if (xml == null) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        byte[] b = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
    }
}
