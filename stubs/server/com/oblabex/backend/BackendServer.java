/*
 * Stand-in for: the app's backend web service and the hosts its requests go to (the dashboard/
 * and facialemotion/ API hosts, the seasons/ e-reader host and the two image hosts of the
 * slides). None of them can be reached, so this one small server answers for all of them on
 * 127.0.0.1. It is at the same time the HTTP and HTTPS proxy that the run points the app's JVM
 * at (http.proxyHost / https.proxyHost), so every host the app names arrives here without any
 * code change: plain HTTP in absolute form ("GET http://host/path HTTP/1.1"), HTTPS through
 * CONNECT to port 443 and TLS with a certificate made at start by the JDK's keytool. Request
 * bodies come with a Content-Length or chunked (the recording upload).
 *
 * It routes by path only, whatever host was named, and computes every answer from the request
 * and the data file (backend-data.json beside it: users, media and their clips, books with
 * episodes and scenes), giving only the fields the app reads. Uploads are stored under the
 * store directory; the slide images are drawn on request (Placeholders). It always runs inside
 * Robolectric, so it reads and writes JSON with org.json from the android-all jar, as the app does.
 */
package com.oblabex.backend;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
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
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public final class BackendServer {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    private static final String KEY_ALIAS = "backend";
    private static final String STORE_TYPE = "PKCS12";

    /** Printed before each scene's text; the app drops everything up to the last "style>". */
    private static final String SCENE_STYLE =
            "body{font-family:serif;line-height:1.6}h3{margin:0 0 .6em}p{margin:0 0 1em}";

    private final ServerSocket serverSocket;
    private final Path dataFile;
    private final Path storeDir;
    private final Path trustStore;
    private final String password;
    private final SSLContext serverTls;
    private final Set<Socket> openSockets = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
    private final AtomicLong fileSeq = new AtomicLong();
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
     * every named host goes through the proxy); javax.net.ssl.trustStore, trustStorePassword
     * and trustStoreType = the generated trust store. As the JDK builds its default SSL context
     * only once, the default context and HttpsURLConnection's default socket factory are also
     * replaced by ones built from that same trust store, in case something in this JVM created
     * them before this call.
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
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(loadStore(trustStore));
            SSLContext client = SSLContext.getInstance("TLS");
            client.init(null, tmf.getTrustManagers(), null);
            SSLContext.setDefault(client);
            HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the trust store " + trustStore, e);
        }
    }

    // ====================================================================== set-up

    private BackendServer(int port, Path dataFile, Path storeDir) throws IOException {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        this.dataFile = dataFile.toAbsolutePath();
        this.storeDir = storeDir.toAbsolutePath();
        Files.createDirectories(this.storeDir);
        JSONObject data = loadData(); // fails early on a missing or broken data file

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
        makeCertificate(data, keyStore, tlsDir.resolve("server.pem"));
        this.serverTls = serverContext(keyStore);

        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 128);
        this.serverSocket = ss;
    }

    /**
     * Makes a fresh RSA key and self-signed certificate whose subject alternative names list
     * every host the app uses over HTTPS (tls_hosts in the data file), exports it (PEM) and
     * imports it into a separate trust store.
     */
    private void makeCertificate(JSONObject data, Path keyStore, Path certificatePem) throws IOException {
        JSONArray hosts = data.optJSONArray("tls_hosts");
        if (hosts == null || hosts.length() == 0) {
            throw new IOException("The data file " + dataFile + " names no tls_hosts");
        }
        StringBuilder san = new StringBuilder("SAN=");
        for (int i = 0; i < hosts.length(); i++) {
            san.append(i == 0 ? "" : ",").append("dns:").append(hosts.optString(i));
        }
        Files.deleteIfExists(keyStore);
        Files.deleteIfExists(trustStore);
        Files.deleteIfExists(certificatePem);
        keytool("-genkeypair", "-alias", KEY_ALIAS, "-keyalg", "RSA", "-keysize", "2048",
                "-sigalg", "SHA256withRSA", "-validity", "825",
                "-dname", "CN=" + hosts.optString(0) + ", OU=Local backend stand-in, O=Test run",
                "-ext", san.toString(),
                "-keystore", keyStore.toString(), "-storetype", STORE_TYPE,
                "-storepass", password, "-keypass", password);
        keytool("-exportcert", "-rfc", "-alias", KEY_ALIAS,
                "-keystore", keyStore.toString(), "-storetype", STORE_TYPE, "-storepass", password,
                "-file", certificatePem.toString());
        keytool("-importcert", "-noprompt", "-alias", KEY_ALIAS, "-file", certificatePem.toString(),
                "-keystore", trustStore.toString(), "-storetype", STORE_TYPE, "-storepass", password);
    }

    private static void keytool(String... args) throws IOException {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin" + File.separator + "keytool").getPath());
        Collections.addAll(cmd, args);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getOutputStream().close();
        byte[] output = p.getInputStream().readAllBytes();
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

    private KeyStore loadStore(Path file) throws Exception {
        KeyStore ks = KeyStore.getInstance(STORE_TYPE);
        try (InputStream in = Files.newInputStream(file)) {
            ks.load(in, password.toCharArray());
        }
        return ks;
    }

    private SSLContext serverContext(Path keyStore) throws IOException {
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(loadStore(keyStore), password.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (Exception e) {
            throw new IOException("Cannot set up TLS", e);
        }
    }

    private JSONObject loadData() throws IOException {
        try {
            return new JSONObject(new String(Files.readAllBytes(dataFile), UTF8));
        } catch (JSONException e) {
            throw new IOException("The data file " + dataFile + " does not hold a JSON object", e);
        }
    }

    // ====================================================================== connections

    private void acceptLoop() {
        while (running) {
            final Socket s;
            try {
                s = serverSocket.accept();
            } catch (IOException e) {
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
                        serve(s);
                    } catch (SocketException e) {
                        // the peer went away, or stop() closed the connection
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
                    }
                }
            }, "backend-conn");
            t.setDaemon(true);
            t.start();
        }
    }

    /** Serves HTTP/1.1 requests on one connection until the client closes it. */
    private void serve(Socket sock) throws IOException {
        InputStream in = new BufferedInputStream(sock.getInputStream());
        OutputStream out = sock.getOutputStream();
        String line;
        while ((line = readLine(in)) != null) {
            String[] parts = line.split(" ");
            Request req = new Request();
            req.method = parts[0];
            readHeaders(in, req.headers);

            if (req.method.equals("CONNECT")) {
                // The app tunnels only HTTPS, to port 443: the tunnel is TLS from its first byte.
                // The client sends nothing before this answer, so nothing has been read ahead (the
                // TLS provider inside Robolectric, Conscrypt, could not take bytes already read).
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(LATIN1));
                out.flush();
                log("CONNECT", parts[1], 200, null);
                String host = parts[1].substring(0, parts[1].lastIndexOf(':'));
                SSLSocket ssl = (SSLSocket) serverTls.getSocketFactory().createSocket(sock, host, 443, true);
                ssl.setUseClientMode(false);
                serve(ssl);
                return;
            }

            // request target: absolute form (plain HTTP through the proxy) or origin form
            String target = parts[1];
            if (target.startsWith("http://")) {
                target = target.substring(target.indexOf('/', "http://".length()));
            }
            req.path = target;
            req.body = readBody(in, req);

            Response r;
            try {
                r = route(req);
            } catch (JSONException e) {
                r = error(400, "Bad request: " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace(System.out);
                r = error(500, "Server error: " + e);
            }
            out.write(("HTTP/1.1 " + r.status + " " + reason(r.status) + "\r\n"
                    + "Content-Type: " + r.contentType + "\r\n"
                    + "Content-Length: " + r.body.length + "\r\n\r\n").getBytes(LATIN1));
            out.write(r.body);
            out.flush();
            log(req.method, req.path, r.status, req.header("host"));
        }
    }

    /** A line without its CR LF, in ISO-8859-1; null at end of stream before any byte. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            line.append((char) b);
        }
        if (b < 0 && line.length() == 0) {
            return null;
        }
        int n = line.length();
        return n > 0 && line.charAt(n - 1) == '\r' ? line.substring(0, n - 1) : line.toString();
    }

    private static void readHeaders(InputStream in, Map<String, String> headers) throws IOException {
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
    }

    /** The body: Content-Length bytes, or the chunks of a chunked body (which has no trailers). */
    private static byte[] readBody(InputStream in, Request req) throws IOException {
        if (!"chunked".equalsIgnoreCase(req.header("transfer-encoding"))) {
            String length = req.header("content-length");
            return in.readNBytes(length == null ? 0 : Integer.parseInt(length));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while (true) {
            int size = Integer.parseInt(readLine(in).trim(), 16);
            if (size == 0) {
                readLine(in); // the empty line that ends the body
                return body.toByteArray();
            }
            body.write(in.readNBytes(size));
            readLine(in); // the CRLF after the chunk
        }
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            default: return "Internal Server Error";
        }
    }

    private static void log(String method, String path, int status, String host) {
        System.out.println("backend: " + method + " " + path + " -> " + status
                + (host == null ? "" : " (" + host + ")"));
    }

    // ====================================================================== routing

    private Response route(Request req) throws Exception {
        String p = req.path;
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        if (p.equals("/dashboard/check_supported_version")) {
            return checkSupportedVersion(new JSONObject(req.text()), loadData());
        }
        if (p.equals("/dashboard/login_create")) {
            return login(new JSONObject(req.text()), loadData());
        }
        if (p.equals("/dashboard/testermedialist")) {
            return mediaList(new JSONObject(req.text()), loadData());
        }
        if (p.startsWith("/dashboard/get_associated_ids/")) {
            return associatedIds(idAtEnd(p), loadData());
        }
        if (p.equals("/dashboard/contentanalysis")) {
            return contentAnalysis(req);
        }
        if (p.equals("/facialemotion/screenrecordingvideoupload")) {
            return recordingUpload(req);
        }
        if (p.startsWith("/seasons/recommended_season_list/")) {
            return recommendedSeasons(idAtEnd(p), loadData());
        }
        if (p.startsWith("/seasons/episode_list/")) {
            return episodeList(idAtEnd(p), loadData());
        }
        if (p.startsWith("/seasons/scene_detail/")) {
            return sceneDetail(idAtEnd(p), loadData());
        }
        if (req.method.equals("GET") && p.endsWith(".jpg")) {
            return new Response(200, "image/jpeg", Placeholders.image(p));
        }
        return error(404, "Not found.");
    }

    /** The number after the path's last slash. */
    private static long idAtEnd(String path) {
        return Long.parseLong(path.substring(path.lastIndexOf('/') + 1));
    }

    private static Response error(int status, String message) {
        return Response.json(status, "{\"detail\":" + JSONObject.quote(message) + "}");
    }

    /** A new object with the named fields of the data entry, as they are there. */
    private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : keys) {
            out.put(key, from.opt(key));
        }
        return out;
    }

    private static boolean containsId(JSONArray list, long id) {
        for (int i = 0; i < list.length(); i++) {
            if (list.optLong(i, Long.MIN_VALUE) == id) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject findById(JSONArray list, String key, long id) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            if (item.optLong(key, Long.MIN_VALUE) == id) {
                return item;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- dashboard

    /** status is true when the posted version is at least the data file's min_version. */
    private static Response checkSupportedVersion(JSONObject body, JSONObject data) throws JSONException {
        boolean supported = body.getDouble("version") >= data.optDouble("min_version", 0);
        return Response.json(200, new JSONObject().put("status", supported));
    }

    /**
     * user_id and username for the user whose e-mail (any case) and password match; an empty
     * answer otherwise (still 200, as the app reads a missing user_id as a failed login).
     */
    private static Response login(JSONObject body, JSONObject data) throws JSONException {
        String email = body.optString("email").trim();
        String password = body.optString("password");
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.optString("email").equalsIgnoreCase(email) && password.equals(user.optString("password"))) {
                return Response.json(200, new JSONObject().put("user_id", user.get("id")).put("username", user.get("name")));
            }
        }
        return Response.json(200, new JSONObject());
    }

    /** The posted user's media, in data-file order (a JSON array). */
    private static Response mediaList(JSONObject body, JSONObject data) throws JSONException {
        long userId = body.getLong("user_id");
        JSONArray media = data.getJSONArray("media");
        JSONArray out = new JSONArray();
        for (int i = 0; i < media.length(); i++) {
            JSONObject m = media.getJSONObject(i);
            if (containsId(m.getJSONArray("owners"), userId)) {
                out.put(pick(m, "media_id", "media_name", "image_url", "project_name", "completion_date",
                        "activitytype_id", "url"));
            }
        }
        return Response.json(200, out);
    }

    /** media_id and url of each clip associated with the media (a JSON array). */
    private static Response associatedIds(long mediaId, JSONObject data) throws JSONException {
        JSONObject media = findById(data.getJSONArray("media"), "media_id", mediaId);
        if (media == null) {
            return error(404, "Media " + mediaId + " not found.");
        }
        JSONArray ids = media.getJSONArray("associated_ids");
        JSONArray out = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject clip = findById(data.getJSONArray("clips"), "media_id", ids.getLong(i));
            if (clip == null) {
                clip = findById(data.getJSONArray("media"), "media_id", ids.getLong(i));
            }
            if (clip != null) {
                out.put(pick(clip, "media_id", "url"));
            }
        }
        return Response.json(200, out);
    }

    /**
     * Stores the posted array of sessions, each with its content_analysis array, as it came
     * (storeDir/contentanalysis/*.json). The app reads nothing of the answer but needs a JSON
     * object.
     */
    private Response contentAnalysis(Request req) throws IOException, JSONException {
        JSONArray sessions = new JSONArray(req.text());
        for (int i = 0; i < sessions.length(); i++) {
            sessions.getJSONObject(i).getJSONArray("content_analysis");
        }
        Path dir = storeDir.resolve("contentanalysis");
        Files.createDirectories(dir);
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT);
        Files.write(dir.resolve(f.format(new Date()) + "-" + fileSeq.incrementAndGet() + ".json"), req.body);
        return Response.json(200, new JSONObject());
    }

    /**
     * Parses the multipart body, stores the file part's bytes under
     * storeDir/recordings/user_U/test_T/FILENAME, and answers status true when user_id,
     * test_id and a non-empty file arrived (400 otherwise).
     */
    private Response recordingUpload(Request req) throws IOException, JSONException {
        String type = req.header("content-type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return error(400, "Expected multipart/form-data with a boundary");
        }
        Map<String, Part> parts = parseMultipart(req.body, type.substring(b + "boundary=".length()));
        Long userId = number(parts.get("user_id"));
        Long testId = number(parts.get("test_id"));
        Part file = parts.get("file");
        List<String> missing = new ArrayList<String>();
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
            return error(400, "Missing or invalid: " + missing);
        }
        Path dir = storeDir.resolve("recordings").resolve("user_" + userId).resolve("test_" + testId);
        Files.createDirectories(dir);
        Files.write(dir.resolve(Paths.get(file.filename).getFileName().toString()), file.data);
        return Response.json(200, new JSONObject().put("status", true));
    }

    private static Long number(Part part) {
        try {
            return part == null ? null : Long.valueOf(new String(part.data, UTF8).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static final Pattern DISPOSITION_PARAM = Pattern.compile("\\b(name|filename)=\"([^\"]*)\"");

    private static final class Part {
        String filename;
        byte[] data;
    }

    /** The parts by name: each part's headers give its name (and a file's name), then its data. */
    private static Map<String, Part> parseMultipart(byte[] body, String boundary) {
        Map<String, Part> parts = new HashMap<String, Part>();
        byte[] delimiter = ("--" + boundary).getBytes(LATIN1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(LATIN1);
        byte[] headerEnd = "\r\n\r\n".getBytes(LATIN1);
        int i = indexOf(body, delimiter, 0);
        while (i >= 0) {
            int headersStart = i + delimiter.length + 2; // past the CR LF, or the "--" that ends the body
            int he = indexOf(body, headerEnd, headersStart);
            int next = he < 0 ? -1 : indexOf(body, nextDelimiter, he + headerEnd.length);
            if (next < 0) {
                break;
            }
            String name = null;
            Part part = new Part();
            Matcher m = DISPOSITION_PARAM.matcher(new String(body, headersStart, he - headersStart, UTF8));
            while (m.find()) {
                if (m.group(1).equals("name")) {
                    name = m.group(2);
                } else {
                    part.filename = m.group(2);
                }
            }
            part.data = Arrays.copyOfRange(body, he + headerEnd.length, next);
            if (name != null) {
                parts.put(name, part);
            }
            i = next + 2;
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
    private static Response recommendedSeasons(long listId, JSONObject data) throws JSONException {
        JSONArray seasons = data.getJSONArray("seasons");
        JSONArray out = new JSONArray();
        for (int i = 0; i < seasons.length(); i++) {
            JSONObject s = seasons.getJSONObject(i);
            if (containsId(s.getJSONArray("recommended_in"), listId)) {
                out.put(pick(s, "season_id", "title", "cover_image", "author_id", "author_name", "about_season"));
            }
        }
        return Response.json(200, out);
    }

    /** The season's episodes with their scenes' ids and titles (a JSON array). */
    private static Response episodeList(long seasonId, JSONObject data) throws JSONException {
        JSONObject season = findById(data.getJSONArray("seasons"), "season_id", seasonId);
        if (season == null) {
            return error(404, "Season " + seasonId + " not found.");
        }
        JSONArray episodes = season.getJSONArray("episodes");
        JSONArray out = new JSONArray();
        for (int i = 0; i < episodes.length(); i++) {
            JSONObject ep = episodes.getJSONObject(i);
            JSONArray scenes = ep.getJSONArray("scenes");
            JSONArray sceneList = new JSONArray();
            for (int j = 0; j < scenes.length(); j++) {
                sceneList.put(pick(scenes.getJSONObject(j), "scene_id", "scene_title"));
            }
            out.put(pick(ep, "episode_no", "episode_name").put("scenes", sceneList));
        }
        return Response.json(200, out);
    }

    /**
     * One scene: scene_content is HTML made from the scene's paragraphs, led by a
     * <style> block (the app keeps what follows the last "style>"), and
     * episode is its episode's id.
     */
    private static Response sceneDetail(long sceneId, JSONObject data) throws JSONException {
        JSONArray seasons = data.getJSONArray("seasons");
        for (int i = 0; i < seasons.length(); i++) {
            JSONArray episodes = seasons.getJSONObject(i).getJSONArray("episodes");
            for (int j = 0; j < episodes.length(); j++) {
                JSONObject ep = episodes.getJSONObject(j);
                JSONObject scene = findById(ep.getJSONArray("scenes"), "scene_id", sceneId);
                if (scene == null) {
                    continue;
                }
                StringBuilder html = new StringBuilder();
                html.append("<style>").append(SCENE_STYLE).append("</style>");
                html.append("<h3>").append(TextUtils.htmlEncode(scene.optString("scene_title"))).append("</h3>");
                JSONArray paragraphs = scene.getJSONArray("paragraphs");
                for (int k = 0; k < paragraphs.length(); k++) {
                    html.append("<p>").append(TextUtils.htmlEncode(paragraphs.getString(k))).append("</p>");
                }
                return Response.json(200, new JSONObject()
                        .put("scene_content", html.toString())
                        .put("episode", ep.get("episode_id")));
            }
        }
        return error(404, "Scene " + sceneId + " not found.");
    }

    // ====================================================================== small types

    private static final class Request {
        String method;
        String path;
        final Map<String, String> headers = new HashMap<String, String>();
        byte[] body;

        String header(String lowerName) {
            return headers.get(lowerName);
        }

        String text() {
            return new String(body, UTF8);
        }
    }

    private static final class Response {
        final int status;
        final String contentType;
        final byte[] body;

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Response json(int status, Object value) {
            return new Response(status, "application/json; charset=utf-8", value.toString().getBytes(UTF8));
        }
    }
}
