/*
 * STAND-IN for the servers the SDKs talk to, none of which can be had here: the Voxel API with its
 * static-asset store, the VM that streams a session and its latency reflector, the AppSponsor ad
 * host, the tracker, and the image, win and click URLs an ad names. It listens on the loopback
 * address, HTTPS on 443 and HTTP on 80 (stubs/hosts points the SDKs' host names here), and serves
 * only the data a run gives it; it records every request for the run to read.
 *
 * - /v1/... (the paths in com.belriza.api.ApiClient): checks each request's sig with the given
 *   secret (403 when wrong); ads, sessions and test machines from the given campaigns.
 * - VM stream endpoint (its own TCP port): reads the start message line, checks the session token
 *   it issued, answers one stream-info line {"width", "height"}, then records each event line.
 * - Reflector (its own TCP port): accepts and closes, for latency tests.
 * - POST /2/bid: the given bid answer, or the given error status. /click...: a redirect to the given click target.
 * - Any other GET whose last path segment names a file in stubs/www serves that file; the asset
 *   store (s3-us-west-2.amazonaws.com) answers 404 for any other; anything else (tracker events,
 *   win URLs, store pages) answers 200 "ok".
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {

    /** One recorded request. Repeated names (key[]) keep their values joined by ",". */
    public static class Request {
        public String method, host, path, body;
        public final Map<String, String> params = new LinkedHashMap<String, String>();

        public String toString() {
            return method + " " + host + path + " " + params + (body.isEmpty() ? "" : " " + body);
        }
    }

    private static StubServer instance;

    // data a run gives
    public volatile String secret;
    /** Campaign JSON by id: /v1/ads/next serves them in turn, or the one asked for by campaign_id. */
    public final Map<Long, JSONObject> campaigns = Collections.synchronizedMap(new LinkedHashMap<Long, JSONObject>());
    public volatile String datacenter;
    public volatile int streamWidth, streamHeight;
    /** The VM port sessions name; 0 for the stand-in's own VM endpoint. */
    public volatile int sessionPort;
    public volatile String bidResponse;
    public volatile int bidStatus;
    public volatile String clickTarget;

    // what was received
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    public final List<String> vmLines = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Long> sessionTokens = Collections.synchronizedMap(new LinkedHashMap<String, Long>());
    private int adCursor;
    private long nextSessionId = 1;

    private ServerSocket vmSocket, reflectorSocket;
    private final File www = new File(System.getProperty("stubs.dir"), "www");

    /** The one server of this JVM, started on first use. */
    public static synchronized StubServer get() throws Exception {
        if (instance == null) {
            instance = new StubServer();
            instance.start();
        }
        instance.reset();
        return instance;
    }

    public synchronized void reset() {
        secret = null;
        campaigns.clear();
        datacenter = null;
        streamWidth = streamHeight = sessionPort = 0;
        bidResponse = clickTarget = null;
        bidStatus = 0;
        requests.clear();
        vmLines.clear();
        sessionTokens.clear();
        adCursor = 0;
        nextSessionId = 1;
    }

    public int vmPort() {
        return vmSocket.getLocalPort();
    }

    /** The requests to a path, oldest first. */
    public List<Request> requests(String path) {
        List<Request> found = new ArrayList<Request>();
        synchronized (requests) {
            for (Request r : requests) {
                if (r.path.equals(path)) {
                    found.add(r);
                }
            }
        }
        return found;
    }

    private void start() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpHandler handler = new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                    respond(exchange, 500, "text/plain", e.toString().getBytes("UTF-8"));
                } finally {
                    exchange.close();
                }
            }
        };
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
        http.createContext("/", handler);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream keyIn = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"));
        keyStore.load(keyIn, password);
        keyIn.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        // Under Robolectric the JDK's server engine fails its handshakes; Conscrypt's works there.
        SSLContext tls = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", handler);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();

        vmSocket = new ServerSocket(0, 50, loopback);
        reflectorSocket = new ServerSocket(0, 50, loopback);
        daemon(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        reflectorSocket.accept().close();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
        daemon(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        final Socket socket = vmSocket.accept();
                        daemon(new Runnable() {
                            public void run() {
                                streamSession(socket);
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    /** The VM side of one session: start message, stream info, then event lines. */
    private void streamSession(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String start = in.readLine();
            JSONObject message = new JSONObject(start);
            if (!"start".equals(message.optString("action")) || !sessionTokens.containsKey(message.optString("session_token"))) {
                vmLines.add("refused: " + start);
                socket.close();
                return;
            }
            vmLines.add(start);
            Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            out.write(new JSONObject().put("width", streamWidth).put("height", streamHeight) + "\n");
            out.flush();
            String line;
            while ((line = in.readLine()) != null) {
                vmLines.add(line);
            }
            socket.close();
        } catch (Exception e) {
            vmLines.add("error: " + e);
        }
    }

    private void serve(HttpExchange exchange) throws Exception {
        Request r = new Request();
        r.method = exchange.getRequestMethod();
        r.host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        r.path = exchange.getRequestURI().getRawPath();
        r.body = new String(readAll(exchange.getRequestBody()), "UTF-8");
        List<String[]> pairs = new ArrayList<String[]>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                pairs.add(new String[] {name, value});
                String old = r.params.get(name);
                r.params.put(name, old == null ? value : old + "," + value);
            }
        }
        requests.add(r);

        if (r.path.startsWith("/v1/")) {
            if (!signatureValid(r.path, pairs)) {
                json(exchange, 403, new JSONObject().put("error", "invalid signature"));
            } else {
                serveApi(exchange, r);
            }
        } else if (r.path.equals("/2/bid") && r.method.equals("POST")) {
            if (bidStatus != 0) {
                respond(exchange, bidStatus, "text/plain", new byte[0]);
            } else if (bidResponse == null) {
                respond(exchange, 204, "text/plain", new byte[0]);
            } else {
                respond(exchange, 200, "application/json", bidResponse.getBytes("UTF-8"));
            }
        } else if (r.path.startsWith("/click") && clickTarget != null) {
            exchange.getResponseHeaders().set("Location", clickTarget);
            respond(exchange, 302, "text/plain", new byte[0]);
        } else {
            File file = new File(www, r.path.substring(r.path.lastIndexOf('/') + 1));
            if (r.method.equals("GET") && file.isFile()) {
                respond(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
            } else if (r.host.equals("s3-us-west-2.amazonaws.com")) {
                respond(exchange, 404, "text/plain", "no such key".getBytes("UTF-8"));
            } else {
                respond(exchange, 200, "text/plain", "ok".getBytes("UTF-8"));
            }
        }
    }

    private void serveApi(HttpExchange exchange, Request r) throws Exception {
        if (r.path.equals("/v1/ads/next")) {
            JSONObject campaign = null;
            synchronized (campaigns) {
                if (r.params.containsKey("campaign_id")) {
                    campaign = campaigns.get(Long.parseLong(r.params.get("campaign_id")));
                } else if (!campaigns.isEmpty()) {
                    List<JSONObject> all = new ArrayList<JSONObject>(campaigns.values());
                    campaign = all.get(adCursor++ % all.size());
                }
            }
            if (campaign == null) {
                respond(exchange, 204, "application/json", new byte[0]);
            } else {
                json(exchange, 200, campaign);
            }
        } else if (r.path.equals("/v1/test_machines")) {
            JSONObject machines = new JSONObject();
            if (datacenter != null) {
                machines.put(datacenter, new JSONArray().put(
                        new JSONObject().put("host", "localhost").put("port", reflectorSocket.getLocalPort())));
            }
            json(exchange, 200, machines);
        } else if (r.path.equals("/v1/sessions")) {
            String id = r.params.get("campaign_id");
            JSONObject campaign = id == null ? null : campaigns.get(Long.parseLong(id));
            if (campaign == null) {
                json(exchange, 404, new JSONObject().put("error", "no such campaign"));
                return;
            }
            String token = UUID.randomUUID().toString();
            long sessionId;
            synchronized (this) {
                sessionId = nextSessionId++;
            }
            sessionTokens.put(token, sessionId);
            json(exchange, 200, new JSONObject().put("session_id", sessionId).put("session_token", token)
                    .put("host", "localhost").put("start_port", sessionPort > 0 ? sessionPort : vmPort())
                    .put("end_user_id", r.params.containsKey("end_user_id") ? r.params.get("end_user_id") : "user-" + sessionId)
                    .put("app", campaign.optJSONObject("app")).put("campaign", campaign));
        } else if (r.path.startsWith("/v1/sessions/")) {
            Long sessionId = sessionTokens.get(r.params.get("session_token"));
            boolean valid = sessionId != null && r.path.startsWith("/v1/sessions/" + sessionId + "/");
            json(exchange, valid ? 200 : 403, new JSONObject());
        } else if (r.path.equals("/v1/events")) {
            json(exchange, 200, new JSONObject());
        } else {
            json(exchange, 404, new JSONObject().put("error", "unknown path"));
        }
    }

    /** The signature AuthHelper makes: SHA-1 of secret, path and the sorted names and values. */
    private boolean signatureValid(String path, List<String[]> pairs) throws Exception {
        String sig = null;
        List<String[]> signed = new ArrayList<String[]>();
        for (String[] pair : pairs) {
            if (pair[0].equals("sig")) {
                sig = pair[1];
            } else {
                signed.add(pair);
            }
        }
        Collections.sort(signed, (a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
        StringBuilder payload = new StringBuilder(secret == null ? "" : secret).append(path);
        for (String[] pair : signed) {
            payload.append(pair[0]).append(pair[1]);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(payload.toString().getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return secret != null && hex.toString().equals(sig);
    }

    private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        respond(exchange, status, "application/json", body.toString().getBytes("UTF-8"));
    }

    private static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
