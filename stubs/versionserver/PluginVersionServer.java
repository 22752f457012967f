package versionserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the vendor's plugin-version server, on the JDK's HTTP server bound to 127.0.0.1.
 * POST /sdk/needUpdate.html with the installed plugin's version answers {"data":{"url":...}}: the
 * url of the plugin file it holds when that file's version is newer, else an empty url.
 * GET of that url serves the file. MBSDK is pointed at it with -Dmodousdk_host=address().
 */
public final class PluginVersionServer {

    private final HttpServer server;

    public PluginVersionServer(final File plugin, final String pluginVersion) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sdk/needUpdate.html", exchange -> {
            String version = "";
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                if (pair.startsWith("version=")) {
                    version = URLDecoder.decode(pair.substring("version=".length()), StandardCharsets.UTF_8);
                }
            }
            String url = isOlder(version, pluginVersion) ? address() + "/plugin/" + plugin.getName() : "";
            send(exchange, ("{\"data\":{\"url\":\"" + url + "\"}}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/plugin/", exchange -> send(exchange, Files.readAllBytes(plugin.toPath())));
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static boolean isOlder(String version, String than) {
        String[] a = version.split("\\.");
        String[] b = than.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = part(a, i);
            int y = part(b, i);
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
