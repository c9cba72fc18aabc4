/*
 * Stand-in for the content servers this machine cannot reach: the download server of the maps and
 * bundles (setting R.string.download_server_url) and the content-update server (settings
 * R.string.update_url and update_host, whose page is at "/u"). It serves the files of the folder it
 * is given: GET /<path> answers the bytes of <folder>/<path> with their real length, 404 when there
 * is no such file. Run: java server.FileServer <folder> <port>.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FileServer {
    private final HttpServer server;

    /**
     * Starts serving at once, on 127.0.0.1.
     */
    public FileServer(final File folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(folder, exchange.getRequestURI().getPath());
                if (file.isFile()) {
                    exchange.sendResponseHeaders(200, file.length());
                    try (OutputStream output = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), output);
                    }
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new FileServer(new File(args[0]), Integer.parseInt(args[1]));
    }
}
