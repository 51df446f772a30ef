/*
 * Stand-in for: the app's backend web service and the hosts its URLs name (the dashboard/
 * and facialemotion/ API hosts, the seasons/ e-reader host, the fixed-IP media host and
 * the two image hosts). None of them can be reached, so this one small server, written on
 * the JDK alone, answers for all of them on 127.0.0.1. It is at the same time the HTTP and
 * HTTPS proxy that the run points the app's JVM at (http.proxyHost / https.proxyHost), so
 * every host the app names, and the fixed IP, arrive here without any code change:
 * plain HTTP in absolute form ("GET http://host/path HTTP/1.1"), HTTPS through CONNECT
 * and TLS with a certificate made at start by the JDK's keytool.
 *
 * It routes by path only, whatever host was named, and computes every answer from the
 * request and the data file (backend-data.json beside it: users, media and their clips,
 * books with episodes and scenes). Uploads are stored under the store directory.
 */
package com.oblabex.backend;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public final class BackendServer {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    private static final int MAX_CONNECTIONS = 128;
    private static final int IDLE_TIMEOUT_MS = 5 * 60 * 1000;
    private static final int MAX_LINE = 64 * 1024;
    private static final int MAX_HEADERS = 200;
    private static final long MAX_BODY = 256L * 1024 * 1024;
    private static final double MP3_SECONDS = 3.0;
    private static final String MP4_PLACEHOLDER = "placeholder.mp4";
    private static final String KEY_ALIAS = "backend";
    private static final String STORE_TYPE = "PKCS12";

    /** Printed before each scene's text; the app drops everything up to the first "style>". */
    private static final String SCENE_STYLE =
            "body{font-family:serif;line-height:1.6}h3{margin:0 0 .6em}p{margin:0 0 1em}";

    private final ServerSocket serverSocket;
    private final Path dataFile;
    private final Path storeDir;
    private final Path mediaDir;
    private final Path trustStore;
    private final Path certificatePem;
    private final String password;
    private final SSLContext serverTls;
    private final Set<Socket> openSockets = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
    private final Semaphore slots = new Semaphore(MAX_CONNECTIONS);
    private final AtomicLong fileSeq = new AtomicLong();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private volatile boolean running = true;

    // ====================================================================== public API

    /**
     * Starts the server on 127.0.0.1. port 0 picks any free port. dataFile is the JSON data
     * file; storeDir receives the uploads and the TLS material made at start (storeDir/tls).
     */
    public static BackendServer start(int port, Path dataFile, Path storeDir) throws IOException {
        BackendServer server = new BackendServer(port, dataFile, storeDir);
        Thread acceptor = new Thread(server::acceptLoop, "backend-accept-" + server.port());
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    /** The port the server (and proxy) listens on, on 127.0.0.1. */
    public int port() {
        return serverSocket.getLocalPort();
    }

    /** A PKCS12 trust store holding the server's certificate (its only entry). */
    public Path trustStore() {
        return trustStore;
    }

    public String trustStorePassword() {
        return password;
    }

    /** Always "PKCS12". */
    public String trustStoreType() {
        return STORE_TYPE;
    }

    /** The server's certificate in PEM form (for curl --cacert and the like). */
    public Path certificatePem() {
        return certificatePem;
    }

    /** Closes the listening socket and every open connection. */
    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        for (Socket s : openSockets) {
            try {
                s.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
        stopped.countDown();
        // Takes back the settings useAsProxy gave this JVM: the trust store goes with the server.
        for (String key : new String[] {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort",
                "http.nonProxyHosts", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
                "javax.net.ssl.trustStoreType"}) {
            System.clearProperty(key);
        }
    }

    /**
     * Points this JVM's HTTP and HTTPS proxy settings at this server and makes the JVM trust
     * its certificate: http.proxyHost/http.proxyPort, https.proxyHost/https.proxyPort =
     * 127.0.0.1:port(); http.nonProxyHosts = "localhost|127.*|[::1]" (loopback stays direct,
     * every named host and the fixed IP go through the proxy); javax.net.ssl.trustStore,
     * trustStorePassword and trustStoreType = the generated trust store. As the JDK builds
     * its default SSL context only once, the default context and HttpsURLConnection's
     * default socket factory are also replaced by ones built from that same trust store, in
     * case something in this JVM created them before this call.
     */
    public void useAsProxy() {
        String p = Integer.toString(port());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", p);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", p);
        System.setProperty("http.nonProxyHosts", "localhost|127.*|[::1]");
        System.setProperty("javax.net.ssl.trustStore", trustStore.toAbsolutePath().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", password);
        System.setProperty("javax.net.ssl.trustStoreType", STORE_TYPE);
        try {
            KeyStore ts = KeyStore.getInstance(STORE_TYPE);
            InputStream in = Files.newInputStream(trustStore);
            try {
                ts.load(in, password.toCharArray());
            } finally {
                in.close();
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ts);
            SSLContext client = SSLContext.getInstance("TLS");
            client.init(null, tmf.getTrustManagers(), null);
            SSLContext.setDefault(client);
            HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the trust store " + trustStore, e);
        }
    }

    /** Standalone: java com.oblabex.backend.BackendServer [port [dataFile [storeDir]]]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path data = Paths.get(args.length > 1 ? args[1] : "backend-data.json");
        Path store = Paths.get(args.length > 2 ? args[2] : "backend-store");
        final BackendServer server = start(port, data, store);
        System.out.println("backend: listening on 127.0.0.1:" + server.port());
        System.out.println("backend: trust store " + server.trustStore().toAbsolutePath()
                + " (type " + STORE_TYPE + ", password " + server.trustStorePassword() + ")");
        System.out.println("backend: certificate " + server.certificatePem().toAbsolutePath());
        System.out.flush();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        server.stopped.await();
    }

    // ====================================================================== set-up

    private BackendServer(int port, Path dataFile, Path storeDir) throws IOException {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        this.dataFile = dataFile.toAbsolutePath();
        this.storeDir = storeDir.toAbsolutePath();
        Path parent = this.dataFile.getParent();
        this.mediaDir = (parent == null ? Paths.get(".") : parent).resolve("media");
        Files.createDirectories(this.storeDir);
        Map<String, Object> data = loadData(); // fails early on a missing or broken data file

        byte[] seed = new byte[12];
        new SecureRandom().nextBytes(seed);
        StringBuilder pw = new StringBuilder();
        for (byte b : seed) {
            pw.append(String.format("%02x", b & 0xff));
        }
        this.password = pw.toString();

        Path tlsDir = this.storeDir.resolve("tls");
        Files.createDirectories(tlsDir);
        Path keyStore = tlsDir.resolve("server.p12");
        this.trustStore = tlsDir.resolve("truststore.p12");
        this.certificatePem = tlsDir.resolve("server.pem");
        makeCertificate(data, keyStore);
        this.serverTls = serverContext(keyStore);

        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 128);
        this.serverSocket = ss;
    }

    /**
     * Makes a fresh RSA key and self-signed certificate whose subject alternative names list
     * every host the app uses over HTTPS (tls_hosts in the data file), every host named by a
     * URL in the data file, and the loopback names; exports it (PEM) and imports it into a
     * separate trust store.
     */
    private void makeCertificate(Map<String, Object> data, Path keyStore) throws IOException {
        Set<String> dns = new LinkedHashSet<String>();
        Set<String> ips = new LinkedHashSet<String>();
        List<String> names = new ArrayList<String>();
        for (Object h : Json.arr(data.get("tls_hosts"))) {
            names.add(String.valueOf(h));
        }
        collectUrlHosts(data, names);
        names.add("localhost");
        names.add("127.0.0.1");
        for (String n : names) {
            String h = n.trim().toLowerCase(Locale.ROOT);
            if (h.isEmpty()) {
                continue;
            }
            if (h.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
                ips.add(h);
            } else if (h.matches("[a-z0-9*]([a-z0-9.-]*[a-z0-9])?")) {
                dns.add(h);
            }
        }
        StringBuilder san = new StringBuilder("SAN=");
        boolean first = true;
        for (String d : dns) {
            san.append(first ? "" : ",").append("dns:").append(d);
            first = false;
        }
        for (String ip : ips) {
            san.append(first ? "" : ",").append("ip:").append(ip);
            first = false;
        }
        String cn = dns.isEmpty() ? "localhost" : dns.iterator().next();

        Files.deleteIfExists(keyStore);
        Files.deleteIfExists(trustStore);
        Files.deleteIfExists(certificatePem);
        keytool("-genkeypair", "-alias", KEY_ALIAS, "-keyalg", "RSA", "-keysize", "2048",
                "-sigalg", "SHA256withRSA", "-validity", "825",
                "-dname", "CN=" + cn + ", OU=Local backend stand-in, O=Test run",
                "-ext", san.toString(),
                "-keystore", keyStore.toString(), "-storetype", STORE_TYPE,
                "-storepass", password, "-keypass", password);
        keytool("-exportcert", "-rfc", "-alias", KEY_ALIAS,
                "-keystore", keyStore.toString(), "-storetype", STORE_TYPE, "-storepass", password,
                "-file", certificatePem.toString());
        keytool("-importcert", "-noprompt", "-alias", KEY_ALIAS, "-file", certificatePem.toString(),
                "-keystore", trustStore.toString(), "-storetype", STORE_TYPE, "-storepass", password);
    }

    private static void collectUrlHosts(Object node, List<String> out) {
        if (node instanceof String) {
            String s = (String) node;
            if (s.startsWith("http://") || s.startsWith("https://")) {
                try {
                    String h = new URI(s).getHost();
                    if (h != null) {
                        out.add(h);
                    }
                } catch (Exception ignored) {
                    // not a URL after all
                }
            }
        } else if (node instanceof Map) {
            for (Object v : Json.obj(node).values()) {
                collectUrlHosts(v, out);
            }
        } else if (node instanceof List) {
            for (Object v : Json.arr(node)) {
                collectUrlHosts(v, out);
            }
        }
    }

    private static void keytool(String... args) throws IOException {
        File tool = new File(System.getProperty("java.home"), "bin" + File.separator + "keytool");
        if (!tool.isFile()) {
            File exe = new File(tool.getPath() + ".exe");
            tool = exe.isFile() ? exe : new File("keytool");
        }
        List<String> cmd = new ArrayList<String>();
        cmd.add(tool.getPath());
        Collections.addAll(cmd, args);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getOutputStream().close();
        byte[] output = readAll(p.getInputStream());
        int rc;
        try {
            rc = p.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while running keytool", e);
        }
        if (rc != 0) {
            throw new IOException("keytool " + args[0] + " failed (" + rc + "): " + new String(output, UTF8));
        }
    }

    private SSLContext serverContext(Path keyStore) throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance(STORE_TYPE);
            InputStream in = Files.newInputStream(keyStore);
            try {
                ks.load(in, password.toCharArray());
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot set up TLS", e);
        }
    }

    private Map<String, Object> loadData() throws IOException {
        String text = new String(Files.readAllBytes(dataFile), UTF8);
        Map<String, Object> data = Json.obj(Json.parse(text));
        if (data == null) {
            throw new IOException("The data file " + dataFile + " does not hold a JSON object");
        }
        return data;
    }

    // ====================================================================== connections

    private void acceptLoop() {
        while (running) {
            final Socket s;
            try {
                slots.acquire();
            } catch (InterruptedException e) {
                return;
            }
            try {
                s = serverSocket.accept();
            } catch (IOException e) {
                slots.release();
                if (running) {
                    System.out.println("backend: accept failed: " + e);
                }
                continue;
            }
            openSockets.add(s);
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        s.setSoTimeout(IDLE_TIMEOUT_MS);
                        s.setTcpNoDelay(true);
                        serve(s, null);
                    } catch (SocketTimeoutException | SocketException e) {
                        // idle keep-alive connection timed out, or the peer went away
                    } catch (SSLException e) {
                        System.out.println("backend: TLS failed: " + e.getMessage());
                    } catch (IOException e) {
                        if (running) {
                            System.out.println("backend: connection error: " + e);
                        }
                    } finally {
                        try {
                            s.close();
                        } catch (IOException ignored) {
                            // closing anyway
                        }
                        openSockets.remove(s);
                        slots.release();
                    }
                }
            }, "backend-conn");
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Serves HTTP/1.1 requests on one connection until it closes. tunnelHost is the host a
     * CONNECT named, for requests inside the tunnel that lack a Host header.
     */
    private void serve(Socket sock, String tunnelHost) throws IOException {
        boolean secure = sock instanceof SSLSocket;
        In in = new In(sock.getInputStream());
        OutputStream out = new BufferedOutputStream(sock.getOutputStream(), 16 * 1024);
        while (running) {
            String line = in.readLine();
            if (line == null) {
                return;
            }
            if (line.isEmpty()) {
                continue; // stray CRLF between requests
            }
            String[] parts = line.split(" ");
            if (parts.length != 3 || !parts[2].startsWith("HTTP/")) {
                write(out, "HTTP/1.1", false, "GET", Response.json(400, error("Malformed request line")));
                return;
            }
            Request req = new Request();
            req.method = parts[0].toUpperCase(Locale.ROOT);
            req.version = parts[2];
            req.secure = secure;
            readHeaders(in, req.headers);

            if (req.method.equals("CONNECT")) {
                String authority = parts[1];
                String host = stripPort(authority);
                writeRaw(out, "HTTP/1.1 200 Connection established\r\n\r\n");
                log("CONNECT", authority, 200, null);
                // Port 443 is TLS and is wrapped with nothing read ahead: inside Robolectric the
                // TLS provider is Conscrypt, which cannot take bytes already read. Other ports are
                // TLS only if the first byte says so.
                int firstByte = authority.endsWith(":443") ? 0x16 : in.peek();
                if (firstByte < 0) {
                    return;
                }
                if (firstByte == 0x16) { // a TLS handshake record
                    byte[] pending = in.drain();
                    SSLSocket ssl = (SSLSocket) (pending.length == 0
                            ? serverTls.getSocketFactory().createSocket(sock, host, 443, true)
                            : serverTls.getSocketFactory().createSocket(sock, new ByteArrayInputStream(pending), true));
                    ssl.setUseClientMode(false);
                    openSockets.add(ssl);
                    try {
                        ssl.startHandshake();
                        serve(ssl, host);
                    } finally {
                        openSockets.remove(ssl);
                        ssl.close();
                    }
                    return;
                }
                tunnelHost = host; // a plain-text tunnel: go on reading HTTP from it
                continue;
            }

            // request target: absolute form (through a proxy) or origin form
            String target = parts[1];
            String host = null;
            String lower = target.toLowerCase(Locale.ROOT);
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                int start = target.indexOf("//") + 2;
                int end = start;
                while (end < target.length() && target.charAt(end) != '/' && target.charAt(end) != '?') {
                    end++;
                }
                host = stripPort(target.substring(start, end));
                target = end < target.length() ? target.substring(end) : "/";
                if (target.startsWith("?")) {
                    target = "/" + target;
                }
            }
            if (!target.startsWith("/")) {
                write(out, req.version, false, req.method, Response.json(400, error("Unsupported request target")));
                return;
            }
            if (host == null) {
                String h = req.header("host");
                host = h != null ? stripPort(h) : tunnelHost;
            }
            req.host = host;
            int q = target.indexOf('?');
            req.path = q < 0 ? target : target.substring(0, q);
            req.query = q < 0 ? "" : target.substring(q + 1);

            boolean keepAlive = keepAlive(req);
            try {
                req.body = readBody(in, out, req);
            } catch (BodyTooLarge e) {
                Response r = Response.json(413, error("Request body too large"));
                write(out, req.version, false, req.method, r);
                log(req.method, req.path, r.status, host);
                return;
            }

            Response r;
            try {
                r = route(req);
            } catch (HttpError e) {
                r = e.response;
            } catch (Exception e) {
                e.printStackTrace(System.out);
                r = Response.json(500, error("Server error: " + e));
            }
            write(out, req.version, keepAlive, req.method, r);
            log(req.method, req.path + (req.query.isEmpty() ? "" : "?" + req.query), r.status, host);
            if (!keepAlive) {
                return;
            }
        }
    }

    private static boolean keepAlive(Request req) {
        String c = req.header("connection");
        if (c == null) {
            c = req.header("proxy-connection");
        }
        c = c == null ? "" : c.toLowerCase(Locale.ROOT);
        if (req.version.equals("HTTP/1.0")) {
            return c.contains("keep-alive");
        }
        return !c.contains("close");
    }

    private static String stripPort(String authority) {
        String a = authority.trim();
        if (a.startsWith("[")) {
            int close = a.indexOf(']');
            return close > 0 ? a.substring(1, close) : a;
        }
        int colon = a.lastIndexOf(':');
        return (colon >= 0 ? a.substring(0, colon) : a).toLowerCase(Locale.ROOT);
    }

    private static void readHeaders(In in, Map<String, String> headers) throws IOException {
        for (int i = 0; ; i++) {
            String line = in.readLine();
            if (line == null || line.isEmpty()) {
                return;
            }
            if (i >= MAX_HEADERS) {
                throw new IOException("Too many header lines");
            }
            int colon = line.indexOf(':');
            if (colon > 0) {
                String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(colon + 1).trim();
                String old = headers.get(name);
                headers.put(name, old == null ? value : old + ", " + value);
            }
        }
    }

    private static final class BodyTooLarge extends Exception {
        private static final long serialVersionUID = 1L;
    }

    private static byte[] readBody(In in, OutputStream out, Request req) throws IOException, BodyTooLarge {
        String te = req.header("transfer-encoding");
        String cl = req.header("content-length");
        boolean chunked = te != null && te.toLowerCase(Locale.ROOT).contains("chunked");
        long length = 0;
        if (!chunked && cl != null) {
            try {
                length = Long.parseLong(cl.split(",")[0].trim());
            } catch (NumberFormatException e) {
                throw new IOException("Bad Content-Length: " + cl);
            }
            if (length > MAX_BODY) {
                throw new BodyTooLarge();
            }
        }
        if (!chunked && length == 0) {
            return new byte[0];
        }
        String expect = req.header("expect");
        if (expect != null && expect.equalsIgnoreCase("100-continue") && !req.version.equals("HTTP/1.0")) {
            writeRaw(out, "HTTP/1.1 100 Continue\r\n\r\n");
        }
        if (!chunked) {
            byte[] body = new byte[(int) length];
            in.readFully(body, 0, body.length);
            return body;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while (true) {
            String sizeLine = in.readLine();
            if (sizeLine == null) {
                throw new IOException("Connection closed inside a chunked body");
            }
            int semi = sizeLine.indexOf(';');
            String hex = (semi >= 0 ? sizeLine.substring(0, semi) : sizeLine).trim();
            if (hex.isEmpty()) {
                continue;
            }
            int size = Integer.parseInt(hex, 16);
            if (size == 0) {
                // trailers, up to the empty line
                String t;
                do {
                    t = in.readLine();
                } while (t != null && !t.isEmpty());
                return body.toByteArray();
            }
            if (body.size() + (long) size > MAX_BODY) {
                throw new BodyTooLarge();
            }
            byte[] chunk = new byte[size];
            in.readFully(chunk, 0, size);
            body.write(chunk);
            in.readLine(); // the CRLF after the chunk
        }
    }

    private static void writeRaw(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(LATIN1));
        out.flush();
    }

    private static void write(OutputStream out, String version, boolean keepAlive, String method, Response r)
            throws IOException {
        StringBuilder h = new StringBuilder();
        h.append("HTTP/1.1 ").append(r.status).append(' ').append(reason(r.status)).append("\r\n");
        SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        h.append("Date: ").append(df.format(new Date())).append("\r\n");
        h.append("Server: backend-stand-in\r\n");
        if (r.contentType != null) {
            h.append("Content-Type: ").append(r.contentType).append("\r\n");
        }
        h.append("Content-Length: ").append(r.body.length).append("\r\n");
        for (Map.Entry<String, String> e : r.headers.entrySet()) {
            h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        h.append("Connection: ").append(keepAlive ? "keep-alive" : "close").append("\r\n\r\n");
        out.write(h.toString().getBytes(LATIN1));
        if (!method.equals("HEAD")) {
            out.write(r.body);
        }
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 413: return "Payload Too Large";
            case 416: return "Range Not Satisfiable";
            case 500: return "Internal Server Error";
            default: return "Status";
        }
    }

    private static void log(String method, String path, int status, String host) {
        System.out.println("backend: " + method + " " + path + " -> " + status
                + (host == null ? "" : " (" + host + ")"));
    }

    // ====================================================================== routing

    private static final Pattern ID_TAIL = Pattern.compile("/(-?\\d+)");

    private Response route(Request req) throws Exception {
        String p = req.path;
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        if (p.equals("/dashboard/check_supported_version")) {
            allow(req, "POST");
            return checkSupportedVersion(req, loadData());
        }
        if (p.equals("/dashboard/login_create")) {
            allow(req, "POST");
            return login(req, loadData());
        }
        if (p.equals("/dashboard/testermedialist")) {
            allow(req, "POST");
            return mediaList(req, loadData());
        }
        if (p.startsWith("/dashboard/get_associated_ids/")) {
            allow(req, "GET");
            return associatedIds(idAfter(p, "/dashboard/get_associated_ids"), loadData());
        }
        if (p.equals("/dashboard/contentanalysis")) {
            allow(req, "POST");
            return contentAnalysis(req);
        }
        if (p.equals("/facialemotion/screenrecordingvideoupload")) {
            allow(req, "POST");
            return recordingUpload(req);
        }
        if (p.startsWith("/seasons/recommended_season_list/")) {
            allow(req, "GET");
            return recommendedSeasons(idAfter(p, "/seasons/recommended_season_list"), loadData());
        }
        if (p.startsWith("/seasons/episode_list/")) {
            allow(req, "GET");
            return episodeList(idAfter(p, "/seasons/episode_list"), loadData());
        }
        if (p.startsWith("/seasons/scene_detail/")) {
            allow(req, "GET");
            return sceneDetail(idAfter(p, "/seasons/scene_detail"), loadData());
        }
        if (req.method.equals("GET") || req.method.equals("HEAD")) {
            return staticFile(req);
        }
        return Response.json(404, error("Not found."));
    }

    private static void allow(Request req, String method) throws HttpError {
        boolean ok = req.method.equals(method) || (method.equals("GET") && req.method.equals("HEAD"));
        if (!ok) {
            Response r = Response.json(405, error("Method \"" + req.method + "\" not allowed."));
            r.headers.put("Allow", method.equals("GET") ? "GET, HEAD" : method);
            throw new HttpError(r);
        }
    }

    private static long idAfter(String path, String prefix) throws HttpError {
        Matcher m = ID_TAIL.matcher(path.substring(prefix.length()));
        if (!m.matches()) {
            throw new HttpError(Response.json(404, error("Not found.")));
        }
        try {
            return Long.parseLong(m.group(1));
        } catch (NumberFormatException e) {
            throw new HttpError(Response.json(404, error("Not found.")));
        }
    }

    private static Map<String, Object> jsonObjectBody(Request req) throws HttpError {
        Object parsed = jsonBody(req);
        Map<String, Object> obj = Json.obj(parsed);
        if (obj == null) {
            throw new HttpError(Response.json(400, error("Expected a JSON object")));
        }
        return obj;
    }

    private static Object jsonBody(Request req) throws HttpError {
        try {
            return Json.parse(new String(req.body, UTF8));
        } catch (Json.ParseException e) {
            throw new HttpError(Response.json(400, error("Invalid JSON: " + e.getMessage())));
        }
    }

    private static Map<String, Object> error(String message) {
        return Json.map("status", Boolean.FALSE, "detail", message);
    }

    // ---------------------------------------------------------------- dashboard

    /** status is true when the posted version is at least the data file's min_version. */
    private static Response checkSupportedVersion(Request req, Map<String, Object> data) throws HttpError {
        Map<String, Object> body = jsonObjectBody(req);
        Object posted = body.get("version");
        Double version = number(posted);
        if (version == null) {
            throw new HttpError(Response.json(400, error("version is required")));
        }
        Double min = number(data.get("min_version"));
        if (min == null) {
            min = 0.0;
        }
        boolean supported = version >= min;
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("status", supported);
        answer.put("version", posted);
        answer.put("min_version", data.get("min_version"));
        answer.put("device_type", body.get("device_type"));
        answer.put("client_id", body.get("client_id"));
        answer.put("message", supported ? "Version supported" : "Version not supported, please update");
        return Response.json(200, answer);
    }

    private static Double number(Object o) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        if (o instanceof String) {
            try {
                return Double.valueOf(((String) o).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * user_id and username for the user whose e-mail (any case) and password match; an
     * answer without them otherwise (still 200, as the app reads a missing user_id as a
     * failed login).
     */
    private static Response login(Request req, Map<String, Object> data) throws HttpError {
        Map<String, Object> body = jsonObjectBody(req);
        String email = body.get("email") == null ? "" : String.valueOf(body.get("email")).trim();
        String password = body.get("password") == null ? "" : String.valueOf(body.get("password"));
        if (email.isEmpty() || password.isEmpty()) {
            return Response.json(200, Json.map("status", Boolean.FALSE,
                    "message", "Email and password are required"));
        }
        for (Object u : Json.arr(data.get("users"))) {
            Map<String, Object> user = Json.obj(u);
            if (user == null) {
                continue;
            }
            String ue = String.valueOf(user.get("email"));
            if (ue.equalsIgnoreCase(email) && password.equals(String.valueOf(user.get("password")))) {
                return Response.json(200, Json.map(
                        "status", Boolean.TRUE,
                        "user_id", Json.asLong(user.get("id")),
                        "username", user.get("name"),
                        "email", ue));
            }
        }
        return Response.json(200, Json.map("status", Boolean.FALSE, "message", "Invalid email or password"));
    }

    /** The posted user's media, in data-file order (a JSON array). */
    private static Response mediaList(Request req, Map<String, Object> data) throws HttpError {
        Map<String, Object> body = jsonObjectBody(req);
        Long userId = Json.asLong(body.get("user_id"));
        if (userId == null) {
            throw new HttpError(Response.json(400, error("user_id is required")));
        }
        List<Object> out = new ArrayList<Object>();
        for (Object o : Json.arr(data.get("media"))) {
            Map<String, Object> m = Json.obj(o);
            if (m == null || !containsId(m.get("owners"), userId)) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("media_id", Json.asLong(m.get("media_id")));
            item.put("media_name", m.get("media_name"));
            item.put("image_url", m.get("image_url"));
            item.put("project_name", m.get("project_name"));
            item.put("completion_date", m.get("completion_date"));
            item.put("activitytype_id", Json.asLong(m.get("activitytype_id")));
            item.put("url", m.get("url"));
            out.add(item);
        }
        return Response.json(200, out);
    }

    private static boolean containsId(Object list, long id) {
        for (Object o : Json.arr(list)) {
            Long v = Json.asLong(o);
            if (v != null && v == id) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Object> findById(Object list, String key, long id) {
        for (Object o : Json.arr(list)) {
            Map<String, Object> m = Json.obj(o);
            if (m != null) {
                Long v = Json.asLong(m.get(key));
                if (v != null && v == id) {
                    return m;
                }
            }
        }
        return null;
    }

    /** media_id and url of each clip associated with the media (a JSON array). */
    private static Response associatedIds(long mediaId, Map<String, Object> data) {
        Map<String, Object> media = findById(data.get("media"), "media_id", mediaId);
        if (media == null) {
            return Response.json(404, error("Media " + mediaId + " not found."));
        }
        List<Object> out = new ArrayList<Object>();
        for (Object id : Json.arr(media.get("associated_ids"))) {
            Long clipId = Json.asLong(id);
            if (clipId == null) {
                continue;
            }
            Map<String, Object> clip = findById(data.get("clips"), "media_id", clipId);
            if (clip == null) {
                clip = findById(data.get("media"), "media_id", clipId);
            }
            if (clip != null) {
                out.add(Json.map("media_id", clipId, "url", clip.get("url")));
            }
        }
        return Response.json(200, out);
    }

    /**
     * Stores the posted array as it came (storeDir/contentanalysis/*.json) and answers with
     * what it stored: the file, and per session its user, media, sample count and times.
     */
    private Response contentAnalysis(Request req) throws IOException, HttpError {
        Object parsed = jsonBody(req);
        if (!(parsed instanceof List)) {
            throw new HttpError(Response.json(400, error("Expected a JSON array of sessions")));
        }
        List<Object> sessions = Json.arr(parsed);
        List<Object> summary = new ArrayList<Object>();
        long samples = 0;
        for (int i = 0; i < sessions.size(); i++) {
            Map<String, Object> s = Json.obj(sessions.get(i));
            if (s == null || !(s.get("content_analysis") instanceof List)) {
                throw new HttpError(Response.json(400,
                        error("Session " + i + " is not an object with a content_analysis array")));
            }
            List<Object> points = Json.arr(s.get("content_analysis"));
            Map<String, Object> upload = Json.obj(s.get("content_upload"));
            Object mediaId = null;
            if (!points.isEmpty() && Json.obj(points.get(0)) != null) {
                mediaId = Json.obj(points.get(0)).get("media_id");
            }
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("user_id", s.get("user_id"));
            item.put("media_id", mediaId);
            item.put("samples", (long) points.size());
            item.put("file_name", upload == null ? null : upload.get("file_name"));
            item.put("starttime", upload == null ? null : upload.get("starttime"));
            item.put("endtime", upload == null ? null : upload.get("endtime"));
            summary.add(item);
            samples += points.size();
        }
        Path dir = storeDir.resolve("contentanalysis");
        Files.createDirectories(dir);
        String name = stamp() + ".json";
        Files.write(dir.resolve(name), req.body);

        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("status", Boolean.TRUE);
        answer.put("message", "Content analysis stored");
        answer.put("stored_as", "contentanalysis/" + name);
        answer.put("bytes", (long) req.body.length);
        answer.put("sessions", (long) sessions.size());
        answer.put("samples", samples);
        answer.put("stored", summary);
        return Response.json(200, answer);
    }

    private String stamp() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT);
        return f.format(new Date()) + "-" + fileSeq.incrementAndGet();
    }

    /**
     * Parses the multipart body, stores the file part's bytes under
     * storeDir/recordings/user_U/test_T/FILENAME, and answers status true only when
     * user_id, test_id and a non-empty file arrived.
     */
    private Response recordingUpload(Request req) throws IOException {
        String type = req.header("content-type");
        String boundary = type == null ? null : boundary(type);
        if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || boundary == null) {
            return Response.json(400, error("Expected multipart/form-data with a boundary"));
        }
        Map<String, Part> parts = parseMultipart(req.body, boundary);
        Part user = parts.get("user_id");
        Part test = parts.get("test_id");
        Part file = parts.get("file");
        List<Object> missing = new ArrayList<Object>();
        Long userId = user == null ? null : Json.asLong(user.text());
        Long testId = test == null ? null : Json.asLong(test.text());
        if (userId == null) {
            missing.add("user_id");
        }
        if (testId == null) {
            missing.add("test_id");
        }
        if (file == null || file.filename == null || file.data.length == 0) {
            missing.add("file");
        }
        if (!missing.isEmpty()) {
            Map<String, Object> answer = error("Missing or invalid: " + missing);
            answer.put("missing", missing);
            answer.put("received_parts", new ArrayList<Object>(parts.keySet()));
            return Response.json(400, answer);
        }
        String filename = safeName(file.filename);
        Path dir = storeDir.resolve("recordings").resolve("user_" + userId).resolve("test_" + testId);
        Files.createDirectories(dir);
        Files.write(dir.resolve(filename), file.data);

        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("status", Boolean.TRUE);
        answer.put("message", "Recording uploaded");
        answer.put("user_id", userId);
        answer.put("test_id", testId);
        answer.put("file_name", filename);
        answer.put("content_type", file.contentType);
        answer.put("size", (long) file.data.length);
        answer.put("stored_as", "recordings/user_" + userId + "/test_" + testId + "/" + filename);
        return Response.json(200, answer);
    }

    private static String safeName(String name) {
        String n = name.replace('\\', '/');
        n = n.substring(n.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (n.isEmpty() || n.equals(".") || n.equals("..")) {
            n = "upload.bin";
        }
        return n;
    }

    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=(?:\"([^\"]+)\"|([^;\\s]+))");
    private static final Pattern DISPOSITION_PARAM =
            Pattern.compile(";\\s*([A-Za-z0-9_*-]+)\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]*))");

    private static String boundary(String contentType) {
        Matcher m = BOUNDARY.matcher(contentType);
        if (!m.find()) {
            return null;
        }
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    private static final class Part {
        String name;
        String filename;
        String contentType;
        byte[] data;

        String text() {
            return new String(data, UTF8).trim();
        }
    }

    private static Map<String, Part> parseMultipart(byte[] body, String boundary) {
        Map<String, Part> parts = new LinkedHashMap<String, Part>();
        byte[] delimiter = ("--" + boundary).getBytes(LATIN1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(LATIN1);
        byte[] headerEnd = "\r\n\r\n".getBytes(LATIN1);
        int i = indexOf(body, delimiter, 0);
        while (i >= 0) {
            int pos = i + delimiter.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
                break; // closing delimiter
            }
            while (pos < body.length && (body[pos] == ' ' || body[pos] == '\t')) {
                pos++;
            }
            if (pos + 1 < body.length && body[pos] == '\r' && body[pos + 1] == '\n') {
                pos += 2;
            }
            int he = indexOf(body, headerEnd, pos);
            if (he < 0) {
                break;
            }
            String headerText = new String(body, pos, he - pos, UTF8);
            int contentStart = he + headerEnd.length;
            int next = indexOf(body, nextDelimiter, contentStart);
            int contentEnd = next < 0 ? body.length : next;
            Part part = new Part();
            for (String h : headerText.split("\r\n")) {
                int colon = h.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String name = h.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = h.substring(colon + 1).trim();
                if (name.equals("content-disposition")) {
                    Matcher m = DISPOSITION_PARAM.matcher(value);
                    while (m.find()) {
                        String key = m.group(1).toLowerCase(Locale.ROOT);
                        String v = m.group(2) != null ? m.group(2) : m.group(3);
                        if (key.equals("name")) {
                            part.name = v;
                        } else if (key.equals("filename")) {
                            part.filename = v;
                        }
                    }
                } else if (name.equals("content-type")) {
                    part.contentType = value;
                }
            }
            byte[] data = new byte[contentEnd - contentStart];
            System.arraycopy(body, contentStart, data, 0, data.length);
            part.data = data;
            if (part.name != null) {
                parts.put(part.name, part);
            }
            i = next < 0 ? -1 : next + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- seasons (e-reader)

    /** The seasons whose recommended_in lists the id (a JSON array). */
    private static Response recommendedSeasons(long listId, Map<String, Object> data) {
        List<Object> out = new ArrayList<Object>();
        for (Object o : Json.arr(data.get("seasons"))) {
            Map<String, Object> s = Json.obj(o);
            if (s == null || !containsId(s.get("recommended_in"), listId)) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("season_id", Json.asLong(s.get("season_id")));
            item.put("title", s.get("title"));
            item.put("cover_image", s.get("cover_image"));
            item.put("author_id", Json.asLong(s.get("author_id")));
            item.put("author_name", s.get("author_name"));
            item.put("about_season", s.get("about_season"));
            item.put("episode_count", (long) Json.arr(s.get("episodes")).size());
            out.add(item);
        }
        return Response.json(200, out);
    }

    /** The season's episodes with their scenes' ids and titles (a JSON array). */
    private static Response episodeList(long seasonId, Map<String, Object> data) {
        Map<String, Object> season = findById(data.get("seasons"), "season_id", seasonId);
        if (season == null) {
            return Response.json(404, error("Season " + seasonId + " not found."));
        }
        List<Object> out = new ArrayList<Object>();
        for (Object e : Json.arr(season.get("episodes"))) {
            Map<String, Object> ep = Json.obj(e);
            if (ep == null) {
                continue;
            }
            List<Object> scenes = new ArrayList<Object>();
            for (Object sc : Json.arr(ep.get("scenes"))) {
                Map<String, Object> scene = Json.obj(sc);
                if (scene != null) {
                    scenes.add(Json.map("scene_id", Json.asLong(scene.get("scene_id")),
                            "scene_title", scene.get("scene_title")));
                }
            }
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("episode_id", Json.asLong(ep.get("episode_id")));
            item.put("episode_no", Json.asLong(ep.get("episode_no")));
            item.put("episode_name", ep.get("episode_name"));
            item.put("season_id", seasonId);
            item.put("scenes", scenes);
            out.add(item);
        }
        return Response.json(200, out);
    }

    /**
     * One scene: scene_content is HTML made from the scene's paragraphs, led by a
     * <style type="text/css"> block (the app keeps what follows the first "style>").
     */
    private static Response sceneDetail(long sceneId, Map<String, Object> data) {
        for (Object so : Json.arr(data.get("seasons"))) {
            Map<String, Object> season = Json.obj(so);
            if (season == null) {
                continue;
            }
            for (Object eo : Json.arr(season.get("episodes"))) {
                Map<String, Object> ep = Json.obj(eo);
                if (ep == null) {
                    continue;
                }
                Map<String, Object> scene = findById(ep.get("scenes"), "scene_id", sceneId);
                if (scene == null) {
                    continue;
                }
                StringBuilder html = new StringBuilder();
                html.append("<style type=\"text/css\">").append(SCENE_STYLE).append("</style>");
                html.append("<h3>").append(escapeHtml(String.valueOf(scene.get("scene_title")))).append("</h3>");
                for (Object para : Json.arr(scene.get("paragraphs"))) {
                    html.append("<p>").append(escapeHtml(String.valueOf(para))).append("</p>");
                }
                Map<String, Object> item = new LinkedHashMap<String, Object>();
                item.put("scene_id", sceneId);
                item.put("scene_title", scene.get("scene_title"));
                item.put("episode", Json.asLong(ep.get("episode_id")));
                item.put("episode_no", Json.asLong(ep.get("episode_no")));
                item.put("season", Json.asLong(season.get("season_id")));
                item.put("scene_content", html.toString());
                return Response.json(200, item);
            }
        }
        return Response.json(404, error("Scene " + sceneId + " not found."));
    }

    private static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- images and media

    /**
     * GET of any other path: a file of that name in media/ beside the data file; for .mp4
     * media/placeholder.mp4 when no file of that name is there; an image drawn for the path
     * (.png .jpg .jpeg .gif .bmp); a silent MP3 for .mp3; else 404. Byte ranges are honoured.
     */
    private Response staticFile(Request req) throws IOException {
        String name;
        try {
            name = URLDecoder.decode(req.path.substring(req.path.lastIndexOf('/') + 1), "UTF-8");
        } catch (IllegalArgumentException e) {
            name = "";
        }
        String ext = Placeholders.extension(req.path);
        byte[] bytes = null;
        String type = null;
        if (!name.isEmpty() && name.equals(safeName(name))) {
            Path f = mediaDir.resolve(name);
            if (Files.isRegularFile(f)) {
                bytes = Files.readAllBytes(f);
            }
        }
        if (bytes == null && ext.equals("mp4") && Files.isRegularFile(mediaDir.resolve(MP4_PLACEHOLDER))) {
            bytes = Files.readAllBytes(mediaDir.resolve(MP4_PLACEHOLDER));
        }
        if (bytes != null) {
            type = contentType(ext);
        } else if (Placeholders.imageType(req.path) != null) {
            bytes = Placeholders.image(req.path);
            type = Placeholders.imageType(req.path);
        } else if (ext.equals("mp3")) {
            bytes = Placeholders.silentMp3(MP3_SECONDS);
            type = "audio/mpeg";
        } else {
            return Response.json(404, error("Not found."));
        }
        return ranged(req, type, bytes);
    }

    private static String contentType(String ext) {
        if (ext.equals("mp4")) {
            return "video/mp4";
        }
        if (ext.equals("mp3")) {
            return "audio/mpeg";
        }
        String image = Placeholders.imageType("x." + ext);
        return image != null ? image : "application/octet-stream";
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private static Response ranged(Request req, String type, byte[] bytes) {
        String range = req.header("range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
            Response r = new Response(200, type, bytes);
            r.headers.put("Accept-Ranges", "bytes");
            return r;
        }
        int len = bytes.length;
        long start;
        long end;
        if (m.group(1).isEmpty()) { // suffix range: the last N bytes
            long n = Long.parseLong(m.group(2));
            start = Math.max(0, len - n);
            end = len - 1;
        } else {
            start = Long.parseLong(m.group(1));
            end = m.group(2).isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(m.group(2)));
        }
        if (start >= len || start > end) {
            Response r = new Response(416, null, new byte[0]);
            r.headers.put("Content-Range", "bytes */" + len);
            return r;
        }
        byte[] slice = new byte[(int) (end - start + 1)];
        System.arraycopy(bytes, (int) start, slice, 0, slice.length);
        Response r = new Response(206, type, slice);
        r.headers.put("Accept-Ranges", "bytes");
        r.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + len);
        return r;
    }

    // ====================================================================== small types

    private static final class Request {
        String method;
        String version;
        String host;
        String path;
        String query;
        boolean secure;
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        byte[] body = new byte[0];

        String header(String lowerName) {
            return headers.get(lowerName);
        }
    }

    private static final class Response {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Response json(int status, Object value) {
            Response r = new Response(status, "application/json; charset=utf-8", Json.write(value).getBytes(UTF8));
            r.headers.put("Cache-Control", "no-store");
            return r;
        }
    }

    private static final class HttpError extends Exception {
        private static final long serialVersionUID = 1L;
        final transient Response response;

        HttpError(Response response) {
            super("HTTP " + response.status);
            this.response = response;
        }
    }

    /** A buffered input stream that reads lines and can hand over what it has buffered. */
    private static final class In {
        private final InputStream src;
        private final byte[] buf = new byte[16 * 1024];
        private int pos;
        private int len;

        In(InputStream src) {
            this.src = src;
        }

        private boolean fill() throws IOException {
            if (pos < len) {
                return true;
            }
            pos = 0;
            len = src.read(buf);
            if (len <= 0) {
                len = 0;
                return false;
            }
            return true;
        }

        int peek() throws IOException {
            return fill() ? (buf[pos] & 0xff) : -1;
        }

        /** A line without its CR LF, in ISO-8859-1; null at end of stream before any byte. */
        String readLine() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream(128);
            boolean any = false;
            while (fill()) {
                any = true;
                byte b = buf[pos++];
                if (b == '\n') {
                    byte[] l = line.toByteArray();
                    int n = l.length;
                    if (n > 0 && l[n - 1] == '\r') {
                        n--;
                    }
                    return new String(l, 0, n, LATIN1);
                }
                line.write(b);
                if (line.size() > MAX_LINE) {
                    throw new IOException("Line too long");
                }
            }
            return any ? new String(line.toByteArray(), LATIN1) : null;
        }

        void readFully(byte[] b, int off, int n) throws IOException {
            while (n > 0) {
                if (!fill()) {
                    throw new IOException("Connection closed inside a request body");
                }
                int k = Math.min(n, len - pos);
                System.arraycopy(buf, pos, b, off, k);
                pos += k;
                off += k;
                n -= k;
            }
        }

        byte[] drain() {
            byte[] rest = new byte[len - pos];
            System.arraycopy(buf, pos, rest, 0, rest.length);
            pos = len;
            return rest;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }
}
