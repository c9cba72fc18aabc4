/*
 * Stand-in for the two public elevation services that elevation.ElevationDataTask calls, reached
 * through the settings R.string.elevation_get_url and elevation_post_url:
 *   GET /v1/<data set>?locations=lat,lon|lat,lon  answers {"results":[{"elevation":e,"location":{"lat":..,"lng":..}}]}
 *   POST /api/v1/lookup {"locations":[{"latitude":..,"longitude":..}]}
 *                                                 answers {"results":[{"latitude":..,"longitude":..,"elevation":e}]}
 * Elevations are looked up in the grid file it is given, interpolated between the four nearest
 * nodes. The file's first line is "<south> <west> <step>" in degrees, then one line of elevations in
 * metres per row of nodes, from south to north, each from west to east. A location outside the grid
 * or a request it cannot read is answered with 400, another address with 404.
 * Run: java server.ElevationServer <grid file> <port>.
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class ElevationServer implements Runnable {
    private final ServerSocket socket;
    private final double south;
    private final double west;
    private final double step;
    private final double[][] grid;
    private Thread thread;

    /**
     * Listens on 127.0.0.1; start() or run() answers the requests.
     */
    public ElevationServer(File gridFile, int port) throws IOException {
        List<String> lines = Files.readAllLines(gridFile.toPath());
        String[] origin = lines.get(0).trim().split("\\s+");
        south = Double.parseDouble(origin[0]);
        west = Double.parseDouble(origin[1]);
        step = Double.parseDouble(origin[2]);
        grid = new double[lines.size() - 1][];
        for (int row = 0; row < grid.length; row++) {
            String[] values = lines.get(row + 1).trim().split("\\s+");
            grid[row] = new double[values.length];
            for (int column = 0; column < values.length; column++) {
                grid[row][column] = Double.parseDouble(values[column]);
            }
        }
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    /**
     * Answers on a daemon thread until stop().
     */
    public void start() {
        thread = new Thread(this, "ElevationServer");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The port is free again once the answering thread has left its accept.
     */
    public void stop() throws IOException, InterruptedException {
        socket.close();
        if (thread != null) {
            thread.join();
        }
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                answer(client);
            } catch (IOException | RuntimeException e) {
                // The socket was closed, or the request could not be read.
            }
        }
    }

    private void answer(Socket client) throws IOException {
        BufferedReader input = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        String[] request = input.readLine().split(" ");
        int length = 0;
        for (String header = input.readLine(); !header.isEmpty(); header = input.readLine()) {
            if (header.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(header.substring(15).trim());
            }
        }
        char[] body = new char[length];
        for (int read = 0; read < length; ) {
            read += input.read(body, read, length - read);
        }
        int status = 200;
        String answer;
        try {
            if ("POST".equals(request[0]) && "/api/v1/lookup".equals(request[1])) {
                answer = lookup(new JSONObject(new String(body)).getJSONArray("locations"));
            } else if ("GET".equals(request[0]) && request[1].startsWith("/v1/") && request[1].contains("?locations=")) {
                answer = query(request[1].substring(request[1].indexOf("?locations=") + 11).split("\\|"));
            } else {
                status = 404;
                answer = "{\"error\":\"Unknown address\"}";
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            answer = "{\"error\":\"" + e.getMessage() + "\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        OutputStream output = client.getOutputStream();
        output.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: application/json\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        output.write(bytes);
        output.flush();
    }

    private String query(String[] locations) throws JSONException {
        JSONArray results = new JSONArray();
        for (String location : locations) {
            String[] latLon = location.split(",");
            double lat = Double.parseDouble(latLon[0]);
            double lon = Double.parseDouble(latLon[1]);
            // Each GET result here has no dataset field, which the real GET service puts in every
            // result.
            results.put(new JSONObject().put("elevation", elevation(lat, lon))
                    .put("location", new JSONObject().put("lat", lat).put("lng", lon)));
        }
        return new JSONObject().put("results", results).put("status", "OK").toString();
    }

    private String lookup(JSONArray locations) throws JSONException {
        JSONArray results = new JSONArray();
        for (int i = 0; i < locations.length(); i++) {
            double lat = locations.getJSONObject(i).getDouble("latitude");
            double lon = locations.getJSONObject(i).getDouble("longitude");
            results.put(new JSONObject().put("latitude", lat).put("longitude", lon).put("elevation", elevation(lat, lon)));
        }
        return new JSONObject().put("results", results).toString();
    }

    /**
     * Bilinear interpolation between the four grid nodes around the location.
     */
    private double elevation(double lat, double lon) {
        double y = (lat - south) / step;
        double x = (lon - west) / step;
        // One location beyond the grid fails the whole request with 400 here, while the real GET
        // service answers a null elevation for such a location and keeps the others.
        if (y < 0 || x < 0 || y > grid.length - 1 || x > grid[0].length - 1) {
            throw new IllegalArgumentException("Location outside the grid: " + lat + "," + lon);
        }
        int y0 = (int) y;
        int x0 = (int) x;
        int y1 = Math.min(y0 + 1, grid.length - 1);
        int x1 = Math.min(x0 + 1, grid[0].length - 1);
        double fy = y - y0;
        double fx = x - x0;
        return (1 - fy) * ((1 - fx) * grid[y0][x0] + fx * grid[y0][x1]) + fy * ((1 - fx) * grid[y1][x0] + fx * grid[y1][x1]);
    }

    public static void main(String[] args) throws IOException {
        new ElevationServer(new File(args[0]), Integer.parseInt(args[1])).run();
    }
}
