package feedhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the podcast's web host, on this machine: it serves the files beside it (the RSS
 * feed podcast.xml, the episodes' tiny audio files and a SHOUTcast-style status page 7.html) and
 * /stream, a station's stream, which plays episode1.wav. Run with
 * "java -cp target/classes feedhost.FeedHost [folder]" or through the app's start command.
 */
public final class FeedHost {
    public static final int PORT = 8631;

    private FeedHost() {
    }

    public static HttpServer start(final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring(1);
                // /stream answers with the whole of episode1.wav and a set length, so it ends,
                // unlike a station's live stream, which keeps sending.
                File file = new File(folder, "stream".equals(name) ? "episode1.wav" : name);
                if (name.contains("/") || name.endsWith(".java") || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] body = Files.readAllBytes(file.toPath());
                String type = name.endsWith(".xml") ? "application/rss+xml" : name.endsWith(".html") ? "text/html" : "audio/wav";
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "stubs/feedhost"));
        System.out.println("Feed host on http://localhost:" + PORT + "/");
    }
}
