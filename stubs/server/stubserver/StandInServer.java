// Stand-in for the maker's servers, which can't be had here, as one small HTTP server on this
// machine (127.0.0.1:18765, where the bundled configs point): the SGI mobile gateway, the push
// registration service, a config host behind basic auth and a login site for auto-auth. Tests and
// the start command run it in their own process; `main` runs it alone.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Every request is logged in `requests` before it is routed by path. A device first POSTs to
 * /gateway/registerdevice, signed with the SHA-1 hex of shared key, device ID, app ID and today's
 * GMT date, and gets an AppRegID. /gateway/uri then takes that ID as deviceRegID, signed with it,
 * and returns the config URL for name=Config. Paths under /secure/ need the fixed basic-auth
 * account. /login hands out a session cookie and a one-time form token, and a POST with both and
 * the player's credentials gets SGAUTH and SGPLAYER cookies and a 303 redirect.
 */
public class StandInServer {
    public static final int PORT = 18765;
    public static final String BASE = "http://127.0.0.1:" + PORT;

    // the apps the gateway knows: appID -> shared key, and the config each is routed to
    static final Map<String, String> SHARED_KEYS = Collections.singletonMap("telrara-android", "telrara-gateway-key");
    static final Map<String, String> CONFIG_ROUTES = Collections.singletonMap("telrara-android", "/secure/config/telrara.xml");
    // the config host's basic-auth account and the login site's player
    static final String CONFIG_USER = "telrara";
    static final String CONFIG_PASSWORD = "config-pass";
    static final String PLAYER = "player";
    static final String PLAYER_PASSWORD = "winner";
    static final String PLAYER_CARD_ID = "PC-1001";

    private static StandInServer _running;

    /** One request as the server saw it. */
    public static class Request {
        public String method;
        public String path;
        public Map<String, String> headers = new HashMap<String, String>();
        public Map<String, String> params = new HashMap<String, String>();
    }

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final Map<String, String> _registeredDevices = new ConcurrentHashMap<String, String>();
    private final Map<String, String> _loginTokens = new ConcurrentHashMap<String, String>();
    private final File _configFolder;

    private StandInServer(File configFolder) {
        _configFolder = configFolder;
    }

    // Starts the server once per process and returns it.
    public static synchronized StandInServer start() throws IOException {
        if (_running == null) {
            StandInServer server = new StandInServer(new File("stubs/server/configs"));
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            http.createContext("/", server::_handle);
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
            _running = server;
        }
        return _running;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stand-in server at " + BASE);
    }

    // The requests made to path, oldest first.
    public List<Request> requestsTo(String path) {
        List<Request> found = new ArrayList<Request>();
        synchronized (requests) {
            for (Request request : requests) {
                if (request.path.equals(path)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    private void _handle(HttpExchange exchange) throws IOException {
        try {
            Request request = _read(exchange);
            requests.add(request);
            String path = request.path;
            if (path.equals("/gateway/registerdevice")) {
                _registerDevice(exchange, request);
            } else if (path.equals("/gateway/uri")) {
                _configUri(exchange, request);
            } else if (path.startsWith("/secure/")) {
                _secure(exchange, request);
            } else if (path.startsWith("/login")) {
                _login(exchange, request);
            } else {
                _send(exchange, 200, "text/html", "<html><body><h1>" + path + "</h1></body></html>");
            }
        } finally {
            exchange.close();
        }
    }

    private static Request _read(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath();
        for (String name : exchange.getRequestHeaders().keySet()) {
            request.headers.put(name.toLowerCase(), exchange.getRequestHeaders().getFirst(name));
        }
        _parseForm(exchange.getRequestURI().getRawQuery(), request.params);
        _parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), request.params);
        return request;
    }

    private static void _parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    // ---------------------------------------------------------------- gateway

    static String sig(String sharedKey, String deviceId, String appId) throws IOException {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        String text = sharedKey + ":" + deviceId + ":" + appId + ":" + formatter.format(new Date());
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static boolean _signed(Request request, String deviceId) throws IOException {
        String appId = request.params.get("appID");
        String sharedKey = appId == null ? null : SHARED_KEYS.get(appId);
        return sharedKey != null && deviceId != null && sig(sharedKey, deviceId, appId).equals(request.params.get("sig"));
    }

    private void _registerDevice(HttpExchange exchange, Request request) throws IOException {
        if (!request.method.equals("POST") || !_signed(request, request.params.get("deviceID"))) {
            _send(exchange, 403, "application/json", "{\"error\":\"the device's signature is not valid\"}");
            return;
        }
        String appRegId = UUID.randomUUID().toString();
        _registeredDevices.put(appRegId, request.params.get("appID"));
        _send(exchange, 200, "application/json", "{\"AppRegID\":\"" + appRegId + "\"}");
    }

    private void _configUri(HttpExchange exchange, Request request) throws IOException {
        String appRegId = request.params.get("deviceRegID");
        String appId = appRegId == null ? null : _registeredDevices.get(appRegId);
        if (appId == null || !appId.equals(request.params.get("appID")) || !_signed(request, appRegId)) {
            _send(exchange, 404, "application/json", "{\"error\":\"unknown device\"}");
            return;
        }
        if (!"Config".equals(request.params.get("name"))) {
            _send(exchange, 404, "application/json", "{\"error\":\"no such uri\"}");
            return;
        }
        _send(exchange, 200, "application/json", "{\"uri\":\"" + BASE + CONFIG_ROUTES.get(appId) + "\"}");
    }

    // ------------------------------------------------- config host and push service

    private void _secure(HttpExchange exchange, Request request) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString((CONFIG_USER + ":" + CONFIG_PASSWORD).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(request.headers.get("authorization"))) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Restricted\"");
            _send(exchange, 401, "text/plain", "Authorization required");
            return;
        }
        if (request.path.equals("/secure/push/registerdevice")) {
            boolean complete = request.params.get("DeviceId") != null && request.params.get("PushToken") != null;
            _send(exchange, 200, "application/json", "{\"Status\":\"" + (complete ? "Ok" : "DeviceId and PushToken are needed") + "\"}");
            return;
        }
        File file = new File(_configFolder, request.path.substring("/secure/config/".length()).replace("/", ""));
        if (!request.path.startsWith("/secure/config/") || !file.isFile()) {
            _send(exchange, 404, "text/plain", "Not found");
            return;
        }
        _send(exchange, 200, "text/xml", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ login site

    private static final String TOKEN_START = "name=\"token\" value=\"";

    private void _login(HttpExchange exchange, Request request) throws IOException {
        String session = _cookie(request, "LOGINSESSION");
        if (request.method.equals("POST") && session != null) {
            String token = _loginTokens.get(session);
            if (token != null && token.equals(request.params.get("token"))
                    && PLAYER.equals(request.params.get("username")) && PLAYER_PASSWORD.equals(request.params.get("password"))) {
                _loginTokens.remove(session);
                String player = URLEncoder.encode("{\"PlayerCardId\":\"" + PLAYER_CARD_ID + "\"}", "UTF-8");
                exchange.getResponseHeaders().add("Set-Cookie", "SGAUTH=" + UUID.randomUUID() + "; Path=/");
                exchange.getResponseHeaders().add("Set-Cookie", "SGPLAYER=" + player + "; Path=/");
                exchange.getResponseHeaders().add("Location", BASE + "/account");
                _send(exchange, 303, "text/plain", "Logged in");
                return;
            }
        }
        session = UUID.randomUUID().toString();
        String token = UUID.randomUUID().toString();
        _loginTokens.put(session, token);
        exchange.getResponseHeaders().add("Set-Cookie", "LOGINSESSION=" + session + "; Path=/");
        String notice = request.method.equals("POST") ? "<p>Wrong user name or password.</p>" : "";
        _send(exchange, 200, "text/html", "<html><body>" + notice + "<form method=\"post\" action=\"/login\">"
                + "<input type=\"text\" name=\"username\"><input type=\"password\" name=\"password\">"
                + "<input type=\"hidden\" " + TOKEN_START + token + "\">"
                + "<input type=\"submit\" value=\"Log in\"></form></body></html>");
    }

    private static String _cookie(Request request, String name) {
        String header = request.headers.get("cookie");
        if (header != null) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------ io

    private static void _send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
