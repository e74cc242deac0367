// Stand-in for the remote popular-photos JSON API, which can't be had here. A small HTTP server
// on 127.0.0.1 serves the files of a data folder (stubs/feed):
//   GET /N.json       -> the page file N.json as application/json, with every "{base}" replaced by
//                        this server's base URL (http://127.0.0.1:PORT/), so photo URLs point back here;
//   GET /img/NAME.png -> the image file img/NAME.png as image/png (the query string is ignored).
// Anything else, a missing file or a method other than GET/HEAD answers 404 (405 for the method).
// Files are read on every request. It does no paging logic, auth, rate limits or resizing: the
// app's "&w=..." rewrite of a URL gets the same image back.
package feed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public final class FeedServer {
    private static final Pattern PAGE = Pattern.compile("/[0-9]+\\.json");
    private static final Pattern IMAGE = Pattern.compile("/img/[A-Za-z0-9_-]+\\.png");

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataDir;
    private final String baseUrl;

    private FeedServer(HttpServer server, ExecutorService executor, File dataDir) {
        this.server = server;
        this.executor = executor;
        this.dataDir = dataDir;
        this.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Starts serving dataDir on 127.0.0.1:port (0 picks a free port). */
    public static FeedServer start(int port, File dataDir) throws IOException {
        HttpServer http = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "feed-server");
            t.setDaemon(true);
            return t;
        });
        FeedServer feed = new FeedServer(http, executor, dataDir);
        http.createContext("/", feed::handle);
        http.setExecutor(executor);
        http.start();
        return feed;
    }

    /** The base URL, ending in "/": the app requests baseUrl() + page + ".json". */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                send(exchange, 405, "text/plain", "method not allowed\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            if (PAGE.matcher(path).matches()) {
                File file = new File(dataDir, path.substring(1));
                if (file.isFile()) {
                    String page = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                    byte[] body = page.replace("{base}", baseUrl).getBytes(StandardCharsets.UTF_8);
                    send(exchange, 200, "application/json; charset=utf-8", body);
                    return;
                }
            } else if (IMAGE.matcher(path).matches()) {
                File file = new File(dataDir, path.substring(1));
                if (file.isFile()) {
                    send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
                    return;
                }
            }
            send(exchange, 404, "text/plain", ("not found: " + path + "\n").getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Runs the server until the process is stopped: args[0] is the port (default 8765), data stubs/feed. */
    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        FeedServer feed = start(port, new File("stubs/feed"));
        System.out.println("Feed server at " + feed.baseUrl() + " serving " + new File("stubs/feed").getAbsolutePath());
        Thread.currentThread().join();
    }
}
