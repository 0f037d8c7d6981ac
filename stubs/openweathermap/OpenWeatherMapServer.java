/*
 * Stand-in for the OpenWeatherMap server, which can't be had here: it answers the two calls the app
 * makes, /data/2.5/weather?id=... (current weather) and /data/2.5/forecast?id=... (5-day forecast), with
 * the files weather/<id>.json and forecast/<id>.json of the folder it is given, and 404 for an unknown
 * city. Run: java -cp target/classes openweathermap.OpenWeatherMapServer <folder> <port>
 */
package openweathermap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class OpenWeatherMapServer {

    private static final String PATH = "/data/2.5/";

    /**
     * Serves the folder on this machine's loopback; port 0 takes a free port. The base address for the
     * app is "http://127.0.0.1:" + getAddress().getPort() + "/data/2.5".
     */
    public static HttpServer start(final Path folder, int port) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                final String call = exchange.getRequestURI().getPath().substring(PATH.length());
                String id = null;
                final String query = exchange.getRequestURI().getQuery();
                if (query != null)
                    for (String parameter : query.split("&"))
                        if (parameter.startsWith("id="))
                            id = parameter.substring(3);

                final Path file = folder.resolve(call).resolve(id + ".json");
                final boolean found = (call.equals("weather") || call.equals("forecast"))
                        && id != null && id.matches("\\d+") && Files.isRegularFile(file);
                final byte[] body = found ? Files.readAllBytes(file)
                        : "{\"cod\":\"404\",\"message\":\"city not found\"}".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(found ? 200 : 404, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        final HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("OpenWeatherMap stand-in at http://127.0.0.1:" + server.getAddress().getPort() + PATH);
    }
}
