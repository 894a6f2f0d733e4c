// Stand-in for the cloud services the app talks to (Google Drive v3, Dropbox v2, and any API another
// part registers with addApi): one small HTTP server on 127.0.0.1 (a free port) that does the work of
// the calls on files it keeps in a folder, and a routing of the services' https addresses to it
// (URL.setURLStreamHandlerFactory), so the app's code and the real client libraries run unchanged.
// Surefire's CloudRunListener calls start() before every run and test; tests call reset() for an
// empty cloud. The routing state (port, hosts) and the folder live in system properties, so a
// Robolectric sandbox, which loads its own copy of this class, routes to its own server and shares
// the folder.
package cloud;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class CloudServer {
    static final Gson GSON = new Gson();
    private static HttpServer server;
    private static File dir;

    /** Starts the server and the routing (once), points the routing at this server, and returns its folder. */
    public static synchronized File start() throws IOException {
        if (server == null) {
            if (System.getProperty("cloud.dir") == null) {
                System.setProperty("cloud.dir", Files.createTempDirectory("cloud").toString());
            }
            dir = new File(System.getProperty("cloud.dir"));
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "cloud-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            addApi("www.googleapis.com", DriveApi::handle);
            addApi("api.dropboxapi.com", DropboxApi::handle);
            addApi("content.dropboxapi.com", DropboxApi::handle);
            addApi("www.dropbox.com", DropboxApi::signInPage);
            route();
        }
        System.setProperty("cloud.port", String.valueOf(server.getAddress().getPort()));
        return dir;
    }

    /** Empties the cloud (every service's files and issued tokens) and ends a failing set by a test. */
    public static synchronized void reset() throws IOException {
        System.clearProperty("cloud.failing");
        start();
        deleteTree(dir, false);
    }

    /** The folder the services keep their files in (one subfolder a service). */
    public static File dir() {
        return dir;
    }

    /** Routes https://host/... to handler (in place of an earlier one), which sees the request's own path (use path(exchange)). */
    public static synchronized void addApi(String host, HttpHandler handler) {
        try {
            server.removeContext("/" + host + "/");
        } catch (IllegalArgumentException none) {
            // no earlier handler for this host
        }
        server.createContext("/" + host + "/", ex -> {
            try {
                // A test makes the service fail: requests whose address holds cloud.failing get a 503.
                String failing = System.getProperty("cloud.failing");
                if (failing != null && ex.getRequestURI().toString().contains(failing)) {
                    body(ex);
                    send(ex, 503, "text/plain", "Service unavailable".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                handler.handle(ex);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        String hosts = System.getProperty("cloud.hosts", "");
        if (!("," + hosts + ",").contains("," + host + ",")) {
            System.setProperty("cloud.hosts", hosts.isEmpty() ? host : hosts + "," + host);
        }
    }

    /** The path of the request as the client sent it (without the routed host). */
    public static String path(HttpExchange ex) {
        String p = ex.getRequestURI().getPath();
        return p.substring(p.indexOf('/', 1));
    }

    /** The decoded query parameters of the request. */
    public static Map<String, String> query(HttpExchange ex) {
        Map<String, String> map = new LinkedHashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return map;
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /** The bearer token of the request, or null. */
    public static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
    }

    /**
     * The Google account a bearer token was issued for by the Play services stand-in
     * (GoogleAuthUtil.getToken: "ya29." + the base64url of "account|scope"), or null.
     */
    public static String googleAccount(HttpExchange ex) {
        // Accepts any token whose decoded text has an account before a '|'. Google is never asked,
        // and scope and expiry are never checked.
        String token = bearer(ex);
        if (token == null || !token.startsWith("ya29.")) return null;
        try {
            String s = new String(Base64.getUrlDecoder().decode(token.substring(5)), StandardCharsets.UTF_8);
            return s.contains("|") && s.indexOf('|') > 0 ? s.substring(0, s.indexOf('|')) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static byte[] body(HttpExchange ex) throws IOException {
        boolean gzip = "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"));
        try (InputStream in = gzip ? new java.util.zip.GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    public static void send(HttpExchange ex, int code, String contentType, byte[] bytes) throws IOException {
        if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void sendJson(HttpExchange ex, int code, JsonElement json) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    static void deleteTree(File f, boolean self) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c, true);
        if (self) f.delete();
    }

    // The routing: https addresses of the registered hosts go to http://127.0.0.1:<port>/<host>/<path>.
    private static void route() {
        if (System.getProperty("cloud.routed") != null) return;
        try {
            URL httpsBase = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return openConnection(u, null);
                }

                @Override
                protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                    String hosts = "," + System.getProperty("cloud.hosts", "") + ",";
                    if (!hosts.contains("," + u.getHost() + ",")) {
                        URL real = new URL(httpsBase, u.toExternalForm());
                        return p == null ? real.openConnection() : real.openConnection(p);
                    }
                    return new URL("http://127.0.0.1:" + System.getProperty("cloud.port") + "/" + u.getHost()
                            + u.getFile()).openConnection(Proxy.NO_PROXY);
                }
            });
            System.setProperty("cloud.routed", "true");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
