/*
 * S3Stub - a small stand-in for Amazon S3 and Google Cloud Storage (XML API), for tests and tries on this
 * machine. It is NOT the real service: loopback only, no signature checked, one owner, no versioning,
 * no multipart upload, and a Glacier restore completes at once.
 *
 * Start:  java stubs/S3Stub.java PORT DIR      (listens on the loopback address, path-style requests)
 *
 * State is real and on disk: bucket = folder DIR/<bucket>, object = file DIR/<bucket>/<key, %-encoded>;
 * object metadata (Content-Type, x-amz-meta-*, storage class, Last-Modified, ETag, ACL, restore) and bucket
 * configurations (website, policy, lifecycle, logging, ACL, location) are sidecar files in DIR/.meta/<bucket>/.
 * A request signed "GOOG1 ..." or carrying x-goog-* headers is answered in the Google Storage dialect.
 * It speaks HTTP/1.1 itself because the JDK server rewrites header names ("Last-modified"), which JetS3t reads
 * case-sensitively.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Stream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

/**
 * Serves path-style S3 and Google Storage XML requests over raw sockets. main hands each accepted
 * connection to a thread pool. serve reads the request line and headers into a new S3Stub per
 * request and buffers the body. handle splits the target into bucket, key, query and sub, the
 * first query name that is not a listing parameter, then routes to service, bucket or object
 * operations. Nearly all file work runs under the single static LOCK, and every answer passes
 * through begin; an object's bytes stream out only after the lock is released. An S3Error becomes
 * an XML error answer unless headers have already gone out.
 */
public class S3Stub {
    static final String NS = "http://s3.amazonaws.com/doc/2006-03-01/";
    /**
     * versionId counts as a listing parameter, so it never becomes sub. A versionId on an object
     * request is therefore ignored and the current object is answered, while S3 answers for the
     * named version. Because list-type is absent, a ListObjectsV2 request (list-type=2) falls
     * through to 501 NotImplemented in this stub, while S3 supports it.
     */
    static final Set<String> LIST_PARAMS = Set.of("prefix", "delimiter", "marker", "max-keys", "encoding-type", "versionId");
    /**
     * Only these S3 class names pass, also in the Google dialect. Google Storage classes such as
     * NEARLINE, COLDLINE or ARCHIVE get InvalidStorageClass here, while Google Cloud Storage
     * accepts them.
     */
    static final Set<String> CLASSES = Set.of("STANDARD", "REDUCED_REDUNDANCY", "STANDARD_IA", "ONEZONE_IA",
            "INTELLIGENT_TIERING", "GLACIER", "DEEP_ARCHIVE", "GLACIER_IR");
    static final String[] KEPT = {"Cache-Control", "Content-Disposition", "Content-Encoding", "Content-Language", "Expires"};
    static final String REASONS = "|200 OK|202 Accepted|204 No Content|206 Partial Content|304 Not Modified|400 Bad Request|403 Forbidden"
            + "|404 Not Found|405 Method Not Allowed|409 Conflict|412 Precondition Failed|416 Range Not Satisfiable|500 Internal Server Error|501 Not Implemented|";
    static final Object LOCK = new Object();
    static Path root, metaRoot;
    static String ownerId;

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/S3Stub.java PORT DIR");
            System.exit(2);
        }
        root = Paths.get(args[1]).toAbsolutePath();
        metaRoot = root.resolve(".meta");
        Files.createDirectories(metaRoot.resolve(".tmp"));
        ownerId = hex(MessageDigest.getInstance("SHA-256").digest("S3Stub owner".getBytes(UTF_8)));
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 64, InetAddress.getLoopbackAddress());
        ExecutorService pool = Executors.newCachedThreadPool();
        System.out.println("S3Stub (S3/GS stand-in) on " + server.getInetAddress().getHostAddress() + ":" + args[0] + ", data in " + root);
        while (true) {
            Socket s = server.accept();
            pool.execute(() -> serve(s));
        }
    }

    /** One connection: HTTP/1.1 keep-alive, Content-Length or chunked bodies, Expect: 100-continue. */
    static void serve(Socket s) {
        try (s; InputStream is = new BufferedInputStream(s.getInputStream()); OutputStream os = new BufferedOutputStream(s.getOutputStream())) {
            s.setSoTimeout(300_000);
            for (String line; (line = line(is)) != null; ) {
                if (line.isEmpty()) continue;
                String[] rl = line.split(" ");
                S3Stub r = new S3Stub(rl[0], rl[1], os);
                for (String h; !(h = Objects.requireNonNull(line(is))).isEmpty(); ) {
                    int c = h.indexOf(':');
                    r.in.merge(h.substring(0, c).trim(), h.substring(c + 1).trim(), (x, y) -> x + "," + y);
                }
                if ("100-continue".equalsIgnoreCase(r.h("Expect"))) {
                    os.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(UTF_8));
                    os.flush();
                }
                r.bodyIn = "chunked".equalsIgnoreCase(r.h("Transfer-Encoding")) ? chunked(is)
                        : bounded(is, Long.parseLong(Optional.ofNullable(r.h("Content-Length")).orElse("0")));
                r.handle();
                r.bodyIn.transferTo(OutputStream.nullOutputStream());
                os.flush();
                if ("close".equalsIgnoreCase(r.h("Connection"))) break;
            }
        } catch (Exception e) {
            // the client went away or sent something unreadable: drop the connection
        }
    }

    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return b.size() == 0 ? null : b.toString(UTF_8);
            if (c != '\r') b.write(c);
        }
        return b.toString(UTF_8);
    }

    static InputStream bounded(InputStream in, long n) {
        return new FilterInputStream(in) {
            long left = n;

            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                if (left <= 0) return -1;
                int r = in.read(b, off, (int) Math.min(len, left));
                if (r < 0) throw new EOFException();
                left -= r;
                return r;
            }

            public void close() {
            }
        };
    }

    static InputStream chunked(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) b.write(in.readNBytes(n));
        while (!line(in).isEmpty()) ;
        return new ByteArrayInputStream(b.toByteArray());
    }

    static class S3Error extends Exception {
        final int status;
        final String code;

        S3Error(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    static S3Error notAllowed() {
        return new S3Error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
    }

    final String method, target;
    final OutputStream os;
    final Map<String, String> in = new TreeMap<>(String.CASE_INSENSITIVE_ORDER), out = new LinkedHashMap<>(), q = new LinkedHashMap<>();
    InputStream bodyIn, pending;
    String bucket, key, sub, pfx, md5;
    boolean gs, started;
    long pendingLen;
    byte[] body = new byte[0];
    Path upload;

    S3Stub(String method, String target, OutputStream os) {
        this.method = method;
        this.target = target;
        this.os = os;
    }

    String h(String name) {
        return in.get(name);
    }

    void handle() throws IOException {
        try {
            String auth = h("Authorization");
            gs = auth != null && auth.startsWith("GOOG1") || in.keySet().stream().anyMatch(k -> k.toLowerCase().startsWith("x-goog-"));
            pfx = gs ? "x-goog-" : "x-amz-";
            int qm = target.indexOf('?');
            String path = (qm < 0 ? target : target.substring(0, qm)).substring(1);
            if (qm >= 0)
                for (String p : target.substring(qm + 1).split("&")) {
                    int eq = p.indexOf('=');
                    if (!p.isEmpty()) q.put(decode(eq < 0 ? p : p.substring(0, eq), true), eq < 0 ? "" : decode(p.substring(eq + 1), true));
                }
            int slash = path.indexOf('/');
            bucket = decode(slash < 0 ? path : path.substring(0, slash), false);
            key = slash < 0 || slash == path.length() - 1 ? null : decode(path.substring(slash + 1), false);
            sub = q.keySet().stream().filter(k -> !LIST_PARAMS.contains(k)).findFirst().orElse(null);
            readBody();
            if (bucket.isEmpty()) {
                if (!method.equals("GET")) throw notAllowed();
                listBuckets();
            } else if (key == null) bucketOp();
            else objectOp();
        } catch (S3Error e) {
            error(e.status, e.code, e.getMessage());
        } catch (Exception e) {
            if (started) throw new IOException(e);
            e.printStackTrace();
            error(500, "InternalError", String.valueOf(e));
        } finally {
            if (upload != null) Files.deleteIfExists(upload);
        }
    }

    /** Reads the request body first, so that an error answer never cuts an upload short. */
    void readBody() throws Exception {
        if (!method.equals("PUT") && !method.equals("POST")) return;
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (InputStream is = new DigestInputStream(bodyIn, md)) {
            if (method.equals("PUT") && sub == null && key != null && h(pfx + "copy-source") == null) {
                upload = Files.createTempFile(metaRoot.resolve(".tmp"), "up", "");
                Files.copy(is, upload, StandardCopyOption.REPLACE_EXISTING);
            } else body = is.readAllBytes();
        }
        byte[] digest = md.digest();
        md5 = hex(digest);
        String want = h("Content-MD5");
        if (want != null && !want.equals(Base64.getEncoder().encodeToString(digest)))
            throw new S3Error(400, "BadDigest", "The Content-MD5 you specified did not match what was received.");
    }

    // ---- service and bucket level ----

    void listBuckets() throws Exception {
        StringBuilder sb = new StringBuilder("<ListAllMyBucketsResult xmlns=\"" + NS + "\">" + owner() + "<Buckets>");
        synchronized (LOCK) {
            try (Stream<Path> s = Files.list(root)) {
                for (String b : s.map(p -> p.getFileName().toString()).filter(n -> !n.startsWith(".")).sorted().toArray(String[]::new)) {
                    String created = load(metaRoot.resolve(b).resolve("@bucket")).getProperty("created");
                    long t = created != null ? Long.parseLong(created) : Files.getLastModifiedTime(root.resolve(b)).toMillis();
                    sb.append("<Bucket><Name>").append(esc(b)).append("</Name><CreationDate>").append(iso(t)).append("</CreationDate></Bucket>");
                }
            }
        }
        xml(200, sb.append("</Buckets></ListAllMyBucketsResult>").toString());
    }

    void bucketOp() throws Exception {
        if (method.equals("PUT") && sub == null) {
            createBucket();
            return;
        }
        synchronized (LOCK) {
            requireBucket(bucket);
            if (sub == null && method.equals("GET")) listObjects();
            else if (sub == null && method.equals("HEAD")) send(200, null, null);
            else if (sub == null && method.equals("DELETE")) deleteBucket();
            else if ("delete".equals(sub) && method.equals("POST")) multiDelete();
            else if ("acl".equals(sub)) acl(bucketFile("bucket"));
            else if ("location".equals(sub) && method.equals("GET"))
                xml(200, "<LocationConstraint xmlns=\"" + NS + "\">" + esc(load(bucketFile("bucket")).getProperty("location", gs ? "US" : ""))
                        + "</LocationConstraint>");
            else if (Set.of("website", "websiteConfig", "policy", "lifecycle", "logging").contains(sub)) config();
            else throw new S3Error(501, "NotImplemented", "The stand-in does not implement " + method + " ?" + sub);
        }
    }

    void createBucket() throws Exception {
        if (!bucket.matches(gs ? "[a-z0-9][a-z0-9._-]{1,61}[a-z0-9]" : "[a-z0-9][a-z0-9.-]{1,61}[a-z0-9]") || bucket.contains(".."))
            throw new S3Error(400, "InvalidBucketName", "The specified bucket is not valid.");
        String loc = body.length > 0 ? text(parse(body), "LocationConstraint") : null;
        synchronized (LOCK) {
            if (Files.isDirectory(root.resolve(bucket)))
                throw new S3Error(409, "BucketAlreadyOwnedByYou", "Your previous request to create the named bucket succeeded and you already own it.");
            Files.createDirectories(root.resolve(bucket));
            Files.createDirectories(metaRoot.resolve(bucket));
            Properties p = new Properties();
            p.setProperty("created", String.valueOf(System.currentTimeMillis()));
            if (loc != null && !loc.isEmpty()) p.setProperty("location", loc);
            store(p, bucketFile("bucket"));
        }
        out.put("Location", "/" + bucket);
        send(200, null, null);
    }

    void deleteBucket() throws Exception {
        try (Stream<Path> s = Files.list(root.resolve(bucket))) {
            if (s.findAny().isPresent()) throw new S3Error(409, "BucketNotEmpty", "The bucket you tried to delete is not empty.");
        }
        for (Path dir : List.of(metaRoot.resolve(bucket), root.resolve(bucket)))
            try (Stream<Path> s = Files.walk(dir)) {
                for (Path p : s.sorted(Comparator.reverseOrder()).toArray(Path[]::new)) Files.delete(p);
            }
        send(204, null, null);
    }

    void listObjects() throws Exception {
        String prefix = q.getOrDefault("prefix", ""), delim = q.get("delimiter"), marker = q.getOrDefault("marker", "");
        int max = Math.min(1000, Integer.parseInt(q.getOrDefault("max-keys", "1000")));
        TreeSet<String> keys = new TreeSet<>();
        try (Stream<Path> s = Files.list(root.resolve(bucket))) {
            s.forEach(p -> keys.add(decode(p.getFileName().toString(), false)));
        }
        StringBuilder contents = new StringBuilder(), prefixes = new StringBuilder();
        String last = null, lastPrefix = null;
        int count = 0;
        boolean truncated = false;
        for (String k : keys.tailSet(marker, false)) {
            if (!k.startsWith(prefix)) continue;
            int d = delim == null || delim.isEmpty() ? -1 : k.indexOf(delim, prefix.length());
            String cp = d < 0 ? null : k.substring(0, d + delim.length());
            if (cp != null && (cp.equals(lastPrefix) || cp.compareTo(marker) <= 0)) continue;
            if (count++ == max) {
                truncated = max > 0;
                break;
            }
            if (cp != null) {
                prefixes.append("<CommonPrefixes><Prefix>").append(esc(cp)).append("</Prefix></CommonPrefixes>");
                last = lastPrefix = cp;
            } else {
                Properties m = load(objMeta(bucket, k));
                contents.append("<Contents><Key>").append(esc(k)).append("</Key><LastModified>").append(iso(lm(m)))
                        .append("</LastModified><ETag>\"").append(m.getProperty("etag", "")).append("\"</ETag><Size>")
                        .append(Files.size(objFile(bucket, k))).append("</Size>").append(owner()).append("<StorageClass>")
                        .append(m.getProperty("sc", "STANDARD")).append("</StorageClass></Contents>");
                last = k;
            }
        }
        xml(200, "<ListBucketResult xmlns=\"" + NS + "\"><Name>" + esc(bucket) + "</Name><Prefix>" + esc(prefix) + "</Prefix><Marker>"
                + esc(marker) + "</Marker>" + (truncated ? "<NextMarker>" + esc(last) + "</NextMarker>" : "") + "<MaxKeys>" + max
                + "</MaxKeys>" + (delim != null ? "<Delimiter>" + esc(delim) + "</Delimiter>" : "") + "<IsTruncated>" + truncated
                + "</IsTruncated>" + contents + prefixes + "</ListBucketResult>");
    }

    /** ?website, ?websiteConfig (GS), ?policy, ?lifecycle, ?logging: stored as sent, returned as stored. */
    void config() throws Exception {
        Path f = bucketFile(sub);
        if (method.equals("GET")) {
            if (Files.exists(f)) send(200, sub.equals("policy") ? "application/json" : "application/xml", Files.readAllBytes(f));
            else if (sub.equals("websiteConfig")) xml(200, "<WebsiteConfiguration/>");
            else if (sub.equals("logging")) xml(200, gs ? "<Logging/>" : "<BucketLoggingStatus xmlns=\"" + NS + "\"/>");
            else if (sub.equals("website")) throw new S3Error(404, "NoSuchWebsiteConfiguration", "The specified bucket does not have a website configuration");
            else if (sub.equals("policy")) throw new S3Error(404, "NoSuchBucketPolicy", "The bucket policy does not exist");
            else throw new S3Error(404, "NoSuchLifecycleConfiguration", "The lifecycle configuration does not exist");
            return;
        }
        if (method.equals("DELETE") && !sub.equals("logging")) {
            Files.deleteIfExists(f);
            send(204, null, null);
            return;
        }
        if (!method.equals("PUT")) throw notAllowed();
        boolean clear = false;
        if (sub.equals("policy")) {
            String s = new String(body, UTF_8).trim();
            // A policy is checked only for enclosing braces and stored as sent, so text such as
            // {x} is accepted here. S3 parses the policy JSON and refuses malformed text with
            // MalformedPolicy.
            if (!s.startsWith("{") || !s.endsWith("}")) throw new S3Error(400, "MalformedPolicy", "Policies must be valid JSON.");
        } else {
            Document d = parse(body);
            if (sub.equals("website")) {
                String suffix = text(d, "Suffix");
                if (suffix == null && text(d, "HostName") == null)
                    throw new S3Error(400, "MalformedXML", "A website configuration needs an IndexDocument or RedirectAllRequestsTo.");
                if (suffix != null && (suffix.isEmpty() || suffix.contains("/")))
                    throw new S3Error(400, "InvalidArgument", "The IndexDocument Suffix is not well formed");
            } else if (sub.equals("websiteConfig")) {
                clear = text(d, "MainPageSuffix") == null && text(d, "NotFoundPage") == null;
            } else if (sub.equals("lifecycle")) {
                // Only the presence of one Rule element is checked, and the document is stored as
                // sent. S3 also validates the contents of each rule.
                if (d.getElementsByTagName("Rule").getLength() == 0) throw new S3Error(400, "MalformedXML", "A lifecycle configuration needs a Rule.");
            } else {
                String target = text(d, gs ? "LogBucket" : "TargetBucket");
                clear = target == null;
                if (!clear && !Files.isDirectory(root.resolve(target)))
                    throw new S3Error(400, "InvalidTargetBucketForLogging", "The target bucket for logging does not exist");
            }
        }
        if (clear) Files.deleteIfExists(f);
        else Files.write(f, body);
        send(200, null, null);
    }

    /**
     * Any number of Object entries is deleted here. S3 limits one multi-object delete request to
     * 1000 keys.
     */
    void multiDelete() throws Exception {
        Document d = parse(body);
        boolean quiet = "true".equals(text(d, "Quiet"));
        StringBuilder sb = new StringBuilder("<DeleteResult xmlns=\"" + NS + "\">");
        NodeList objs = d.getElementsByTagName("Object");
        for (int i = 0; i < objs.getLength(); i++) {
            String k = ((Element) objs.item(i)).getElementsByTagName("Key").item(0).getTextContent();
            Files.deleteIfExists(objFile(bucket, k));
            Files.deleteIfExists(objMeta(bucket, k));
            if (!quiet) sb.append("<Deleted><Key>").append(esc(k)).append("</Key></Deleted>");
        }
        xml(200, sb.append("</DeleteResult>").toString());
    }

    // ---- object level ----

    void objectOp() throws Exception {
        // The limit applies to the %-encoded file name, so a key of 86 bytes that all need
        // escaping is refused, since 86 × 3 = 258 > 255. S3 allows keys of up to 1024 bytes of
        // UTF-8.
        if (enc(key).length() > 255) throw new S3Error(400, "KeyTooLongError", "Your key is too long");
        synchronized (LOCK) {
            requireBucket(bucket);
            if (method.equals("PUT") && sub == null) {
                if (h(pfx + "copy-source") != null) copy();
                else put();
                return;
            }
            if (!"acl".equals(sub) && !"restore".equals(sub) && sub != null)
                throw new S3Error(501, "NotImplemented", "The stand-in does not implement " + method + " ?" + sub);
            if (method.equals("DELETE") && sub == null) {
                Files.deleteIfExists(objFile(bucket, key));
                Files.deleteIfExists(objMeta(bucket, key));
                send(204, null, null);
                return;
            }
            if (!Files.exists(objFile(bucket, key))) throw new S3Error(404, "NoSuchKey", "The specified key does not exist.");
            if ("acl".equals(sub)) acl(objMeta(bucket, key));
            else if ("restore".equals(sub) && method.equals("POST")) restore();
            else if (sub == null && (method.equals("GET") || method.equals("HEAD"))) get();
            else throw notAllowed();
        }
        if (pending != null)
            try (InputStream is = pending) {
                bounded(is, pendingLen).transferTo(os);
            }
    }

    void put() throws Exception {
        Properties m = metaFromHeaders();
        m.setProperty("etag", md5);
        Files.move(upload, objFile(bucket, key), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        store(m, objMeta(bucket, key));
        out.put("ETag", "\"" + md5 + "\"");
        send(200, null, null);
    }

    void copy() throws Exception {
        String src = decode(h(pfx + "copy-source").replaceFirst("\\?.*$", ""), false).replaceFirst("^/", "");
        int slash = src.indexOf('/');
        if (slash < 1) throw new S3Error(400, "InvalidArgument", "Copy Source must mention the source bucket and key: sourcebucket/sourcekey");
        String sb = src.substring(0, slash), sk = src.substring(slash + 1), sc = h(pfx + "storage-class");
        String directive = Optional.ofNullable(h(pfx + "metadata-directive")).orElse("COPY").toUpperCase();
        if (!directive.equals("COPY") && !directive.equals("REPLACE")) throw new S3Error(400, "InvalidArgument", "Unknown metadata directive.");
        requireBucket(sb);
        if (!Files.exists(objFile(sb, sk))) throw new S3Error(404, "NoSuchKey", "The specified key does not exist.");
        Properties from = load(objMeta(sb, sk));
        if (frozen(from)) throw new S3Error(403, "InvalidObjectState", "The source object is archived and not restored.");
        boolean self = sb.equals(bucket) && sk.equals(key);
        if (self && directive.equals("COPY") && sc == null)
            throw new S3Error(400, "InvalidRequest", "This copy request is illegal because it is trying to copy an object to itself without changing the object's metadata or storage class.");
        Properties m = metaFromHeaders();
        if (directive.equals("COPY")) {
            m = new Properties();
            m.putAll(from);
            m.remove("restore");
            m.remove("aclx");
            m.setProperty("lm", String.valueOf(System.currentTimeMillis()));
            if (h(pfx + "acl") == null) m.remove("acl");
        }
        m.setProperty("etag", from.getProperty("etag", ""));
        m.remove("sc");
        if (sc != null) m.setProperty("sc", sc);
        if (!self) {
            Path tmp = Files.createTempFile(metaRoot.resolve(".tmp"), "cp", "");
            Files.copy(objFile(sb, sk), tmp, StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmp, objFile(bucket, key), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        store(m, objMeta(bucket, key));
        xml(200, "<CopyObjectResult xmlns=\"" + NS + "\"><LastModified>" + iso(lm(m)) + "</LastModified><ETag>\""
                + m.getProperty("etag") + "\"</ETag></CopyObjectResult>");
    }

    Properties metaFromHeaders() throws S3Error {
        Properties m = new Properties();
        m.setProperty("ct", Optional.ofNullable(h("Content-Type")).orElse(gs ? "application/octet-stream" : "binary/octet-stream"));
        m.setProperty("lm", String.valueOf(System.currentTimeMillis()));
        for (String name : KEPT)
            if (h(name) != null) m.setProperty("h." + name, h(name));
        in.forEach((k, v) -> {
            String n = k.toLowerCase();
            if (n.startsWith("x-amz-meta-") || n.startsWith("x-goog-meta-")) m.setProperty("m." + n.substring(n.indexOf("-meta-") + 6), v);
        });
        String sc = h(pfx + "storage-class");
        if (sc != null && !CLASSES.contains(sc)) throw new S3Error(400, "InvalidStorageClass", "The storage class you specified is not valid");
        if (sc != null) m.setProperty("sc", sc);
        if (h(pfx + "acl") != null) m.setProperty("acl", h(pfx + "acl"));
        return m;
    }

    void get() throws Exception {
        Path f = objFile(bucket, key);
        Properties m = load(objMeta(bucket, key));
        long len = Files.size(f), lm = lm(m);
        String etag = "\"" + m.getProperty("etag", "") + "\"";
        out.put("Last-Modified", http(lm));
        out.put("ETag", etag);
        if (method.equals("GET") && frozen(m)) throw new S3Error(403, "InvalidObjectState", "The operation is not valid for the object's storage class");
        String im = h("If-Match"), inm = h("If-None-Match"), ims = h("If-Modified-Since"), ius = h("If-Unmodified-Since");
        if (im != null && !matches(im, etag) || im == null && ius != null && lm / 1000 > since(ius))
            throw new S3Error(412, "PreconditionFailed", "At least one of the preconditions you specified did not hold.");
        if (inm != null && matches(inm, etag) || inm == null && ims != null && lm / 1000 <= since(ims)) {
            send(304, null, null);
            return;
        }
        out.put("Content-Type", m.getProperty("ct", "binary/octet-stream"));
        out.put("Accept-Ranges", "bytes");
        for (String name : m.stringPropertyNames()) {
            if (name.startsWith("m.")) out.put(pfx + "meta-" + name.substring(2), m.getProperty(name));
            if (name.startsWith("h.")) out.put(name.substring(2), m.getProperty(name));
        }
        if (!m.getProperty("sc", "STANDARD").equals("STANDARD")) out.put(pfx + "storage-class", m.getProperty("sc"));
        if (m.containsKey("restore"))
            out.put(pfx + "restore", "ongoing-request=\"false\", expiry-date=\"" + http(Long.parseLong(m.getProperty("restore"))) + "\"");
        long start = 0, end = len - 1;
        String range = h("Range");
        if (range != null && range.matches("bytes=(\\d*)-(\\d*)") && !range.equals("bytes=-")) {
            String[] r = range.substring(6).split("-", 2);
            if (r[0].isEmpty()) start = Math.max(0, len - Long.parseLong(r[1]));
            else {
                start = Long.parseLong(r[0]);
                if (!r[1].isEmpty()) end = Math.min(end, Long.parseLong(r[1]));
            }
            if (start >= len || start > end) {
                out.put("Content-Range", "bytes */" + len);
                throw new S3Error(416, "InvalidRange", "The requested range is not satisfiable");
            }
            out.put("Content-Range", "bytes " + start + "-" + end + "/" + len);
        }
        begin(range != null && out.containsKey("Content-Range") ? 206 : 200, end - start + 1);
        if (method.equals("GET")) {
            pending = Files.newInputStream(f);
            pending.skipNBytes(start);
            pendingLen = end - start + 1;
        }
    }

    void restore() throws Exception {
        Properties m = load(objMeta(bucket, key));
        if (!m.getProperty("sc", "").matches("GLACIER|DEEP_ARCHIVE"))
            throw new S3Error(403, "InvalidObjectState", "Restore is not allowed for the object's current storage class");
        String days = body.length > 0 ? text(parse(body), "Days") : null;
        boolean restored = !frozen(m);
        long day = 86_400_000L;
        m.setProperty("restore", String.valueOf((System.currentTimeMillis() / day + 1 + (days == null ? 1 : Long.parseLong(days))) * day));
        store(m, objMeta(bucket, key));
        send(restored ? 200 : 202, null, null);
    }

    /** GET answers the stored ACL (the XML as sent, or a canned one drawn with owner FULL_CONTROL); PUT stores it. */
    void acl(Path file) throws Exception {
        Properties p = load(file);
        if (method.equals("PUT")) {
            p.remove("aclx");
            p.remove("acl");
            // The ACL XML body is stored and later returned without any check of its grants. S3
            // validates an access control policy before applying it.
            if (body.length > 0) p.setProperty("aclx", new String(body, UTF_8));
            else p.setProperty("acl", Optional.ofNullable(h(pfx + "acl")).orElse("private"));
            store(p, file);
            send(200, null, null);
            return;
        }
        if (!method.equals("GET")) throw notAllowed();
        if (p.containsKey("aclx")) {
            send(200, "application/xml", p.getProperty("aclx").getBytes(UTF_8));
            return;
        }
        String canned = p.getProperty("acl", "private");
        List<String[]> grants = new ArrayList<>();
        if (canned.startsWith("public-read")) grants.add(new String[] {"AllUsers", "READ"});
        if (canned.equals("public-read-write")) grants.add(new String[] {"AllUsers", "WRITE"});
        if (canned.equals("authenticated-read")) grants.add(new String[] {"AuthenticatedUsers", "READ"});
        StringBuilder sb = new StringBuilder();
        if (gs) {
            sb.append("<AccessControlList><Owner><ID>").append(ownerId).append("</ID></Owner><Entries><Entry><Scope type=\"UserById\"><ID>")
                    .append(ownerId).append("</ID></Scope><Permission>FULL_CONTROL</Permission></Entry>");
            for (String[] g : grants)
                sb.append("<Entry><Scope type=\"").append(g[0].equals("AllUsers") ? "AllUsers" : "AllAuthenticatedUsers")
                        .append("\"/><Permission>").append(g[1]).append("</Permission></Entry>");
            xml(200, sb.append("</Entries></AccessControlList>").toString());
            return;
        }
        String grantee = "<Grant><Grantee xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=";
        sb.append("<AccessControlPolicy xmlns=\"").append(NS).append("\">").append(owner()).append("<AccessControlList>").append(grantee)
                .append("\"CanonicalUser\"><ID>").append(ownerId).append("</ID><DisplayName>stub</DisplayName></Grantee><Permission>FULL_CONTROL</Permission></Grant>");
        for (String[] g : grants)
            sb.append(grantee).append("\"Group\"><URI>http://acs.amazonaws.com/groups/global/").append(g[0]).append("</URI></Grantee><Permission>")
                    .append(g[1]).append("</Permission></Grant>");
        xml(200, sb.append("</AccessControlList></AccessControlPolicy>").toString());
    }

    // ---- helpers ----

    void requireBucket(String b) throws S3Error {
        if (b.startsWith(".") || b.contains("/") || !Files.isDirectory(root.resolve(b)))
            throw new S3Error(404, "NoSuchBucket", "The specified bucket does not exist: " + b);
    }

    Path bucketFile(String name) {
        return metaRoot.resolve(bucket).resolve("@" + name);
    }

    String owner() {
        return "<Owner><ID>" + ownerId + "</ID><DisplayName>stub</DisplayName></Owner>";
    }

    OutputStream begin(int status, long len) throws IOException {
        String id = Long.toHexString(System.nanoTime()).toUpperCase();
        int r = REASONS.indexOf("|" + status + " ");
        StringBuilder sb = new StringBuilder("HTTP/1.1 " + status + " " + (r < 0 ? "Status" : REASONS.substring(r + 5, REASONS.indexOf('|', r + 1))) + "\r\n");
        out.put("Date", http(System.currentTimeMillis()));
        out.put("Server", "S3Stub");
        out.put("x-amz-request-id", id);
        out.put("x-amz-id-2", Base64.getEncoder().encodeToString(id.getBytes(UTF_8)));
        if (len >= 0) out.put("Content-Length", String.valueOf(len));
        out.forEach((k, v) -> sb.append(k).append(": ").append(v).append("\r\n"));
        os.write(sb.append("\r\n").toString().getBytes(UTF_8));
        started = true;
        return os;
    }

    void send(int status, String type, byte[] data) throws IOException {
        if (type != null) out.put("Content-Type", type);
        int len = data == null ? 0 : data.length;
        begin(status, status == 204 || status == 304 ? -1 : method.equals("HEAD") ? 0 : len);
        if (len > 0 && !method.equals("HEAD")) os.write(data);
    }

    void xml(int status, String doc) throws IOException {
        send(status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + doc).getBytes(UTF_8));
    }

    void error(int status, String code, String message) throws IOException {
        String res = bucket == null ? "" : "<BucketName>" + esc(bucket) + "</BucketName>" + (key == null ? "" : "<Key>" + esc(key) + "</Key>");
        xml(status, "<Error><Code>" + code + "</Code><Message>" + esc(message) + "</Message>" + res + "<RequestId>"
                + Long.toHexString(System.nanoTime()).toUpperCase() + "</RequestId><HostId>S3Stub</HostId></Error>");
    }

    static Path objFile(String b, String k) {
        return root.resolve(b).resolve(enc(k));
    }

    static Path objMeta(String b, String k) {
        return metaRoot.resolve(b).resolve(enc(k));
    }

    static Properties load(Path f) throws IOException {
        Properties p = new Properties();
        if (Files.exists(f))
            try (Reader r = Files.newBufferedReader(f, UTF_8)) {
                p.load(r);
            }
        return p;
    }

    static void store(Properties p, Path f) throws IOException {
        try (Writer w = Files.newBufferedWriter(f, UTF_8)) {
            p.store(w, null);
        }
    }

    static boolean frozen(Properties m) {
        return m.getProperty("sc", "").matches("GLACIER|DEEP_ARCHIVE") && Long.parseLong(m.getProperty("restore", "0")) < System.currentTimeMillis();
    }

    static long lm(Properties m) {
        return Long.parseLong(m.getProperty("lm", "0"));
    }

    static boolean matches(String header, String etag) {
        return Arrays.stream(header.split(",")).map(String::trim).anyMatch(t -> t.equals("*") || t.equals(etag) || ("\"" + t + "\"").equals(etag));
    }

    static long since(String date) {
        try {
            return ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
        } catch (Exception e) {
            return Long.MAX_VALUE / 2000;
        }
    }

    static Document parse(byte[] data) throws S3Error {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data));
        } catch (Exception e) {
            throw new S3Error(400, "MalformedXML", "The XML you provided was not well-formed or did not validate against our published schema");
        }
    }

    /** Text of the first element of that name, or null. */
    static String text(Document d, String tag) {
        NodeList l = d.getElementsByTagName(tag);
        return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
    }

    /** A key as a file name: each byte other than [A-Za-z0-9_.-] (or a leading '.') written %XX, so any key is one flat file. */
    static String enc(String k) {
        StringBuilder sb = new StringBuilder();
        for (byte b : k.getBytes(UTF_8)) {
            char c = (char) (b & 0xff);
            if (c < 128 && (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' && sb.length() > 0)) sb.append(c);
            else sb.append('%').append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    static String decode(String s, boolean plusIsSpace) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else out.writeBytes(String.valueOf(c == '+' && plusIsSpace ? ' ' : c).getBytes(UTF_8));
        }
        return out.toString(UTF_8);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static String http(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }
}
