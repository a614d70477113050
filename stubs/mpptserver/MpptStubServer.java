/*
 * Stand-in for the MPPT server, which drives the solar charge controller and can't be had here.
 * It is not that server: it answers the app's five routes (MpptApi) on 127.0.0.1 from a JSON data
 * file (see sample-data.json) and from the settings written to it.
 * Run: MpptStubServer PORT DATA_FILE (PORT 0 takes any free port).
 */
package mpptserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MpptStubServer {

    /** The parameter keys that the device takes, as SettingsFragment sends them. */
    private static final List<String> PARAMS = Arrays.asList(
            "fault_clear_reset", "charge_limit_voltage", "float_voltage",
            "battery_type", "max_charge_current", "fault_recovery_timer");

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final JsonObject data;
    private final int deviceAddr;
    /** The settings written to the device, by parameter key. */
    public final Map<String, Integer> settings = new ConcurrentHashMap<>();

    public MpptStubServer(int port, Path dataFile) throws IOException {
        data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        deviceAddr = data.get("device_addr").getAsInt();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        route("/api/health", ex -> send(ex, 200, state("ok")));
        route("/api/status", ex -> {
            JsonObject o = state("running");
            o.addProperty("device_addr", deviceAddr);
            o.add("settings", gson.toJsonTree(settings));
            send(ex, 200, o);
        });
        route("/api/data", this::realtime);
        route("/api/history", this::history);
        route("/api/settings", this::writeSetting);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void route(String path, HttpHandler handler) {
        // Only the exact path: anything below or beside it is a 404.
        server.createContext(path, ex -> {
            if (!ex.getRequestURI().getPath().equals(path)) send(ex, 404, error("not found"));
            else handler.handle(ex);
        });
    }

    private JsonObject reading() {
        return data.getAsJsonObject("reading");
    }

    private JsonObject state(String status) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.add("online", reading().get("online"));
        o.add("connected", reading().get("connected"));
        return o;
    }

    private void realtime(HttpExchange ex) throws IOException {
        if (!String.valueOf(deviceAddr).equals(query(ex).get("device_addr"))) {
            send(ex, 404, error("unknown device"));
            return;
        }
        JsonObject o = state("ok");
        o.add("data", reading());
        o.addProperty("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        send(ex, 200, o);
    }

    private void history(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        // A bare date as start or end stands for the start or the end of that day.
        String start = bound(q.get("start"), " 00:00:00");
        String end = bound(q.get("end"), " 23:59:59");
        List<JsonObject> hits = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("history")) {
            String ts = e.getAsJsonObject().get("ts").getAsString();
            if ((start == null || ts.compareTo(start) >= 0) && (end == null || ts.compareTo(end) <= 0)) {
                hits.add(e.getAsJsonObject());
            }
        }
        hits.sort(Comparator.comparing(o -> o.get("ts").getAsString()));
        int page, size;
        try {
            page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
            size = Math.max(1, Integer.parseInt(q.getOrDefault("page_size", "20")));
        } catch (NumberFormatException e) {
            send(ex, 400, error("bad page or page_size"));
            return;
        }
        JsonArray rows = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(hits.size(), page * size); i++) rows.add(hits.get(i));
        JsonObject o = new JsonObject();
        o.addProperty("total", hits.size());
        o.addProperty("page", page);
        o.addProperty("page_size", size);
        o.add("data", rows);
        send(ex, 200, o);
    }

    private static String bound(String value, String time) {
        return value != null && value.length() == 10 ? value + time : value;
    }

    private void writeSetting(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, error("POST only"));
            return;
        }
        JsonObject req = JsonParser.parseReader(
                new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        if (req.get("device_addr").getAsInt() != deviceAddr) {
            send(ex, 404, error("unknown device"));
            return;
        }
        String param = req.get("param").getAsString();
        boolean known = PARAMS.contains(param);
        JsonObject o = req.deepCopy();
        o.addProperty("success", known);
        if (known) settings.put(param, req.get("value").getAsInt());
        else o.addProperty("message", "unknown parameter: " + param);
        send(ex, 200, o);
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private void send(HttpExchange ex, int code, JsonObject body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        MpptStubServer s = new MpptStubServer(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("MPPT stand-in server on http://127.0.0.1:" + s.port() + "/");
    }
}
