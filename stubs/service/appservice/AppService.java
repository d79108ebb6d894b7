// Stand-in for the app's web service (AppConfig.serviceUrl), which can't be reached from here.
// A small HTTP server on this machine's loopback, for the tests and the start example:
//   GET  /app_link/<list>/<appId>  that list's entry of apps.json; 404 for an unknown list
//   POST /storeGCM/<app>           form app_id, device_token: keeps them, answers JSON
//   GET  /icons/<file>             the icon files beside apps.json
// "{base}" in apps.json stands for this server's own address.
package appservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppService {
    public static final File DIR = new File("stubs/service");

    public final List<Map<String, String>> storedTokens = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public final String url;
    private final HttpServer server;

    public AppService() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        try {
            if (path.length == 4 && path[1].equals("app_link")) {
                String apps = new String(Files.readAllBytes(new File(DIR, "apps.json").toPath()), StandardCharsets.UTF_8);
                JSONObject list = new JSONObject(apps.replace("{base}", url)).optJSONObject(path[2]);
                answer(exchange, list == null ? 404 : 200, "application/json", list == null ? new byte[0] : list.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.length == 3 && path[1].equals("storeGCM") && exchange.getRequestMethod().equals("POST")) {
                Map<String, String> form = new HashMap<>();
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] field = pair.split("=", 2);
                    form.put(URLDecoder.decode(field[0], "UTF-8"), field.length > 1 ? URLDecoder.decode(field[1], "UTF-8") : "");
                }
                storedTokens.add(form);
                answer(exchange, 200, "application/json", new JSONObject().put("status", "stored").put("app", path[2]).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.length == 3 && path[1].equals("icons") && new File(DIR, "icons/" + path[2]).isFile()) {
                answer(exchange, 200, "image/png", Files.readAllBytes(new File(DIR, "icons/" + path[2]).toPath()));
            } else {
                answer(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            answer(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
