/*
 * Stand-in for the host's home-screen shortcut endpoint, the one call of AppSheetService:
 * GET /template/homescreenshortcutconfig?appid=ID answers the ShortcutInfo JSON (HomescreenAppName,
 * IconUrl) for the ids listed in stubs/shortcuts.tsv, and 404 for any other id. GET /icon.png serves
 * the placeholder icon the IconUrl points at.
 * Start it from the project's root:  java stubs/ShortcutServer.java [port]   (default 18089)
 */
package valmeMex.valmeMex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class ShortcutServer {
    private static final Path DATA = Paths.get("stubs", "shortcuts.tsv");
    private static final Path ICON = Paths.get("stubs", "icon.png");

    public static HttpServer start(int port) throws IOException {
        final Map<String, String> namesByAppId = new HashMap<>();
        for (String line : Files.readAllLines(DATA, StandardCharsets.UTF_8)) {
            String[] columns = line.split("\t");
            if (!line.startsWith("#") && columns.length == 2) {
                namesByAppId.put(columns[0], columns[1]);
            }
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/template/homescreenshortcutconfig", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = namesByAppId.get(queryParameter(exchange, "appid"));
                if (name == null) {
                    send(exchange, 404, "text/plain", "unknown app".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String iconUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/icon.png";
                String json = "{\"Success\":\"true\",\"HomescreenAppName\":\"" + name.replace("\\", "\\\\").replace("\"", "\\\"")
                        + "\",\"IconUrl\":\"" + iconUrl + "\"}";
                send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/icon.png", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, 200, "image/png", Files.readAllBytes(ICON));
            }
        });
        server.start();
        return server;
    }

    private static String queryParameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && parts[0].equals(name)) {
                return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        start(port);
        System.out.println("shortcut stand-in listening on http://127.0.0.1:" + port);
    }
}
