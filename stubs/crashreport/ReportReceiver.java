// Stand-in for the crash report receiver, the server that crashreport.NqwReportSender posts each report to, which
// can't be had here. It runs on this machine (the JDK's HTTP server) and keeps the body of every report it receives.
package crashreport;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ReportReceiver {
    private final HttpServer server;
    private final List<String> reports = new CopyOnWriteArrayList<>();

    /** Listens on the loopback address at the given port and path, e.g. those of crash_report_url. */
    public ReportReceiver(int port, String path) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(path, exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            reports.add(body.toString(StandardCharsets.UTF_8.name()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    /** The reports received so far, oldest first, as the JSON text the sender posted. */
    public List<String> getReports() {
        return reports;
    }

    public void stop() {
        server.stop(0);
    }
}
