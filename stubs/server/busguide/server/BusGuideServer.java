// Stand-in for the bus guide API server, whose real host can't be had. Used by the tests and by
// the README's run command; it serves the sample network from its own data file, busguide-data.json.
package busguide.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Small HTTP server answering the app's POST calls under /busguide/. Requests may come directly
 * or through it as an HTTP proxy (absolute-form URI); only the URI path is matched.
 */
public class BusGuideServer {

    private static final String DATA = "/busguide/server/busguide-data.json";

    private final HttpServer server;
    private final JSONArray lines;
    private final JSONArray routes;
    private final JSONArray routeData;
    /** Stops by id. */
    private final Map<Integer, JSONObject> stops = new HashMap<>();
    /** Stop ids of each line, in line order. */
    private final Map<Integer, List<Integer>> lineStops = new HashMap<>();

    private BusGuideServer(int port) throws IOException {
        try {
            JSONObject data = new JSONObject(read(BusGuideServer.class.getResourceAsStream(DATA)));
            lines = data.getJSONArray("lines");
            routes = data.getJSONArray("routes");
            routeData = data.getJSONArray("route_data");
            JSONArray stopArray = data.getJSONArray("stops");
            for (int i = 0; i < stopArray.length(); i++) {
                JSONObject stop = stopArray.getJSONObject(i);
                stops.put(stop.getInt("bus_stop_id"), stop);
            }
            JSONObject order = data.getJSONObject("line_stops");
            Iterator<String> keys = order.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray ids = order.getJSONArray(key);
                List<Integer> list = new ArrayList<>();
                for (int i = 0; i < ids.length(); i++) {
                    list.add(ids.getInt(i));
                }
                lineStops.put(Integer.valueOf(key), list);
            }
        } catch (JSONException | NullPointerException e) {
            throw new IOException("Can't read " + DATA, e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts a server on 127.0.0.1 with fresh data from the data file.
     * @param port port to bind, 0 for any free port
     */
    public static BusGuideServer start(int port) throws IOException {
        return new BusGuideServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Stops at once and releases the port. */
    public void stop() {
        server.stop(0);
    }

    /** Runs until killed; the port is args[0], 8080 by default. */
    public static void main(String[] args) throws IOException {
        BusGuideServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Bus guide stand-in listening on http://127.0.0.1:" + s.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String reply;
        try {
            String body = read(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            if (!"POST".equals(exchange.getRequestMethod())) {
                code = 405;
                reply = error("POST only");
            } else {
                reply = answer(path == null ? "" : path, body);
                if (reply == null) {
                    code = 404;
                    reply = error("Unknown call or id");
                }
            }
        } catch (JSONException | NumberFormatException e) {
            code = 400;
            reply = error("Bad request: " + e.getMessage());
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Returns the reply for a call, or null for an unknown path or id. */
    private synchronized String answer(String path, String body) throws JSONException {
        if (path.equals("/busguide/GetAllBusLine")) {
            return lines.toString();
        }
        if (path.equals("/busguide/InsertRelationship")) {
            JSONObject request = new JSONObject(body);
            int stopId = request.getInt("bus_stop_id");
            List<List<Integer>> targets = new ArrayList<>();
            for (String id : request.getString("bus_line_ids").split(",")) {
                List<Integer> list = lineStops.get(Integer.valueOf(id.trim()));
                if (list == null) {
                    return null;
                }
                targets.add(list);
            }
            if (!stops.containsKey(stopId)) {
                return null;
            }
            for (List<Integer> list : targets) {
                if (!list.contains(stopId)) {
                    list.add(stopId);
                }
            }
            return new JSONObject().put("status", "ok").toString();
        }
        JSONArray result = new JSONArray();
        if (path.equals("/busguide/GetRoutesByBusLine")) {
            int lineId = lineId(body);
            if (!lineStops.containsKey(lineId)) {
                return null;
            }
            addOfLine(result, routes, lineId);
        } else if (path.equals("/busguide/GetBusStopsByBusLine")) {
            List<Integer> list = lineStops.get(lineId(body));
            if (list == null) {
                return null;
            }
            for (int id : list) {
                result.put(stops.get(id));
            }
        } else if (path.equals("/busguide/GetRouteDataByBusLine")) {
            int lineId = lineId(body);
            if (!lineStops.containsKey(lineId)) {
                return null;
            }
            addOfLine(result, routeData, lineId);
        } else {
            return null;
        }
        return result.toString();
    }

    private static int lineId(String body) throws JSONException {
        return new JSONObject(body).getInt("bus_line_id");
    }

    /** Adds the rows of one line, in file order. */
    private static void addOfLine(JSONArray result, JSONArray rows, int lineId) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getInt("bus_line_id") == lineId) {
                result.put(rows.getJSONObject(i));
            }
        }
    }

    private static String error(String message) {
        return "{\"error\":" + JSONObject.quote(message) + "}";
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
